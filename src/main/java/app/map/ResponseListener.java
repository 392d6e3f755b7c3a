package app.map;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Adapts billing-client callbacks to BillingManager.listener; purchaseKind selects how purchases
 * are wrapped.
 */
public final class ResponseListener {

	public final int purchaseKind;
	public final BillingManager owner;

	public ResponseListener(final BillingManager owner, int purchaseKind) {
		this.purchaseKind = purchaseKind;
		this.owner = owner;
	}

	public void onProductDetailsResponse(M0.g_2 billingResult, ArrayList productDetailsList) {
		BillingManager owner = this.owner;
		int responseCode = billingResult.a;
		if (responseCode == 0) {
			ArrayList list = new ArrayList<>(productDetailsList.size());
			int size = productDetailsList.size();
			for (int i = 0; i < size; i++) {
				M0.k_2 productDetails = (M0.k_2) productDetailsList.get(i);
				M0.j_2 offerDetails = productDetails.a();
				// Products without offer details are skipped, so the result can be shorter than
				// the input.
				if (offerDetails != null) {
					// the original JSON is only reachable through the toString() output
					Matcher matcher = BillingManager.productJsonPattern.matcher(productDetails.toString());
					// When the toString output does not match the pattern, originalJson stays
					// null.
					String originalJson = matcher.matches() && matcher.groupCount() > 0 ? matcher.group(1) : null;
					list.add(new ProductDetailsInfo(productDetails.c, productDetails.d, offerDetails.a,
							Long.toString(offerDetails.b), offerDetails.c, productDetails.e, productDetails.f,
							originalJson, productDetails));
				}
			}
			// Success delivers an unmodifiable list with a null exception; failure delivers a null
			// list and a BillingException.
			owner.listener.onProductDetailsLoaded(DesugarCollections.unmodifiableList(list), null);
			return;
		}
		owner.listener.onProductDetailsLoaded(null, new BillingException(billingResult.b, responseCode));
	}

	public void onPurchasesResponse(M0.g_2 billingResult, List purchaseList) {
		switch (purchaseKind) {
			// Kind 2 builds PurchaseData with true and every other kind builds it with false.
			case 2: {
				BillingManager owner = this.owner;
				int responseCode = billingResult.a;
				if (responseCode == 0) {
					// On success with no purchases, the listener is not called at all.
					if (!purchaseList.isEmpty()) {
						ArrayList list = new ArrayList<>(purchaseList.size());
						for (Purchase purchase : (List<Purchase>) purchaseList) {
							list.add(new PurchaseData(purchase, true));
						}
						owner.listener.onPurchasesLoaded(responseCode, DesugarCollections.unmodifiableList(list));
					}
				} else {
					owner.listener.onPurchasesLoaded(responseCode, null);
				}
				return;
			}
			default: {
				BillingManager owner = this.owner;
				int responseCode = billingResult.a;
				if (responseCode == 0) {
					if (!purchaseList.isEmpty()) {
						ArrayList list = new ArrayList<>(purchaseList.size());
						for (Purchase purchase : (List<Purchase>) purchaseList) {
							list.add(new PurchaseData(purchase, false));
						}
						owner.listener.onPurchasesLoaded(responseCode, DesugarCollections.unmodifiableList(list));
					}
				} else {
					owner.listener.onPurchasesLoaded(responseCode, null);
				}
				return;
			}
		}
	}

	public void onSkuDetailsResponse(M0.g_2 billingResult, ArrayList skuDetailsList) {
		BillingManager owner = this.owner;
		int responseCode = billingResult.a;
		if (responseCode == 0) {
			// A null list on success yields an empty list rather than null.
			if (skuDetailsList != null) {
				ArrayList list = new ArrayList<>(skuDetailsList.size());
				int size = skuDetailsList.size();
				for (int i = 0; i < size; i++) {
					SkuDetails details = (SkuDetails) skuDetailsList.get(i);
					JSONObject json = details.b;
					list.add(new ProductDetailsInfo(details.b.optString("productId"), details.a(),
							json.optString("price"), Long.toString(json.optLong("price_amount_micros")),
							json.optString("price_currency_code"), json.optString("title"), json.optString("description"),
							details.a, null));
				}
				owner.listener.onProductDetailsLoaded(DesugarCollections.unmodifiableList(list), null);
				return;
			}
			owner.listener.onProductDetailsLoaded(DesugarCollections.unmodifiableList(new ArrayList<>(0)), null);
			return;
		}
		owner.listener.onProductDetailsLoaded(null, new BillingException(billingResult.b, responseCode));
	}
}
