/*
 * Wraps the Play Billing client: connect builds and starts it, then queryPurchases and
 * launchBillingFlow use it, throwing BillingException with code -1 while the client is absent or
 * not ready. Whether the product-details feature is supported picks between the newer
 * ProductDetails calls and the older SkuDetails ones. Results return asynchronously through
 * ResponseListener and this class's own purchase and consume callbacks, and all go to the single
 * listener field.
 */
package app.map;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import support.EnumOrdinals;
import app.widget.AppUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.common.collect.ImmutableList;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;

@SuppressWarnings("ConstantConditions")
public final class BillingManager implements PurchasesUpdatedListener, ConsumeResponseListener {

	/**
	 * Pulls the raw JSON out of ProductDetails toString() text: for
	 * ProductDetails{jsonString='{"x":1}', parsedJson=... group 1 is {"x":1}. The greedy group
	 * runs to the last ', parsedJson=' in the text.
	 */
	public static final Pattern productJsonPattern = Pattern.compile("^.*ProductDetails\\{jsonString='(.+)', parsedJson=.*$", Pattern.CASE_INSENSITIVE);

	public BillingClient billingClient;

	public final AppUtils noOpListener = new AppUtils(1);
	/**
	 * Callbacks fired before connect go to noOpListener; connect replaces it with the caller's
	 * listener.
	 */
	public BillingCallbacks listener = noOpListener;

	public void queryPurchases() throws BillingException {
		if (isConnected()) {
			// The flag is true when the product-details feature is unsupported; that branch uses
			// listener kind 3 so ResponseListener reads SKU lists, while the supported branch uses
			// kind 2 and reads product lists.
			boolean purchaseHistoryUnsupported = !logAndCheckReady();
			if (purchaseHistoryUnsupported) {
				if (isConnected()) {
					// The product type is subs only when EnumOrdinals.ordinal(1) returns 1,
					// otherwise inapp; both branches choose it the same way.
					billingClient.queryPurchasesAsync(EnumOrdinals.ordinal(1) != 1 ? "inapp" : "subs", new ResponseListener(this, 3));
				} else {
					throw new BillingException("Service is not connected", -1);
				}
			} else {
				BillingClient client = this.billingClient;
				String productType = EnumOrdinals.ordinal(1) != 1 ? "inapp" : "subs";
				ResponseListener listener = new ResponseListener(this, 2);
				client.queryPurchasesAsync(productType, listener);
			}
		} else {
			throw new BillingException("Service is not connected", -1);
		}
	}

	/** Builds the billing client and connects it; callbacks hear onFinished once it is ready. */
	public void connect(Context context, BillingCallbacks callbacks) {
		listener = callbacks;
		// This manager is registered as the purchase listener, so purchase updates arrive in
		// onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					listener.onFinished();
				} else {
					// A failed setup leaves billingClient set but not ready, so isConnected stays
					// false.
					listener.onBillingError(new BillingException(result.getDebugMessage(), result.getResponseCode()));
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				listener.onServiceDisconnected();
			}
		});
	}

	public boolean isConnected() {
		return billingClient != null && billingClient.isReady();
	}

	/**
	 * True unless the product-details query answers -2, the library's feature-not-supported code;
	 * any other code counts as supported. Needs billingClient to be non-null.
	 */
	public boolean logAndCheckReady() {
		BillingResult initializationStatus = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
		return initializationStatus.getResponseCode() != -2;
	}

	public void launchBillingFlow(FragmentActivity activity, ProductDetailsInfo details, String obfuscatedAccountId, String obfuscatedProfileId) throws BillingException {

		if (isConnected()) {
			// Without product-details support the flow is rebuilt from the stored SkuDetails JSON,
			// and malformed JSON is reported as code 6.
			if (!logAndCheckReady()) {
				if (isConnected()) {
					try {
						BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
						SkuDetails skuDetails = new SkuDetails(details.originalJson);
						builder.setSkuDetails(skuDetails);
						builder.setObfuscatedAccountId(obfuscatedAccountId);
						builder.setObfuscatedProfileId(obfuscatedProfileId);
						BillingFlowParams flowParams = builder.build();
						BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
						// Any non-OK launch result is rethrown with the library's debug message
						// and code.
						if (result.getResponseCode() != 0) {
							int responseCode = result.getResponseCode();
							throw new BillingException(result.getDebugMessage(), responseCode);
						}
					} catch (JSONException e) {
						throw new BillingException("Invalid JSON", 6);
					}
				} else {
					throw new BillingException("Service is not connected", -1);
				}
			} else {
				// With product-details support the flow carries exactly one product.
				BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
				ProductDetails productDetails = details.productDetails;
				// Takes the one-time offer token along; a subscription needs an offer token, and
				// build() enforces that.
				paramsBuilder.setProductDetails(productDetails);

				ImmutableList<BillingFlowParams.ProductDetailsParams> immutableList = ImmutableList.of(paramsBuilder.build());
				BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
				flowBuilder.setProductDetailsParamsList(immutableList);
				flowBuilder.setObfuscatedAccountId(obfuscatedAccountId);
				flowBuilder.setObfuscatedProfileId(obfuscatedProfileId);
				BillingFlowParams flowParams = flowBuilder.build();
				BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
				if (result.getResponseCode() != 0) {
					int responseCode = result.getResponseCode();
					throw new BillingException(result.getDebugMessage(), responseCode);
				}
			}
		} else {
			throw new BillingException("Service is not connected", -1);
		}
	}

	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		// Consume results reach the listener as onAcknowledged with only the response code; the
		// purchase token is not passed on.
		listener.onAcknowledged(billingResult.getResponseCode());
	}

	@Override
	public void onPurchasesUpdated(BillingResult responseCodeResult, List purchases) {
		if (purchases == null) {
			// A null purchase list is reported as null, not as an empty list.
			listener.onPurchasesLoaded(responseCodeResult.getResponseCode(), null);
		} else {
			ArrayList<PurchaseData> myPurchases = new ArrayList<>(purchases.size());
			for (Object purchase : purchases) {
				if (purchase != null) {
					// Null entries are dropped, and each purchase re-queries feature support to
					// choose between product and SKU id lists.
					myPurchases.add(new PurchaseData((Purchase) purchase, logAndCheckReady()));
				}
			}
			listener.onPurchasesLoaded(responseCodeResult.getResponseCode(), Collections.unmodifiableList(myPurchases));
		}
	}

}
