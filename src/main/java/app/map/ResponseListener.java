/*
 * Turns billing library responses into BillingCallbacks calls on the owning BillingManager's
 * current listener. Product-details and SKU-details answers become immutable lists of
 * ProductDetailsInfo, and purchase answers become immutable lists of PurchaseData. purchaseKind
 * sets how purchases read their ids: 2 uses the product list, any other value the SKU list. A
 * non-OK response code reaches the listener with a null list, and detail queries add a
 * BillingException.
 */
package app.map;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONObject;

public final class ResponseListener implements ProductDetailsResponseListener, PurchasesResponseListener, SkuDetailsResponseListener {

	/**
	 * BillingManager passes 2 when product details are supported and 3 otherwise.
	 */
	public final int purchaseKind;
	public final BillingManager owner;

	public ResponseListener(final BillingManager owner, int purchaseKind) {
		this.purchaseKind = purchaseKind;
		this.owner = owner;
	}

	public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
		BillingManager owner = this.owner;
		int responseCode = billingResult.getResponseCode();
		// Only code 0 (OK) builds a list; any other code goes to the listener as a
		// BillingException with the debug message.
		if (responseCode == 0) {
			ArrayList list = new ArrayList<>(productDetailsList.size());
			int size = productDetailsList.size();
			for (int i = 0; i < size; i++) {
				ProductDetails productDetails = (ProductDetails) productDetailsList.get(i);
				ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
				// Products without one-time offer details, such as subscriptions, are skipped, so
				// the delivered list can be shorter than the input.
				if (offerDetails != null) {
					// the original JSON is only reachable through the toString() output
					Matcher matcher = BillingManager.productJsonPattern.matcher(productDetails.toString());
					// originalJson is null when the toString() text does not match the pattern.
					String originalJson = matcher.matches() && matcher.groupCount() > 0 ? matcher.group(1) : null;
					list.add(new ProductDetailsInfo(productDetails.getProductId(), productDetails.getProductType(), offerDetails.getFormattedPrice(),
							Long.toString(offerDetails.getPriceAmountMicros()), offerDetails.getPriceCurrencyCode(), productDetails.getTitle(), productDetails.getDescription(),
							originalJson, productDetails));
				}
			}
			owner.listener.onProductDetailsLoaded(Collections.unmodifiableList(list), null);
			return;
		}
		owner.listener.onProductDetailsLoaded(null, new BillingException(billingResult.getDebugMessage(), responseCode));
	}

	public void onQueryPurchasesResponse(BillingResult billingResult, List purchaseList) {
		switch (purchaseKind) {
			// Kind 2 reads ids from getProducts; the default branch reads them from getSkus.
			case 2: {
				BillingManager owner = this.owner;
				int responseCode = billingResult.getResponseCode();
				if (responseCode == 0) {
					// An OK answer with no purchases makes no callback at all, in both branches.
					if (!purchaseList.isEmpty()) {
						ArrayList list = new ArrayList<>(purchaseList.size());
						for (Purchase purchase : (List<Purchase>) purchaseList) {
							list.add(new PurchaseData(purchase, true));
						}
						owner.listener.onPurchasesLoaded(responseCode, Collections.unmodifiableList(list));
					}
				} else {
					owner.listener.onPurchasesLoaded(responseCode, null);
				}
				return;
			}
			default: {
				BillingManager owner = this.owner;
				int responseCode = billingResult.getResponseCode();
				if (responseCode == 0) {
					if (!purchaseList.isEmpty()) {
						ArrayList list = new ArrayList<>(purchaseList.size());
						for (Purchase purchase : (List<Purchase>) purchaseList) {
							list.add(new PurchaseData(purchase, false));
						}
						owner.listener.onPurchasesLoaded(responseCode, Collections.unmodifiableList(list));
					}
				} else {
					owner.listener.onPurchasesLoaded(responseCode, null);
				}
				return;
			}
		}
	}

	public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
		BillingManager owner = this.owner;
		int responseCode = billingResult.getResponseCode();
		if (responseCode == 0) {
			// A null list on OK is reported as an empty list, so only failures carry null.
			if (skuDetailsList != null) {
				ArrayList list = new ArrayList<>(skuDetailsList.size());
				int size = skuDetailsList.size();
				for (int i = 0; i < size; i++) {
					SkuDetails details = (SkuDetails) skuDetailsList.get(i);
					// SKU entries leave productDetails null; launchBillingFlow rebuilds the
					// SkuDetails from originalJson on that path.
					list.add(new ProductDetailsInfo(details.getSku(), details.getType(),
							details.getPrice(), Long.toString(details.getPriceAmountMicros()),
							details.getPriceCurrencyCode(), details.getTitle(), details.getDescription(),
							details.getOriginalJson(), null));
				}
				owner.listener.onProductDetailsLoaded(Collections.unmodifiableList(list), null);
				return;
			}
			owner.listener.onProductDetailsLoaded(Collections.unmodifiableList(new ArrayList<>(0)), null);
			return;
		}
		owner.listener.onProductDetailsLoaded(null, new BillingException(billingResult.getDebugMessage(), responseCode));
	}
}
