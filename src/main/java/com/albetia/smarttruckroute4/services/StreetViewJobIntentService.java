// Background service that looks up Street View metadata and a preview image for a place or a route point, cached in the geoplace provider's streetviewcache table.
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.google.android.gms.maps.model.LatLng;

import app.map.HttpFetcher;
import app.map.util.GpsUtils;
import app.route.GeoPlaceColumns;
import app.route.Placemark;
import app.util.Checksums;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StreetViewJobIntentService extends JobIntentService {

    private static final int JOB_ID = 2147479647;

    public static final String INTENT_BROADCAST = "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service";

    private static final String ACTION_QUERY_STREETVIEW = INTENT_BROADCAST + ".action.query_streetview";

    private static final String EXTRA = INTENT_BROADCAST + ".extra.";

    private static final String METADATA_URL = "https://maps.googleapis.com/maps/api/streetview/metadata";
    private static final String IMAGE_URL = "https://maps.googleapis.com/maps/api/streetview";

    /** Request code of the info card's place preview. */
    private static final long REQUEST_PLACE_PREVIEW = 259L;

    /**
     * Looks up the place for the info card (request 259). refresh skips the cache; getPreview is
     * handed back so the receiver knows whether to show the image.
     */
    public static void enqueuePreview(Context context, GeoPlace place, int width, int height, boolean refresh, boolean getPreview) {
        enqueueRequest(context, place, null, width, height, refresh, getPreview, REQUEST_PLACE_PREVIEW);
    }

    /** The same as enqueuePreview. */
    public static void showPreview(Context context, GeoPlace place, int width, int height, boolean refresh, boolean getPreview) {
        enqueuePreview(context, place, width, height, refresh, getPreview);
    }

    /** Looks up a route point; the result carries requestCode back. */
    public static void enqueue(Context context, Placemark placemark, int width, int height, boolean refresh, boolean getPreview, long requestCode) {
        enqueueRequest(context, placemark.geoPlace, placemark, width, height, refresh, getPreview, requestCode);
    }

    /** The same as enqueue. */
    public static void requestStreetView(Context context, Placemark placemark, int width, int height, boolean refresh, boolean getPreview, long requestCode) {
        enqueue(context, placemark, width, height, refresh, getPreview, requestCode);
    }

    /** The same as enqueue. */
    public static void requestStreetViewImage(Context context, Placemark placemark, int width, int height, boolean refresh, boolean getPreview, long requestCode) {
        enqueue(context, placemark, width, height, refresh, getPreview, requestCode);
    }

    /** The same as enqueue. */
    public static void showPlacemarkPreview(Context context, Placemark placemark, int width, int height, boolean refresh, boolean getPreview, long requestCode) {
        enqueue(context, placemark, width, height, refresh, getPreview, requestCode);
    }

    private static void enqueueRequest(Context context, GeoPlace place, Placemark placemark, int width, int height, boolean refresh, boolean getPreview, long requestCode) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, StreetViewJobIntentService.class).setAction(ACTION_QUERY_STREETVIEW);
        intent.putExtra(EXTRA + "param_geoplace", place);
        intent.putExtra(EXTRA + "param_placemark", placemark);
        intent.putExtra(EXTRA + "param_width", width);
        intent.putExtra(EXTRA + "param_height", height);
        intent.putExtra(EXTRA + "param_refresh", refresh);
        intent.putExtra(EXTRA + "param_getpreview", getPreview);
        intent.putExtra(EXTRA + "param_request_code", requestCode);
        enqueueWork(appContext, StreetViewJobIntentService.class, JOB_ID, intent);
    }

    /** The preview image stored under fileId, or null when there is none. */
    public static Bitmap loadPreviewBitmap(Context context, String fileId) {
        File file = previewFile(context, fileId);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private static File previewFile(Context context, String fileId) {
        return new File(new File(context.getCacheDir(), "streetview"), fileId + ".jpg");
    }

    @Override
    public final void onHandleWork(Intent intent) {
        if (!ACTION_QUERY_STREETVIEW.equals(intent.getAction())) {
            return;
        }
        GeoPlace place = GpsUtils.getParcelableExtraTyped(intent, EXTRA + "param_geoplace", GeoPlace.class);
        Placemark placemark = GpsUtils.getParcelableExtraTyped(intent, EXTRA + "param_placemark", Placemark.class);
        LatLon target = placemark != null ? placemark.position : place != null ? place.latLon : null;
        if (target == null) {
            return;
        }
        int width = intent.getIntExtra(EXTRA + "param_width", 160);
        int height = intent.getIntExtra(EXTRA + "param_height", 90);
        boolean getPreview = intent.getBooleanExtra(EXTRA + "param_getpreview", false);

        Intent result = new Intent(INTENT_BROADCAST);
        result.putExtra(EXTRA + "result_request_code", intent.getLongExtra(EXTRA + "param_request_code", -1L));
        result.putExtra(EXTRA + "result_orig_getpreview", getPreview);
        result.putExtra(EXTRA + "result_orig_width", width);
        result.putExtra(EXTRA + "result_orig_height", height);
        if (place != null) {
            result.putExtra(EXTRA + "result_orig_geoplace", place);
        }
        if (placemark != null) {
            result.putExtra(EXTRA + "result_orig_placemark", placemark);
        }

        // One cache row per position and image size; its hash names the preview file.
        String key = String.format(Locale.US, "%.6f,%.6f,%dx%d", target.latitude, target.longitude, width, height);
        String fileId = Checksums.compute(key);
        Bundle meta = intent.getBooleanExtra(EXTRA + "param_refresh", false) ? null : readCache(key);
        boolean fromCache = meta != null;
        if (meta == null) {
            meta = fetchMetadata(target);
            String status = meta.getString("status");
            // Only definite answers are kept; a failed lookup is asked again next time.
            if ("OK".equals(status) || "ZERO_RESULTS".equals(status)) {
                writeCache(key, fileId, meta);
            }
        }
        result.putExtra(EXTRA + "result_from_cache", fromCache);
        result.putExtra(EXTRA + "result_meta_status", meta.getString("status"));
        if ("OK".equals(meta.getString("status"))) {
            result.putExtra(EXTRA + "result_meta_pano_id", meta.getString("pano_id"));
            if (meta.containsKey("lat")) {
                result.putExtra(EXTRA + "result_meta_location", new LatLng(meta.getDouble("lat"), meta.getDouble("lng")));
            }
            result.putExtra(EXTRA + "result_meta_ex_bearing", meta.getFloat("ex_bearing", -1f));
            if (getPreview && !previewFile(this, fileId).isFile()) {
                fetchImage(meta, width, height, previewFile(this, fileId));
            }
            result.putExtra(EXTRA + "result_file_id", fileId);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The cached lookup for the key, or null when there is none. */
    public final Bundle readCache(String key) {
        Cursor cursor = getContentResolver().query(GeoPlaceColumns.streetViewCacheUri,
                new String[]{"_svcdata2", "_svcdata3", "_svcdata4", "_svcdata5", "_svcdata7"}, "`_svcdata1` = ?", new String[]{key}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!GpsUtils.moveToFirstSafely(cursor)) {
                return null;
            }
            Bundle meta = new Bundle();
            meta.putString("status", cursor.getString(0));
            meta.putString("pano_id", cursor.getString(1));
            if (!cursor.isNull(2) && !cursor.isNull(3)) {
                meta.putDouble("lat", cursor.getDouble(2));
                meta.putDouble("lng", cursor.getDouble(3));
            }
            meta.putFloat("ex_bearing", cursor.isNull(4) ? -1f : cursor.getFloat(4));
            return meta;
        } finally {
            cursor.close();
        }
    }

    public final void writeCache(String key, String fileId, Bundle meta) {
        ContentValues values = new ContentValues(7);
        values.put("_svcdata1", key);
        values.put("_svcdata2", meta.getString("status"));
        values.put("_svcdata3", meta.getString("pano_id"));
        if (meta.containsKey("lat")) {
            values.put("_svcdata4", meta.getDouble("lat"));
            values.put("_svcdata5", meta.getDouble("lng"));
        }
        values.put("_svcdata6", fileId);
        values.put("_svcdata7", meta.getFloat("ex_bearing", -1f));
        getContentResolver().insert(GeoPlaceColumns.streetViewCacheUri, values);
        // A new lookup may have found another panorama, so an older image of the key goes.
        previewFile(this, fileId).delete();
    }

    /**
     * Asks the metadata service about the nearest panorama. The bundle holds status (null when
     * the server was not reached), pano_id, lat/lng of the panorama and ex_bearing, the bearing
     * from the panorama to the target (-1 when unknown).
     */
    public final Bundle fetchMetadata(LatLon target) {
        Bundle meta = new Bundle();
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.addUrl(METADATA_URL);
        fetcher.addParam("location", String.format(Locale.US, "%.6f,%.6f", target.latitude, target.longitude));
        fetcher.addParam("key", apiKey());
        fetcher.connectTimeout = 500;
        fetcher.readTimeout = 6000;
        fetcher.hasInput = true;
        if (!fetcher.execute()) {
            return meta;
        }
        try {
            JSONObject json = new JSONObject(fetcher.getText());
            meta.putString("status", json.optString("status", null));
            meta.putString("pano_id", json.optString("pano_id", null));
            JSONObject location = json.optJSONObject("location");
            float bearing = -1f;
            if (location != null) {
                double lat = location.getDouble("lat");
                double lng = location.getDouble("lng");
                meta.putDouble("lat", lat);
                meta.putDouble("lng", lng);
                float[] results = new float[2];
                Location.distanceBetween(lat, lng, target.latitude, target.longitude, results);
                // Standing on the target gives no direction to look in.
                if (results[0] >= 1f) {
                    bearing = (results[1] + 360f) % 360f;
                }
            }
            meta.putFloat("ex_bearing", bearing);
        } catch (JSONException e) {
            meta.putString("status", null);
        }
        return meta;
    }

    /** Downloads the panorama's preview, facing the target, into the file. */
    public final boolean fetchImage(Bundle meta, int width, int height, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.addUrl(IMAGE_URL);
        fetcher.addParam("size", width + "x" + height);
        fetcher.addParam("pano", meta.getString("pano_id"));
        float bearing = meta.getFloat("ex_bearing", -1f);
        if (bearing >= 0f) {
            fetcher.addParam("heading", Float.toString(bearing));
        }
        fetcher.addParam("key", apiKey());
        fetcher.connectTimeout = 500;
        fetcher.readTimeout = 6000;
        fetcher.hasInput = true;
        fetcher.streamConsumer = input -> {
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        };
        boolean done = fetcher.execute();
        if (!done) {
            file.delete();
        }
        return done;
    }

    /** The maps key of the app's manifest, which the Street View service takes as well. */
    public final String apiKey() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.google.android.geo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
