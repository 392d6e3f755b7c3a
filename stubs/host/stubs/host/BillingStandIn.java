// Stand-in for the Play Billing client (BillingClient.Builder.build and the client it makes), which
// needs the Play Store app: the billing service and the purchase screen live there. Here the client
// connects, and answers as for a user who has paid nothing: no purchases, product details for the
// product ids the app asks for with plain prices (USD 9.99 a month, 99.99 a year, else 4.99), and a
// purchase flow that the user leaves (USER_CANCELED). Only a test's own call changes that:
// setPurchases(...) for owned purchases, setPurchaseOnLaunch(true) for a flow that buys. The app's
// own licence and subscription checks stay in force.
package stubs.host;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class BillingStandIn {

	/** What the user owns: each purchase with its product type ("inapp" or "subs"). */
	private static final List<Purchase> owned = new ArrayList<>();
	private static final List<String> ownedTypes = new ArrayList<>();
	private static final List<String> launched = new ArrayList<>();
	private static boolean purchaseOnLaunch;
	private static int orders;
	private static Client last;

	@RealObject
	private BillingClient.Builder builder;

	// ---------------------------------------------------------------------------------------------
	// what only a test sets, and what it reads back

	/** The user owns these purchases of this product type ("inapp" or "subs"), as the Play Store would report them. */
	public static synchronized void setPurchases(String productType, Purchase... purchases) {
		fresh();
		owned.clear();
		ownedTypes.clear();
		for (Purchase p : purchases) {
			owned.add(p);
			ownedTypes.add(productType);
		}
	}

	/** The user owns one acknowledged purchase of each of these products of this type ("inapp" or "subs"). */
	public static synchronized void setPurchases(String productType, String... productIds) {
		fresh();
		owned.clear();
		ownedTypes.clear();
		for (String id : productIds) {
			owned.add(purchase(id, "subs".equals(productType)));
			ownedTypes.add(productType);
		}
	}

	/** The user owns nothing (the default). */
	public static synchronized void clearPurchases() {
		fresh();
		owned.clear();
		ownedTypes.clear();
	}

	/** From now on the purchase flow ends with the user buying the product (OK and the purchase). */
	public static synchronized void setPurchaseOnLaunch(boolean buys) {
		fresh();
		purchaseOnLaunch = buys;
	}

	/** The product ids the app started a purchase flow for. */
	public static synchronized List<String> launchedProducts() {
		fresh();
		return new ArrayList<>(launched);
	}

	public static synchronized List<Purchase> ownedPurchases() {
		fresh();
		return new ArrayList<>(owned);
	}

	/** The client the app built last, or null. */
	public static Client lastClient() {
		fresh();
		return last;
	}

	/** A purchase as the Play Store reports it, for this app's package. */
	public static synchronized Purchase purchase(String productId, boolean autoRenewing) {
		try {
			orders++;
			JSONObject json = new JSONObject()
					.put("orderId", String.format(Locale.US, "GPA.0000-0000-0000-%05d", orders))
					.put("packageName", RuntimeEnvironment.getApplication().getPackageName())
					.put("productId", productId)
					.put("productIds", new JSONArray().put(productId))
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0)
					.put("purchaseToken", "stand-in-token-" + orders + "-" + productId)
					.put("quantity", 1)
					.put("autoRenewing", autoRenewing)
					.put("acknowledged", true);
			return new Purchase(json.toString(), "stand-in-signature");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts from the defaults once per test (or run). */
	static void fresh() {
		if (HostState.isNew(BillingStandIn.class)) {
			reset();
		}
	}

	/** Back to the defaults (done by itself when a new test starts). */
	public static synchronized void reset() {
		owned.clear();
		ownedTypes.clear();
		launched.clear();
		purchaseOnLaunch = false;
		orders = 0;
		last = null;
	}

	// ---------------------------------------------------------------------------------------------
	// the builder

	@Implementation
	public BillingClient build() {
		fresh();
		Context context = (Context) field(Context.class);
		PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field(PurchasesUpdatedListener.class);
		if (context == null) {
			throw new IllegalArgumentException("Please provide a valid Context.");
		}
		if (field(PendingPurchasesParams.class) == null) {
			throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
		}
		last = new Client(context, listener);
		return last;
	}

	private Object field(Class<?> type) {
		for (Field f : BillingClient.Builder.class.getDeclaredFields()) {
			if (f.getType() == type) {
				try {
					f.setAccessible(true);
					return f.get(builder);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// the client

	static BillingResult result(int code, String message) {
		return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
	}

	static final BillingResult OK = result(BillingClient.BillingResponseCode.OK, "");
	static final BillingResult DISCONNECTED = result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
	static final BillingResult NOT_SUPPORTED = result(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported by the stand-in.");

	/** Prices in micros: a year costs 99.99, a month 9.99, anything else 4.99 (USD). */
	static long priceMicros(String productId) {
		String id = productId.toLowerCase(Locale.US);
		return id.contains("year") || id.contains("annual") ? 99_990_000L : id.contains("month") ? 9_990_000L : 4_990_000L;
	}

	static String formatted(long micros) {
		return String.format(Locale.US, "$%.2f", micros / 1_000_000.0);
	}

	static String title(String productId) {
		String words = productId.replaceAll("[._-]+", " ").trim();
		return words.isEmpty() ? productId : Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}

	static ProductDetails productDetails(String packageName, String productId, String type) {
		try {
			long micros = priceMicros(productId);
			JSONObject json = new JSONObject().put("productId", productId).put("type", type)
					.put("title", title(productId) + " (" + packageName + ")").put("name", title(productId))
					.put("description", title(productId)).put("localizedIn", new JSONArray().put("en-US"))
					.put("skuDetailsToken", "stand-in-details-" + productId);
			if ("subs".equals(type)) {
				JSONObject phase = new JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", "USD")
						.put("formattedPrice", formatted(micros)).put("billingPeriod", micros >= 50_000_000L ? "P1Y" : "P1M")
						.put("recurrenceMode", 1).put("billingCycleCount", 0);
				json.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject()
						.put("offerIdToken", "stand-in-offer-" + productId).put("basePlanId", productId.replaceAll("[^A-Za-z0-9-]", "-"))
						.put("pricingPhases", new JSONArray().put(phase)).put("offerTags", new JSONArray())));
			} else {
				json.put("oneTimePurchaseOfferDetails", new JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", "USD")
						.put("formattedPrice", formatted(micros)).put("offerIdToken", "stand-in-offer-" + productId));
			}
			Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
			c.setAccessible(true);
			return c.newInstance(json.toString());
		} catch (ReflectiveOperationException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static SkuDetails skuDetails(String productId, String type) {
		try {
			long micros = priceMicros(productId);
			JSONObject json = new JSONObject().put("productId", productId).put("type", type).put("price", formatted(micros))
					.put("price_amount_micros", micros).put("price_currency_code", "USD").put("title", title(productId))
					.put("description", title(productId)).put("skuDetailsToken", "stand-in-details-" + productId);
			if ("subs".equals(type)) {
				json.put("subscriptionPeriod", micros >= 50_000_000L ? "P1Y" : "P1M");
			}
			return new SkuDetails(json.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The client the app gets: connects at once, answers on the main thread. */
	public static final class Client extends BillingClient {
		final Context context;
		final PurchasesUpdatedListener purchasesListener;
		final Handler main = new Handler(Looper.getMainLooper());
		int state = ConnectionState.DISCONNECTED;

		Client(Context context, PurchasesUpdatedListener listener) {
			this.context = context;
			this.purchasesListener = listener;
		}

		@Override
		public int getConnectionState() {
			return state;
		}

		@Override
		public boolean isReady() {
			return state == ConnectionState.CONNECTED;
		}

		@Override
		public void startConnection(BillingClientStateListener listener) {
			if (state == ConnectionState.CLOSED) {
				main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
						"Client is already closed and can't be reused. Please create another instance.")));
				return;
			}
			state = ConnectionState.CONNECTED;
			main.post(() -> listener.onBillingSetupFinished(OK));
		}

		@Override
		public void endConnection() {
			state = ConnectionState.CLOSED;
		}

		@Override
		public BillingResult isFeatureSupported(String feature) {
			if (!isReady()) {
				return DISCONNECTED;
			}
			switch (feature) {
				case FeatureType.SUBSCRIPTIONS:
				case FeatureType.SUBSCRIPTIONS_UPDATE:
				case FeatureType.PRODUCT_DETAILS:
				case FeatureType.IN_APP_MESSAGING:
				case FeatureType.BILLING_CONFIG:
				case FeatureType.PRICE_CHANGE_CONFIRMATION:
					return OK;
				default:
					return NOT_SUPPORTED;
			}
		}

		@Override
		public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
			if (!isReady()) {
				main.post(() -> listener.onProductDetailsResponse(DISCONNECTED, new ArrayList<>()));
				return;
			}
			List<ProductDetails> out = new ArrayList<>();
			for (Object o : (List<?>) params.zza()) {
				QueryProductDetailsParams.Product p = (QueryProductDetailsParams.Product) o;
				out.add(productDetails(context.getPackageName(), p.zza(), p.zzb()));
			}
			main.post(() -> listener.onProductDetailsResponse(OK, out));
		}

		@Override
		public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
			if (!isReady()) {
				main.post(() -> listener.onSkuDetailsResponse(DISCONNECTED, null));
				return;
			}
			List<SkuDetails> out = new ArrayList<>();
			for (String id : params.getSkusList()) {
				out.add(skuDetails(id, params.getSkuType()));
			}
			main.post(() -> listener.onSkuDetailsResponse(OK, out));
		}

		@Override
		public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
			queryPurchasesAsync(params.zza(), listener);
		}

		@Override
		public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
			if (!isReady()) {
				main.post(() -> listener.onQueryPurchasesResponse(DISCONNECTED, new ArrayList<>()));
				return;
			}
			List<Purchase> out = new ArrayList<>();
			synchronized (BillingStandIn.class) {
				for (int i = 0; i < owned.size(); i++) {
					if (ownedTypes.get(i).equals(type)) {
						out.add(owned.get(i));
					}
				}
			}
			main.post(() -> listener.onQueryPurchasesResponse(OK, out));
		}

		@Override
		public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
			main.post(() -> listener.onPurchaseHistoryResponse(isReady() ? OK : DISCONNECTED, new ArrayList<>()));
		}

		@Override
		public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
			main.post(() -> listener.onPurchaseHistoryResponse(isReady() ? OK : DISCONNECTED, new ArrayList<>()));
		}

		@Override
		public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
			if (!isReady()) {
				return DISCONNECTED;
			}
			String productId = null, type = null;
			List<?> details = params.zzh();
			List<?> skus = params.zzg();
			if (details != null && !details.isEmpty()) {
				ProductDetails pd = ((BillingFlowParams.ProductDetailsParams) details.get(0)).zza();
				productId = pd.getProductId();
				type = pd.getProductType();
			} else if (skus != null && !skus.isEmpty()) {
				productId = ((SkuDetails) skus.get(0)).getSku();
				type = ((SkuDetails) skus.get(0)).getType();
			}
			if (productId == null) {
				return result(BillingResponseCode.DEVELOPER_ERROR, "Invalid billing flow parameters.");
			}
			final String id = productId;
			synchronized (BillingStandIn.class) {
				launched.add(id);
				for (Purchase p : owned) {
					if (p.getProducts().contains(id)) {
						main.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED,
								"Item is already owned."), null));
						return OK;
					}
				}
				if (purchaseOnLaunch) {
					Purchase bought = purchase(id, "subs".equals(type));
					owned.add(bought);
					ownedTypes.add(type);
					main.post(() -> purchasesListener.onPurchasesUpdated(OK, Collections.singletonList(bought)));
				} else {
					main.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED,
							"User canceled the purchase."), null));
				}
			}
			return OK;
		}

		@Override
		public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
			String token = params.getPurchaseToken();
			BillingResult r = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
			synchronized (BillingStandIn.class) {
				for (int i = owned.size() - 1; i >= 0; i--) {
					if (owned.get(i).getPurchaseToken().equals(token)) {
						owned.remove(i);
						ownedTypes.remove(i);
						r = OK;
					}
				}
			}
			BillingResult answer = isReady() ? r : DISCONNECTED;
			main.post(() -> listener.onConsumeResponse(answer, token));
		}

		@Override
		public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
			main.post(() -> listener.onAcknowledgePurchaseResponse(isReady() ? OK : DISCONNECTED));
		}

		@Override
		public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
			return isReady() ? OK : DISCONNECTED;
		}

		@Override
		public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener listener) {
			return NOT_SUPPORTED;
		}

		@Override
		public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener listener) {
			return NOT_SUPPORTED;
		}

		@Override
		public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
			answer(listener);
		}

		@Override
		public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) {
			answer(listener);
		}

		@Override
		public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
			answer(listener);
		}

		@Override
		public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
			answer(listener);
		}

		@Override
		public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
			answer(listener);
		}

		/** Answers a listener the app doesn't use: not supported. */
		private void answer(Object listener) {
			for (Class<?> i : listener.getClass().getInterfaces()) {
				for (Method m : i.getMethods()) {
					Object[] args = new Object[m.getParameterCount()];
					args[0] = NOT_SUPPORTED;
					main.post(() -> {
						try {
							m.invoke(listener, args);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
					});
					return;
				}
			}
		}
	}
}
