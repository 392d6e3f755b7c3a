/*
 * Callback contracts for page updates and load progress.
 */
package app.map;

public interface PageListener {
	void onPageUpdate(int currentPage, String newTitle);
	void onProgress(int progress);
}
