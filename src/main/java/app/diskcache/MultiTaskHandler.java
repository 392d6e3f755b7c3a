package app.diskcache;

import androidx.core.app.JobIntentService;

/* Left out of the build: library-internal role (see README, "Left out of the build").
import G0.t_2;
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
import S.S_2;
*/

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
/* Left out of the build: library-internal role (see README, "Left out of the build").
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
*/
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.encoders.EncodingException;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.RouteDetailsActivity;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.SearchHistoryFragment;
import com.albetia.smarttruckroute4.SearchPoiFragment;
import com.albetia.smarttruckroute4.ViaActivity;
import com.albetia.smarttruckroute4.ViaFragment;
import com.albetia.smarttruckroute4.services.FirebaseJobIntentService;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.MyFirebaseMessagingService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import app.account.AccountIds;

import app.map.BillingException;
import app.map.ProductDetailsInfo;

import app.route.RouteRepository;

import app.ui2.RecentPlacesFragment;
import app.ui2.ItineraryAdapter;
import ui.ItineraryFragment;
import app.ui2.ViaAdapter;
import app.ui2.AccountFragment;
import app.ui2.TripStatsFragment;

import app.settings.SettingsPrefs;

import app.map.util.DriveAuth;
import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/* Left out of the build: library-internal role (see README, "Left out of the build").
import n.y_2;
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
import p1.u_2;
*/

/**
 * One instance serves several callback interfaces. The kind passed to the constructor picks the
 * branch in whichever callback runs, and any kind not listed in a switch falls to that switch's
 * default branch.
 */
public final class MultiTaskHandler implements OnSuccessListener, ActivityResultCallback {
    public final int kind;
    public final Object target;

    public MultiTaskHandler(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 9: {
                AccountFragment accountFragment = (AccountFragment) this.target;
                ActivityResult result = (ActivityResult) obj;
                // -1 is Activity.RESULT_OK. Any other result only clears the saved SKU.
                if (result.getResultCode() == -1) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        FragmentActivity activity = accountFragment.getActivity();
                        if (!GpsUtils.isActivityGone(activity)) {
                            ProductDetailsInfo skuItem = (ProductDetailsInfo) accountFragment.viewModel.cache.get("SAVED_SKUDETAILS");
                            if (skuItem != null) {
                                try {
                                    String accountName = intent.getStringExtra("authAccount");
                                    if (TextUtils.isEmpty(accountName)) {
                                        // Both checks throw IllegalArgumentException so the catch
                                        // below shows the message as a toast, and the purchase is
                                        // not launched.
                                        throw new IllegalArgumentException(accountFragment.getString(2132018960));
                                    }
                                    String configValue = RouteRepository.getInstance().getString("ttt");
                                    if (TextUtils.isEmpty(configValue)) {
                                        throw new IllegalArgumentException(accountFragment.getString(2132018961));
                                    }
                                    // The preference key is the hash of the account name and its
                                    // value is the name itself. The same hash is passed to
                                    // launchPurchase.
                                    String accountKey = AccountIds.hashName(accountName);
                                    GpsUtils.getAppPreferences(activity).edit().putString(accountKey, accountName).apply();
                                    accountFragment.billingClient.launchBillingFlow(activity, skuItem, accountKey, configValue);
                                } catch (BillingException e) {
                                    Toast.makeText(activity, AccountFragment.getErrorMessage(activity, e), 0).show();
                                } catch (IllegalArgumentException e) {
                                    Toast.makeText(activity, e.getMessage(), 0).show();
                                }
                            }
                        }
                    }
                }
                // The saved SKU is removed on every path, including failure and cancel, so a later
                // result cannot reuse it.
                accountFragment.viewModel.cache.remove("SAVED_SKUDETAILS");
                return;
            }
            case 10: {
                boolean isUseSyncItineraries;
                RecentPlacesFragment recentPlacesFragment = (RecentPlacesFragment) this.target;
                Context requireContext = recentPlacesFragment.requireContext();
                // If sign-in fails, the sync setting is switched off so the menu item and the
                // stored preference agree. Sync is enqueued only after a successful sign-in.
                if (DriveAuth.handleAuthResult(requireContext, ((ActivityResult) obj).getData())) {
                    isUseSyncItineraries = true;
                } else {
                    SettingsPrefs.setUseSyncItineraries(requireContext, false);
                    isUseSyncItineraries = false;
                }
                RecentPlacesFragment.updateMenuItem(isUseSyncItineraries, false, recentPlacesFragment.searchMenuItem);
                if (isUseSyncItineraries) {
                    GeoPlacesJobIntentService.enqueueSyncItineraries(requireContext);
                    return;
                }
                return;
            }
            case 11: {
                ItineraryFragment itineraryFragment = (ItineraryFragment) this.target;
                ActivityResult result = (ActivityResult) obj;
                int resultCode = result.getResultCode();
                if (resultCode == -1) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        if (intent.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                            Bundle bundleExtra = intent.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
                            if (bundleExtra != null && bundleExtra.containsKey("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT")) {
                                GeoPlace place = (GeoPlace) GpsUtils.getParcelableFromBundle(bundleExtra, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
                                // This id marks the current-location choice. It is inserted before
                                // the last entry and the rest of the result is dropped. Example:
                                // with 3 items it goes to index 2, and with 0 items it is appended
                                // at index 0. The notified position always equals the insert
                                // index.
                                if (place != null && "!@YOUR_LOCATION@!".equals(place.id)) {
                                    // Current location picked: insert it before the last entry
                                    ItineraryAdapter adapter = itineraryFragment.itineraryAdapter;
                                    if (adapter == null) {
                                        return;
                                    }
                                    int size = adapter.items.size();
                                    if (size > 0) {
                                        size--;
                                        itineraryFragment.itineraryAdapter.items.add(size, place);
                                    } else {
                                        itineraryFragment.itineraryAdapter.items.add(place);
                                    }
                                    itineraryFragment.itineraryAdapter.notifyItemInserted(size);
                                    return;
                                }
                            }
                        }
                        // Any other successful result is sent back to the caller with the current
                        // itinerary attached. A missing list becomes an empty one, so the caller
                        // always gets a list.
                        ArrayList list = GpsUtils.getParcelableListExtra(itineraryFragment.getHostIntent(), "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", GeoPlace.class);
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        // When the fragment has an arguments bundle, the label and list are
                        // written into that same bundle before it is attached.
                        Bundle arguments = itineraryFragment.getArguments();
                        if (arguments == null) {
                            arguments = new Bundle();
                        }
                        arguments.putString("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_label", itineraryFragment.itineraryLabel);
                        arguments.putParcelableArrayList("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", list);
                        intent.putExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle", arguments);
                        Activity activity = itineraryFragment.getActivity();
                        if (activity != null) {
                            activity.setResult(resultCode, intent);
                            activity.finish();
                        }
                    }
                }
                return;
            }
            case 12: {
                TripStatsFragment tripStatsFragment = (TripStatsFragment) this.target;
                Context requireContext2 = tripStatsFragment.requireContext();
                // This follows the same rule as the itinerary sync: enable only on successful
                // sign-in, otherwise turn the odometer sync setting off.
                if (DriveAuth.handleAuthResult(requireContext2, ((ActivityResult) obj).getData())) {
                    TripStatsFragment.updateSyncMenuItem(true, false, tripStatsFragment.syncMenuItem);
                    TripStatsJobIntentService.enqueueEnableSync(requireContext2);
                    return;
                }
                SettingsPrefs.setUseSyncOdometer(requireContext2, false);
                TripStatsFragment.updateSyncMenuItem(false, false, tripStatsFragment.syncMenuItem);
                return;
            }
            case 13: {
                RouteDetailsActivity routeDetailsActivity = (RouteDetailsActivity) this.target;
                ActivityResult result = (ActivityResult) obj;
                // Only RESULT_OK is forwarded, and this activity then finishes. Any other result
                // leaves it open.
                if (-1 == result.getResultCode()) {
                    routeDetailsActivity.setResult(-1, result.getData());
                    routeDetailsActivity.finish();
                }
                return;
            }
            case 14: {
                SearchHistoryFragment searchHistoryFragment = (SearchHistoryFragment) this.target;
                ActivityResult activityResult = (ActivityResult) obj;
                if (activityResult.getResultCode() == -1) {
                    Intent intent = activityResult.getData();
                    if (intent != null && intent.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                        Bundle bundleExtra = intent.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
                        if (bundleExtra != null) {
                            GeoPlace geoPlaceFromBundle = (GeoPlace) GpsUtils.getParcelableFromBundle(bundleExtra, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
                            if (geoPlaceFromBundle != null) {
                                // The place must be non-null, but the favorite record is passed on
                                // without a null check.
                                PlaceRecord placeRecord = (PlaceRecord) GpsUtils.getParcelableFromBundle(bundleExtra, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT", PlaceRecord.class);
                                ((SearchActivity) searchHistoryFragment.listener).handlePlaceSelected(geoPlaceFromBundle, placeRecord);
                            }
                        }
                    }
                }
                return;
            }
            case 15: {
                SearchPoiFragment searchPoiFragment = (SearchPoiFragment) this.target;
                ActivityResult activityResult2 = (ActivityResult) obj;
                if (activityResult2.getResultCode() == -1) {
                    Intent intent2 = activityResult2.getData();
                    if (intent2 != null) {
                        Bundle bundleExtra2 = intent2.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
                        if (bundleExtra2 != null) {
                            GeoPlace geoPlaceFromBundle2 = (GeoPlace) GpsUtils.getParcelableFromBundle(bundleExtra2, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
                            PoiAmenities poiAmenitiesFromBundle = (PoiAmenities) GpsUtils.getParcelableFromBundle(bundleExtra2, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT", PoiAmenities.class);
                            // Missing extras default to 0. onPoiSelected takes the POI type before
                            // the resource id, the reverse of the order they are read here.
                            int intExtra = intent2.getIntExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_RESID_RESULT", 0);
                            int intExtra2 = intent2.getIntExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_TYPE", 0);
                            ((SearchActivity) searchPoiFragment.listener).returnPlaceWithAmenities(geoPlaceFromBundle2, poiAmenitiesFromBundle, intExtra2, intExtra);
                        }
                    }
                }
                return;
            }
            default: {
                ViaActivity viaActivity = (ViaActivity) this.target;
                ActivityResult result = (ActivityResult) obj;
                int resultCode = result.getResultCode();
                if (resultCode == -1) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        Bundle bundleExtra = intent.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
                        if (bundleExtra != null) {
                            GeoPlace place = (GeoPlace) GpsUtils.getParcelableFromBundle(bundleExtra, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
                            // The same current-location rule applies as in the itinerary branch:
                            // insert before the last entry, notify that index, and return without
                            // finishing.
                            if (place != null && "!@YOUR_LOCATION@!".equals(place.id)) {
                                // Current location picked: insert it before the last entry
                                ViaFragment viaFragment = viaActivity.viaFragment;
                                ViaAdapter adapter = viaFragment.viaAdapter;
                                if (adapter == null) {
                                    return;
                                }
                                int size = adapter.items.size();
                                if (size > 0) {
                                    size--;
                                    viaFragment.viaAdapter.items.add(size, place);
                                } else {
                                    viaFragment.viaAdapter.items.add(place);
                                }
                                viaFragment.viaAdapter.notifyItemInserted(size);
                                return;
                            }
                        }
                        // The start, the destination and the via list come from the host intent,
                        // not from the search result. A missing list is replaced with an empty
                        // one.
                        Intent hostIntent = viaActivity.viaFragment.getHostIntent();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("com.albetia.smarttruckroute4.au.viaactivity.extra_via_start", GpsUtils.getParcelableExtraTyped(hostIntent, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_start", GeoPlace.class));
                        bundle.putParcelable("com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", GpsUtils.getParcelableExtraTyped(hostIntent, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", GeoPlace.class));
                        ArrayList list = GpsUtils.getParcelableListExtra(hostIntent, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_list", GeoPlace.class);
                        bundle.putParcelableArrayList("com.albetia.smarttruckroute4.au.viaactivity.extra_via_list", list == null ? new ArrayList<>() : list);
                        intent.putExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle", bundle);
                        viaActivity.setResult(resultCode, intent);
                        viaActivity.finish();
                    }
                }
                return;
            }
        }
    }

/* Left out of the build: library-internal role (see README, "Left out of the build").
    @Override // y1.b_2
    public final Object b() {
        switch (this.kind) {
            case 21: {
                x1.h eventStore = (x1.h) ((x1.c_2) this.target);
                C.k_2 metricsBuilder = new C.k_2();
                metricsBuilder.d = null;
                metricsBuilder.f = new ArrayList<>();
                metricsBuilder.e = null;
                metricsBuilder.g = "";
                HashMap map = new HashMap<>();
                SQLiteDatabase db = eventStore.a();
                db.beginTransaction();
                t1.a_2 metrics;
                try {
                    // The row callback receives the map and the builder, and the query result
                    // becomes the return value. If the callback throws, the transaction ends
                    // without being marked successful.
                    metrics = (t1.a_2) x1.h.j(db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new Y.b_2(eventStore, map, metricsBuilder, 4));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return metrics;
            }
            case 22: {
                x1.h eventStore = (x1.h) this.target;
                // The cutoff is e.c() minus g.d. For example, 1,000,000 − 600,000 = 400,000, so
                // every row with timestamp_ms below 400,000 is counted and then deleted.
                long cutoff = eventStore.e.c() - eventStore.g.d;
                SQLiteDatabase db = eventStore.a();
                db.beginTransaction();
                try {
                    String[] args = {String.valueOf(cutoff)};
                    // Rows are counted per transport_name as MESSAGE_TOO_OLD before the delete.
                    // Both steps use the same argument and the same transaction, so the recorded
                    // counts and the deleted rows cover the same cutoff.
                    Cursor cursor = db.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args);
                    try {
                        while (cursor.moveToNext()) {
                            eventStore.f(cursor.getInt(0), t1.c_2.MESSAGE_TOO_OLD, cursor.getString(1));
                        }
                    } finally {
                        cursor.close();
                    }
                    int deleted = db.delete("events", "timestamp_ms < ?", args);
                    db.setTransactionSuccessful();
                    // The value returned is the number of event rows deleted, and it is 0 when
                    // none are older than the cutoff.
                    return Integer.valueOf(deleted);
                } finally {
                    db.endTransaction();
                }
            }
            case 23: {
                x1.h eventStore = (x1.h) ((w1.j_2) this.target).i;
                SQLiteDatabase db = eventStore.a();
                db.beginTransaction();
                try {
                    // Clearing the dropped-event table and stamping last_metrics_upload_ms share
                    // one transaction. An exception in either leaves both unchanged.
                    db.compileStatement("DELETE FROM log_event_dropped").execute();
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.e.c()).execute();
                    db.setTransactionSuccessful();
                    return null;
                } finally {
                    db.endTransaction();
                }
            }
            default: {
                w1.k_2 uploader = (w1.k_2) this.target;
                for (q1.j_2 transportContext : (Iterable<q1.j_2>) ((x1.h) uploader.b).d(new t_2(24))) {
                    uploader.c.a(transportContext, 1, false);
                }
                return null;
            }
        }
    }
*/

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        switch (this.kind) {
/* Left out of the build: library-internal role (see README, "Left out of the build").
            case 2:
                CredentialProviderPlayServicesImpl.$r8$lambda$KkkjfkO_ppPgKkxx_IfBnKmqAeg((Y.f_2) this.target, obj);
                return;
            case 3:
                CredentialProviderPlayServicesImpl.$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8((Y.g_2) this.target, obj);
                return;
            case 4:
                ((Y.i_2) this.target).invoke(obj);
                return;
            case 5:
                ((Y.i_2) this.target).invoke(obj);
                return;
            case 6:
                ((Y.i_2) this.target).invoke(obj);
                return;
            case 7:
                ((Y.i_2) this.target).invoke(obj);
                return;
*/
            default: {
                String str = (String) obj;
                if (TextUtils.isEmpty(str)) {
                    return;
                }
                // The context is held weakly. If it has been collected, nothing is sent.
                WeakReference weakReference = (WeakReference) this.target;
                Context context = (Context) weakReference.get();
                // A token is sent only when it differs from the one stored under
                // FIREBASE_INSTANCE_ID_TOKEN. An empty token is ignored earlier.
                if (context != null && !str.equals(GpsUtils.getAppPreferences(context).getString("FIREBASE_INSTANCE_ID_TOKEN", null))) {
                    Context applicationContext = context.getApplicationContext();
                    Intent intent = new Intent(applicationContext, FirebaseJobIntentService.class);
                    intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.action.SAVE_TOKEN_TO_SERVER");
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.param_token", str);
                    // The same job id, 2147481647, is used in the messaging-service branch below.
                    JobIntentService.enqueueWork(applicationContext, FirebaseJobIntentService.class, 2147481647, intent);
                }
                // The reference is cleared after one use, so a second call on this instance finds
                // no context and sends nothing.
                weakReference.clear();
                return;
            }
            // Unlike the default branch, this one never compares against the stored token. Any
            // non-empty token is enqueued.
            case 18: {
                String str2 = (String) obj;
                Context context = (MyFirebaseMessagingService) this.target;
                if (TextUtils.isEmpty(str2)) {
                    return;
                }
                Context applicationContext = context.getApplicationContext();
                Intent intent = new Intent(applicationContext, FirebaseJobIntentService.class);
                intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.action.SAVE_TOKEN_TO_SERVER");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.param_token", str2);
                JobIntentService.enqueueWork(applicationContext, FirebaseJobIntentService.class, 2147481647, intent);
                return;
            }
        }
    }

/* Left out of the build: library-internal role (see README, "Left out of the build").
    public o1.b_2 send(A2.c_2 request) throws IOException {
        o1.c_2 backend = (o1.c_2) this.target;
        String tag = l1.k_2.n("CctTransportBackend");
        if (Log.isLoggable(tag, 4)) {
            Object[] objArr = {(URL) request.e_2};
            Log.i(tag, String.format("Making request to: %s", objArr));
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) ((URL) request.e_2).openConnection();
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(backend.g);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.2.0"));
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String str = (String) request.g;
        if (str != null) {
            // The API key header is sent only when a key is present.
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", str);
        }
        try {
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(outputStream);
                try {
                    backend.a.encode((p1.m_2) request.f, new BufferedWriter(new OutputStreamWriter(gZIPOutputStream)));
                } catch (Throwable th) {
                    try {
                        gZIPOutputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                // The gzip stream must be closed before the underlying output stream so the gzip
                // trailer is written. Otherwise the server receives a truncated body.
                gZIPOutputStream.close();
            } catch (Throwable th) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable th3) {
                        th.addSuppressed(th3);
                    }
                }
                throw th;
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (ConnectException | UnknownHostException e2) {
            l1.k_2.l("CctTransportBackend", "Couldn't open connection, returning with 500", e2);
            return new o1.b_2(500, null, 0L);
        } catch (EncodingException | IOException e) {
            l1.k_2.l("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new o1.b_2(400, null, 0L);
        }
        // This call is outside the try above, so an IOException while reading the status
        // propagates to the caller instead of being mapped to a status code.
        int responseCode = httpURLConnection.getResponseCode();
        String statusTag = l1.k_2.n("CctTransportBackend");
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", Integer.valueOf(responseCode)));
        }
        l1.k_2.k("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        l1.k_2.k("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        // Only 301, 302 and 307 are returned as redirects, since redirects are not followed
        // automatically. The Location header becomes the URL in the result. If that header is
        // absent, new URL(null) throws MalformedURLException out of this method.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return new o1.b_2(responseCode, new URL(httpURLConnection.getHeaderField("Location")), 0L);
        }
        // Any other status returns with no URL and a zero third value, and the body is not read.
        if (responseCode != 200) {
            return new o1.b_2(responseCode, null, 0L);
        }
        InputStream inputStream = httpURLConnection.getInputStream();
        try {
            // The body is decompressed only when the response says Content-Encoding gzip, even
            // though gzip is always requested. A plain body is read directly.
            InputStream gZIPInputStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;
            try {
                o1.b_2 response = new o1.b_2(responseCode, null, u_2.a(new BufferedReader(new InputStreamReader(gZIPInputStream))).a);
                if (gZIPInputStream != null) {
                    gZIPInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                return response;
            } catch (Throwable th4) {
                if (gZIPInputStream != null) {
                    try {
                        gZIPInputStream.close();
                    } catch (Throwable th5) {
                        th4.addSuppressed(th5);
                    }
                }
                throw th4;
            }
        } catch (Throwable th6) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable th7) {
                    th6.addSuppressed(th7);
                }
            }
            throw th6;
        }
    }

    public boolean commitContent(A0.e contentInfo, int flags, Bundle targetContainers) {
        S.c_2 builderForApi;
        // On API 25 and above, when bit 1 of flags is set, the permission request runs first. If
        // it throws, nothing is inserted and false is returned.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ((U.g_2) contentInfo.e).h();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((U.g_2) contentInfo.e).d();
            // The extras are copied into a new bundle, so the caller's bundle is never modified. A
            // null argument becomes an empty bundle.
            Bundle bundle = targetContainers == null ? new Bundle() : new Bundle(targetContainers);
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
            targetContainers = bundle;
        }
        U.g_2 inputContentInfo = (U.g_2) contentInfo.e;
        ClipData clipData = new ClipData(((U.g_2) contentInfo.e).a(), new ClipData.Item(((U.g_2) contentInfo.e).e()));
        // API 31 and above uses one builder type and older versions use the other. Both are given
        // the same clip and the value 2.
        if (Build.VERSION.SDK_INT >= 31) {
            builderForApi = new A0.e(clipData, 2);
        } else {
            S.d_2 legacyBuilder = new S.d_2();
            legacyBuilder.e = clipData;
            legacyBuilder.f = 2;
            builderForApi = legacyBuilder;
        }
        builderForApi.h(inputContentInfo.j());
        builderForApi.setExtras(targetContainers);
        // Success is reported only when S_2.i returns null.
        return S_2.i((y_2) this.target, builderForApi.c()) == null;
    }
*/
}
