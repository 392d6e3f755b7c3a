// Listener a OneTimeWebView calls back once, on its first draw after the page has loaded.
package app.map;

/**
 * Declares no methods; it only types the listener the web view calls.
 */
public interface OneTimeListener {
}
