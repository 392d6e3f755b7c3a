package app.route;

// Content URIs of the POI provider and the age limit of stored POI data.

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.concurrent.TimeUnit;

/**
 * Content URIs of the POI provider and the age limit of stored POI data (the "_data25" server
 * timestamp), like TrafficPointContract for traffic points.
 */
public abstract class PoiContract implements BaseColumns {
    /**
     * Both URIs below add one path segment to this authority, so changing it moves every POI URI.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.albetia.smarttruckroute4.au.route_lib.provider.pois");
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "poi");
    public static final Uri CATEGORIES_URI = Uri.withAppendedPath(AUTHORITY_URI, "poi_category");
    // 24 hours, as for traffic points.
    public static final long MAX_AGE_MS = TimeUnit.HOURS.toMillis(24);
    // Other names of the same age limit, as the callers read it.
    public static final long MAX_AGE_MILLIS = MAX_AGE_MS;
    /**
     * Every alias equals MAX_AGE_MS, so changing the 24 hours changes them all at once.
     */
    public static final long STALE_INTERVAL = MAX_AGE_MS;
    public static final long refreshAgeMs = MAX_AGE_MS;
    public static final long poiMaxAge = MAX_AGE_MS;
    public static final long PLACE_TIME_LIMIT = MAX_AGE_MS;
}
