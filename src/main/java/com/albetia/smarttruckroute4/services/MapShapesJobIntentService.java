/*
 * Runs map-shape work off the main thread. Static enqueue helpers pack parameters into a Bundle
 * under EXTRA_BUNDLE, and onHandleWork dispatches on the intent action to insert or delete
 * circles, clear restrictions, or query what lies inside a box. Inserting a circle computes a box
 * around it and re-runs the in-bounds query, so listeners get fresh results together with that
 * box. Results go out as local broadcasts, and the in-bounds query also stores them in the static
 * cachedResults list guarded by resultsLock. The static queryInProgress flag, guarded by
 * queryLock, allows only one pending restrictions query; it is set when one is queued and cleared
 * when its job finishes or rejects its input.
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
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;

import androidx.fragment.app.FragmentActivity;

import app.map.MapPoint;
import app.map.CrashReporter;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Restriction;

import app.route.MapShapesContract;

import java.util.Objects;

import app.settings.VehiclePrefsFragment;
import app.settings.SettingsPrefs;
import app.settings.RoutePreferencesFragment;

import java.util.ArrayList;

import app.map.util.GpsUtils;

import org.json.JSONException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.geo.GeoUtils;

public class MapShapesJobIntentService extends JobIntentService {
    /**
     * Inserting a circle: the centre travels as a parcelable LatLon and the radius as a double,
     * both inside the EXTRA_BUNDLE bundle rather than as top-level extras.
     */
    private static final String ACTION_INSERT_NEW_CIRCLE = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.insert_circle";
    private static final String EXTRA_BUNDLE = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.bundle";
    private static final String EXTRA_PARAM_LATLON = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_latlon";
    private static final String EXTRA_PARAM_RADIUS = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_radius";

    /**
     * Deleting one circle: its row id is sent as a long under EXTRA_PARAM_ID.
     */
    private static final String ACTION_DELETE_CIRCLE = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.delete_circle";
    private static final String EXTRA_PARAM_ID = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_id";

    /**
     * ACTION_DELETE_CIRCLES removes all circles and all restrictions, while
     * ACTION_DELETE_RESTRICTIONS removes only restrictions and then broadcasts result_cleared.
     */
    private static final String ACTION_DELETE_CIRCLES = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.delete_circles";
    private static final String ACTION_DELETE_RESTRICTIONS = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.delete_restrictions";

    /**
     * The four edges of the box are sent as separate doubles, not as a LatLonBounds object.
     */
    private static final String ACTION_QUERY_IN_BOUNDS = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.query_in_bounds";
    private static final String EXTRA_PARAM_LATLONBOUNDS_N = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_n";
    private static final String EXTRA_PARAM_LATLONBOUNDS_E = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_e";
    private static final String EXTRA_PARAM_LATLONBOUNDS_S = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_s";
    private static final String EXTRA_PARAM_LATLONBOUNDS_W = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_latlonbounds_w";

    private static final String ACTION_QUERY_RESTRICTIONS = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.query_restrictions";

    /**
     * Holds the latest in-bounds result as MapPoint entries, with circles first and then
     * restrictions; read or replace it only while holding resultsLock.
     */
    public static final Object resultsLock = new Object();
    public static ArrayList cachedResults = null;

    /**
     * True from the moment a restrictions query is accepted until its job ends; it is read and
     * written only inside synchronized (queryLock).
     */
    public static final Object queryLock = new Object();
    public static boolean queryInProgress = false;

    /**
     * Initial capacity for the ContentValues in insertCircle, matching the three columns it puts.
     */
    private static final int NUM_OBJ_STORED = 3;

    /**
     * Queues an in-bounds query for the given box. The application context is used both for the
     * intent and for the enqueue call, so nothing that is queued refers to the activity itself.
     */
    public static void enqueueQueryInBounds(FragmentActivity host, LatLonBounds bounds) {
        Context context = host.getApplicationContext();
        String action = ACTION_QUERY_IN_BOUNDS;
        Intent intent = UiHelpers.createIntent(context, MapShapesJobIntentService.class, action);

        // Values are passed in the same order as the keys: north and east come from the north-east
        // corner, and south and west from the south-west corner.
        String[] keys = {EXTRA_PARAM_LATLONBOUNDS_N, EXTRA_PARAM_LATLONBOUNDS_E,
                EXTRA_PARAM_LATLONBOUNDS_S, EXTRA_PARAM_LATLONBOUNDS_W};
        LatLon latlon;
        latlon = bounds.northEast;
        Object value1 = latlon.latitude;
        Object value2 = latlon.longitude;
        latlon = bounds.southWest;
        Bundle bundle = GpsUtils.createBundleFromPairs(keys, value1, value2, latlon.latitude, latlon.longitude);
        String extra = EXTRA_BUNDLE;
        intent.putExtra(extra, bundle);

        Class<?> cls = MapShapesJobIntentService.class;
        // JobIntentService needs one job id per service class, so this method and
        // enqueueRestrictionsQuery pass the same value.
        JobIntentService.enqueueWork(context, cls, 2147473647, intent);
    }

    /**
     * Returns false without queuing when a restrictions query is already pending or enqueueWork
     * throws. Returns true once the job is queued; the flag then stays set until the job clears
     * it.
     */
    public static boolean enqueueRestrictionsQuery(Context context, LatLon center) {
        // Test and set happen under one lock, so of two concurrent callers only the first sees
        // canQuery true.
        synchronized (queryLock) {
            boolean canQuery = !queryInProgress;
            queryInProgress = true;
            if (!canQuery) {
                return false;
            }
        }
        context = context.getApplicationContext();
        String action = ACTION_QUERY_RESTRICTIONS;
        Intent intent = UiHelpers.createIntent(context, MapShapesJobIntentService.class, action);
        String[] keys = {EXTRA_PARAM_LATLON, EXTRA_PARAM_RADIUS};
        // The radius is fixed here and travels next to the centre; onHandleWork rejects any radius
        // that is not above zero.
        Bundle bundle = GpsUtils.createBundleFromPairs(keys, center, 804.67);
        intent.putExtra(EXTRA_BUNDLE, bundle);

        try {
            Class<?> cls = MapShapesJobIntentService.class;
            JobIntentService.enqueueWork(context, cls, 2147473647, intent);
        } catch (Exception e) {
            // Clears the flag again; otherwise no later call could ever queue a query.
            synchronized (queryLock) {
                queryInProgress = false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final void onHandleWork(Intent intent) {
        try {
            String action = intent.getAction();

            if (ACTION_INSERT_NEW_CIRCLE.equals(action)) {
                Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    String key = EXTRA_PARAM_LATLON;
                    Class<LatLon> cls = LatLon.class;
                    LatLon center = (LatLon) GpsUtils.getParcelableFromBundle(bundle, key, cls);
                    if (center != null) {
                        key = EXTRA_PARAM_RADIUS;
                        // -1.0 marks a missing radius, so a radius of exactly -1.0 is skipped just
                        // like a missing one.
                        double radius = bundle.getDouble(key, -1.0d);
                        if (radius != -1.0d) {
                            insertCircle(center, radius);
                            return;
                        }
                    }
                }
            } else if (ACTION_DELETE_CIRCLE.equals(action)) {
                BaseBundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    String key = EXTRA_PARAM_ID;
                    // -1 marks a missing id; the row is deleted by appending the id as a path
                    // segment to the circles URI.
                    long id = bundle.getLong(key, -1L);
                    if (id != -1L) {
                        if (id != -1L) {
                            Uri uri = Uri.withAppendedPath(MapShapesContract.CIRCLES_URI, Long.toString(id));
                            getContentResolver().delete(uri, null, null);
                            return;
                        }
                        return;
                    }
                }
            } else {
                if (ACTION_DELETE_CIRCLES.equals(action)) {
                    // Circles are deleted before restrictions, and no broadcast is sent for this
                    // action.
                    getContentResolver().delete(MapShapesContract.CIRCLES_URI, null, null);
                    getContentResolver().delete(MapShapesContract.RESTRICTIONS_URI, null, null);
                    return;
                }
                if (ACTION_DELETE_RESTRICTIONS.equals(action)) {
                    getContentResolver().delete(MapShapesContract.RESTRICTIONS_URI, null, null);
                    // Listeners learn of the clear through the result_cleared extra on the
                    // service's broadcast action.
                    Intent broadcast = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service").putExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.result_cleared", true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                    return;
                }
                if (ACTION_QUERY_IN_BOUNDS.equals(action)) {
                    BaseBundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (bundle != null) {
                        String key = EXTRA_PARAM_LATLONBOUNDS_N;
                        // 2.147483647E9 marks a missing edge. It lies far outside any latitude or
                        // longitude, so a real edge never equals it, and all four edges must be
                        // present for the query to run.
                        double north = bundle.getDouble(key, 2.147483647E9d);
                        key = EXTRA_PARAM_LATLONBOUNDS_E;
                        double east = bundle.getDouble(key, 2.147483647E9d);
                        key = EXTRA_PARAM_LATLONBOUNDS_S;
                        double south = bundle.getDouble(key, 2.147483647E9d);
                        key = EXTRA_PARAM_LATLONBOUNDS_W;
                        double west = bundle.getDouble(key, 2.147483647E9d);
                        if ((north != 2.147483647E9d) && (east != 2.147483647E9d) && (south != 2.147483647E9d) && (west != 2.147483647E9d)) {
                            // Rebuilds the box from its edges. notify is false, so the reply
                            // carries only the count, not the bounds.
                            LatLon southWest = new LatLon(south, west);
                            LatLon northEast = new LatLon(north, east);
                            LatLonBounds bounds = new LatLonBounds(southWest, northEast);
                            queryInBounds(bounds, false);
                            return;
                        }
                    }
                } else if (ACTION_QUERY_RESTRICTIONS.equals(action)) {
                    Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (bundle != null) {
                        String key = EXTRA_PARAM_LATLON;
                        Class<LatLon> cls = LatLon.class;
                        LatLon center = (LatLon) GpsUtils.getParcelableFromBundle(bundle, key, cls);
                        if (center != null) {
                            key = EXTRA_PARAM_RADIUS;
                            // A missing radius reads as 0.0 and fails the > 0 test, and so does a
                            // negative one.
                            double radius = bundle.getDouble(key, 0.0d);
                            if (radius > 0.0d) {
                                queryRestrictions(center, radius);
                                return;
                            }
                        }
                    }
                    // Reached only when the request was unusable. The flag must be cleared here
                    // because queryRestrictions, which clears it otherwise, never ran.
                    synchronized (queryLock) {
                        queryInProgress = false;
                    }
                }
            }
        } catch (BadParcelableException e) {
            // Unparcelling the LatLon can throw this. The flag is cleared for restriction queries
            // so later requests are not blocked, and the stack trace is written out with device
            // info.
            if (ACTION_QUERY_RESTRICTIONS.equals(intent.getAction())) {
                synchronized (queryLock) {
                    queryInProgress = false;
                }
            }
            CrashReporter file = new CrashReporter(this);
            file.collectDeviceInfo();
            file.writeStackTrace(true, e);
        }
    }

    /**
     * Turns a centre and a radius into a box and asks the restrictions provider's from_server path
     * for that box, using the current route and vehicle settings. It then broadcasts the returned
     * count with the box. The count stays -1 when building the vehicle JSON fails or when the
     * cursor is null or empty, and queryInProgress is cleared in finally whatever happens.
     */
    public final void queryRestrictions(LatLon location, double radius) {
        try {
            // computeOffset takes the distance as a float, so the radius is narrowed; for example,
            // 804.67 becomes the float 804.67f.
            float distanceF = Double.valueOf(radius).floatValue();
            // Shared output buffer: each computeOffset call overwrites both slots, so each result
            // is copied into a LatLon before the next call.
            double[] latlonOut = new double[2];
            LatLonBounds.Builder builder = new LatLonBounds.Builder();
            builder.includeLatLon(location);

            // Extend the bounds by the radius towards north, east, south and west
            int heading = 0;
            GeoUtils.computeOffset(location.latitude, location.longitude, (float) heading, distanceF, latlonOut);
            double lat = latlonOut[0];
            LatLon latlonNE = new LatLon(lat, latlonOut[1]);
            builder.includeLatLon(latlonNE);

            heading = 90;
            GeoUtils.computeOffset(location.latitude, location.longitude, (float) heading, distanceF, latlonOut);
            lat = latlonOut[0];
            LatLon latlonSE = new LatLon(lat, latlonOut[1]);
            builder.includeLatLon(latlonSE);

            heading = 180;
            GeoUtils.computeOffset(location.latitude, location.longitude, (float) heading, distanceF, latlonOut);
            lat = latlonOut[0];
            LatLon latlonSW = new LatLon(lat, latlonOut[1]);
            builder.includeLatLon(latlonSW);

            heading = 270;
            GeoUtils.computeOffset(location.latitude, location.longitude, (float) heading, distanceF, latlonOut);
            lat = latlonOut[0];
            LatLon latlonNW = new LatLon(lat, latlonOut[1]);
            builder.includeLatLon(latlonNW);

            // The box spans the centre and the four offset points, so each edge lies about one
            // radius from the centre.
            LatLonBounds bounds = builder.build();

            int count = -1;
            try {
                Uri.Builder uriBuilder = MapShapesContract.RESTRICTIONS_URI.buildUpon();
                uriBuilder = uriBuilder.appendPath("from_server");
                RelativeSizeSpan span = SettingsPrefs.LARGE_SIZE_SPAN;

                uriBuilder = uriBuilder.appendQueryParameter("PARAM_ROUTE_TYPE", Integer.toString(RoutePreferencesFragment.getRouteType(this)));

                // The tolls value is 0 when tolls are not minimized, 1 when they are minimized but
                // not avoided, and 2 when they are also avoided. Avoiding tolls without minimizing
                // them still sends 0.
                String tollsValue = "0";
                boolean minimizeTolls = RoutePreferencesFragment.isMinimizeTolls(this);
                if (minimizeTolls) {
                    tollsValue = SettingsPrefs.isAvoidTolls(this) ? "2" : "1";
                }
                uriBuilder = uriBuilder.appendQueryParameter("PARAM_AVOID_TOLLS", tollsValue);

                String tunnelsValue = SettingsPrefs.isAvoidTunnels(this) ? "1" : "0";
                uriBuilder = uriBuilder.appendQueryParameter("PARAM_AVOID_TUNNELS", tunnelsValue);

                String weighValue = SettingsPrefs.isAvoidWeighStations(this) ? "1" : "0";
                uriBuilder = uriBuilder.appendQueryParameter("PARAM_AVOID_WEIGH_STATIONS", weighValue);

                String borderValue = SettingsPrefs.isAvoidBorderCrossings(this) ? "1" : "0";
                uriBuilder = uriBuilder.appendQueryParameter("PARAM_AVOID_BORDER_CROSSINGS", borderValue);

                // toJson can throw JSONException. That skips the query and leaves count at -1, but
                // the broadcast below still goes out.
                uriBuilder = uriBuilder.appendQueryParameter("PARAM_VEHICLE", VehiclePrefsFragment.readVehicle(this).toJson().toString());

                double southVal = bounds.southWest.latitude;
                uriBuilder = uriBuilder.appendQueryParameter("PARAM_SOUTH", Double.toString(southVal));

                double westVal = bounds.southWest.longitude;
                uriBuilder = uriBuilder.appendQueryParameter("PARAM_WEST", Double.toString(westVal));

                double northVal = bounds.northEast.latitude;
                uriBuilder = uriBuilder.appendQueryParameter("PARAM_NORTH", Double.toString(northVal));

                double eastVal = bounds.northEast.longitude;
                uriBuilder = uriBuilder.appendQueryParameter("PARAM_EAST", Double.toString(eastVal));

                Uri uri = uriBuilder.build();
                String[] projection = null;
                String where = null;
                // Only the count column of the first row is read.
                Cursor cursor = getContentResolver().query(uri, projection, where, null, null);
                if (cursor != null) {
                    try {
                        if (GpsUtils.moveToFirstSafely(cursor)) {
                            int index = cursor.getColumnIndexOrThrow("count");
                            count = cursor.getInt(index);
                        }
                    } finally {
                        cursor.close();
                    }
                }

            } catch (JSONException json) {
            }

            // Sent even when the query failed, so a receiver must treat -1 as meaning no count.
            Intent resultIntent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service").
                    putExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.result_restrictions_count", count).
                    putExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.result_bounds", bounds);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        } finally {
            synchronized (queryLock) {
                queryInProgress = false;
            }
        }
    }

    /**
     * Inserts a circle row holding the centre and radius, and on success re-runs queryInBounds for
     * a box around the circle with notify set to true, so receivers also get the box. A full
     * database is reported through the app's error broadcast instead of being thrown.
     */
    public final void insertCircle(LatLon center, double radius) {
        Uri uri = MapShapesContract.CIRCLES_URI;
        ContentValues values = new ContentValues(NUM_OBJ_STORED);
        values.put("_data1", center.latitude);
        values.put("_data2", center.longitude);
        values.put("_data26", radius);
        try {
            // The new row id is taken from the last segment of the returned URI; a null URI, a
            // missing segment or a non-numeric segment all lead to skipping the refresh.
            Uri resultUri = getContentResolver().insert(uri, values);
            if (resultUri != null) {
                long id;
                try {
                    String lastPathSegment = resultUri.getLastPathSegment();
                    Objects.requireNonNull(lastPathSegment);
                    id = Long.parseLong(lastPathSegment);
                } catch (NumberFormatException | NullPointerException exception) {
                    id = -1;
                }

                if (id != -1) {
                    // Same four-heading box as in queryRestrictions, here built around the new
                    // circle.
                    LatLonBounds.Builder builder = new LatLonBounds.Builder();
                    builder.includeLatLon(center);
                    float distanceF = Double.valueOf(radius).floatValue();
                    double[] latlonOut = new double[2];
                    int heading = 0;
                    GeoUtils.computeOffset(center.latitude, center.longitude, (float) heading, distanceF, latlonOut);
                    double lat = latlonOut[0];
                    LatLon latlonNE = new LatLon(lat, latlonOut[1]);
                    builder.includeLatLon(latlonNE);
                    heading = 90;
                    GeoUtils.computeOffset(center.latitude, center.longitude, (float) heading, distanceF, latlonOut);
                    lat = latlonOut[0];
                    LatLon latlonSE = new LatLon(lat, latlonOut[1]);
                    builder.includeLatLon(latlonSE);
                    heading = 180;
                    GeoUtils.computeOffset(center.latitude, center.longitude, (float) heading, distanceF, latlonOut);
                    lat = latlonOut[0];
                    LatLon latlonSW = new LatLon(lat, latlonOut[1]);
                    builder.includeLatLon(latlonSW);
                    heading = 270;
                    GeoUtils.computeOffset(center.latitude, center.longitude, (float) heading, distanceF, latlonOut);
                    lat = latlonOut[0];
                    LatLon latlonNW = new LatLon(lat, latlonOut[1]);
                    builder.includeLatLon(latlonNW);
                    LatLonBounds bounds = builder.build();
                    queryInBounds(bounds, true);
                }
            }
        } catch (SQLiteFullException exception) {
            Intent broadcastError = new Intent("com.albetia.smarttruckroute4.au.broadcast.error").
                    putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", exception);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastError);
        }
    }

    /**
     * Reads the rows that the circles and restrictions in_bounds paths return for the box into one
     * MapPoint list. It publishes that list as cachedResults and broadcasts the combined row
     * count; notify also adds the box to the broadcast. A null cursor adds nothing, so if both are
     * null the count is 0 and the list is empty.
     */
    public final void queryInBounds(LatLonBounds bounds, boolean notify) {
        Uri uri;
        int count = 0;
        ArrayList results = new ArrayList();
        Uri.Builder builder = MapShapesContract.CIRCLES_URI.buildUpon().appendPath("in_bounds");
        double lat1 = bounds.southWest.latitude;
        String strLat1 = Double.toString(lat1);
        uri = builder.appendQueryParameter("PARAM_SOUTH", strLat1).
                appendQueryParameter("PARAM_WEST", Double.toString(bounds.southWest.longitude)).
                appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northEast.latitude)).
                appendQueryParameter("PARAM_EAST", Double.toString(bounds.northEast.longitude)).build();
        // The column names must appear in the projection, because getColumnIndexOrThrow throws for
        // any column that was not returned.
        Cursor cursor = getContentResolver().query(uri,
                new String[]{"_id", "_data19", "_data1", "_data2", "_data26"}, null, null, null);
        if (cursor != null) {
            try {
                Cursor c = cursor;
                if (GpsUtils.moveToFirstSafely(c)) {
                    long id;
                    double latitude, longitude, radiusVal;
                    String name;
                    do {
                        latitude = c.getDouble(c.getColumnIndexOrThrow("_data1"));
                        longitude = c.getDouble(c.getColumnIndexOrThrow("_data2"));
                        radiusVal = c.getDouble(c.getColumnIndexOrThrow("_data26"));
                        id = c.getLong(c.getColumnIndexOrThrow("_id"));
                        name = c.getString(c.getColumnIndexOrThrow("_data19"));
                        results.add(new MapPoint(latitude, longitude, radiusVal, id, name));
                    } while (c.moveToNext());
                }
                // getCount is taken even when moveToFirstSafely failed. For example, 3 circles
                // here and 2 restrictions below give a result_count of 5.
                count = c.getCount();
            } finally {
                cursor.close();
            }
        }

        uri = MapShapesContract.RESTRICTIONS_URI.buildUpon().appendPath("in_bounds").
                appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southWest.latitude)).
                appendQueryParameter("PARAM_WEST", Double.toString(bounds.southWest.longitude)).
                appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northEast.latitude)).
                appendQueryParameter("PARAM_EAST", Double.toString(bounds.northEast.longitude)).build();
        cursor = getContentResolver().query(uri, new String[]{"_id", "_data15", "_data5", "_data20", "_cdms38", "_cdms39", "_cdms39wt", "_cdms41", "_cdms42", "_cdms43", "_cdms44", "_cdms45", "_cdms46", "_cdms46wt", "_cdms46l", "_cdms53", "_cdms75", "_cdms75wt", "_cdms75l", "_cdms81", "_cdms82", "_data1", "_data2"}, null, null, null);
        if (cursor != null) {
            try {
                Cursor c = cursor;
                if (GpsUtils.moveToFirstSafely(c)) {
                    do {
                        // Restriction.Builder is given the cursor on its current row, and the
                        // resulting title becomes the point's name.
                        Restriction restriction = new Restriction.Builder(c).build();
                        double latitude = c.getDouble(c.getColumnIndexOrThrow("_data1"));
                        double longitude = c.getDouble(c.getColumnIndexOrThrow("_data2"));
                        long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                        String title = restriction.title;
                        results.add(new MapPoint(latitude, longitude, restriction, id, title));
                    } while (c.moveToNext());
                }
                int additional = c.getCount();
                count += additional;
            } finally {
                cursor.close();
            }
        }

        // The previous list is emptied before the new one is published, and both steps happen
        // under resultsLock.
        synchronized (resultsLock) {
            if (cachedResults != null) {
                cachedResults.clear();
            }
            cachedResults = results;
        }

        Intent broadcastResult = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service").
                putExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.result_count", count);
        // Only insertCircle passes notify as true; the ACTION_QUERY_IN_BOUNDS path sends the count
        // alone.
        if (notify) broadcastResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.result_bounds", bounds);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastResult);
    }
}
