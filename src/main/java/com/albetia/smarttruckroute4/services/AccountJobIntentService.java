/*
 * Runs account, licence and subscription work on a background thread and reports every outcome by
 * local broadcast. Static enqueue helpers build an Intent carrying an action string and extras,
 * and onHandleWork dispatches on that action. Each branch either calls RouteRepository or posts to
 * a primary and a backup endpoint through HttpFetcher, then turns the JSON reply into small
 * numeric result codes. All replies go out under one broadcast action, so receivers tell them
 * apart by which extra is present. sendAccountResult and restoreAccount are shared by several
 * branches, and account data is cached in app preferences as JSON.
 */
package com.albetia.smarttruckroute4.services;

import app.common.UiHelpers;

import androidx.core.app.JobIntentService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import androidx.fragment.app.FragmentActivity;

import app.map.PurchaseData;
import app.map.HttpFetcher;

import com.albetia.smarttruckroute4.MainActivity;

import app.route.AlertNotificationResult;
import app.route.StringListParcel;
import app.route.RouteRepository;
import app.route.AccountInfo;

import app.settings.SettingsPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import app.map.util.GpsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Every enqueue helper is static so callers can queue work before any service instance exists, and
 * all of them pass the same job id, which JobIntentService requires for one service class; queued
 * work is then handled one intent at a time in onHandleWork.
 */
public class AccountJobIntentService extends JobIntentService {
	public static final int DEFAULT_RESULT_CODE = 0;

	/**
	 * The request code is stored as an int because the get_account branch reads it with
	 * getIntExtra; storing another type would make the handler see -1 instead.
	 */
	public static void enqueueGetAccount(Context context, int requestCode) {
		// The application context is used so the queued work keeps no reference to the caller's
		// activity or other short-lived context.
		Context appContext = context.getApplicationContext();
		Intent work = new Intent(appContext, AccountJobIntentService.class)
				.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_request_code", requestCode)
				.setAction("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.get_account");
		enqueueWork(appContext, AccountJobIntentService.class, 2147477647, work);
	}

	/**
	 * Adds no request-code extra itself, so unless UiHelpers.createIntent adds one, the handler
	 * falls back to -1 and the account broadcast carries -1.
	 */
	public static void enqueueGetAccountFromFragment(FragmentActivity activity) {
		Context appContext = activity.getApplicationContext();
		Intent work = UiHelpers.createIntent(
				appContext, AccountJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.get_account");
		enqueueWork(appContext, AccountJobIntentService.class, 2147477647, work);
	}

	/**
	 * Returns true only when it queued the load_config work; once that branch has run it sets
	 * PREFS_LOADED_CONFIG, so later calls return false and nothing is queued.
	 */
	public static boolean enqueueLoadConfigIfNeeded(Context context, int requestCode) {
		SharedPreferences prefs = GpsUtils.getAppPreferences(context);
		if (!prefs.getBoolean("PREFS_LOADED_CONFIG", false)) {
			Context appContext = context.getApplicationContext();
			Intent work = new Intent(appContext, AccountJobIntentService.class)
					.putExtra(
							"com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_request_code", requestCode)
					.setAction("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.load_config");
			enqueueWork(appContext, AccountJobIntentService.class, 2147477647, work);
			return true;
		}
		return false;
	}

	/**
	 * Here the request code is a long, matching the getLongExtra read in the
	 * set_registration_status branch; changing either side alone loses the value to the -1
	 * default.
	 */
	public static void enqueueSetRegistration(Context context, String phone, long requestCode) {
		Context appContext = context.getApplicationContext();
		Intent work = new Intent(appContext, AccountJobIntentService.class)
				.setAction("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.set_registration_status")
				.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_registration", phone)
				.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_request_code", requestCode);
		enqueueWork(appContext, AccountJobIntentService.class, 2147477647, work);
	}

	/**
	 * Each branch handles one action and returns after sending its broadcast; an intent whose
	 * action matches no branch is ignored and produces no reply.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void onHandleWork(Intent intent) {
		String action = intent.getAction();
		if ("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.get_is_registration_required".equals(action)) {
			long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_request_code", -1);
			RouteRepository routeRepository = RouteRepository.getInstance2();
			// This guard only throws when the code runs on the main looper, which happens if the
			// method is called directly from the UI thread rather than through the job queue.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new IllegalStateException("Don't run this on the UI thread!");
			}
			// The same fetcher setup recurs in each network branch: two endpoint URLs, POST, retry
			// on failure with a 500 delay and a 6000 read timeout, as HttpFetcher interprets those
			// fields.
			HttpFetcher fetcher = new HttpFetcher();
			fetcher.addUrl("https://primary.example/scripts/subscriptions_android.php");
			fetcher.addUrl("https://backup.example/scripts/subscriptions_android.php");
			fetcher.usePost = true;
			fetcher.retryDelay = 500;
			fetcher.readTimeout = 6000;
			fetcher.retryOnFailure = true;
			fetcher.addParam("Action", "CheckDeviceSerial&NoPhone");
			fetcher.addParam("Serial", routeRepository.getHashedSerial("ttt"));
			// Holds the server status and the ifta status; it stays null when the fetch fails or
			// the reply cannot be parsed.
			int[] result = null;
			if (fetcher.execute()) {
				try {
					JSONObject object = new JSONObject(fetcher.getResponse());
					int iftaStatus = object.optInt("ifta_status", 0);
					// status arrives as a string and is parsed, so a non-numeric value throws
					// NumberFormatException and leaves result null; ifta_status defaults to 0. For
					// example {"status":"200"} gives {200, 0}.
					result = new int[]{Integer.parseInt(object.getString("status")), iftaStatus};
				} catch (JSONException | NumberFormatException ignore) {}
			}
			if (result == null) {
				// Server unreachable or malformed reply
				result = new int[]{500, 0};
			}
			// Because failure is mapped to {500, 0}, a receiver cannot tell an unreachable server
			// from one that really returned status 500.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service")
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_is_registration_required_result", result[0])
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_is_registration_required_ifta_result", result[1])
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code", requestCode));
			return;
		}
		if ("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.set_registration_status".equals(action)) {
			String phone = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_registration");
			long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_request_code", -1);
			RouteRepository routeRepository = RouteRepository.getInstance2();
			// Only a return value of exactly 1 from updateDevicePhone counts as success; any other
			// value is reported as false.
			boolean result = routeRepository.updateDevicePhone(phone) == 1;
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service")
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_set_registration_result", result)
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code", requestCode));
			return;
		}
		if ("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.get_alert_notifications".equals(action)) {
			// The refresh flag does not change the request; it only picks which extra key the
			// result goes under, so a receiver can separate refreshes from first loads.
			boolean refresh = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_refresh", false);
			RouteRepository routeRepository = RouteRepository.getInstance2();
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new IllegalStateException("Don't run this on the UI thread!");
			}
			HttpFetcher fetcher = new HttpFetcher();
			fetcher.addUrl("https://primary.example/truckroutes2/services/getAlertsGooglePlay_ii.php");
			fetcher.addUrl("https://backup.example/truckroutes2/services/getAlertsGooglePlay_ii.php");
			fetcher.usePost = true;
			fetcher.retryDelay = 500;
			fetcher.readTimeout = 6000;
			fetcher.retryOnFailure = true;
			fetcher.addParam("userid", routeRepository.getHashedSerial("ttt"));
			// Stays null when the fetch fails or any required JSON field is missing, and the
			// broadcast then carries a null extra under the chosen key.
			AlertNotificationResult result = null;
			if (fetcher.execute()) {
				try {
					JSONObject object = new JSONObject(fetcher.getResponse());
					JSONObject status = object.getJSONObject("status");
					int code = status.getInt("code");
					String message = null;
					String everyone = null;
					String expiring = null;
					String user = null;
					String version = null;
					String updateMessage = null;
					// On code 200 only the alert texts are read and message stays null; on any
					// other code only message is read and all alert fields stay null.
					if (code == 200) {
						JSONObject alerts = object.getJSONObject("alerts");
						// The server uses | as a line separator, so "a|b " becomes "a\r\nb" after
						// replace and trim; an absent key leaves the field null.
						everyone = alerts.has("everyone") ? alerts.getString("everyone").replace("|", "\r\n").trim() : null;
						expiring = alerts.has("expiring") ? alerts.getString("expiring").replace("|", "\r\n").trim() : null;
						user = alerts.has("user") ? alerts.getString("user").replace("|", "\r\n").trim() : null;
						JSONObject update;
						// The assignment inside the condition keeps update for the body; version
						// and its message are filled only when an update object has a version, and
						// upd_msg is optional.
						if (alerts.has("update") && (update = alerts.getJSONObject("update")).has("version")) {
							version = update.getString("version");
							updateMessage = update.has("upd_msg") ? update.getString("upd_msg").replace("|", "\r\n").trim() : null;
						}
					} else {
						// getString throws when message is absent, which is caught below and
						// leaves the whole result null.
						message = status.getString("message");
					}
					result = new AlertNotificationResult(code, message, everyone, expiring, user, version, updateMessage);
				} catch (JSONException ignore) {}
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service")
					.putExtra(refresh
							? "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_alert_notification_refresh_result"
							: "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_alert_notification_result",
							result));
			return;
		}
		if ("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.get_account".equals(action)) {
			sendAccountResult(intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_request_code", -1));
			return;
		}
		// When either email or order id is missing the branch returns before any broadcast, so the
		// caller gets no activate result at all.
		if ("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.activate_account".equals(action)) {
			String email = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_email");
			String orderId = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_orderid");
			if (email == null || orderId == null) {
				return;
			}
			RouteRepository routeRepository = RouteRepository.getInstance2();
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new IllegalStateException("Don't run this on the UI thread!");
			}
			HttpFetcher fetcher = new HttpFetcher();
			fetcher.addUrl("https://primary.example/truckroutes2/orders/activate.php");
			fetcher.addUrl("https://backup.example/truckroutes2/orders/activate.php");
			fetcher.usePost = true;
			fetcher.retryDelay = 500;
			fetcher.readTimeout = 6000;
			fetcher.retryOnFailure = true;
			fetcher.addParam("serial", routeRepository.getHashedSerial("ttt"));
			fetcher.addParam("email", email);
			fetcher.addParam("order_id", orderId);
			// Result codes: 0 when the reply code is 200, 1 for any other code, 2 for an
			// unparsable reply, 4 when the fetch fails. For example a reply {"code":"403"} gives
			// 1.
			int result = 0;
			if (fetcher.execute()) {
				try {
					if (Integer.parseInt(new JSONObject(fetcher.getResponse()).getString("code")) != 200) {
						result = 1;
					}
				} catch (JSONException | NumberFormatException ignore) {
					result = 2;
				}
			} else {
				result = 4;
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service")
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_activate_result", result));
			return;
		}
		// All three values are forwarded unchecked; restoreAccount decides from which of them are
		// null whether to use email and order id or the phone.
		if ("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.restore_account".equals(action)) {
			String email = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_email");
			String orderId = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_orderid");
			String phone = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_phone");
			restoreAccount(email, orderId, phone);
			return;
		}
		if ("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.get_product_skus".equals(action)) {
			RouteRepository routeRepository = RouteRepository.getInstance2();
			String packageName = this.getPackageName();
			// Unlike the other network branches this request identifies the app by package name
			// and platform rather than by the device serial.
			HttpFetcher fetcher = new HttpFetcher();
			fetcher.addUrl("https://primary.example/truckroutes2/orders/products.php");
			fetcher.addUrl("https://backup.example/truckroutes2/orders/products.php");
			fetcher.usePost = true;
			fetcher.addParam("package", packageName);
			fetcher.addParam("platform", "android");
			fetcher.retryDelay = 500;
			fetcher.readTimeout = 6000;
			fetcher.retryOnFailure = true;
			// On 200 with a products array, skus gets one sku per product; a JSON error sets code
			// 500 with the exception message, and a failed fetch sets 404 with "Server Error".
			String message;
			String[] skus = null;
			int code;
			if (fetcher.execute()) {
				try {
					JSONObject object = new JSONObject(fetcher.getResponse());
					code = object.getInt("code");
					message = object.getString("message");
					if (code == 200 && object.has("products")) {
						JSONArray products = object.getJSONArray("products");
						int length = products.length();
						skus = new String[length];
						for (int index = 0; index < length; index++) {
							skus[index] = products.getJSONObject(index).getString("sku");
						}
					}
				} catch (JSONException e) {
					message = e.getMessage();
					code = 500;
				}
			} else {
				code = 404;
				message = "Server Error";
			}
			StringListParcel result = new StringListParcel(skus, code, message);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service")
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_product_skus_result", result));
			return;
		}
		if ("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.subscribe".equals(action)) {
			// The purchases arrive inside a nested Bundle extra; a missing bundle, key or list
			// ends the branch with no broadcast.
			Bundle extras = intent.getBundleExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra.bundle");
			String key = "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_purchase_data";
			if (extras == null || !extras.containsKey(key)) {
				return;
			}
			ArrayList<PurchaseData> purchaseDataList = GpsUtils.getParcelableListFromBundle(extras, key, PurchaseData.class);
			if (purchaseDataList == null) {
				return;
			}
			ArrayList<String> verifiedPurchases = new ArrayList<>();
			Locale locale = Locale.US;
			// Built once and sent as pmodel in the JSON for every purchase in the list.
			String devStr = Build.MANUFACTURER + ' ' + Build.MODEL + " v890";
			for (PurchaseData purchaseData : purchaseDataList) {
				try {
					JSONObject purchaseDataObj = new JSONObject();
					purchaseDataObj.put("pmodel", devStr);
					String obfuscatedAccountId = purchaseData.obfuscatedAccountId;
					String obfuscatedProfileId = purchaseData.obfuscatedProfileId;
					// The account id field is used as a key into app preferences, and the string
					// stored under it is sent as DeviceEmail; an empty id gives no user id.
					String userId = TextUtils.isEmpty(obfuscatedAccountId)
							? null
							: GpsUtils.getAppPreferences(this).getString(purchaseData.obfuscatedAccountId, null);
					if (TextUtils.isEmpty(obfuscatedProfileId)) {
						obfuscatedProfileId = null;
					}
					// An empty profile id falls back to the hashed device serial, which is then
					// sent as pkey.
					if (TextUtils.isEmpty(obfuscatedProfileId)) {
						obfuscatedProfileId = RouteRepository.getInstance2().getHashedSerial("ttt");
					}
					int result;
					// When either value is empty the purchase is reported with result 1 without
					// calling the repository.
					if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(obfuscatedProfileId)) {
						result = 1;
					} else {
						purchaseDataObj.put("DeviceEmail", userId);
						purchaseDataObj.put("pkey", obfuscatedProfileId);
						RouteRepository routeRepository = RouteRepository.getInstance2();
						result = routeRepository.subscribe(purchaseData.purchaseData, purchaseData.signature, purchaseDataObj.toString());
					}
					// One broadcast is sent per purchase, carrying the purchase itself so the
					// receiver can match each result to its item.
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service")
							.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_subscribe_result", result)
							.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_subscribe_purchase_data", purchaseData));
					// Only results 0 and -6 count as verified; their account id keys are removed
					// from preferences after the loop.
					if (result == -6 || result == 0) {
						verifiedPurchases.add(purchaseData.obfuscatedAccountId);
					}
				} catch (JSONException ignore) {}
			}
			if (!verifiedPurchases.isEmpty()) {
				// The HashSet drops duplicate keys, and removal waits until all purchases are
				// handled, so a later purchase sharing an account id still reads its user id
				// during the loop.
				ArrayList<String> oldEntries = new ArrayList<>(new HashSet<>(verifiedPurchases));
				SharedPreferences.Editor editor = GpsUtils.getAppPreferences(this).edit();
				for (String oldKey : oldEntries) {
					editor.remove(oldKey);
				}
				editor.apply();
			}
			return;
		}
		if ("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.activate_license".equals(action)) {
			String orderId = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_orderid");
			String phone = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_phone");
			// Empty or missing order id or phone ends the branch without a broadcast.
			if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(phone)) {
				return;
			}
			Intent result = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service");
			RouteRepository routeRepository = RouteRepository.getInstance2();
			// A phone-based restore is tried first; when it returns 0 the licence server is not
			// contacted and both restore_result and activate_license_result are 0.
			int activateResult = routeRepository.restoreAccountByPhone(phone);
			if (activateResult == 0) {
				result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_restore_result", activateResult);
			} else {
				// Codes on the server path: 4 when the fetch fails, -2 when the reply cannot be
				// parsed, 0 when the reply code is 200, 1 for any other code.
				activateResult = 4;
				HttpFetcher fetcher = new HttpFetcher();
				fetcher.addUrl("https://primary.example/truckroutes2/orders/license.php");
				fetcher.addUrl("https://backup.example/truckroutes2/orders/license.php");
				fetcher.usePost = true;
				fetcher.retryDelay = 500;
				fetcher.readTimeout = 6000;
				fetcher.retryOnFailure = true;
				fetcher.addParam("serial", RouteRepository.getInstance2().getHashedSerial("ttt"));
				fetcher.addParam("id", orderId);
				if (fetcher.execute()) {
					activateResult = -2;
					try {
						if (Integer.parseInt(new JSONObject(fetcher.getResponse()).getString("code")) == 200) {
							// On success the phone is also registered, and that outcome is added
							// as set_registration_result, the same extra the
							// set_registration_status branch uses.
							result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_set_registration_result",
									RouteRepository.getInstance2().updateDevicePhone(phone) == 1);
							activateResult = 0;
						} else {
							activateResult = 1;
						}
					} catch (JSONException | NumberFormatException ignore) {}
				}
			}
			// The original order id and phone are echoed so the receiver can match the reply to
			// its request.
			LocalBroadcastManager.getInstance(this).sendBroadcast(result
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_activate_license_result", activateResult)
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_orig_orderid", orderId)
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_orig_phone", phone));
			return;
		}
		if ("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.load_config".equals(action)) {
			int requestCode = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_request_code", -1);
			boolean result = false;
			SharedPreferences.Editor editor = GpsUtils.getAppPreferences(this).edit();
			// Reads key and value rows from a content provider at a fixed authority under the
			// prefs path.
			Uri uri = Uri.withAppendedPath(Uri.parse("content://com.albetia.smarttruckroutelicensor.SettingsContentProvider"), "prefs");
			try {
				// The query can throw SecurityException when access is refused; it is caught
				// below, so the flag is still set and the branch falls through to the account
				// result.
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					try {
						if (GpsUtils.moveToFirstSafely(cursor)) {
							// getColumnIndexOrThrow throws IllegalArgumentException when a column
							// is missing; that is caught below and the cursor is still closed in
							// finally.
							int keyIndex = cursor.getColumnIndexOrThrow("key");
							int valueIndex = cursor.getColumnIndexOrThrow("value");
							do {
								// Rows with a null key or value are skipped and do not count as
								// loaded.
								if (!cursor.isNull(keyIndex) && !cursor.isNull(valueIndex)) {
									String key = cursor.getString(keyIndex);
									int value = cursor.getInt(valueIndex);
									// Integer.MAX_VALUE and Integer.MIN_VALUE mark booleans true
									// and false; any other int is stored as its decimal string.
									// For example 15 is saved as "15", MIN_VALUE as false.
									if (value == Integer.MAX_VALUE || value == Integer.MIN_VALUE) {
										editor.putBoolean(key, value == Integer.MAX_VALUE);
									} else {
										try {
											editor.putString(key, Integer.toString(value));
										} catch (NumberFormatException ignore) {
											continue;
										}
									}
									result = true;
								}
							} while (cursor.moveToNext());
						}
					} catch (IllegalArgumentException ignore) {
					} finally {
						cursor.close();
					}
				}
			} catch (SecurityException ignore) {}
			// The flag is set even when nothing was imported, so enqueueLoadConfigIfNeeded never
			// queues this work again.
			editor.putBoolean("PREFS_LOADED_CONFIG", true);
			editor.apply();
			// When at least one value was imported, MainActivity is relaunched about 500 ms later
			// in a cleared task so the new settings take effect; otherwise the account result is
			// broadcast with the request code.
			if (result) {
				// Restart
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				if (mgr != null) {
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
					// request code, and FLAG_IMMUTABLE is required for pending intents on recent
					// Android versions.
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500,
							PendingIntent.getActivity(getApplicationContext(), 123456,
									new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK),
									PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				}
			} else {
				sendAccountResult(requestCode);
			}
		}
	}

	/**
	 * When the subscription status is 0 and a saved serial differs from the current hashed serial,
	 * the old serial is looked up; if that gives status 1 the account is restored from its email
	 * and order id and only a restore broadcast is sent, with no account result.
	 */
	public final void sendAccountResult(int requestCode) {
		RouteRepository routeRepository = RouteRepository.getInstance2();
		AccountInfo accountInfo = routeRepository.fetchSubscription();
		if (accountInfo.status == 0) {
			RelativeSizeSpan largeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
			String currentSerial = GpsUtils.getAppPreferences(this).getString("PREFS_SAVED_SERIAL", null);
			if (!TextUtils.isEmpty(currentSerial) && !currentSerial.equals(RouteRepository.getInstance2().getHashedSerial("ttt"))) {
				RouteRepository serialRepository = RouteRepository.getInstance2();
				if (Looper.myLooper() == Looper.getMainLooper()) {
					throw new IllegalStateException("Don't run this on the UI thread!");
				}
				AccountInfo tempAccountInfo = serialRepository.requestSubscriptionByDeviceSerial(currentSerial);
				if (tempAccountInfo.status == 1) {
					restoreAccount(tempAccountInfo.email, tempAccountInfo.orderId, null);
					return;
				}
			}
		}

		String accountInfoText = "";
		// Status -1 swaps in the cached account when one parses; missing fields default to status
		// -1, errorCode 500 and empty strings, and a parse error keeps the fetched account.
		if (accountInfo.status == -1) {
			accountInfoText = GpsUtils.getAppPreferences(this).getString("PREFS_CACHED_ACCOUNT", "");
			if (!TextUtils.isEmpty(accountInfoText)) {
				AccountInfo tempAccountInfo = null;
				try {
					JSONObject jasonObj = new JSONObject(accountInfoText);
					int status = jasonObj.optInt("status", -1);
					String serial = jasonObj.optString("serial", "");
					String email = jasonObj.optString("email", "");
					String orderId = jasonObj.optString("orderId", "");
					String phone = jasonObj.optString("phone", "");
					String expiration = jasonObj.optString("expiration", "");
					int errorCode = jasonObj.optInt("errorCode", 500);
					String errorMsg = jasonObj.optString("errorMsg", "");
					boolean isCached = jasonObj.optBoolean("isCached", false);
					tempAccountInfo = new AccountInfo(
							status, serial, email, orderId, phone, expiration, errorCode, errorMsg, isCached);
				} catch (JSONException ignore) {}
				if (tempAccountInfo != null) {
					accountInfo = tempAccountInfo;
				}
			}
		} else {
			try {
				accountInfoText = new JSONObject()
						.put("status", accountInfo.status)
						.put("serial", accountInfo.serial)
						.put("email", accountInfo.email)
						.put("orderId", accountInfo.orderId)
						.put("phone", accountInfo.phone)
						.put("expiration", accountInfo.expiration)
						.put("errorCode", accountInfo.errorCode)
						.put("errorMsg", accountInfo.errorMsg)
						.put("isCached", true)
						.toString();
			} catch (JSONException ignore) {}
			if (!TextUtils.isEmpty(accountInfoText)) {
				GpsUtils.getAppPreferences(this).edit().putString("PREFS_CACHED_ACCOUNT", accountInfoText).apply();
			}
		}
		// The request code is sent as an int, matching how the get_account and load_config
		// branches read it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service")
				.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_account_result", accountInfo)
				.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code", requestCode));
	}

	/**
	 * Email and order id take priority; the phone is used only when either of them is null, and
	 * when nothing usable is passed the reply carries restore result 1 and no original-value
	 * extras.
	 */
	public final void restoreAccount(String email, String orderId, String phone) {
		Intent result = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service");
		Integer restoreResult = null;
		if (email != null && orderId != null) {
			RouteRepository routeRepository = RouteRepository.getInstance2();
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new IllegalStateException("Don't run this on the UI thread!");
			}
			HttpFetcher fetcher = new HttpFetcher();
			fetcher.addUrl("https://primary.example/truckroutes2/orders/transfers.php");
			fetcher.addUrl("https://backup.example/truckroutes2/orders/transfers.php");
			fetcher.usePost = true;
			fetcher.retryDelay = 500;
			fetcher.readTimeout = 6000;
			fetcher.retryOnFailure = true;
			fetcher.addParam("serial", routeRepository.getHashedSerial("ttt"));
			fetcher.addParam("platform", "android");
			fetcher.addParam("email", email);
			fetcher.addParam("order_id", orderId);
			// Server codes map to 200→0, 406→-5, 409→-6, 403→-4, 404→-3, any other code or an
			// unparsable reply→2, and a failed fetch→4. For example {"code":"409"} gives -6.
			int transferResult;
			if (fetcher.execute()) {
				try {
					int responseCode = Integer.parseInt(new JSONObject(fetcher.getResponse()).getString("code"));
					if (responseCode == 200) {
						transferResult = 0;
					} else if (responseCode == 406) {
						transferResult = -5;
					} else if (responseCode == 409) {
						transferResult = -6;
					} else if (responseCode == 403) {
						transferResult = -4;
					} else if (responseCode == 404) {
						transferResult = -3;
					} else {
						transferResult = 2;
					}
				} catch (JSONException | NumberFormatException ignore) {
					transferResult = 2;
				}
			} else {
				transferResult = 4;
			}
			restoreResult = transferResult;
			result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_orig_email", email)
					.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_orig_orderid", orderId);
		} else if (phone != null) {
			// The repository's result is forwarded unchanged, and the phone is echoed so the
			// receiver can match it.
			restoreResult = RouteRepository.getInstance2().restoreAccountByPhone(phone);
			result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_orig_phone", phone);
		}
		// was_from_phone is set from phone != null alone, so it is true whenever a phone was
		// passed, even if the email path ran.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result
				.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_was_from_phone", phone != null)
				.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_restore_result",
						restoreResult != null ? restoreResult : 1));
	}
}
