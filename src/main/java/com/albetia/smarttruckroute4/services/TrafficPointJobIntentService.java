/*
 * Looks up traffic points in a content provider and announces the results through local
 * broadcasts, and keeps the provider in step with a remote traffic-point server. Work arrives as
 * Intents whose action selects a point lookup, a bounds query or a server sync, with parameters in
 * one Bundle. A point lookup broadcasts the stored place, then refreshes a stale name from the
 * server and broadcasts again. A sync compares per-category modified values, downloads newer files
 * and replaces all stored points with the parsed ones. A bounds query publishes its points in the
 * shared cachedPoints list, guarded by lock, and broadcasts only their count.
 */
package com.albetia.smarttruckroute4.services;

import app.common.UiHelpers;

import androidx.core.app.JobIntentService;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.BaseBundle;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import app.map.MapPoint;
import app.map.CrashReporter;
import app.map.HttpFetcher;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import app.route.RouteRepository;
import app.route.TrafficPointContract;
import app.route.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import app.map.util.GpsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Each work item runs on the background thread that JobIntentService supplies, so the blocking
 * network and provider calls here never run on the main thread.
 */
public class TrafficPointJobIntentService extends JobIntentService {

    /**
     * The same id is passed to every enqueueWork call for this class.
     */
    private static final int JOB_ID = 2147480647;

    private static final String ACTION_QUERY_TRAFFICPOIENT  = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.action.query_trafficpoint";
    private static final String ACTION_QUERY_NEW_TRAFFICPOINTS_ON_SERVER = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.action.query_new_trafficpoints_on_server";
    private static final String ACTION_QUERY_IN_BOUNDS = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.action.query_in_bounds";

    /**
     * Action of every result broadcast; a point lookup carries the id, GeoPlace and from-server
     * flag, while a bounds query carries only the count.
     */
    public static final String INTENT_BROADCAST = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service";

    /**
     * Request parameters travel inside one nested Bundle under this key, not as top-level Intent
     * extras.
     */
    public static final String EXTRA_PARAM_BUNDLE   = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.bundle";
    public static final String EXTRA_PARAM_POI_ID   = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.param_poiid";

    /**
     * The four corner keys are private, so only startQueryInBounds can build a bounds request that
     * onHandleWork will accept.
     */
    private static final String EXTRA_PARAM_NORTH   = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_n";

    private static final String EXTRA_PARAM_EAST    = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_e";

    private static final String EXTRA_PARAM_SOUTH   = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_s";

    private static final String EXTRA_PARAM_WEST    = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_w";

    public static final String EXTRA_RESULT_TRAFFICPOINT_ID     = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.result_trafficpointid";
    public static final String EXTRA_RESULT_GEOPLACE            = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.result_geoplace";
    public static final String EXTRA_RESULT_FROM_SERVER         = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.result_from_server";
    public static final String EXTRA_RESULT_COUNT               = "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.result_count";

    /**
     * Latest result of loadPointsInBounds, replaced as a whole on each query; read or swap it only
     * while holding lock. Entries are MapPoint objects.
     */
    public static ArrayList cachedPoints;
    /**
     * Public so code outside the service can synchronize on the same monitor before reading
     * cachedPoints.
     */
    public static final Object lock = new Object();

    public TrafficPointJobIntentService() {
        super();
    }

    /**
     * Example: southWest (-34, 150) and northEast (-33, 151) become north -33, east 151, south
     * -34, west 150, and onHandleWork rebuilds the same LatLonBounds from them.
     */
    public static void startQueryInBounds(Context context, LatLonBounds bounds) {
        Context appContext = context.getApplicationContext();

        Intent intent = UiHelpers.createIntent(appContext, TrafficPointJobIntentService.class, ACTION_QUERY_IN_BOUNDS);
        // Key order must match the value order in the createBundleFromPairs call below: north and
        // east come from northEast, south and west from southWest.
        final String[] keys = new String[] {
                EXTRA_PARAM_NORTH,
                EXTRA_PARAM_EAST,
                EXTRA_PARAM_SOUTH,
                EXTRA_PARAM_WEST,
        };
        intent.putExtra(EXTRA_PARAM_BUNDLE, GpsUtils.createBundleFromPairs(keys, bounds.northEast.latitude, bounds.northEast.longitude, bounds.southWest.latitude, bounds.southWest.longitude));
        TrafficPointJobIntentService.enqueueWork(appContext, TrafficPointJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Unknown actions and requests with a missing bundle are ignored; a BadParcelableException
     * while reading extras is reported and the job ends without a broadcast.
     */
    @Override
    public final void onHandleWork(Intent intent) {
        try {
            final String action = intent.getAction();

            if (ACTION_QUERY_NEW_TRAFFICPOINTS_ON_SERVER.equals(action)) {
                syncNewPoiList();
            }
            else if (ACTION_QUERY_TRAFFICPOIENT.equals(action)) {
                final BaseBundle extras = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                if (extras != null) {
                    // -1 serves as the absent marker, so an id of -1 is never looked up.
                    long id = extras.getLong(EXTRA_PARAM_POI_ID, -1);
                    if (id != -1) {
                        broadcastTrafficPoint(id, false);
                    }
                }
            }
            else if (ACTION_QUERY_IN_BOUNDS.equals(action)) {
                final BaseBundle extras = intent.getBundleExtra(EXTRA_PARAM_BUNDLE);
                if (extras != null) {
                    // The default doubles as a missing-key marker; the query runs only when all
                    // four corners were supplied.
                    double n = extras.getDouble(EXTRA_PARAM_NORTH, 2.147483647E9);
                    double e = extras.getDouble(EXTRA_PARAM_EAST, 2.147483647E9);
                    double s = extras.getDouble(EXTRA_PARAM_SOUTH, 2.147483647E9);
                    double w = extras.getDouble(EXTRA_PARAM_WEST, 2.147483647E9);

                    if (n != 2.147483647E9 && e != 2.147483647E9 &&
                        s != 2.147483647E9 && w != 2.147483647E9) {
                        // LatLonBounds takes the south-west corner first, then the north-east one.
                        LatLonBounds bounds = new LatLonBounds(new LatLon(s, w), new LatLon(n, e));
                        loadPointsInBounds(bounds);
                    }
                }
            }
        }
        catch (BadParcelableException e) {
            final CrashReporter crashReporter = new CrashReporter(this);
            crashReporter.collectDeviceInfo();
            crashReporter.writeStackTrace(true, e);
        }
    }

    /**
     * Nothing is broadcast when the id has no row. Otherwise the stored coordinates and name
     * (_data3) are sent at once, before any network call, so receivers get local data without
     * waiting.
     */
    public final void broadcastTrafficPoint(long trafficPointId, boolean retrievedFromServer) {
        final Uri uri = TrafficPointContract.CONTENT_URI.buildUpon()
                .appendPath("trafficpointid")
                .appendPath(Long.toString(trafficPointId))
                .build();
        Cursor c = getContentResolver().query(uri, new String[] {
                "_data1",
                "_data2",
                "_data3",
                "_data4",
                "_data25",
        }, null, null, null);
        if (c != null) try {
            if (GpsUtils.moveToFirstSafely(c)) {
                int colIndex;
                boolean needsNameUpdate;

                colIndex = c.getColumnIndexOrThrow("_data25");
                // A null timestamp counts as stale, as does one older than MAX_AGE_MILLIS against
                // the wall clock.
                needsNameUpdate = (c.isNull(colIndex) || System.currentTimeMillis() - c.getLong(colIndex) > TrafficPointContract.MAX_AGE_MILLIS);

                final LatLon latLon = new LatLon(
                        c.getDouble(c.getColumnIndexOrThrow("_data1")),
                        c.getDouble(c.getColumnIndexOrThrow("_data2"))
                );

                colIndex = c.getColumnIndexOrThrow("_data3");

                // userData carries the id as a string, e.g. {"trafficPointId":"42"}; if the JSON
                // build throws, userData stays null.
                String json = null;
                try {
                    json = new JSONObject()
                            .put("trafficPointId", Long.toString(trafficPointId))
                            .toString();
                } catch (JSONException ignore) {

                }

                GeoPlace.Builder builder = new GeoPlace.Builder(0);
                builder.latLng = latLon;
                // Without a stored name the address is the coordinates to six decimals, e.g.
                // "-33.868800,151.209300"; Locale.getDefault means some locales print decimal
                // commas instead.
                builder.address = c.isNull(colIndex) ?
                        String.format(Locale.getDefault(), "%.6f,%.6f", latLon.latitude, latLon.longitude) :
                        c.getString(colIndex);
                builder.userData = json;
                GeoPlace place = builder.build();

                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INTENT_BROADCAST).
                        putExtra(EXTRA_RESULT_TRAFFICPOINT_ID, trafficPointId).
                        putExtra(EXTRA_RESULT_GEOPLACE, place).
                        putExtra(EXTRA_RESULT_FROM_SERVER, retrievedFromServer));

                // The second call passes true, so it cannot fetch again; recursion is at most one
                // level and happens only when fetchPointName changed a row.
                if (!retrievedFromServer && needsNameUpdate && fetchPointName(trafficPointId)) {
                    broadcastTrafficPoint(trafficPointId, true);
                }
            }
        } finally {
            // The outer cursor stays open during the recursive call, which opens its own, and is
            // closed even if broadcasting or fetching throws.
            c.close();
        }
    }

    /**
     * Network failure, a non-200 code or malformed JSON ends the sync silently with nothing
     * changed.
     */
    public final void syncNewPoiList() {

        final HttpFetcher request = new HttpFetcher();
        request.addUrl("https://primary.traffic-feed.example/traffic/client_updates/new_poi.php");
        request.addUrl("https://mirror1.traffic-feed.example/traffic/client_updates/new_poi.php");
        request.addUrl("https://mirror2.traffic-feed.example/traffic/client_updates/new_poi.php");
        request.post = true;
        request.connectTimeout = 500;
        request.readTimeout = 6000;
        request.doInputAllowed = true;

        // The device is identified to the server by a hashed serial.
        request.addParam("serial", RouteRepository.getInstance().getHashedSerial("ttt"));

        if (request.execute()) {
            final JSONArray poiList;
            try {
                JSONObject json = new JSONObject(request.getText());
                // The code is read with getString and parsed, so both "200" and 200 pass.
                if (200 != Integer.parseInt(json.getString("code"))) {
                    return;
                }

                poiList = json.getJSONArray("poi_list");
            }
            catch (JSONException | NumberFormatException ignore) {
                return;
            }

            for (int i = 0, length = poiList.length(); i < length; i++) {
                // a malformed entry is skipped, the rest are still processed
                try {
                    JSONObject json = poiList.getJSONObject(i);

                    final int category = Integer.parseInt(json.getString("category"));
                    final long modified = Long.parseLong(json.getString("modified"));
                    // Stays 0 when the category has no stored row, so any positive server value
                    // triggers a download.
                    long lastModified = 0;
                    Uri uri = TrafficPointContract.CONTENT_URI.buildUpon()
                            .appendPath("trafficpoint_type")
                            .appendPath(Integer.toString(category))
                            .build();
                    Cursor c = getContentResolver().query(uri, new String[]{
                            "_data24",
                    }, null, null, null);
                    if (c != null) {
                        try {
                            if (GpsUtils.moveToFirstSafely(c)) {
                                lastModified = c.getLong(c.getColumnIndexOrThrow("_data24"));
                            }
                        } finally {
                            c.close();
                        }
                    }

                    // Example: stored 1000 and server 1200 downloads; both 1200 skips. The stored
                    // value advances only after downloadPoiFile returns true, so a failed download
                    // is retried on the next sync.
                    if (modified > lastModified) {
                        // time to download POI file
                        if (downloadPoiFile(category)) {
                            // update DB
                            uri = TrafficPointContract.CONTENT_URI.buildUpon().appendPath("trafficpoint_type").build();
                            ContentValues values = new ContentValues(2);
                            values.put("_data23", category);
                            values.put("_data24", modified);
                            // Records the category with its new modified value so the next sync
                            // compares against it.
                            getContentResolver().insert(uri, values);
                        }
                    }
                }
                catch (JSONException | NumberFormatException ignore) {

                }
            }
        }
    }

    /**
     * Returns false when the fetch fails, the status is not 1 or the file cannot be opened;
     * otherwise true whatever the import result, which only picks the log message. Both cache
     * files are deleted on every path.
     */
    public final boolean downloadPoiFile(int category) {
        File dstFile = new File(getCacheDir(), UiHelpers.concatIntBetween(category, "traffic_", ".poi"));
        File cmpFile = new File(getCacheDir(), UiHelpers.concatIntBetween(category, "traffic_", ".gz"));
        try {
            HttpFetcher request = new HttpFetcher();
            request.addUrl("https://primary.traffic-feed.example/traffic/client_updates/get_poi.php");
            request.addUrl("https://mirror1.traffic-feed.example/traffic/client_updates/get_poi.php");
            request.addUrl("https://mirror2.traffic-feed.example/traffic/client_updates/get_poi.php");

            request.post = true;
            request.connectTimeout = 500;
            request.readTimeout = 6000;
            request.doInputAllowed = true;

            // status[0] is the download result, status[1] the size in bytes
            long[] status = new long[2];

            request.addParam("serial", RouteRepository.getInstance().getHashedSerial("ttt"));
            request.addParam("type", Integer.toString(category));

            // DownloadTask gets both files and the status array and fills status in; the import
            // then reads dstFile.
            request.outputHandler = new DownloadTask(cmpFile, dstFile, status, 1);

            // Short-circuit: status is checked only after execute succeeded.
            if (!request.execute() || status[0] != 1) {
                return false;
            } else {
                // elapsedRealtime is monotonic, so the timing is unaffected by wall-clock changes.
                long t = SystemClock.elapsedRealtime();
                try {
                    // Not closed here; importPoiStream closes it through its JsonReader.
                    FileInputStream fis = new FileInputStream(dstFile);
                    if (importPoiStream(fis))
                        Log.i("TrafficPointService", String.format(Locale.US, "%s (%,.1f KB) processed in %.1f sec", dstFile.getName(), status[1] / 1024.d, (double) (SystemClock.elapsedRealtime() - t) / 1000));
                    else
                        Log.i("TrafficPointService", String.format(Locale.US, "%s (%,.1f KB) failed in %.1f sec", dstFile.getName(), status[1] / 1024.d, (double) (SystemClock.elapsedRealtime() - t) / 1000));
                } catch (FileNotFoundException e) {
                    return false;
                }
            }
        } finally {
            // Deleting in finally keeps the cache directory from filling up after failures or
            // exceptions.
            cmpFile.delete();
            dstFile.delete();
        }

        return true;
    }

    /**
     * At most 250 points are requested; each row yields latitude, longitude and the point id.
     */
    public final void loadPointsInBounds(LatLonBounds bounds) {
        final Uri.Builder uriBuilder = TrafficPointContract.CONTENT_URI.buildUpon();
        uriBuilder.appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southWest.latitude))
                .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southWest.longitude))
                .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northEast.latitude))
                .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northEast.longitude))
                .appendQueryParameter("PARAM_LIMIT", "250");
        Cursor c = getContentResolver().query(uriBuilder.build(), new String[] {
                "_data1",
                "_data2",
                "_data15",
        }, null, null, null);
        if (c != null) try {
            ArrayList<MapPoint> arr = new ArrayList<>();
            if (GpsUtils.moveToFirstSafely(c)) {
                do {
                    arr.add(new MapPoint(
                            c.getDouble(c.getColumnIndexOrThrow("_data1")),
                            c.getDouble(c.getColumnIndexOrThrow("_data2")),
                            c.getLong(c.getColumnIndexOrThrow("_data15")),
                            -1, -1, -1.0
                    ));
                } while (c.moveToNext());
            }
            // The list is fully built before taking the lock, so the lock is held only for the
            // swap. Clearing the old list also empties it for anyone still holding that reference.
            synchronized (lock) {
                if (cachedPoints != null) {
                    cachedPoints.clear();
                }
                cachedPoints = arr;
            }
            // The count equals the number of points just placed in cachedPoints.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INTENT_BROADCAST).
                    putExtra(EXTRA_RESULT_COUNT, c.getCount()));
        }
        finally {
            c.close();
        }
    }

    /**
     * Only objects with all of id, lat and lng are kept. After the whole array parses, every
     * stored point is deleted and the kept ones bulk-inserted; true only if the inserted count
     * matches.
     */
    public final boolean importPoiStream(FileInputStream input) {
        try {
            ArrayList<ContentValues> arr = new ArrayList<>();
            // Streaming keeps only the collected values in memory, not the whole document tree.
            JsonReader reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    Long id = null;
                    Double lat = null;
                    Double lng = null;

                    reader.beginObject();
                    while (reader.hasNext()) {
                        try {
                            String key = reader.nextName();
                            int fieldId;
                            // Unknown keys map to -1 and are skipped, so extra fields in an object
                            // are tolerated.
                            switch (key) {
                                case "id":
                                    fieldId = 0;
                                    break;
                                case "lat":
                                    fieldId = 1;
                                    break;
                                case "lng":
                                    fieldId = 2;
                                    break;
                                default:
                                    fieldId = -1;
                            }
                            switch (fieldId) {
                                case 0:
                                    // Strings and numbers are both accepted because nextString
                                    // returns a number's text, so "42" and 42 parse alike; other
                                    // types such as null are skipped.
                                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                        id = Long.parseLong(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                                case 1:
                                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                        lat = Double.parseDouble(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                                case 2:
                                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                        lng = Double.parseDouble(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        } catch (IllegalStateException | NumberFormatException ignore) {

                        }
                    }

                    // Incomplete objects are dropped without failing the import.
                    if (id != null && lat != null && lng != null) {
                        ContentValues values = new ContentValues(3);
                        values.put("_data15", id);
                        values.put("_data1", lat);
                        values.put("_data2", lng);
                        arr.add(values);
                    }
                    reader.endObject();
                }
                reader.endArray();

                // replace all stored traffic points with the ones just read
                Uri uri = TrafficPointContract.CONTENT_URI;
                // Selection "1" matches every row; deletion happens only after a full parse, so a
                // structural error leaves the old points in place.
                getContentResolver().delete(uri, "1", null);
                ContentValues[] destination = new ContentValues[arr.size()];
                // Example: 300 kept objects and a reported insert count of 300 gives true; any
                // other count gives false, with the old rows already deleted.
                return arr.size() == getContentResolver().bulkInsert(uri, arr.toArray(destination));
            } finally {
                try {
                    // Closing the JsonReader also closes the InputStreamReader and the
                    // FileInputStream beneath it.
                    reader.close();
                } catch (IOException ignore) {

                }
            }
        } catch (IOException | IllegalStateException e) {
            // Covers read errors and structural mismatches such as a top level that is not an
            // array; both abort before any rows are deleted.
            return false;
        }
    }

    /**
     * Only _data3 is written here; the method returns true only when the update changed at least
     * one row.
     */
    public final boolean fetchPointName(long trafficPointId) {
        final HttpFetcher request = new HttpFetcher();
        request.addUrl("https://primary.traffic-feed.example/traffic/");
        request.addUrl("https://mirror1.traffic-feed.example/traffic/");
        request.addUrl("https://mirror2.traffic-feed.example/traffic/");
        request.post = true;
        request.connectTimeout = 500;
        request.readTimeout = 6000;
        request.doInputAllowed = true;
        request.addParam("id", Long.toString(trafficPointId));
        if (request.execute()) {
            try {
                JSONObject json = new JSONObject(request.getText());
                // A non-numeric "status" throws NumberFormatException, which is caught below, so
                // the method returns false.
                if (200 == Integer.parseInt(json.getString("status"))) {
                    // A missing details object or name throws JSONException, so the method returns
                    // false.
                    json = json.getJSONObject("details");
                    ContentValues values = new ContentValues();
                    values.put("_data3", json.getString("name"));

                    Uri uri = TrafficPointContract.CONTENT_URI.buildUpon()
                            .appendPath("trafficpointid")
                            .appendPath(Long.toString(trafficPointId))
                            .build();
                    return getContentResolver().update(uri, values, null, null) != 0;
                }
            } catch (JSONException | NumberFormatException e) {

            } catch (SQLiteFullException e) {
                // A full database is reported through an app-wide error broadcast carrying the
                // exception, and the method still returns false.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.broadcast.error").
                        putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
            }
        }
        return false;
    }

}
