package app.map;

import androidx.fragment.app.H_2;

import app.common.ResponseHandler;
import params.UpdateParams;
import app.parcel.ObservationCache;
import util.EnumOrdinals;
import app.widget.AppUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zzbe;
import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzjx;
import com.google.android.gms.internal.play_billing.zzjz;
import com.google.android.gms.internal.play_billing.zzkb;
import com.google.android.gms.internal.play_billing.zzkd;
import com.google.android.gms.internal.play_billing.zzke;
import com.google.android.gms.internal.play_billing.zzki;
import com.google.android.gms.internal.play_billing.zzky;
import com.google.android.gms.internal.play_billing.zzlb;
import com.google.common.collect.ImmutableList;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Wraps the billing client and forwards its results to listener, which starts as noOpListener, so
 * callbacks never hit null.
 */
@SuppressWarnings("ConstantConditions")
public final class BillingManager implements M0.l_2, M0.h, M0.b_2 {

	/**
	 * Pulls jsonString out of ProductDetails.toString(); the greedy match makes group 1 run up to
	 * the last "', parsedJson=".
	 */
	public static final Pattern productJsonPattern = Pattern.compile("^.*ProductDetails\\{jsonString='(.+)', parsedJson=.*$", Pattern.CASE_INSENSITIVE);

	public M0.d_2 billingClient;

	public final AppUtils noOpListener = new AppUtils(1);
	public BillingCallbacks listener = noOpListener;

	/**
	 * Throws with code -1 when not connected; the result of logAndCheckReady selects listener kind
	 * 3 or 2.
	 */
	public void queryPurchases() throws BillingException {
		if (isConnected()) {
			boolean purchaseHistoryUnsupported = !logAndCheckReady();
			if (purchaseHistoryUnsupported) {
				if (isConnected()) {
					// The product type is "inapp" unless EnumOrdinals.ordinal(1) equals 1, which
					// gives "subs".
					billingClient.p(EnumOrdinals.ordinal(1) != 1 ? "inapp" : "subs", new ResponseListener(this, 3));
				} else {
					throw new BillingException("Service is not connected", -1);
				}
			} else {
				M0.d_2 client = this.billingClient;
				String productType = EnumOrdinals.ordinal(1) != 1 ? "inapp" : "subs";
				ResponseListener listener = new ResponseListener(this, 2);
				client.p(productType, listener);
			}
		} else {
			throw new BillingException("Service is not connected", -1);
		}
	}

	public boolean isConnected() {
		return billingClient != null && billingClient.d();
	}

	/**
	 * Returns false only when the status code is -2. It also reports the check through the client,
	 * and uses M0.D_2.l as the status while disconnected.
	 */
	public boolean logAndCheckReady() {
		M0.d_2 client = this.billingClient;
		M0.g_2 initializationStatus;

		if (!client.d()) {
			initializationStatus = M0.D_2.l;
			if (initializationStatus.a != 0) {
				client.B(2, 5, initializationStatus);
			} else {
				client.D(5);
			}
		} else {
			zzjz logger = null;
			M0.g_2 isFeatureSupportedNotSupported = M0.D_2.a;
			if (client.r) {
				initializationStatus = M0.D_2.k;
			} else {
				initializationStatus = M0.D_2.q;
			}

			if (initializationStatus.a != 0) {
				int bcl_endpoint_v8_event_name = M0.B_2.a;

				try {
					zzjx log = zzjz.zzc();
					zzke responseCodeLog = zzki.zzc();
					responseCodeLog.zzn(initializationStatus.a);
					responseCodeLog.zzm(initializationStatus.b);
					responseCodeLog.zzo(20);
					log.zza(responseCodeLog);
					log.zzn(5);
					zzky eventDetailsLog = zzlb.zzc();
					eventDetailsLog.zza(10);
					log.zzm((zzlb) eventDetailsLog.zzf());
					logger = (zzjz) log.zzf();
				} catch (Exception e) {
					zze.zzm("BillingLogger", "Unable to create logging payload", e);
				}

				// logger stays null if building the payload throws, and it is still passed on.
				client.n(logger);
			} else {
				zzkd logger_v8 = null;
				int bcl_endpoint_v8_event_name = M0.B_2.a;

				try {
					zzkb atr = zzkd.zzc();
					atr.zzn(5);
					zzky eventDetailsAtr = zzlb.zzc();
					eventDetailsAtr.zza(10);
					atr.zza((zzlb) eventDetailsAtr.zzf());
					logger_v8 = (zzkd) atr.zzf();
				} catch (Exception e) {
					zze.zzm("BillingLogger", "Unable to create logging payload", e);
				}

				client.o(logger_v8);
			}
		}

		return initializationStatus.a != -2;
	}

	/**
	 * Uses SkuDetails built from originalJson when logAndCheckReady is false, and ProductDetails
	 * params otherwise; a non-zero result code is thrown as a BillingException.
	 */
	public void launchBillingFlow(H_2 activity, ProductDetailsInfo details, String obfuscatedAccountId, String obfuscatedProfileId) throws BillingException {

		if (isConnected()) {
			if (!logAndCheckReady()) {
				if (isConnected()) {
					try {
						ObservationCache builder = new ObservationCache();
						builder.updateParams = new UpdateParams(12);
						SkuDetails skuDetails = new SkuDetails(details.originalJson);
						ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
						skuDetailsList.add(skuDetails);
						builder.skuDetailsList = skuDetailsList;
						builder.obfuscatedAccountId = obfuscatedAccountId;
						builder.obfuscatedProfileId = obfuscatedProfileId;
						M0.f_2 flowParams = builder.build();
						M0.g_2 result = billingClient.e(activity, flowParams);
						if (result.a != 0) {
							int responseCode = result.a;
							throw new BillingException(result.b, responseCode);
						}
					} catch (JSONException e) {
						// An unparseable originalJson is reported with code 6.
						throw new BillingException("Invalid JSON", 6);
					}
				} else {
					throw new BillingException("Service is not connected", -1);
				}
			} else {
				ResponseHandler paramsBuilder = new ResponseHandler(4, false);
				M0.k_2 productDetails = details.productDetails;
				paramsBuilder.productDetails = productDetails;
				M0.j_2 offerDetails = productDetails.a();
				if (offerDetails != null) {
					productDetails.a().getClass();
					String token = productDetails.a().d;
					if (token != null) {
						paramsBuilder.offerToken = token;
					}
				}
				zzbe.zzc((M0.k_2) paramsBuilder.productDetails, "ProductDetails is required for constructing ProductDetailsParams.");
				// When productDetails.i is non-null an offer token is required, and zzbe.zzc
				// enforces that.
				if (((M0.k_2) paramsBuilder.productDetails).i != null) {
					zzbe.zzc((String) paramsBuilder.offerToken, "offerToken is required for constructing ProductDetailsParams for subscriptions.");
				}

				com.google.common.collect.b_2 immutableList = ImmutableList.l(new M0.e(paramsBuilder));
				ObservationCache flowBuilder = new ObservationCache();
				flowBuilder.updateParams = new UpdateParams(12);
				flowBuilder.productDetailsParamsList = new ArrayList<>(immutableList);
				flowBuilder.obfuscatedAccountId = obfuscatedAccountId;
				flowBuilder.obfuscatedProfileId = obfuscatedProfileId;
				M0.f_2 flowParams = flowBuilder.build();
				M0.g_2 result = billingClient.e(activity, flowParams);
				if (result.a != 0) {
					int responseCode = result.a;
					throw new BillingException(result.b, responseCode);
				}
			}
		} else {
			throw new BillingException("Service is not connected", -1);
		}
	}

	@Override
	public void e(M0.g_2 billingResult) {
		listener.onAcknowledged(billingResult.a);
	}

	@Override
	public void f(M0.g_2 responseCodeResult, List purchases) {
		// A null purchase list is forwarded as null together with the response code.
		if (purchases == null) {
			listener.onPurchasesLoaded(responseCodeResult.a, null);
		} else {
			ArrayList<PurchaseData> myPurchases = new ArrayList<>(purchases.size());
			for (Object purchase : purchases) {
				if (purchase != null) {
					// Null entries are skipped, and logAndCheckReady runs again for each purchase.
					myPurchases.add(new PurchaseData((Purchase) purchase, logAndCheckReady()));
				}
			}
			listener.onPurchasesLoaded(responseCodeResult.a, DesugarCollections.unmodifiableList(myPurchases));
		}
	}

}
