/*
 * Receives billing setup, launch, product, purchase and consume results from BillingManager and
 * ResponseListener.
 */
package app.map;

import java.util.List;

public interface BillingCallbacks {
	void onAcknowledged(int responseCode);

	void onBillingError(BillingException exception);

	void onFinished();

	void onMessage(int code, String message);

	void onProductDetailsLoaded(List list, BillingException exception);

	void onPurchasesLoaded(int responseCode, List list);

	void onServiceDisconnected();
}
