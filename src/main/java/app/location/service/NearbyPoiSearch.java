/*
 * Finds places near one position and turns some of them into parking-survey prompts. It queries
 * the POI content provider for a box around the position, limited to four categories, and builds
 * NearbyPoiAlert objects from the rows. These are merged into the service's static recentLocations
 * list so that each place keeps its first-seen time across runs. After a place has been nearby for
 * more than a minute it is handled once, and chosen categories or one chain may broadcast event
 * 23, limited by a survey box stored in preferences. The run ends by posting DeferredAction(0) to
 * the main looper, which clears the service's executor.
 */
package app.location.service;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import app.geo.GeoUtils;
import app.map.util.GpsUtils;
import app.route.PoiContract;

import java.util.ArrayList;

public final class NearbyPoiSearch implements Runnable {
    public final double latitude;
    public final double longitude;
    public final LocationUpdateService service;

    public NearbyPoiSearch(LocationUpdateService service, double latitude, double longitude) {
        this.service = service;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean z = LocationUpdateService.isRunning;
        LocationUpdateService locationUpdateService = this.service;
        // Only the first four entries are used as category filters, so the array must hold at
        // least four.
        int[] categories = LocationUpdateService.gpsEventCodes;
        // destinationPoint writes latitude at index 0 and longitude at index 1, as the reads below
        // show.
        double[] northEast = new double[2];
        double[] southWest = new double[2];
        // Corners 304.8 m (1000 ft) north-east and south-west of the position
        GeoUtils.destinationPoint(this.latitude, this.longitude, 45.0f, 304.8f, northEast);
        // The 304.8 m is measured along the diagonal, so each half-side is about 304.8 × cos 45° ≈
        // 215.5 m, giving a box roughly 431 m square.
        GeoUtils.destinationPoint(this.latitude, this.longitude, 225.0f, 304.8f, southWest);
        // Stays null when the bounds are invalid or the query returns no cursor or no rows; the
        // merge below then clears the shared list.
        ArrayList<NearbyPoiAlert> nearbyPois = null;
        LatLon southWestCorner = null;
        LatLon northEastCorner = null;
        boolean validBounds;
        try {
            southWestCorner = new LatLon(southWest[0], southWest[1]);
            northEastCorner = new LatLon(northEast[0], northEast[1]);
            // Throws when the corners do not form valid bounds
            new LatLonBounds(southWestCorner, northEastCorner);
            validBounds = true;
        } catch (IllegalArgumentException e) {
            validBounds = false;
        }
        // With invalid bounds no query is made.
        if (validBounds) {
            // The bounds are passed as query parameters on the in_bounds path, not in the
            // selection.
            Uri uri = PoiContract.CONTENT_URI.buildUpon().appendPath("in_bounds")
                    .appendQueryParameter("PARAM_SOUTH", Double.toString(southWestCorner.latitude))
                    .appendQueryParameter("PARAM_WEST", Double.toString(southWestCorner.longitude))
                    .appendQueryParameter("PARAM_NORTH", Double.toString(northEastCorner.latitude))
                    .appendQueryParameter("PARAM_EAST", Double.toString(northEastCorner.longitude)).build();
            if (uri != null) {
                ArrayList<String> selectionArgsList = new ArrayList<>();
                StringBuilder selectionBuilder = new StringBuilder();
                // Builds "(_data23 = ? OR _data23 = ? OR _data23 = ? OR _data23 = ?)", with each
                // category value passed as a selection argument.
                for (int i = 0; i < 4; i++) {
                    int category = categories[i];
                    if (selectionBuilder.length() > 0) {
                        selectionBuilder.append(" OR ");
                    }
                    selectionBuilder.append("_data23 = ?");
                    selectionArgsList.add(Integer.toString(category));
                }
                String selection = "(" + selectionBuilder + ")";
                String[] selectionArgs = new String[selectionArgsList.size()];
                selectionArgsList.toArray(selectionArgs);
                ContentResolver contentResolver = locationUpdateService.getContentResolver();
                Cursor cursor = contentResolver.query(uri,
                        new String[]{"_data1", "_data2", "_data15", "_data23", "_data3", "_data22"}, selection, selectionArgs, null);
                if (cursor != null) {
                    try {
                        int count = cursor.getCount();
                        if (count > 0) {
                            nearbyPois = new ArrayList<>(count);
                            // If the cursor reports rows but cannot move to the first one, the
                            // list stays empty and the shared list is cleared.
                            if (GpsUtils.moveToFirstSafely(cursor)) {
                                do {
                                    double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("_data1"));
                                    double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("_data2"));
                                    long serverPoiId = cursor.getLong(cursor.getColumnIndexOrThrow("_data15"));
                                    int category = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));
                                    String name = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
                                    int chainIdIndex = cursor.getColumnIndexOrThrow("_data22");
                                    int chainId;
                                    if (cursor.isNull(chainIdIndex)) {
                                        // -1 marks a place with no chain; it never matches the
                                        // survey chain check below.
                                        chainId = -1;
                                    } else {
                                        chainId = cursor.getInt(chainIdIndex);
                                    }
                                    // Without a name, look it up by the server id
                                    if (TextUtils.isEmpty(name)) {
                                        // A second query by server id through the poiid_server
                                        // path; only the name in its first row is used, and that
                                        // cursor is closed even if the read throws.
                                        Cursor nameCursor = contentResolver.query(PoiContract.CONTENT_URI.buildUpon()
                                                .appendPath("poiid_server").appendPath(Long.toString(serverPoiId)).build(),
                                                new String[]{"_data3"}, null, null, null);
                                        if (nameCursor != null) {
                                            try {
                                                if (GpsUtils.moveToFirstSafely(nameCursor)) {
                                                    name = nameCursor.getString(nameCursor.getColumnIndexOrThrow("_data3"));
                                                }
                                            } finally {
                                                nameCursor.close();
                                            }
                                        }
                                    }
                                    // Rows that still have no name are skipped.
                                    if (!TextUtils.isEmpty(name)) {
                                        // The place id is the server POI id as a string, and the
                                        // position comes from the row.
                                        GeoPlace.Builder builder = new GeoPlace.Builder(0);
                                        builder.setPosition(lat, lon);
                                        builder.id = Long.toString(serverPoiId);
                                        builder.name = name;
                                        GeoPlace place = builder.build();
                                        // New alerts take the current time as createdAt.
                                        nearbyPois.add(new NearbyPoiAlert(place, category, chainId));
                                    }
                                } while (cursor.moveToNext());
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        // Shared static list of NearbyPoiAlert objects kept between runs.
        ArrayList arrayList = LocationUpdateService.recentLocations;
        // When nothing is nearby, all alerts are reset, so a place that reappears later starts its
        // minute again.
        if (nearbyPois == null || nearbyPois.isEmpty()) {
            arrayList.clear();
        } else {
            if (arrayList.isEmpty()) {
                arrayList.addAll(nearbyPois);
            } else {
                // Merge by place equality: drop alerts that are no longer nearby, drop new
                // duplicates of the ones kept, then add the rest. Example: existing {A, B} and
                // found {B, C} give {B with its old time, C with the current time}.
                arrayList.retainAll(nearbyPois);
                if (!arrayList.isEmpty()) {
                    nearbyPois.removeAll(arrayList);
                }
                if (!nearbyPois.isEmpty()) {
                    arrayList.addAll(nearbyPois);
                }
            }
            long currentTimeMillis = System.currentTimeMillis();
            // Size is read once; the loop neither adds nor removes items.
            int size = arrayList.size();
            int index = 0;
            while (index < size) {
                NearbyPoiAlert nearbyPoiAlert = (NearbyPoiAlert) arrayList.get(index);
                index++;
                // Each alert is handled at most once, after more than a minute since it was first
                // seen, whether or not it qualifies for a survey.
                if (!nearbyPoiAlert.handled && currentTimeMillis - nearbyPoiAlert.createdAt > LocationUpdateService.ONE_MINUTE_MILLIS) {
                    nearbyPoiAlert.handled = true;
                    int chainId = nearbyPoiAlert.chainId;
                    int category = nearbyPoiAlert.category;
                    // Selected categories and one chain prompt a parking survey, at most once per area
                    if (category == 9720 || category == 10000026 || category == 9522 || chainId == 2704) {
                        LatLonBounds lastSurveyBounds = LatLonBounds.fromString(GpsUtils.getAppPreferences(locationUpdateService)
                                .getString("PREFS_LAST_PARKING_SURVEY_POSITION_BOUNDS", null));
                        GeoPlace place = nearbyPoiAlert.place;
                        LatLon position = place.position;
                        // A qualifying place inside the last stored survey box gets no prompt; a
                        // place outside it gets a new box around itself, which replaces the stored
                        // one before the broadcast.
                        if (lastSurveyBounds == null || !lastSurveyBounds.contains(position)) {
                            double[] surveyNorthEast = new double[2];
                            double[] surveySouthWest = new double[2];
                            // The same 304.8 m diagonal box as the search, centred on the place
                            // instead of the searched position.
                            GeoUtils.destinationPoint(position.latitude, position.longitude, 45.0f, 304.8f, surveyNorthEast);
                            GeoUtils.destinationPoint(position.latitude, position.longitude, 225.0f, 304.8f, surveySouthWest);
                            try {
                                LatLon surveySouthWestCorner = new LatLon(surveySouthWest[0], surveySouthWest[1]);
                                LatLon surveyNorthEastCorner = new LatLon(surveyNorthEast[0], surveyNorthEast[1]);
                                LatLonBounds surveyBounds = new LatLonBounds(surveySouthWestCorner, surveyNorthEastCorner);
                                // Stored in the bounds' string form so LatLonBounds.fromString can
                                // read it back on later runs; apply writes asynchronously.
                                GpsUtils.getAppPreferences(locationUpdateService).edit()
                                        .putString("PREFS_LAST_PARKING_SURVEY_POSITION_BOUNDS", surveyBounds.toString())
                                        .apply();
                                // Event 23 carries the place, its category and its chain id, and
                                // goes only to receivers in this package.
                                Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service")
                                        .setPackage(locationUpdateService.getPackageName())
                                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event",
                                        23)
                                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_nearby_poi",
                                        place)
                                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_nearby_poi_category",
                                        category)
                                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_nearby_poi_chain_id",
                                        chainId);
                                LocalBroadcastManager.getInstance(locationUpdateService).sendBroadcast(intent);
                            } catch (IllegalArgumentException e) {
                            }
                        }
                    }
                }
            }
        }
        // Runs on every path, including an empty result.
        new Handler(Looper.getMainLooper()).post(new DeferredAction(0));
    }
}
