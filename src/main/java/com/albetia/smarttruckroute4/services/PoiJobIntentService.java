/*
 * Runs point-of-interest work on a JobIntentService queue: static start helpers pack parameters
 * into one Bundle under EXTRA_BUNDLE and enqueue an action, onHandleWork dispatches each action to
 * a worker method, and the workers read the POI content provider through PoiContract URIs, the
 * Places SDK or HTTP endpoints, then reply with local broadcasts on BROADCAST_POI_RESULT or
 * BROADCAST_ERROR. Map queries are cancelled cooperatively: a start helper raises stopRequested
 * and queues a stop action behind the running job, queryPoisInBounds polls the flag, and the stop
 * action clears it before the next query runs. Point lists and review lists live in static fields
 * guarded by cacheLock; broadcasts carry counts or a cache key, and getters hand out copies.
 */
package com.albetia.smarttruckroute4.services;

import app.common.UiHelpers;

import androidx.core.app.JobIntentService;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.location.Location;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.map.CrashReporter;
import app.map.HttpFetcher;
import app.map.MapPoint;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.R;

import app.location.service.Review;
import app.map.util.GpsUtils;
import app.route.PoiContract;
import app.route.RouteRepository;
import app.settings.PoiFilterPreferencesFragment;
import app.settings.SettingsPrefs;

import app.geo.GeoUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler runs on the JobIntentService worker thread, one intent at a time in enqueue order,
 * and the stop-flag scheme depends on that order: a stop action queued right after a running job
 * is only handled once that job has returned.
 */
public class PoiJobIntentService extends JobIntentService {
    /**
     * One job ID is used by every enqueueWork call here; JobIntentService expects all work for one
     * service class to share the same ID, so any new enqueue site must reuse this constant.
     */
    private static final int JOB_ID = 2147472647;
    /**
     * Base URLs registered, in this order, on the HttpFetcher that posts or deletes comments in
     * uploadPoiComment and deletePoiComment.
     */
    private static final String POI_URL_1 = "https://main.poi-service.example/places/";
    private static final String POI_URL_2 = "https://mirror1.poi-service.example/places/";
    private static final String POI_URL_3 = "https://mirror2.poi-service.example/places/";
    /**
     * Base URLs for the reviews GET in queryPoiReviews, registered in the same order as the
     * comment URLs above.
     */
    private static final String POI_REVIEWS_URL_1 = "https://main.poi-service.example/places/index.php";
    private static final String POI_REVIEWS_URL_2 = "https://mirror1.poi-service.example/places/index.php";
    private static final String POI_REVIEWS_URL_3 = "https://mirror2.poi-service.example/places/index.php";
    /**
     * Action of the error broadcast sent when the provider throws SQLiteFullException; the
     * exception object itself rides along as a Serializable extra under EXTRA_ERROR_EXCEPTION.
     */
    private static final String BROADCAST_ERROR = "com.albetia.smarttruckroute4.au.broadcast.error";
    private static final String EXTRA_ERROR_EXCEPTION = "com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception";
    /**
     * Work actions recognised by onHandleWork; an intent whose action matches none of them passes
     * through the dispatcher with no effect and no reply.
     */
    private static final String ACTION_QUERY_CATEGORIES = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_categories";
    private static final String ACTION_QUERY_IN_BOUNDS = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_in_bounds";
    public static final String ACTION_QUERY_POI = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_poi";
    public static final String ACTION_QUERY_POI_AMENITIES = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_poi_AMENITIES";
    private static final String ACTION_QUERY_POI_ON_SERVER = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_poi_on_server";
    private static final String ACTION_QUERY_POI_REVIEWS_ON_SERVER = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_poi_reviews_on_server";
    private static final String ACTION_QUERY_POI_TYPE_IN_RANGE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_poi_type_in_range";
    private static final String ACTION_GET_PLACE_BY_ID = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.get_place_by_id";
    /**
     * Carries no work: it is queued directly behind a query request, and when the worker reaches
     * it, it only lowers stopRequested so the query queued after it is not cut short.
     */
    private static final String ACTION_STOP_RUNNING_INTENTS = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.stop_running_intents";
    /**
     * Handling this action sets queuedIntentsCancelled to false, which lets broadcastResult
     * deliver again; nothing else happens for it.
     */
    private static final String ACTION_CANCEL_QUEUED_INTENTS = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.cancel_queued_intents";
    private static final String ACTION_IS_POI_ON_ROUTE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.is_poi_on_route";
    private static final String ACTION_UPDATE_CATEGORY_VISIBILITY = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.update_category_visibility";
    private static final String ACTION_UPDATE_AND_MARK_POIS_IN_CIRCLE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.update_and_mark_pois_in_circle";
    private static final String ACTION_UPDATE_CORRIDOR = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.update_corridor";
    private static final String ACTION_UPLOAD_POI_COMMENT = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.upload_poi_comment";
    private static final String ACTION_DELETE_POI_COMMENT = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.delete_poi_comment";
    /**
     * Every request intent carries its parameters in one Bundle stored under EXTRA_BUNDLE; the
     * EXTRA_PARAM_ keys below name entries inside that Bundle, not top-level intent extras.
     */
    private static final String EXTRA_BUNDLE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.bundle";
    private static final String EXTRA_PARAM_POIID = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_poiid";
    /**
     * Read as a boolean by the POI lookup actions; for ACTION_QUERY_IN_BOUNDS it holds the force
     * flag and the handler never reads it back.
     */
    private static final String EXTRA_PARAM_SILENT = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_silent";
    /**
     * Sent with a POI query and copied onto each reply under EXTRA_RESULT_SEARCH_FROM, where
     * queryPoi calls it showBusy.
     */
    private static final String EXTRA_PARAM_SEARCH_FROM = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_search_from";
    private static final String EXTRA_RESULT_SEARCH_FROM = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_search_from";
    /**
     * The four bound keys hold the north-east latitude and longitude (N, E) and the south-west
     * latitude and longitude (S, W) of a query box, all as doubles.
     */
    private static final String EXTRA_PARAM_LATLONBOUNDS_N = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_latlonbounds_n";
    private static final String EXTRA_PARAM_LATLONBOUNDS_E = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_latlonbounds_e";
    private static final String EXTRA_PARAM_LATLONBOUNDS_S = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_latlonbounds_s";
    private static final String EXTRA_PARAM_LATLONBOUNDS_W = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_latlonbounds_w";
    private static final String EXTRA_PARAM_TYPE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_type";
    private static final String EXTRA_PARAM_CHAINID = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_chainid";
    /**
     * Holds a boolean for the visibility and corridor actions but a double zoom for
     * ACTION_QUERY_IN_BOUNDS, so each reader must use the getter that matches the action.
     */
    private static final String EXTRA_PARAM_SHOW = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_show";
    /**
     * LatLon values travel as Parcelables and are read back through
     * GpsUtils.getParcelableFromBundle with the LatLon class; a value that cannot be read drops
     * the request.
     */
    private static final String EXTRA_PARAM_LATLON = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_latlon";
    private static final String EXTRA_PARAM_LATLON_TO = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_latlon_to";
    private static final String EXTRA_PARAM_RADIUS = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_radius";
    private static final String EXTRA_PARAM_SPEED = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_speed";
    /**
     * Optional long that getPlaceById echoes unchanged under EXTRA_RESULT_REQUEST_CODE, letting a
     * caller match a place reply to its request.
     */
    private static final String EXTRA_PARAM_REQUEST_CODE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_request_code";
    /**
     * List of result bundles for the on-route filter, each shaped like a queryPoiTypesInRange
     * result: a GeoPlace under EXTRA_RESULT_GEOPLACE, a type and an optional highway location.
     */
    private static final String EXTRA_PARAM_BUNDLES = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_bundles";
    private static final String EXTRA_PARAM_RATING = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_rating";
    private static final String EXTRA_PARAM_COMMENT = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_comment";
    /**
     * Place id string handed to the Places SDK in getPlaceById.
     */
    private static final String EXTRA_PARAM_PLACE_ID = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_place_id";
    /**
     * One action shared by all result broadcasts; receivers tell reply kinds apart by which
     * EXTRA_RESULT_ keys are present, so a new reply kind needs its own key rather than a new
     * action.
     */
    public static final String BROADCAST_POI_RESULT = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service";
    private static final String EXTRA_RESULT_CATEGORY_UPDATE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update";
    /**
     * Progress for one category in queryCategories: absent on the start broadcast, -1 when the
     * insert returned null, 100 when it succeeded.
     */
    private static final String EXTRA_RESULT_CATEGORY_UPDATE_PROGRESS = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update_progress";
    /**
     * Sent only when a category or chain is hidden; the chain key carries the chainId passed to
     * updateCategoryVisibility, including -1 or 0.
     */
    private static final String EXTRA_RESULT_CATEGORY_HIDE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_hide";
    private static final String EXTRA_RESULT_CATEGORY_CHAIN_HIDE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_chain_hide";
    /**
     * EXTRA_RESULT_COUNT is reused: the in-bounds total, the number of in-range bundles, and the
     * corridor rebuild row count all travel under it.
     */
    private static final String EXTRA_RESULT_COUNT = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_count";
    /**
     * Sizes of the 9710 and 9720 refresh-candidate lists published by queryPoisInBounds.
     */
    private static final String EXTRA_RESULT_COUNT_9710 = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_count_9710";
    private static final String EXTRA_RESULT_COUNT_9720 = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_count_9720";
    /**
     * Detail replies carry the id under EXTRA_RESULT_POIID and amenity-only replies under
     * EXTRA_RESULT_POIID_AMENITY, so a receiver can tell the two reply kinds apart.
     */
    public static final String EXTRA_RESULT_POIID = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid";
    public static final String EXTRA_RESULT_POIID_AMENITY = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid_amenity";
    /**
     * NO_UPDATE_HISTORY is set true only by sendServerPoiResult; POIID_SERVER is 1 on replies
     * built from the server-path URI and 2 on the placeholder queryPoi sends for a local row with
     * no _data25 value.
     */
    private static final String EXTRA_RESULT_NO_UPDATE_HISTORY = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_no_update_history";
    private static final String EXTRA_RESULT_POIID_SERVER = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid_server";
    /**
     * Set true when the server-path lookup in sendServerPoiResultWithFallback returns a cursor
     * with zero rows.
     */
    private static final String EXTRA_RESULT_POI_REMOVE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poi_remove";
    /**
     * Holds a GeoPlace both on detail replies and inside each bundle of the range and on-route
     * result lists.
     */
    public static final String EXTRA_RESULT_GEOPLACE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace";
    public static final String EXTRA_RESULT_AMENITIES = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_amenities";
    private static final String EXTRA_RESULT_TYPE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type";
    /**
     * Highway location text taken from _data32; filterPoisOnRoute compares it with "middle".
     */
    private static final String EXTRA_RESULT_HWY_LOCATION = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_hwy_location";
    private static final String EXTRA_RESULT_CHAIN_ID = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_chain_id";
    /**
     * Distance in metres and heading from GeoUtils.normalizeHeading, both measured from the
     * latLonTo point of a range query.
     */
    public static final String EXTRA_RESULT_DISTANCE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance";
    public static final String EXTRA_RESULT_HEADING = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_heading";
    /**
     * Icon resource id from GpsUtils.getEventIcon, added to detail replies only under the
     * conditions in buildPoiResultIntent.
     */
    private static final String EXTRA_RESULT_RESID = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_resid";
    /**
     * Echoes the zoom the in-bounds query ran with on each of its count broadcasts.
     */
    public static final String EXTRA_RESULT_ORIG_ZOOM = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_orig_zoom";
    public static final String EXTRA_RESULT_PLACE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_place";
    /**
     * Present only when the place request carried a request code.
     */
    private static final String EXTRA_RESULT_REQUEST_CODE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_request_code";
    /**
     * Status of a review fetch, upload or delete: the server's value, or 400, -1 or 500 as set by
     * the local checks in each method.
     */
    private static final String EXTRA_RESULT_REVIEW_STATUS = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_review_status";
    private static final String EXTRA_RESULT_REVIEW_POIID = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_review_poiid";
    private static final String EXTRA_RESULT_REVIEW_AVG_RATING = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_review_avg_rating";
    private static final String EXTRA_RESULT_REVIEW_COUNT = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_review_count";
    /**
     * Long key into reviewCache for the parsed review list; sent only when at least one comment
     * was parsed.
     */
    private static final String EXTRA_RESULT_REVIEW_HASHKEY = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_review_hashkey";
    public static final String EXTRA_RESULT_BUNDLES = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bundles";
    /**
     * Edges of the box updated by updateAndMarkPoisInCircle, as doubles.
     */
    private static final String EXTRA_RESULT_BOUNDS_SOUTH = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bounds_south";
    private static final String EXTRA_RESULT_BOUNDS_WEST = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bounds_west";
    private static final String EXTRA_RESULT_BOUNDS_NORTH = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bounds_north";
    private static final String EXTRA_RESULT_BOUNDS_EAST = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bounds_east";
    /**
     * CORRIDOR_START is 1 and sent before work when startExecution is true; CORRIDOR is 1 or 2
     * after the work, following the same flag.
     */
    private static final String EXTRA_RESULT_CORRIDOR = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_corridor";
    private static final String EXTRA_RESULT_CORRIDOR_START = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_corridor_start";
    /**
     * Bundles kept by filterPoisOnRoute, possibly an empty list.
     */
    public static final String EXTRA_RESULT_POIS_ON_ROUTE = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_pois_on_route";
    /**
     * Added only to kept 9710 bundles in filterPoisOnRoute, and only for non-null survey columns.
     */
    private static final String EXTRA_RESULT_SURVEY_IS_OPEN = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_survey_is_open";
    private static final String EXTRA_RESULT_SURVEY_TIMESTAMP = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_survey_timestamp";
    /**
     * Read by broadcastResult under cancelLock; while true, every broadcast routed through
     * broadcastResult is dropped, while the review-status, place and on-route replies sent
     * straight to LocalBroadcastManager still go out.
     */
    public static boolean queuedIntentsCancelled;
    /**
     * Guarded by stopLock; raised by the query start helpers, lowered by the queued stop action or
     * setStopRequested, and polled by queryPoisInBounds between rows and before each publish step.
     */
    public static boolean stopRequested;
    /**
     * Remembered by startQueryInBounds to skip near-duplicate requests; lastQueryTime is a
     * SystemClock.elapsedRealtime value in milliseconds.
     */
    public static LatLonBounds lastQueryBounds;
    public static long lastQueryTime;
    /**
     * Latest published in-bounds results, each replaced whole under cacheLock by
     * queryPoisInBounds: all points, then the 9710 and 9720 refresh candidates. Each stays null
     * until its first publish; the getters turn null into an empty list.
     */
    public static ArrayList<MapPoint> poiResults;
    public static ArrayList<MapPoint> poiResults9710;
    public static ArrayList<MapPoint> poiResults9720;
    /**
     * cacheLock guards the three result lists and reviewCache, cancelLock guards
     * queuedIntentsCancelled, and stopLock guards stopRequested.
     */
    public static final Object cacheLock = new Object();
    public static final Object cancelLock = new Object();
    public static final Object stopLock = new Object();
    /**
     * Review lists keyed by the elapsedRealtimeNanos value queryPoiReviews sends under
     * EXTRA_RESULT_REVIEW_HASHKEY; read and write it under cacheLock.
     */
    public static final HashMap<Long, ArrayList<Review>> reviewCache = new HashMap<>();

    /**
     * Interrupts any running map query and queues a single-POI lookup behind it. The flag is
     * raised here on the caller's thread, so a queryPoisInBounds already running sees it at its
     * next row and returns without publishing.
     */
    public static void startQueryPoi(final Context context, final long poiId,
                                     final boolean silent) {
        final var intentContext = context.getApplicationContext();
        synchronized (stopLock) {
            stopRequested = true;
        }
        // The stop intent is queued before the query intent; with the serial queue this lowers the
        // flag after any running work ends and before the POI query is handled.
        enqueueWork(
                intentContext,
                PoiJobIntentService.class,
                JOB_ID,
                UiHelpers.createIntent(intentContext, PoiJobIntentService.class, ACTION_STOP_RUNNING_INTENTS)
        );
        final var queryContext = context.getApplicationContext();
        final var intent = UiHelpers.createIntent(queryContext, PoiJobIntentService.class, ACTION_QUERY_POI);
        // silent only decides whether EXTRA_PARAM_SEARCH_FROM (read as showBusy) is set; both
        // branches store true under EXTRA_PARAM_SILENT, so queryPoi broadcasts local data for
        // every request made here.
        if (silent) {
            intent.putExtra(EXTRA_BUNDLE, GpsUtils.createBundleFromPairs(
                    new String[]{EXTRA_PARAM_POIID, EXTRA_PARAM_SILENT, EXTRA_PARAM_SEARCH_FROM},
                    poiId, true, true));
        } else {
            intent.putExtra(EXTRA_BUNDLE, GpsUtils.createBundleFromPairs(
                    new String[]{EXTRA_PARAM_POIID, EXTRA_PARAM_SILENT},
                    poiId, true));
        }
        enqueueWork(
                queryContext,
                PoiJobIntentService.class,
                JOB_ID,
                intent
        );
    }

    /**
     * Queues ACTION_QUERY_POI_ON_SERVER without touching the stop flag. With silent true the
     * handler broadcasts the provider's server-path row; with silent false it only inserts on the
     * poiid URI through requestPoiUpdate and broadcasts nothing unless the database is full.
     */
    public static void startQueryPoiOnServer(final Context context, final long poiId,
                                             final boolean silent) {
        final var intentContext = context.getApplicationContext();
        final var intent = UiHelpers.createIntent(intentContext, PoiJobIntentService.class, ACTION_QUERY_POI_ON_SERVER);
        intent.putExtra(EXTRA_BUNDLE, GpsUtils.createBundleFromPairs(
                new String[]{EXTRA_PARAM_POIID, EXTRA_PARAM_SILENT},
                poiId, silent));
        enqueueWork(
                intentContext,
                PoiJobIntentService.class,
                JOB_ID,
                intent
        );
    }

    /**
     * Queues a viewport query unless it repeats the last one. Without force, a request is dropped
     * when its centre is at most 304.8 m from the last centre, its centre-to-north-east distance
     * is not larger than last time, and under 10 s have passed. Example: panning 200 m at the same
     * zoom 4 s later is dropped; zooming out, moving 400 m, or waiting 10 s goes through.
     */
    public static void startQueryInBounds(final FragmentActivity activity, final LatLonBounds latLonBounds,
                                          final double zoom, final boolean force) {
        if (!force) {
            final var previousBounds = lastQueryBounds;
            if (previousBounds != null) {
                // Centre-to-centre distance measures how far the view moved; centre-to-north-east
                // distance serves as the viewport's size, so a larger value after zooming out
                // defeats the skip.
                final var lastQueryCenter = previousBounds.getCenter();
                final var newQueryCenter = latLonBounds.getCenter();
                final var centerDistance = GeoUtils.distanceMeters(
                        lastQueryCenter.latitude, lastQueryCenter.longitude,
                        newQueryCenter.latitude, newQueryCenter.longitude);
                if (centerDistance <= 304.8F) {
                    final var mDistance = GeoUtils.distanceMeters(
                            lastQueryCenter.latitude, lastQueryCenter.longitude,
                            lastQueryBounds.northeast.latitude, lastQueryBounds.northeast.longitude);
                    final var newDistance = GeoUtils.distanceMeters(
                            newQueryCenter.latitude, newQueryCenter.longitude,
                            latLonBounds.northeast.latitude, latLonBounds.northeast.longitude);
                    if (newDistance <= mDistance && SystemClock.elapsedRealtime() - lastQueryTime < 10000L) {
                        GpsUtils.logDebug("NOOP-isTooClose");
                        return;
                    }
                }
            }
        }
        // Bounds and time are recorded before enqueueing, so a forced request also resets the
        // throttle, and a request later cut short still counts as the last query.
        lastQueryBounds = latLonBounds;
        lastQueryTime = SystemClock.elapsedRealtime();
        final var intentContext = activity.getApplicationContext();
        // Same cancel sequence as startQueryPoi. A query dequeued while the flag is up, because a
        // newer request raised it after this request's stop action ran, is skipped at dispatch.
        synchronized (stopLock) {
            stopRequested = true;
        }
        enqueueWork(
                intentContext,
                PoiJobIntentService.class,
                JOB_ID,
                UiHelpers.createIntent(intentContext, PoiJobIntentService.class, ACTION_STOP_RUNNING_INTENTS)
        );
        final var queryContext = activity.getApplicationContext();
        final var intent = UiHelpers.createIntent(queryContext, PoiJobIntentService.class, ACTION_QUERY_IN_BOUNDS);
        // Zoom is stored under EXTRA_PARAM_SHOW and force under EXTRA_PARAM_SILENT; the handler
        // reads the zoom back with getDouble and ignores the force value.
        intent.putExtra(EXTRA_BUNDLE, GpsUtils.createBundleFromPairs(
                new String[]{EXTRA_PARAM_LATLONBOUNDS_N, EXTRA_PARAM_LATLONBOUNDS_E,
                        EXTRA_PARAM_LATLONBOUNDS_S, EXTRA_PARAM_LATLONBOUNDS_W,
                        EXTRA_PARAM_SHOW, EXTRA_PARAM_SILENT},
                latLonBounds.northeast.latitude, latLonBounds.northeast.longitude,
                latLonBounds.southwest.latitude, latLonBounds.southwest.longitude,
                zoom, force));
        enqueueWork(
                queryContext,
                PoiJobIntentService.class,
                JOB_ID,
                intent
        );
    }

    /**
     * Queues a POI lookup from AnalyzeJobIntentService without raising the stop flag, so a running
     * map query is not interrupted. EXTRA_PARAM_SILENT is false, so queryPoi and its server-path
     * fallback run their provider queries but broadcast nothing.
     */
    public static void startQueryPoiFromService(final AnalyzeJobIntentService parent, final long poiId) {
        final var context = parent.getApplicationContext();
        final var intent = UiHelpers.createIntent(context, PoiJobIntentService.class, ACTION_QUERY_POI);
        intent.putExtra(EXTRA_BUNDLE, GpsUtils.createBundleFromPairs(
                new String[]{EXTRA_PARAM_POIID, EXTRA_PARAM_SILENT},
                poiId, false));
        enqueueWork(
                context,
                PoiJobIntentService.class,
                JOB_ID,
                intent
        );
    }

    /**
     * Queues a provider update over the square around latLon whose corners lie radius metres away
     * along the diagonals; the handler drops the request when the LatLon cannot be read back.
     */
    public static void startUpdateAndMarkPoisInCircle(final Context context,
                                                      final LatLon latLon, final float radius) {
        final var intentContext = context.getApplicationContext();
        final var intent = UiHelpers.createIntent(intentContext, PoiJobIntentService.class, ACTION_UPDATE_AND_MARK_POIS_IN_CIRCLE);
        intent.putExtra(EXTRA_BUNDLE, GpsUtils.createBundleFromPairs(
                new String[]{EXTRA_PARAM_LATLON, EXTRA_PARAM_RADIUS},
                latLon, radius));
        enqueueWork(
                intentContext,
                PoiJobIntentService.class,
                JOB_ID,
                intent
        );
    }

    /**
     * Queues a show or hide for one category, optionally narrowed by chain; chain values -1 and 0
     * select the groupings described at updateCategoryVisibility, and the handler ignores a type
     * of -1.
     */
    public static void startUpdateCategoryVisibility(final Context context, final int poiCategory, final int poiChainId, final boolean show) {
        final var intentContext = context.getApplicationContext();
        final var intent = UiHelpers.createIntent(intentContext, PoiJobIntentService.class, ACTION_UPDATE_CATEGORY_VISIBILITY);
        intent.putExtra(EXTRA_BUNDLE, GpsUtils.createBundleFromPairs(
                new String[]{EXTRA_PARAM_TYPE, EXTRA_PARAM_CHAINID, EXTRA_PARAM_SHOW},
                poiCategory, poiChainId, show));
        enqueueWork(
                intentContext,
                PoiJobIntentService.class,
                JOB_ID,
                intent
        );
    }

    /**
     * Queues a corridor rebuild; show becomes startExecution in updateCorridor, which decides
     * whether a start broadcast is sent and whether the finish broadcast carries 1 or 2.
     */
    public static void startUpdateCorridor(final Context context, final boolean show) {
        final var intentContext = context.getApplicationContext();
        final var intent = UiHelpers.createIntent(intentContext, PoiJobIntentService.class, ACTION_UPDATE_CORRIDOR);
        intent.putExtra(EXTRA_BUNDLE, GpsUtils.createBundle(show, EXTRA_PARAM_SHOW));
        enqueueWork(
                intentContext,
                PoiJobIntentService.class,
                JOB_ID,
                intent
        );
    }

    /**
     * Writing under stopLock makes the new value visible to the worker's synchronized reads on its
     * next poll.
     */
    public static void setStopRequested(final boolean stop) {
        synchronized (stopLock) {
            stopRequested = stop;
        }
    }

    /**
     * Copies the current list under cacheLock and wraps it read-only, so callers can iterate while
     * queryPoisInBounds swaps in a new list; before the first publish the result is an empty list.
     */
    public static List<MapPoint> getPoiResults() {
        final List<MapPoint> list;
        synchronized (cacheLock) {
            list = Collections.unmodifiableList(
                    poiResults == null ? new ArrayList<>() : new ArrayList<>(poiResults));
        }
        return list;
    }

    /**
     * Same copy rule for the 9720 refresh candidates.
     */
    public static List<MapPoint> getPoiResults9720() {
        final List<MapPoint> list;
        synchronized (cacheLock) {
            list = Collections.unmodifiableList(
                    poiResults9720 == null ? new ArrayList<>() : new ArrayList<>(poiResults9720));
        }
        return list;
    }

    public static boolean isStopRequested() {
        synchronized (stopLock) {
            return stopRequested;
        }
    }

    /**
     * Dispatches one queued intent by action. A branch returns once it has handled its request;
     * when the bundle or a required value is missing, control falls out of the chain and the
     * intent is dropped without a reply. Only BadParcelableException, raised while unpacking
     * extras, is caught here.
     */
    @Override
    public final void onHandleWork(final Intent intent) {
        try {
            final var action = intent.getAction();
            // Clears queuedIntentsCancelled, re-enabling broadcastResult; no other work runs for
            // this action.
            if (ACTION_CANCEL_QUEUED_INTENTS.equals(action)) {
                synchronized (cancelLock) {
                    queuedIntentsCancelled = false;
                }
                return;
            }
            // Only lowers the flag the start helper raised; by the time this runs, the job it was
            // meant to interrupt has already returned because the queue is handled in order.
            if (ACTION_STOP_RUNNING_INTENTS.equals(action)) {
                setStopRequested(false);
                return;
            }
            if (ACTION_UPDATE_CATEGORY_VISIBILITY.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    final var type = bundle.getInt(EXTRA_PARAM_TYPE, -1);
                    final var show = bundle.getBoolean(EXTRA_PARAM_SHOW, false);
                    // A missing type reads as -1 and the request is ignored; a missing chain reads
                    // as -1, whose meaning per category is set out at updateCategoryVisibility.
                    if (type != -1) {
                        updateCategoryVisibility(type, bundle.getInt(EXTRA_PARAM_CHAINID, -1), show);
                    }
                    return;
                }
            }
            if (ACTION_UPDATE_CORRIDOR.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    updateCorridor(bundle.getBoolean(EXTRA_PARAM_SHOW, false));
                }
                return;
            }
            if (ACTION_QUERY_POI_ON_SERVER.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    final var poiId = bundle.getLong(EXTRA_PARAM_POIID, -1L);
                    final var silent = bundle.getBoolean(EXTRA_PARAM_SILENT, false);
                    // Silent requests broadcast the provider's server-path row with the same
                    // projection queryPoi uses; non-silent ones only ask the provider to refresh
                    // the row.
                    if (silent) {
                        sendServerPoiResult(poiId, new String[]{
                                "_data1", "_data2", "_data3", "_data6", "_data9", "_data10", "_data11",
                                "_data13", "_data15", "_data23", "_data22", "_data27", "_data25", "_data32", "_data37",
                                "_data33", "_data34", "_data100", "_data101", "_data102", "_data103", "_data104",
                                "_data105", "_data106", "_data106a", "_data106b", "_data107", "_data108", "_data109",
                                "_data110", "_data111", "_data200", "_data201", "_data202", "_data203"
                        });
                    } else {
                        requestPoiUpdate(poiId);
                    }
                    return;
                }
            }
            if (ACTION_QUERY_POI_REVIEWS_ON_SERVER.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    // Review and comment actions take the POI id as a String, unlike the long id
                    // of the lookup actions; an empty or missing id here drops the request.
                    final var poiId = bundle.getString(EXTRA_PARAM_POIID, null);
                    if (!TextUtils.isEmpty(poiId)) {
                        queryPoiReviews(poiId);
                        return;
                    }
                }
            } else if (ACTION_QUERY_POI.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    // A missing SILENT defaults to true, so a bare request still broadcasts local
                    // data; a missing SEARCH_FROM defaults to false; a missing id becomes -1 in
                    // the URI.
                    queryPoi(
                            bundle.getLong(EXTRA_PARAM_POIID, -1L),
                            bundle.getBoolean(EXTRA_PARAM_SILENT, true),
                            bundle.getBoolean(EXTRA_PARAM_SEARCH_FROM, false));
                    return;
                }
            } else if (ACTION_QUERY_POI_AMENITIES.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    queryPoiAmenities(bundle.getLong(EXTRA_PARAM_POIID, -1L));
                    return;
                }
            } else if (ACTION_QUERY_CATEGORIES.equals(action)) {
                queryCategories();
                return;
            } else if (ACTION_QUERY_IN_BOUNDS.equals(action)) {
                // Skips the query outright while the flag is up; no broadcast is sent for a
                // skipped request.
                if (!isStopRequested()) {
                    final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                    if (bundle != null) {
                        // Integer.MAX_VALUE as the default marks a missing key, since no valid
                        // latitude or longitude can equal it; all four values must be present.
                        final var nLat = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_N, Integer.MAX_VALUE);
                        final var nLon = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_E, Integer.MAX_VALUE);
                        final var sLat = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_S, Integer.MAX_VALUE);
                        final var sLon = bundle.getDouble(EXTRA_PARAM_LATLONBOUNDS_W, Integer.MAX_VALUE);
                        if (nLat != Integer.MAX_VALUE && nLon != Integer.MAX_VALUE && sLat != Integer.MAX_VALUE && sLon != Integer.MAX_VALUE) {
                            // LatLonBounds takes the south-west corner first, so the S and W
                            // values form the first LatLon and the N and E values the second.
                            queryPoisInBounds(
                                    new LatLonBounds(
                                            new LatLon(sLat, sLon),
                                            new LatLon(nLat, nLon)
                                    ),
                                    bundle.getDouble(EXTRA_PARAM_SHOW, 0.0)
                            );
                            return;
                        }
                    }
                }
            } else if (ACTION_QUERY_POI_TYPE_IN_RANGE.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    final var latLon = (LatLon) GpsUtils.getParcelableFromBundle(bundle, EXTRA_PARAM_LATLON, LatLon.class);
                    if (latLon != null) {
                        final var toLatLon = (LatLon) GpsUtils.getParcelableFromBundle(bundle, EXTRA_PARAM_LATLON_TO, LatLon.class);
                        if (toLatLon != null) {
                            // A missing radius or speed reads as -1; a missing type array reaches
                            // queryPoiTypesInRange as null, which returns without broadcasting.
                            queryPoiTypesInRange(
                                    latLon,
                                    bundle.getFloat(EXTRA_PARAM_RADIUS, -1.0F),
                                    bundle.getIntArray(EXTRA_PARAM_TYPE),
                                    toLatLon,
                                    bundle.getFloat(EXTRA_PARAM_SPEED, -1.0F)
                            );
                            return;
                        }
                    }
                }
            } else if (ACTION_GET_PLACE_BY_ID.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    // The request code is boxed only when its key is present, so a request without
                    // one gets a reply with no EXTRA_RESULT_REQUEST_CODE rather than a zero.
                    getPlaceById(bundle.getString(EXTRA_PARAM_PLACE_ID),
                            bundle.containsKey(EXTRA_PARAM_REQUEST_CODE) ?
                                    Long.valueOf(bundle.getLong(EXTRA_PARAM_REQUEST_CODE, 0L)) : null);
                    return;
                }
            } else if (ACTION_IS_POI_ON_ROUTE.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    final ArrayList<Bundle> bundlesFromPassedIntent = GpsUtils.getParcelableListFromBundle(
                            bundle, EXTRA_PARAM_BUNDLES, Bundle.class);
                    // A missing or empty list is dropped here, so filterPoisOnRoute is only called
                    // with at least one bundle.
                    if (bundlesFromPassedIntent != null && !bundlesFromPassedIntent.isEmpty()) {
                        filterPoisOnRoute(
                                bundlesFromPassedIntent,
                                bundle.getDouble(EXTRA_PARAM_RADIUS, -1.0)
                        );
                        return;
                    }
                }
            } else if (ACTION_UPLOAD_POI_COMMENT.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    final var poiId = bundle.getString(EXTRA_PARAM_POIID, null);
                    final var comment = bundle.getString(EXTRA_PARAM_COMMENT, null);
                    // A missing rating reads as 0, which uploadPoiComment rejects with status 400.
                    uploadPoiComment(bundle.getInt(EXTRA_PARAM_RATING, 0), poiId, comment);
                    return;
                }
            } else if (ACTION_DELETE_POI_COMMENT.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    final var poiId = bundle.getString(EXTRA_PARAM_POIID, null);
                    deletePoiComment(poiId);
                    return;
                }
            } else if (ACTION_UPDATE_AND_MARK_POIS_IN_CIRCLE.equals(action)) {
                final var bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                if (bundle != null) {
                    final var latLon = (LatLon) GpsUtils.getParcelableFromBundle(bundle, EXTRA_PARAM_LATLON, LatLon.class);
                    if (latLon != null) {
                        updateAndMarkPoisInCircle(latLon, bundle.getFloat(EXTRA_PARAM_RADIUS, -1.0F));
                        return;
                    }
                }
            }
        } catch (final BadParcelableException badParcelableException) {
            final var crashReporter = new CrashReporter(this);
            crashReporter.collectDeviceInfo();
            crashReporter.writeStackTrace(true, badParcelableException);
        }
    }

    /**
     * Turns the first row of cursor into a detail reply. Columns are matched by name, so any
     * subset projection works: absent columns leave their fields unset and unknown ones, such as
     * _data25, hit the empty default branch. An empty cursor, or a row without both coordinates,
     * yields an intent carrying only EXTRA_RESULT_POIID.
     */
    public final Intent buildPoiResultIntent(final long poiId, final Cursor cursor) {
        final var intent = new Intent(BROADCAST_POI_RESULT);
        intent.putExtra(EXTRA_RESULT_POIID, poiId);
        if (GpsUtils.moveToFirstSafely(cursor)) {
            final var placeBuilder = new GeoPlace.Builder(0);
            // Nullable boxes record which columns held values, so a null database value is not
            // mistaken for zero; poi_type instead uses 0 for absent and is only sent when
            // non-zero.
            Double latitude = null;
            Double longitude = null;
            Integer chain_id = null;
            PoiAmenities.Builder amenities = null;
            String hwyLocation = null;
            String name_3 = null;
            Double avgRating = null;
            Integer totalReviews = null;
            Double progress = null;
            int poi_type = 0;
            var hasSurveyIsOpen = false;
            var hasSurveyTimestamp = false;
            for (int i = 0, columnCount = cursor.getColumnCount(); i < columnCount; i++) {
                switch (cursor.getColumnName(i)) {
                    case "_data1" -> {
                        if (!cursor.isNull(i)) {
                            latitude = cursor.getDouble(i);
                        }
                    }
                    case "_data2" -> {
                        if (!cursor.isNull(i)) {
                            longitude = cursor.getDouble(i);
                        }
                    }
                    case "_data3" -> {
                        // The raw name is also kept in name_3 because the builder's name may be
                        // replaced for type 10000001 below.
                        name_3 = placeBuilder.name = cursor.getString(i);
                    }
                    // the POI table's address columns as the provider stores the server's addr, city, state, zip, phone
                    case "_data6" -> {
                        placeBuilder.street = cursor.getString(i);
                    }
                    case "_data9" -> {
                        placeBuilder.city = cursor.getString(i);
                    }
                    case "_data10" -> {
                        placeBuilder.state = cursor.getString(i);
                    }
                    case "_data11" -> {
                        placeBuilder.zip = cursor.getString(i);
                    }
                    case "_data13" -> {
                        placeBuilder.phone = cursor.getString(i);
                    }
                    case "_data15" -> {
                        placeBuilder.poiId = cursor.getString(i);
                    }
                    case "_data23" -> {
                        poi_type = cursor.getInt(i);
                    }
                    case "_data22" -> {
                        if (!cursor.isNull(i)) {
                            chain_id = cursor.getInt(i);
                        }
                    }
                    // This value is used only to decide whether an icon resource is attached
                    // below.
                    case "_data27" -> {
                        if (!cursor.isNull(i)) {
                            progress = cursor.getDouble(i);
                        }
                    }
                    case "_data32" -> {
                        if (!cursor.isNull(i)) {
                            hwyLocation = cursor.getString(i);
                        }
                    }
                    case "_data37" -> {
                        placeBuilder.address = cursor.getString(i);
                    }
                    case "_data33" -> {
                        if (!cursor.isNull(i)) {
                            avgRating = cursor.getDouble(i);
                        }
                    }
                    case "_data34" -> {
                        if (!cursor.isNull(i)) {
                            totalReviews = cursor.getInt(i);
                        }
                    }
                    // Amenities
                    case "_data100" -> {
                        // Amenity columns create the builder lazily, so a row with every amenity
                        // column null sends no amenities extra unless the 9710 survey defaults
                        // apply. Flag columns treat the exact string "0" as false and any other
                        // non-null text, such as "1" or "yes", as true.
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            amenities.hasWifi = "0".equals(cursor.getString(i)) ? false : true;
                        }
                    }
                    case "_data101" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            amenities.hasTse = "0".equals(cursor.getString(i)) ? false : true;
                        }
                    }
                    case "_data102" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            amenities.hasTruckScales = "0".equals(cursor.getString(i)) ? false : true;
                        }
                    }
                    case "_data103" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            amenities.hasTruckRepairs = "0".equals(cursor.getString(i)) ? false : true;
                        }
                    }
                    case "_data104" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            amenities.hasTruckWash = "0".equals(cursor.getString(i)) ? false : true;
                        }
                    }
                    case "_data105" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            // Numeric amenity columns are read as text and parsed; text that does
                            // not parse, such as "n/a", leaves the builder's default in place
                            // instead of failing the whole reply.
                            try {
                                amenities.showerStalls = Integer.parseInt(cursor.getString(i));
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data106" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            try {
                                amenities.parkingSpaces = Integer.parseInt(cursor.getString(i));
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data106a" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            try {
                                amenities.parkingSpacesAvailable = Integer.parseInt(cursor.getString(i));
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data106b" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            try {
                                amenities.parkingSpacesTimestamp = Long.parseLong(cursor.getString(i));
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data107" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            try {
                                amenities.restaurants = cursor.getString(i);
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data108" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            try {
                                amenities.gasPriceUnleaded = Double.parseDouble(cursor.getString(i));
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data109" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            try {
                                amenities.gasPriceMidgrade = Double.parseDouble(cursor.getString(i));
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data110" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            try {
                                amenities.gasPricePremium = Double.parseDouble(cursor.getString(i));
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data111" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            try {
                                amenities.gasPriceDiesel = Double.parseDouble(cursor.getString(i));
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data200" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            try {
                                amenities.surveyIsOpen = Integer.parseInt(cursor.getString(i));
                                // The has-flags record only successful parses, so an unparsable
                                // survey value counts as missing and is replaced with -1 for type
                                // 9710.
                                hasSurveyIsOpen = true;
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data201" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            try {
                                amenities.surveyTimestamp = Long.parseLong(cursor.getString(i));
                                hasSurveyTimestamp = true;
                            } catch (final NumberFormatException ignored) {
                            }
                        }
                    }
                    case "_data202" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            amenities.jsonPeriods = cursor.getString(i);
                        }
                    }
                    case "_data203" -> {
                        if (!cursor.isNull(i)) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            amenities.jsonPreviousReports = cursor.getString(i);
                        }
                    }
                    default -> {
                    }
                }
            }
            // Everything except the poi id is attached only when both coordinates are present;
            // without them the receiver gets no place, type, chain, amenities or icon.
            if (latitude != null && longitude != null) {
                if (poi_type != 0) {
                    intent.putExtra(EXTRA_RESULT_TYPE, poi_type);
                }
                if (chain_id != null) {
                    intent.putExtra(EXTRA_RESULT_CHAIN_ID, chain_id);
                }
                if (!TextUtils.isEmpty(hwyLocation)) {
                    intent.putExtra(EXTRA_RESULT_HWY_LOCATION, hwyLocation);
                }
                // For type 10000001 the display name becomes the route_cat_scale_at string
                // resource formatted with the raw name.
                if (poi_type == 10000001 && !TextUtils.isEmpty(name_3)) {
                    placeBuilder.name = getString(R.string.route_cat_scale_at, name_3);
                }
                // The review summary is attached only when both review columns are set; avgRating
                // is written as a string, so totalReviews 12 and rating 4.5 give
                // {"totalReviews":12,"avgRating":"4.5"}.
                if (totalReviews != null && avgRating != null) {
                    try {
                        placeBuilder.reviewsJson(new JSONObject()
                                .put("totalReviews", totalReviews)
                                .put("avgRating", Double.toString(avgRating.doubleValue()))
                                .toString());
                    } catch (final JSONException ignored) {
                    }
                }
                placeBuilder.latLon = new LatLon(latitude.doubleValue(), longitude.doubleValue());
                intent.putExtra(EXTRA_RESULT_GEOPLACE, placeBuilder.build());
                // For type 9710 any survey field not successfully read is set to -1. The builder
                // exists whenever hasSurveyIsOpen is true, because reading _data200 created it, so
                // the timestamp assignment always has a builder.
                if (poi_type == 9710) {
                    if (!hasSurveyIsOpen || !hasSurveyTimestamp) {
                        if (!hasSurveyIsOpen) {
                            if (amenities == null) {
                                amenities = new PoiAmenities.Builder();
                            }
                            amenities.surveyIsOpen = -1;
                        }
                        if (!hasSurveyTimestamp) {
                            amenities.surveyTimestamp = -1L;
                        }
                    }
                }
                // Type 10000020 never carries amenities, even when amenity columns were read.
                if (amenities != null && poi_type != 10000020) {
                    intent.putExtra(EXTRA_RESULT_AMENITIES, amenities.build());
                }
                // The icon is attached when progress is absent or exactly 100.0, when a route is
                // loaded, or for type 10000020; a null chain is passed to getEventIcon as -1.
                if (progress == null || progress.doubleValue() == 100.0 || RouteRepository.getInstance2().hasRoute() || poi_type == 10000020) {
                    intent.putExtra(EXTRA_RESULT_RESID,
                            GpsUtils.getEventIcon(
                                    chain_id == null ? -1 : chain_id.intValue(),
                                    poi_type,
                                    true));
                }
            }
        }
        return intent;
    }

    /**
     * Asks the comment server to remove the comment for poiId sent with the hashed serial, replies
     * with a status, and re-fetches the reviews on 200. Status is 400 when poiId or the serial is
     * empty, -1 when the request fails or the reply lacks a numeric status, and otherwise the
     * server's status.
     */
    public final void deletePoiComment(final String poiId) {
        final var hashedSerial = RouteRepository.getInstance2().getHashedSerial("ttt");
        var status = 400;
        if (!TextUtils.isEmpty(poiId) &&
                !TextUtils.isEmpty(hashedSerial)) {
            final var httpFetcher = new HttpFetcher();
            httpFetcher.addUrl(POI_URL_1);
            httpFetcher.addUrl(POI_URL_2);
            httpFetcher.addUrl(POI_URL_3);
            httpFetcher.post = true;
            // The POST carries id, remove=1 and the hashed serial; connect and read timeouts are
            // 500 and 6000.
            httpFetcher.addParam("id", poiId);
            httpFetcher.addParam("remove", Integer.toString(1));
            httpFetcher.addParam("serial", hashedSerial);
            httpFetcher.connectTimeout = 500;
            httpFetcher.readTimeout = 6000;
            httpFetcher.doInput = true;
            // Once the inputs pass, the status drops to -1, so 400 is reported only for rejected
            // input.
            status = -1;
            if (httpFetcher.execute()) {
                final String httpResult = httpFetcher.getText();
                try {
                    final var jsonObject = new JSONObject(httpResult);
                    // getString also turns a numeric JSON value into text, so both
                    // {"status":"200"} and {"status":200} parse to 200.
                    status = Integer.parseInt(jsonObject.getString("status"));
                } catch (final JSONException | NumberFormatException ignored) {
                    status = -1;
                }
            }
        }
        // This status broadcast goes through LocalBroadcastManager directly, so it is sent even while
        // queued intents are cancelled.
        var intent = new Intent(BROADCAST_POI_RESULT)
                .setPackage(getPackageName());
        intent.putExtra(EXTRA_RESULT_REVIEW_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The follow-up review query replies through broadcastResult, so unlike the status above
        // it is suppressed while queuedIntentsCancelled is true.
        if (status == 200) {
            queryPoiReviews(poiId);
        }
    }

    /**
     * Looks up a place through the Places SDK and replies straight through LocalBroadcastManager.
     * The lookup runs only when the subscription level is 1; otherwise, or when the task fails or
     * is interrupted, the reply still goes out without EXTRA_RESULT_PLACE, so receivers must
     * handle its absence.
     */
    public final void getPlaceById(final String placeId, final Long requestCode) {
        final var intent = new Intent(BROADCAST_POI_RESULT).setPackage(getPackageName());
        if (RouteRepository.getInstance2().fetchSubscription().level == 1) {
            // Places is initialised once per process with the key from resources; later calls
            // reuse it.
            if (!Places.isInitialized()) {
                Places.initializeWithNewPlacesApiEnabled(this, getString(R.string.mapUtilApiKey));
            }
            final var placesClient = Places.createClient(this);
            final var request = FetchPlaceRequest
                    .builder(placeId, Arrays.asList(
                            Place.Field.ID,
                            Place.Field.LOCATION,
                            Place.Field.DISPLAY_NAME,
                            Place.Field.FORMATTED_ADDRESS,
                            Place.Field.PHOTO_METADATAS,
                            Place.Field.VIEWPORT
                    ))
                    .build();
            // Tasks.await blocks this worker thread until the fetch completes, which is allowed
            // here because onHandleWork never runs on the main thread; it is called without a
            // timeout, so queued work waits until the task finishes.
            final Task<FetchPlaceResponse> placeTask = placesClient.fetchPlace(request);
            try {
                intent.putExtra(EXTRA_RESULT_PLACE, Tasks.await(placeTask).getPlace());
            } catch (ExecutionException | InterruptedException ignored) {
            }
        }
        if (requestCode != null) {
            intent.putExtra(EXTRA_RESULT_REQUEST_CODE, requestCode);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Keeps the bundles whose place lies near the loaded route and broadcasts them under
     * EXTRA_RESULT_POIS_ON_ROUTE. With no route nothing is broadcast; bundles without a GeoPlace
     * or with an empty poiId are skipped, and the list sent may be empty.
     */
    public final void filterPoisOnRoute(final ArrayList<Bundle> bundles, final double radius) {
        final var routeRepository = RouteRepository.getInstance2();
        if (!routeRepository.hasRoute()) {
            return;
        }
        final var selectPOIs = new ArrayList<Bundle>();
        for (final Bundle bundle : bundles) {
            final var place = (GeoPlace) GpsUtils.getParcelableFromBundle(bundle, EXTRA_RESULT_GEOPLACE, GeoPlace.class);
            if (place == null) {
                continue;
            }
            final var placeId = place.poiId;
            if (TextUtils.isEmpty(placeId)) {
                continue;
            }
            final var poiType = bundle.getInt(EXTRA_RESULT_TYPE, -1);
            final var latLon = place.latLon;
            final double[] nearest = routeRepository.findNearestRoutePoint(latLon.latitude, latLon.longitude);
            // The test groups as nearest[0] <= radius AND ((highway location is "middle") OR
            // nearest[3] < 180). Example with radius 100: nearest[0] 40, location "left",
            // nearest[3] 200 is dropped; the same point tagged "middle" is kept; nearest[0] 150 is
            // dropped either way.
            if (nearest != null && nearest[0] <= radius
                    && (bundle.containsKey(EXTRA_RESULT_HWY_LOCATION)
                    && "middle".equals(bundle.getString(EXTRA_RESULT_HWY_LOCATION))
                    || nearest[3] < 180.0)) {
                // Add survey data to bundle
                if (9710 == poiType) {
                    // For 9710 the survey columns come from the provider's server-path row and are
                    // written into the caller's own bundle, which is the object then added to the
                    // result list; null columns add no key.
                    final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                            .appendPath("poiid_server").appendPath(placeId).build();
                    final var poiCursor = getContentResolver().query(
                            poiUri,
                            new String[]{"_data200", "_data201"},
                            null,
                            null,
                            null
                    );
                    if (poiCursor != null) {
                        try {
                            if (poiCursor.moveToFirst()) {
                                final int surveyIsOpenColumnIndex = poiCursor.getColumnIndexOrThrow("_data200");
                                final int surveyTimestampColumnIndex = poiCursor.getColumnIndexOrThrow("_data201");
                                final Integer surveyIsOpen = poiCursor.isNull(surveyIsOpenColumnIndex) ?
                                        null : poiCursor.getInt(surveyIsOpenColumnIndex);
                                final Long surveyTimestamp = poiCursor.isNull(surveyTimestampColumnIndex) ?
                                        null : poiCursor.getLong(surveyTimestampColumnIndex);
                                if (surveyIsOpen != null) {
                                    bundle.putInt(EXTRA_RESULT_SURVEY_IS_OPEN, surveyIsOpen);
                                }
                                if (surveyTimestamp != null) {
                                    bundle.putLong(EXTRA_RESULT_SURVEY_TIMESTAMP, surveyTimestamp);
                                }
                            }
                        } finally {
                            poiCursor.close();
                        }
                    }
                }
                selectPOIs.add(bundle);
            }
        }
        final var intent = new Intent(BROADCAST_POI_RESULT)
                .setPackage(getPackageName());
        intent.putParcelableArrayListExtra(EXTRA_RESULT_POIS_ON_ROUTE, selectPOIs);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Refreshes each category listed by the provider. For every row it broadcasts a start, inserts
     * the category to run its update, reapplies the stored visibility preferences, and broadcasts
     * progress; after the last row it rebuilds the corridor and sends category 0 as the end
     * marker. A full database stops the run with an error broadcast.
     */
    public final void queryCategories() {
        final var elapsedRealtime = SystemClock.elapsedRealtime();
        // The hashed serial rides as a query parameter, and the same URI is reused for the
        // per-category insert below.
        final var categoryUri = PoiContract.CATEGORIES_URI.buildUpon()
                .appendQueryParameter("PARAM_SERIAL", RouteRepository.getInstance2().getHashedSerial("ttt"))
                .build();
        final var contentResolver = getContentResolver();
        final var cursor = contentResolver.query(categoryUri, null, null, null, null);
        if (cursor != null) {
            try {
                if (GpsUtils.moveToFirstSafely(cursor)) {
                    do {
                        // The per-row try means a missing column, which makes
                        // getColumnIndexOrThrow throw IllegalArgumentException, skips only that
                        // category; the loop carries on with the next row.
                        try {
                            final long st1 = SystemClock.elapsedRealtime();
                            final int category = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));
                            // The first broadcast for a category carries no progress key; a second
                            // follows with -1 or 100 depending on the insert.
                            broadcastResult(
                                    new Intent(BROADCAST_POI_RESULT)
                                            .putExtra(EXTRA_RESULT_CATEGORY_UPDATE, category)
                            );
                            Log.i("PoiService", "Start " + category);
                            final var cv = new ContentValues(2);
                            cv.put("_data23", Integer.valueOf(category));
                            cv.put("_data24",
                                    Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_data24"))));
                            // Both values copied from the listed row are inserted back on the
                            // categories URI; a null result is reported as progress -1 and skips
                            // the visibility step for that category.
                            final var retVal = contentResolver.insert(categoryUri, cv);
                            if (retVal == null) {
                                broadcastResult(new Intent(BROADCAST_POI_RESULT)
                                        .putExtra(EXTRA_RESULT_CATEGORY_UPDATE, category)
                                        .putExtra(EXTRA_RESULT_CATEGORY_UPDATE_PROGRESS, -1)
                                );
                            } else {
                                // 9720 is split into chain 2704 and everything else; 9522 into
                                // nine listed chains plus chain 0, which updateCategoryVisibility
                                // reads as every other 9522 chain; any other category is set as a
                                // whole with chain -1.
                                switch (category) {
                                    case 9720 -> {
                                        updateCategoryVisibility(category, 2704,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 2704));
                                        updateCategoryVisibility(category, -1,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, null));
                                    }
                                    case 9522 -> {
                                        updateCategoryVisibility(category, 573,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 573));
                                        updateCategoryVisibility(category, 9900004,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 9900004));
                                        updateCategoryVisibility(category, 9900006,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 9900006));
                                        updateCategoryVisibility(category, 138,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 138));
                                        updateCategoryVisibility(category, 4798,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 4798));
                                        updateCategoryVisibility(category, 9900000,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 9900000));
                                        updateCategoryVisibility(category, 5001,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 5001));
                                        updateCategoryVisibility(category, 5002,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 5002));
                                        updateCategoryVisibility(category, 21,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 21));
                                        updateCategoryVisibility(category, 0,
                                                PoiFilterPreferencesFragment.isFeatureEnabled(this, category, 0));
                                    }
                                    default -> updateCategoryVisibility(category, -1,
                                            PoiFilterPreferencesFragment.isFeatureEnabled(this, category, null));
                                }
                                broadcastResult(
                                        new Intent(BROADCAST_POI_RESULT)
                                                .putExtra(EXTRA_RESULT_CATEGORY_UPDATE, category)
                                                .putExtra(EXTRA_RESULT_CATEGORY_UPDATE_PROGRESS, 100)
                                );
                            }
                            Log.i("PoiService", String.format(Locale.US, "End %d: %.1f sec", category, (SystemClock.elapsedRealtime() - st1) / 1000.0));
                        } catch (final IllegalArgumentException ignored) {
                        }
                    } while (cursor.moveToNext());
                    // After this log the corridor is rebuilt once with startExecution false, so no
                    // start broadcast is sent and its finish broadcast carries 2.
                    Log.i("PoiService", String.format(Locale.US, "Total: %.1f sec", (SystemClock.elapsedRealtime() - elapsedRealtime) / 1000.0));
                    // Update corridor
                    updateCorridor(false);

                    // Category 0 is the end marker; it follows the corridor broadcast and is sent
                    // only when the categories cursor had at least one row.
                    broadcastResult(
                            new Intent(BROADCAST_POI_RESULT)
                                    .putExtra(EXTRA_RESULT_CATEGORY_UPDATE, 0)
                    );
                }
            } catch (final SQLiteFullException sqLiteFullException) {
                // A full database abandons the remaining categories; the error goes out and no end
                // marker follows.
                broadcastResult(new Intent(BROADCAST_ERROR)
                        .putExtra(EXTRA_ERROR_EXCEPTION, sqLiteFullException));
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Reads the local row for poiId, broadcasts it when silent, and runs the server-path lookup
     * when the row is missing, never updated, older than PoiContract.MAX_AGE_MS, or of type 9710.
     * A silent caller may therefore get two replies for one request: the local one, then the
     * server-path one. showBusy is copied onto each reply as EXTRA_RESULT_SEARCH_FROM.
     */
    public final void queryPoi(final long poiId, final boolean silent, final boolean showBusy) {
        final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                .appendPath("poiid").appendPath(Long.toString(poiId)).build();
        final var projection = new String[]{
                "_data1", "_data2", "_data3", "_data6", "_data9", "_data10", "_data11", "_data13", "_data15",
                "_data23", "_data22", "_data27", "_data25", "_data32", "_data37", "_data33", "_data34", "_data100",
                "_data101", "_data102", "_data103", "_data104", "_data105", "_data106", "_data106a", "_data106b",
                "_data107", "_data108", "_data109", "_data110", "_data111", "_data200", "_data201", "_data202",
                "_data203"
        };
        // With a null cursor there is no local answer, so the server-path lookup runs directly
        // with the same projection.
        final var cursor = getContentResolver().query(poiUri, projection, null, null, null);
        if (cursor == null) {
            sendServerPoiResultWithFallback(poiId, projection, silent, showBusy);
            return;
        }
        try {
            var getFromServer = true;
            if (GpsUtils.moveToFirstSafely(cursor)) {
                final var lastUpdatedColumn = cursor.getColumnIndexOrThrow("_data25");
                final var poiTypeColumn = cursor.getColumnIndexOrThrow("_data23");
                // A null _data25 counts as never updated: the silent reply is then a placeholder
                // with EXTRA_RESULT_POIID_SERVER 2 instead of row data, and the server lookup
                // always follows.
                final var neverUpdated = cursor.isNull(lastUpdatedColumn);
                // Recent data is reused, except for 9710 which is always refreshed
                if (!neverUpdated && System.currentTimeMillis() - cursor.getLong(lastUpdatedColumn) <= PoiContract.MAX_AGE_MS
                        && cursor.getInt(poiTypeColumn) != 9710) {
                    // Example, taking MAX_AGE_MS as 24 h: a 9522 row updated 2 h ago is answered
                    // from the local row alone; the same row updated 2 days ago, or any 9710 row,
                    // also triggers the server lookup.
                    getFromServer = false;
                }
                if (silent) {
                    broadcastResult(
                            (neverUpdated ?
                                    new Intent(BROADCAST_POI_RESULT)
                                            .putExtra(EXTRA_RESULT_POIID, poiId)
                                            .putExtra(EXTRA_RESULT_POIID_SERVER, 2) :
                                    buildPoiResultIntent(poiId, cursor))
                                    .putExtra(EXTRA_RESULT_SEARCH_FROM, showBusy)
                    );
                }
            }
            if (getFromServer) {
                sendServerPoiResultWithFallback(poiId, projection, silent, showBusy);
            }
        } finally {
            // The local cursor stays open until any server lookup has finished and is closed here
            // on every path.
            cursor.close();
        }
    }

    /**
     * Broadcasts only the amenity fields of the local row, under EXTRA_RESULT_POIID_AMENITY.
     * Nothing is sent when the provider returns null or no row; a row without amenity values still
     * produces a reply without EXTRA_RESULT_AMENITIES, unless its type is 9710, which gets -1
     * survey defaults. Unlike buildPoiResultIntent, type 10000020 is not excluded.
     */
    public final void queryPoiAmenities(final long poiId) {
        final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                .appendPath("poiid").appendPath(Long.toString(poiId)).build();
        final var cursor = getContentResolver().query(poiUri, new String[]{
                "_data23", "_data100", "_data101", "_data102", "_data103", "_data104", "_data105",
                "_data106", "_data106a", "_data106b", "_data107", "_data108", "_data109", "_data110", "_data111",
                "_data200", "_data201", "_data202", "_data203"
        }, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (GpsUtils.moveToFirstSafely(cursor)) {
                final var intent = new Intent(BROADCAST_POI_RESULT);
                intent.putExtra(EXTRA_RESULT_POIID_AMENITY, poiId);
                Integer type = null;
                PoiAmenities.Builder builder = null;
                var hasSurveyIsOpen = false;
                var hasSurveyTimestamp = false;
                // Parsing follows buildPoiResultIntent: flags treat only "0" as false, and numeric
                // text that does not parse keeps the builder's default.
                for (int i = 0, columnCount = cursor.getColumnCount(); i < columnCount; i++) {
                    switch (cursor.getColumnName(i)) {
                        case "_data23" -> {
                            if (!cursor.isNull(i)) {
                                type = cursor.getInt(i);
                            }
                        }
                        case "_data100" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.hasWifi = "0".equals(cursor.getString(i)) ? false : true;
                            }
                        }
                        case "_data101" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.hasTse = "0".equals(cursor.getString(i)) ? false : true;
                            }
                        }
                        case "_data102" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.hasTruckScales = "0".equals(cursor.getString(i)) ? false : true;
                            }
                        }
                        case "_data103" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.hasTruckRepairs = "0".equals(cursor.getString(i)) ? false : true;
                            }
                        }
                        case "_data104" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.hasTruckWash = "0".equals(cursor.getString(i)) ? false : true;
                            }
                        }
                        case "_data105" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.showerStalls = Integer.parseInt(cursor.getString(i));
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data106" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.parkingSpaces = Integer.parseInt(cursor.getString(i));
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data106a" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.parkingSpacesAvailable = Integer.parseInt(cursor.getString(i));
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data106b" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.parkingSpacesTimestamp = Long.parseLong(cursor.getString(i));
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data107" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.restaurants = cursor.getString(i);
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data108" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.gasPriceUnleaded = Double.parseDouble(cursor.getString(i));
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data109" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.gasPriceMidgrade = Double.parseDouble(cursor.getString(i));
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data110" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.gasPricePremium = Double.parseDouble(cursor.getString(i));
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data111" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.gasPriceDiesel = Double.parseDouble(cursor.getString(i));
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data200" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.surveyIsOpen = Integer.parseInt(cursor.getString(i));
                                    hasSurveyIsOpen = true;
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data201" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                try {
                                    builder.surveyTimestamp = Long.parseLong(cursor.getString(i));
                                    hasSurveyTimestamp = true;
                                } catch (final NumberFormatException ignored) {
                                }
                            }
                        }
                        case "_data202" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.jsonPeriods = cursor.getString(i);
                            }
                        }
                        case "_data203" -> {
                            if (!cursor.isNull(i)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.jsonPreviousReports = cursor.getString(i);
                            }
                        }
                        default -> {
                        }
                    }
                }
                // Survey fields not read become -1 for type 9710; a builder is created here only
                // when _data200 was absent, and when it was present the builder already exists for
                // the timestamp assignment.
                if (type != null && type.intValue() == 9710 && !(hasSurveyIsOpen && hasSurveyTimestamp)) {
                    if (!hasSurveyIsOpen) {
                        if (builder == null) {
                            builder = new PoiAmenities.Builder();
                        }
                        builder.surveyIsOpen = -1;
                    }
                    if (!hasSurveyTimestamp) {
                        builder.surveyTimestamp = -1L;
                    }
                }
                if (builder != null) {
                    intent.putExtra(EXTRA_RESULT_AMENITIES, builder.build());
                }
                broadcastResult(intent);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Asks the provider to refresh one row by inserting null values on the poiid URI; the returned
     * Uri is ignored and no reply is broadcast, except an error broadcast on SQLiteFullException.
     */
    public final void requestPoiUpdate(final long poiId) {
        final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                .appendPath("poiid").appendPath(Long.toString(poiId)).build();
        try {
            getContentResolver().insert(poiUri, null);
        } catch (final SQLiteFullException sqLiteFullException) {
            broadcastResult(new Intent(BROADCAST_ERROR)
                    .putExtra(EXTRA_ERROR_EXCEPTION, sqLiteFullException));
        }
    }

    /**
     * Broadcasts the provider's server-path row for poiId, always marked EXTRA_RESULT_POIID_SERVER
     * 1 and EXTRA_RESULT_NO_UPDATE_HISTORY true. A null cursor still produces a reply with just
     * those markers, and an empty cursor passes through buildPoiResultIntent so it also carries
     * only the id.
     */
    public final void sendServerPoiResult(final long poiId, final String[] projection) {
        final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                .appendPath("poiid_server").appendPath(Long.toString(poiId)).build();
        final var cursor = getContentResolver().query(poiUri, projection, null, null, null);
        if (cursor == null) {
            broadcastResult(
                    new Intent(BROADCAST_POI_RESULT)
                            .putExtra(EXTRA_RESULT_POIID, poiId)
                            .putExtra(EXTRA_RESULT_NO_UPDATE_HISTORY, true)
                            .putExtra(EXTRA_RESULT_POIID_SERVER, 1)
            );
        } else {
            try {
                broadcastResult(buildPoiResultIntent(poiId, cursor)
                        .putExtra(EXTRA_RESULT_NO_UPDATE_HISTORY, true)
                        .putExtra(EXTRA_RESULT_POIID_SERVER, 1));
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Same server-path lookup as sendServerPoiResult, but it replies only when silent and tells
     * three cases apart: a null cursor gives a bare reply, zero rows add EXTRA_RESULT_POI_REMOVE,
     * and a row gives full details. Non-silent calls still run the provider query, then broadcast
     * nothing.
     */
    public final void sendServerPoiResultWithFallback(final long poiId, final String[] projection,
                                                      final boolean silent, final boolean showBusy) {
        final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                .appendPath("poiid_server").appendPath(Long.toString(poiId)).build();
        final var cursor = getContentResolver().query(poiUri, projection, null, null, null);
        if (cursor == null) {
            if (silent) {
                broadcastResult(
                        new Intent(BROADCAST_POI_RESULT)
                                .putExtra(EXTRA_RESULT_POIID, poiId)
                                .putExtra(EXTRA_RESULT_POIID_SERVER, 1)
                                .putExtra(EXTRA_RESULT_SEARCH_FROM, showBusy));
            }
        } else {
            try {
                if (silent) {
                    // A zero-row cursor is reported as a removal rather than passed to
                    // buildPoiResultIntent, which would send only the id.
                    if (cursor.getCount() == 0) {
                        broadcastResult(
                                new Intent(BROADCAST_POI_RESULT)
                                        .putExtra(EXTRA_RESULT_POIID, poiId)
                                        .putExtra(EXTRA_RESULT_POIID_SERVER, 1)
                                        .putExtra(EXTRA_RESULT_POI_REMOVE, true)
                                        .putExtra(EXTRA_RESULT_SEARCH_FROM, showBusy)
                        );
                    } else {
                        broadcastResult(
                                buildPoiResultIntent(poiId, cursor)
                                        .putExtra(EXTRA_RESULT_POIID_SERVER, 1)
                                        .putExtra(EXTRA_RESULT_SEARCH_FROM, showBusy)
                        );
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Fetches comments for poiId with a GET and broadcasts the outcome. EXTRA_RESULT_REVIEW_STATUS
     * is 500 when the request fails or the JSON cannot be read through, and otherwise the server's
     * status; the average rating, count and cache key are added only for status 200.
     */
    public final void queryPoiReviews(final String poiId) {
        final var intent = new Intent(BROADCAST_POI_RESULT)
                .putExtra(EXTRA_RESULT_REVIEW_POIID, poiId);
        final var httpFetcher = new HttpFetcher();
        httpFetcher.addUrl(POI_REVIEWS_URL_1);
        httpFetcher.addUrl(POI_REVIEWS_URL_2);
        httpFetcher.addUrl(POI_REVIEWS_URL_3);
        httpFetcher.post = false;
        httpFetcher.addParam("id", poiId);
        httpFetcher.addParam("commentsOnly", "1");
        httpFetcher.addParam("serial", RouteRepository.getInstance2().getHashedSerial("ttt"));
        var statusCode = 500;
        httpFetcher.connectTimeout = 500;
        httpFetcher.readTimeout = 6000;
        httpFetcher.doInput = true;
        if (httpFetcher.execute()) {
            final String httpResult = httpFetcher.getText();
            try {
                final var jsonObject = new JSONObject(httpResult);
                final var status = jsonObject.getInt("status");
                if (status == 200) {
                    final var detailsObject = jsonObject.getJSONObject("details");
                    intent.putExtra(EXTRA_RESULT_REVIEW_AVG_RATING, detailsObject.getString("avgRating"));
                    final var comments = detailsObject.getJSONArray("comments");
                    final var commentLength = comments.length();
                    intent.putExtra(EXTRA_RESULT_REVIEW_COUNT, commentLength);
                    // With zero comments no list is cached and no hash key is sent; the count of 0
                    // tells receivers there is nothing to look up.
                    if (commentLength > 0) {
                        final var reviewArrayList = new ArrayList<Review>(commentLength);
                        for (var commentIndex = 0; commentIndex < commentLength; commentIndex++) {
                            final var commentObject = comments.getJSONObject(commentIndex);
                            // owner is optional: optInt gives 0 when it is absent, so the flag is
                            // true only for an explicit 1, while a missing comment, timestamp,
                            // rating or from throws JSONException.
                            reviewArrayList.add(new Review(
                                    commentObject.getString("comment"),
                                    commentObject.getLong("timestamp"),
                                    commentObject.getInt("rating"),
                                    commentObject.getString("from"),
                                    commentObject.optInt("owner") == 1));
                        }
                        final long requestCode;
                        // Store the large object in cache and put its key on the intent
                        synchronized (cacheLock) {
                            // The key is SystemClock.elapsedRealtimeNanos, a monotonic nanosecond
                            // clock, read under the same lock as the put.
                            requestCode = SystemClock.elapsedRealtimeNanos();
                            reviewCache.put(requestCode, reviewArrayList);
                        }
                        intent.putExtra(EXTRA_RESULT_REVIEW_HASHKEY, requestCode);
                    }
                }
                // statusCode is assigned only after every comment has parsed; a JSONException
                // part-way leaves 500 on the reply, while extras already added, such as the
                // average rating and count, stay on it.
                statusCode = status;
            } catch (final JSONException ignored) {
            }
        }
        broadcastResult(intent.putExtra(EXTRA_RESULT_REVIEW_STATUS, statusCode));
    }

    /**
     * Finds POIs of the requested types in a square around latLon and broadcasts them as bundles
     * with distance and heading measured from latLonTo. The requested types other than 10000005
     * and 10000009 use radius and are screened by chain preferences, names and duplicates; those
     * two types use a speed-based radius and keep only rows near the route. EXTRA_RESULT_COUNT
     * carries the number of kept bundles, and the list is null when nothing is kept.
     */
    public final void queryPoiTypesInRange(final LatLon latLon,
                                           final float radius,
                                           final int[] type,
                                           final LatLon latLonTo,
                                           final float speedMetersPerSecond) {
        // A null or empty type list returns without any broadcast.
        if (type == null || type.length == 0) {
            return;
        }
        final var northeast = new double[2];
        final var southwest = new double[2];
        // The NE and SW corners lie radius metres from latLon on bearings 45 and 225, so the box's
        // half-diagonal is radius and each side is about radius × 1.414; radius 1000 gives a box
        // roughly 1414 m square.
        GeoUtils.destinationPoint(latLon.latitude, latLon.longitude, 45.0F, radius, northeast);
        GeoUtils.destinationPoint(latLon.latitude, latLon.longitude, 225.0F, radius, southwest);
        final var southwestLatLon = new LatLon(southwest[0], southwest[1]);
        final var northeastLatLon = new LatLon(northeast[0], northeast[1]);
        new LatLonBounds(southwestLatLon, northeastLatLon);
        // PARAM_LAT and PARAM_LON carry latLonTo, the point distances are measured from, alongside
        // the four box edges.
        final var poisInBoundsUri = PoiContract.CONTENT_URI.buildUpon().appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(southwestLatLon.latitude))
                .appendQueryParameter("PARAM_WEST", Double.toString(southwestLatLon.longitude))
                .appendQueryParameter("PARAM_NORTH", Double.toString(northeastLatLon.latitude))
                .appendQueryParameter("PARAM_EAST", Double.toString(northeastLatLon.longitude))
                .appendQueryParameter("PARAM_LAT", Double.toString(latLonTo.latitude))
                .appendQueryParameter("PARAM_LON", Double.toString(latLonTo.longitude))
                .build();
        final var selectionArgs = new ArrayList<String>();
        final var selectionBuilder = new StringBuilder();
        var hasMedicalSearch = false;
        var hasLawEnforcementSearch = false;
        var has9522Search = false;
        var has9720Search = false;
        // 9720 and 9522 set flags but still enter the SQL selection; 10000005 and 10000009 skip it
        // through continue and are searched in the second pass. Example: types {9522, 10000005}
        // give "(_data23 = ?) AND (_data27 != ?)" with args "9522" and "100.0".
        for (final int s : type) {
            if (s == 9720) {
                has9720Search = true;
            } else if (s == 9522) {
                has9522Search = true;
            } else if (s == 10000005) {
                hasMedicalSearch = true;
                continue;
            } else if (s == 10000009) {
                hasLawEnforcementSearch = true;
                continue;
            }
            if (selectionBuilder.length() > 0) {
                selectionBuilder.append(" OR ");
            }
            selectionBuilder.append("_data23 = ?");
            selectionArgs.add(Integer.toString(s));
        }
        ArrayList<Bundle> searchResults = null;
        var foundPoiCount = 0;
        // When only 10000005 or 10000009 was requested the selection is empty, this pass is
        // skipped, and searchResults stays null with a count of 0.
        if (!selectionArgs.isEmpty()) {
            final var projection = new String[]{
                    "_data1", "_data2", "_data15", "_data23", "_data3", "_data22", "_data32", "_data37"
            };
            // Rows whose _data27 equals 100.0 are excluded; the value is bound as the string
            // "100.0".
            final var selectionWhere = "(" + selectionBuilder + ") AND (_data27 != ?)";
            selectionArgs.add(Double.toString(100.0));
            final var selectionWhereArgs = new String[selectionArgs.size()];
            selectionArgs.toArray(selectionWhereArgs);
            final var poiQuery = getContentResolver().query(
                    poisInBoundsUri,
                    projection,
                    selectionWhere,
                    selectionWhereArgs,
                    null
            );
            if (poiQuery != null) {
                try {
                    foundPoiCount = poiQuery.getCount();
                    if (foundPoiCount > 0) {
                        // Built only when 9522 is searched: it holds each of the nine listed
                        // chains that SettingsPrefs reports enabled, plus 0 when the setting for
                        // all other chains is enabled.
                        final Set<Integer> filteredChainIdList = has9522Search ? new LinkedHashSet<>() : null;
                        if (has9522Search) {
                            if (SettingsPrefs.isPoiEnabled(this, 573)) {
                                filteredChainIdList.add(573);
                            }
                            if (SettingsPrefs.isPoiEnabled(this, 9900004)) {
                                filteredChainIdList.add(9900004);
                            }
                            if (SettingsPrefs.isPoiEnabled(this, 9900006)) {
                                filteredChainIdList.add(9900006);
                            }
                            if (SettingsPrefs.isPoiEnabled(this, 138)) {
                                filteredChainIdList.add(138);
                            }
                            if (SettingsPrefs.isPoiEnabled(this, 4798)) {
                                filteredChainIdList.add(4798);
                            }
                            if (SettingsPrefs.isPoiEnabled(this, 9900000)) {
                                filteredChainIdList.add(9900000);
                            }
                            if (SettingsPrefs.isPoiEnabled(this, 5001)) {
                                filteredChainIdList.add(5001);
                            }
                            if (SettingsPrefs.isPoiEnabled(this, 5002)) {
                                filteredChainIdList.add(5002);
                            }
                            if (SettingsPrefs.isPoiEnabled(this, 21)) {
                                filteredChainIdList.add(21);
                            }
                            if (SettingsPrefs.isPoiEnabled(this, 0)) {
                                filteredChainIdList.add(0);
                            }
                        }
                        // Sized to the raw row count, before any rows are dropped.
                        searchResults = new ArrayList<>(foundPoiCount);
                        final var distance = new float[2];
                        // Name screening applies only when both 9522 and 9720 are searched;
                        // signature screening always applies.
                        final Set<String> selectedPoiNamesSet = has9522Search && has9720Search ?
                                new LinkedHashSet<>() : null;
                        final Set<String> selectedPoiSignatures = new LinkedHashSet<>();
                        if (GpsUtils.moveToFirstSafely(poiQuery)) {
                            final int col1 = poiQuery.getColumnIndexOrThrow("_data1");
                            final int col2 = poiQuery.getColumnIndexOrThrow("_data2");
                            final int col15 = poiQuery.getColumnIndexOrThrow("_data15");
                            final int col23 = poiQuery.getColumnIndexOrThrow("_data23");
                            final int col3 = poiQuery.getColumnIndexOrThrow("_data3");
                            final int col22 = poiQuery.getColumnIndexOrThrow("_data22");
                            final int col32 = poiQuery.getColumnIndexOrThrow("_data32");
                            final int col37 = poiQuery.getColumnIndexOrThrow("_data37");
                            // Collect names of 9522 POIs so that matching 9720 POIs are skipped
                            if (selectedPoiNamesSet != null) {
                                // Reads only 9522 rows, fetching the name from the server-path row
                                // when the local one is empty, before any chain filtering; the
                                // cursor is rewound afterwards so the main pass starts at the
                                // first row.
                                do {
                                    if (poiQuery.getInt(col23) == 9522) {
                                        var name_3 = poiQuery.getString(col3);
                                        if (TextUtils.isEmpty(name_3)) {
                                            // Grab name from server
                                            final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                                                    .appendPath("poiid_server")
                                                    .appendPath(Long.toString(poiQuery.getLong(col15)))
                                                    .build();
                                            final var poiCursor = getContentResolver().query(
                                                    poiUri,
                                                    new String[]{"_data3"},
                                                    null,
                                                    null,
                                                    null
                                            );
                                            if (poiCursor != null) {
                                                try {
                                                    if (GpsUtils.moveToFirstSafely(poiCursor)) {
                                                        name_3 = poiCursor.getString(poiCursor.getColumnIndexOrThrow("_data3"));
                                                    }
                                                } finally {
                                                    poiCursor.close();
                                                }
                                            }
                                        }
                                        if (!TextUtils.isEmpty(name_3)) {
                                            selectedPoiNamesSet.add(name_3);
                                        }
                                    }
                                } while (poiQuery.moveToNext());
                                GpsUtils.moveToFirstSafely(poiQuery);
                            }
                            do {
                                final double latitude = poiQuery.getDouble(col1);
                                final double longitude = poiQuery.getDouble(col2);
                                // _data15 is both the id used for server-path name lookups and the
                                // poiId placed on the GeoPlace.
                                final long placeId = poiQuery.getLong(col15);
                                final int poiType = poiQuery.getInt(col23);
                                final String name_3 = poiQuery.getString(col3);
                                final int chainId = poiQuery.isNull(col22) ?
                                        -1 : poiQuery.getInt(col22);
                                final String hwyLocation = poiQuery.isNull(col32) ?
                                        null : poiQuery.getString(col32);
                                final String address = poiQuery.isNull(col37) ?
                                        null : poiQuery.getString(col37);
                                // Check user interest
                                if (filteredChainIdList != null && poiType == 9522) {
                                    // A 9522 row whose chain is none of the nine listed, including
                                    // a null chain read as -1, is kept only when 0 is in the
                                    // filter; a listed chain is kept only when that chain itself
                                    // is. Example: chain 573 with 573 disabled is dropped even
                                    // when 0 is enabled.
                                    if (chainId != 21 && chainId != 138 && chainId != 573 && chainId != 4798
                                            && chainId != 9900000 && chainId != 9900004
                                            && chainId != 9900006 && chainId != 5001 && chainId != 5002) {
                                        if (!filteredChainIdList.contains(0)) {
                                            // Skipped rows here lower foundPoiCount, like the
                                            // drops below.
                                            foundPoiCount--;
                                            continue;
                                        }
                                    } else if (!filteredChainIdList.contains(chainId)) {
                                        foundPoiCount--;
                                        continue;
                                    }
                                }
                                var resolvedName = name_3;
                                if (TextUtils.isEmpty(resolvedName)) {
                                    // Grab name from server
                                    final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                                            .appendPath("poiid_server")
                                            .appendPath(Long.toString(placeId))
                                            .build();
                                    final var poiCursor = getContentResolver().query(
                                            poiUri,
                                            new String[]{"_data3"},
                                            null,
                                            null,
                                            null
                                    );
                                    if (poiCursor != null) {
                                        try {
                                            if (GpsUtils.moveToFirstSafely(poiCursor)) {
                                                resolvedName = poiCursor.getString(poiCursor.getColumnIndexOrThrow("_data3"));
                                            }
                                        } finally {
                                            poiCursor.close();
                                        }
                                    }
                                }
                                // Rows still nameless after the server-path lookup are dropped, as
                                // are 9720 rows whose name matches any 9522 row in the box,
                                // collected before chain filtering, or an earlier kept 9720 row.
                                if (TextUtils.isEmpty(resolvedName) ||
                                        selectedPoiNamesSet != null &&
                                                poiType == 9720 &&
                                                selectedPoiNamesSet.contains(resolvedName)) {
                                    foundPoiCount--;
                                    continue;
                                }
                                GpsUtils.logDebug(String.format(Locale.US, "%s, %f, %f, POIID:%d, CAT:%d",
                                        resolvedName, latitude, longitude, placeId, poiType));
                                // The signature joins type and coordinates printed with %f, i.e.
                                // six decimals, such as "9720|40.123456,-75.654321"; rows of the
                                // same type whose coordinates print alike collapse to the first
                                // one read.
                                final var poiSignature = String.format(Locale.US, "%d|%f,%f", poiType, latitude, longitude);
                                // Signature is for dup screening
                                if (selectedPoiSignatures.contains(poiSignature)) {
                                    foundPoiCount--;
                                    continue;
                                }
                                if (selectedPoiNamesSet != null && poiType == 9720) {
                                    selectedPoiNamesSet.add(resolvedName);
                                }
                                selectedPoiSignatures.add(poiSignature);
                                // The prefix is added after name and signature screening, so
                                // screening always compares the unprefixed name.
                                if (poiType == 10000002 && !resolvedName.contains("CAT Scale")) {
                                    resolvedName = "CAT Scale @ " + resolvedName;
                                }
                                final var resultBundle = new Bundle();
                                final var placeBuilder = new GeoPlace.Builder(0);
                                placeBuilder.setLatLon(latitude, longitude);
                                placeBuilder.poiId = Long.toString(placeId);
                                placeBuilder.name = resolvedName;
                                placeBuilder.address = address;
                                resultBundle.putParcelable(EXTRA_RESULT_GEOPLACE, placeBuilder.build());
                                // distanceBetween writes the distance in metres to distance[0]
                                // and, because the array has two slots, the initial bearing to
                                // distance[1]; both are measured from latLonTo, and the array is
                                // reused across rows.
                                Location.distanceBetween(
                                        latLonTo.latitude,
                                        latLonTo.longitude,
                                        latitude,
                                        longitude,
                                        distance);
                                resultBundle.putDouble(EXTRA_RESULT_DISTANCE, distance[0]);   // meters
                                resultBundle.putFloat(EXTRA_RESULT_HEADING, GeoUtils.normalizeHeading(distance[1]));
                                resultBundle.putInt(EXTRA_RESULT_TYPE, poiType);
                                resultBundle.putInt(EXTRA_RESULT_CHAIN_ID, chainId);
                                if (hwyLocation != null) {
                                    resultBundle.putString(EXTRA_RESULT_HWY_LOCATION, hwyLocation);
                                }
                                searchResults.add(resultBundle);
                            } while (poiQuery.moveToNext());
                        }
                    }
                    // Every dropped row decremented foundPoiCount, so it now equals the number of
                    // kept bundles; zero turns the list into null.
                    if (foundPoiCount == 0) {
                        searchResults = null;
                    }
                } finally {
                    poiQuery.close();
                }
            }
        }
        // The second pass runs whether or not the first found anything; its keep rule depends on
        // findNearestRoutePoint rather than on chain preferences.
        if (hasMedicalSearch || hasLawEnforcementSearch) {
            final var extraTypes = new ArrayList<Integer>();
            if (hasMedicalSearch) {
                extraTypes.add(Integer.valueOf(10000005));
            }
            if (hasLawEnforcementSearch) {
                extraTypes.add(Integer.valueOf(10000009));
            }
            final int size = extraTypes.size();
            final int[] extraTypeArray = new int[size];
            for (int i = 0; i < size; i++) {
                extraTypeArray[i] = extraTypes.get(i);
            }
            // Wider range, depending on speed
            final float extraRadius = speedMetersPerSecond > 0.0F ?
                    Math.max(500.0F, (float) (speedMetersPerSecond * 60.0 * 1.0)) : 500.0F;
            // Example of the radius above: 25 m/s gives 25 × 60 = 1500 m; 5 m/s gives 300 m,
            // raised to the 500 m floor; a missing speed of -1 uses 500 m.
            ArrayList<Bundle> extraResults = null;
            if (size != 0) {
                final var extraNortheast = new double[2];
                final var extraSouthwest = new double[2];
                GeoUtils.destinationPoint(latLon.latitude, latLon.longitude, 45.0F, extraRadius, extraNortheast);
                GeoUtils.destinationPoint(latLon.latitude, latLon.longitude, 225.0F, extraRadius, extraSouthwest);
                final var extraSouthwestLatLon = new LatLon(extraSouthwest[0], extraSouthwest[1]);
                final var extraNortheastLatLon = new LatLon(extraNortheast[0], extraNortheast[1]);
                new LatLonBounds(extraSouthwestLatLon, extraNortheastLatLon);
                final var extraUri = PoiContract.CONTENT_URI.buildUpon().appendPath("in_bounds")
                        .appendQueryParameter("PARAM_SOUTH", Double.toString(extraSouthwestLatLon.latitude))
                        .appendQueryParameter("PARAM_WEST", Double.toString(extraSouthwestLatLon.longitude))
                        .appendQueryParameter("PARAM_NORTH", Double.toString(extraNortheastLatLon.latitude))
                        .appendQueryParameter("PARAM_EAST", Double.toString(extraNortheastLatLon.longitude))
                        .appendQueryParameter("PARAM_LAT", Double.toString(latLonTo.latitude))
                        .appendQueryParameter("PARAM_LON", Double.toString(latLonTo.longitude))
                        .build();
                final var extraSelectionArgs = new ArrayList<String>();
                final var extraSelectionBuilder = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    final int extraType = extraTypeArray[i];
                    if (extraSelectionBuilder.length() > 0) {
                        extraSelectionBuilder.append(" OR ");
                    }
                    extraSelectionBuilder.append("_data23 = ?");
                    extraSelectionArgs.add(Integer.toString(extraType));
                }
                // Same selection shape as the main pass, listing only the extra types.
                final var extraSelectionWhere = "(" + extraSelectionBuilder + ") AND (_data27 != ?)";
                extraSelectionArgs.add(Double.toString(100.0));
                final var extraSelectionWhereArgs = new String[extraSelectionArgs.size()];
                extraSelectionArgs.toArray(extraSelectionWhereArgs);
                final var extraQuery = getContentResolver().query(
                        extraUri,
                        new String[]{"_data1", "_data2", "_data15", "_data23", "_data3", "_data22"},
                        extraSelectionWhere,
                        extraSelectionWhereArgs,
                        null
                );
                if (extraQuery != null) {
                    try {
                        int extraCount = extraQuery.getCount();
                        ArrayList<Bundle> extraBundles = null;
                        if (extraCount > 0) {
                            extraBundles = new ArrayList<>(extraCount);
                            final var distance = new float[2];
                            final var routeRepository = RouteRepository.getInstance2();
                            if (GpsUtils.moveToFirstSafely(extraQuery)) {
                                do {
                                    final double latitude = extraQuery.getDouble(extraQuery.getColumnIndexOrThrow("_data1"));
                                    final double longitude = extraQuery.getDouble(extraQuery.getColumnIndexOrThrow("_data2"));
                                    // Keep only POIs close to the route
                                    final double[] nearest = routeRepository.findNearestRoutePoint(latitude, longitude);
                                    // Keeps only rows whose nearest route point has nearest[0] at
                                    // most 8; a null or one-element result drops the row, and !(x
                                    // <= 8) also drops a NaN distance.
                                    if (nearest == null || (nearest.length <= 1 || !(nearest[0] <= 8.0))) {
                                        extraCount--;
                                        continue;
                                    }
                                    final long placeId = extraQuery.getLong(extraQuery.getColumnIndexOrThrow("_data15"));
                                    final int poiType = extraQuery.getInt(extraQuery.getColumnIndexOrThrow("_data23"));
                                    var resolvedName = extraQuery.getString(extraQuery.getColumnIndexOrThrow("_data3"));
                                    final int chainColumn = extraQuery.getColumnIndexOrThrow("_data22");
                                    final int chainId = extraQuery.isNull(chainColumn) ? -1 : extraQuery.getInt(chainColumn);
                                    // Names fall back to the server-path row as in the main pass;
                                    // there is no chain, name or signature screening here, and no
                                    // highway location or address is attached.
                                    if (TextUtils.isEmpty(resolvedName)) {
                                        // Grab name from server
                                        final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                                                .appendPath("poiid_server")
                                                .appendPath(Long.toString(placeId))
                                                .build();
                                        final var poiCursor = getContentResolver().query(
                                                poiUri,
                                                new String[]{"_data3"},
                                                null,
                                                null,
                                                null
                                        );
                                        if (poiCursor != null) {
                                            try {
                                                if (GpsUtils.moveToFirstSafely(poiCursor)) {
                                                    resolvedName = poiCursor.getString(poiCursor.getColumnIndexOrThrow("_data3"));
                                                }
                                            } finally {
                                                poiCursor.close();
                                            }
                                        }
                                    }
                                    if (TextUtils.isEmpty(resolvedName)) {
                                        extraCount--;
                                    } else {
                                        final var resultBundle = new Bundle();
                                        final var placeBuilder = new GeoPlace.Builder(0);
                                        placeBuilder.setLatLon(latitude, longitude);
                                        placeBuilder.poiId = Long.toString(placeId);
                                        placeBuilder.name = resolvedName;
                                        resultBundle.putParcelable(EXTRA_RESULT_GEOPLACE, placeBuilder.build());
                                        Location.distanceBetween(
                                                latLonTo.latitude,
                                                latLonTo.longitude,
                                                latitude,
                                                longitude,
                                                distance);
                                        resultBundle.putDouble(EXTRA_RESULT_DISTANCE, distance[0]);   // meters
                                        resultBundle.putFloat(EXTRA_RESULT_HEADING, GeoUtils.normalizeHeading(distance[1]));
                                        resultBundle.putInt(EXTRA_RESULT_TYPE, poiType);
                                        resultBundle.putInt(EXTRA_RESULT_CHAIN_ID, chainId);
                                        extraBundles.add(resultBundle);
                                        new LatLon(latitude, longitude).toString();
                                    }
                                } while (extraQuery.moveToNext());
                            }
                        }
                        // extraCount was decremented for each dropped row, so a pass that keeps
                        // nothing leaves extraResults null.
                        if (extraCount != 0) {
                            extraResults = extraBundles;
                        }
                    } finally {
                        extraQuery.close();
                    }
                }
            }
            // Extra bundles are appended after the main results and foundPoiCount grows by their
            // number; when the main pass kept nothing they become the list itself.
            if (extraResults != null) {
                foundPoiCount = extraResults.size() + foundPoiCount;
                if (foundPoiCount > 0) {
                    if (searchResults == null) {
                        searchResults = extraResults;
                    } else {
                        searchResults.addAll(extraResults);
                    }
                }
            }
        }
        // This broadcast goes out for every request that passed the type check, with a null list
        // when nothing was kept.
        broadcastResult(new Intent(BROADCAST_POI_RESULT).putExtra(EXTRA_RESULT_COUNT,
                foundPoiCount).putParcelableArrayListExtra(EXTRA_RESULT_BUNDLES, searchResults));
    }

    /**
     * Loads points in latLonBounds whose _data27 is at most zoom, with a provider limit of 200,
     * publishes them to poiResults, then collects the 9710 and 9720 points due for refresh into
     * poiResults9710 and poiResults9720. Each stage checks stopRequested before publishing and
     * broadcasting, so an interrupted query keeps the earlier lists and sends nothing further.
     */
    public final void queryPoisInBounds(final LatLonBounds latLonBounds, final double zoom) {
        final var inBoundsResults = new ArrayList<MapPoint>();
        final var poisInBoundsUri = PoiContract.CONTENT_URI.buildUpon().appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(latLonBounds.southwest.latitude))
                .appendQueryParameter("PARAM_WEST", Double.toString(latLonBounds.southwest.longitude))
                .appendQueryParameter("PARAM_NORTH", Double.toString(latLonBounds.northeast.latitude))
                .appendQueryParameter("PARAM_EAST", Double.toString(latLonBounds.northeast.longitude))
                .appendQueryParameter("PARAM_LIMIT", "200").build();
        final var selectionArgs = new String[]{Double.toString(zoom)};
        final var hasRoute = RouteRepository.getInstance2().hasRoute();
        // With a route loaded, only rows with a non-null _data28 are loaded.
        final var selection = hasRoute ? "(`_data27` <= ?) AND (`_data28` IS NOT NULL)" : "`_data27` <= ?";

        // Rows are sorted by _data23 and columns are read by position below, so this projection's
        // order must stay in step with indices 0 to 11.
        final var poiQuery = getContentResolver().query(
                poisInBoundsUri,
                new String[]{
                        "_data1", "_data2", "_data15", "_data22", "_data23", "_data27", "_data200", "_data201",
                        "_data106a", "_data106b", "_data202", "_data203"
                },
                selection,
                selectionArgs,
                "_data23"
        );
        if (poiQuery != null) {
            try {
                if (GpsUtils.moveToFirstSafely(poiQuery)) {
                    do {
                        if (isStopRequested()) {
                            break;
                        }
                        // Indices follow the projection: 0 latitude, 1 longitude, 2 the _data15
                        // id, 3 chain, 4 type, 5 _data27.
                        final var lat = poiQuery.getDouble(0);
                        final var lon = poiQuery.getDouble(1);
                        final var pid = poiQuery.getLong(2);
                        final var chainId = poiQuery.isNull(3) ? -1 : poiQuery.getInt(3);
                        final var type = poiQuery.getInt(4);
                        // A null _data27 reads as 4.0 for the point's progress value.
                        var progress = poiQuery.isNull(5) ? 4.0 : poiQuery.getDouble(5);

                        // Type 10000001 with chain 9900003 needs a zoom 2.5 higher than its stored
                        // value: stored 12.0 passes the SQL filter at zoom 13.5 but becomes 14.5
                        // and is skipped; at zoom 14.5 or above it stays.
                        if (type == 10000001 && chainId == 9900003) {
                            progress += 2.5;
                            if (progress > zoom) {
                                continue;
                            }
                        }
                        // 9710 points carry survey fields and 9720 or 10000026 points carry
                        // parking fields, with -1 for null numbers; other types use the MapPoint
                        // constructor without amenities.
                        if (type == 9710) {
                            final var builder = new PoiAmenities.Builder();
                            builder.surveyIsOpen = poiQuery.isNull(6) ? -1 : poiQuery.getInt(6);
                            builder.surveyTimestamp = poiQuery.isNull(7) ? -1L : poiQuery.getLong(7);
                            builder.jsonPeriods = poiQuery.isNull(10) ? null : poiQuery.getString(10);
                            builder.jsonPreviousReports = poiQuery.isNull(11) ? null : poiQuery.getString(11);
                            inBoundsResults.add(new MapPoint(lat, lon, builder.build(), pid, chainId, type, progress));
                        } else if (type == 9720 || type == 10000026) {
                            final var builder = new PoiAmenities.Builder();
                            builder.parkingSpacesAvailable = poiQuery.isNull(8) ? -1 : poiQuery.getInt(8);
                            builder.parkingSpacesTimestamp = poiQuery.isNull(9) ? -1L : poiQuery.getLong(9);
                            builder.jsonPeriods = poiQuery.isNull(10) ? null : poiQuery.getString(10);
                            builder.jsonPreviousReports = poiQuery.isNull(11) ? null : poiQuery.getString(11);
                            inBoundsResults.add(new MapPoint(lat, lon, builder.build(), pid, chainId, type, progress));
                        } else {
                            inBoundsResults.add(new MapPoint(lat, lon, pid, chainId, type, progress));
                        }
                    } while (poiQuery.moveToNext());
                }
            } finally {
                poiQuery.close();
            }
        }
        // Publishing replaces the list under cacheLock and clears the old one; getPoiResults hands
        // out copies, so lists already returned to callers are unaffected.
        if (!isStopRequested()) {
            synchronized (cacheLock) {
                if (poiResults != null) {
                    poiResults.clear();
                }
                poiResults = inBoundsResults;
            }
        }
        // Only the count and zoom are broadcast; receivers read the points through getPoiResults.
        if (!isStopRequested()) {
            broadcastResult(
                    new Intent(BROADCAST_POI_RESULT)
                            .putExtra(EXTRA_RESULT_COUNT, inBoundsResults.size())
                            .putExtra(EXTRA_RESULT_ORIG_ZOOM, zoom)
            );
        }
        // Picks the ids of 9710 rows visible at this zoom whose _data25 is null or older than
        // PoiContract.refreshAgeMs, then reads each one's server-path row. Example, taking
        // refreshAgeMs as 10 min: a row updated 15 min ago is included, one updated 5 min ago is
        // not.
        if (!isStopRequested()) {
            final var results9710 = new ArrayList<MapPoint>();
            final var selectionArgs9710 = new String[]{
                    Double.toString(zoom),
                    Integer.toString(9710),
                    Long.toString(System.currentTimeMillis() - PoiContract.refreshAgeMs)
            };
            // With a route loaded, candidates also need a non-null _data28, matching the main
            // query's filter.
            final var selection9710 = hasRoute
                    ? "(`_data27` <= ? AND `_data23` = ? AND (`_data25` IS NULL OR `_data25` < ?)) AND (`_data28` IS NOT NULL)"
                    : "`_data27` <= ? AND `_data23` = ? AND (`_data25` IS NULL OR `_data25` < ?)";
            final var poiQuery9710 = getContentResolver().query(
                    poisInBoundsUri,
                    new String[]{"_data15"},
                    selection9710,
                    selectionArgs9710,
                    null
            );
            if (poiQuery9710 != null) {
                try {
                    if (GpsUtils.moveToFirstSafely(poiQuery9710)) {
                        do {
                            if (isStopRequested()) {
                                break;
                            }
                            final long placeId = poiQuery9710.getLong(0);
                            final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                                    .appendPath("poiid_server").appendPath(Long.toString(placeId)).build();
                            // One provider query per candidate; a candidate whose server-path row
                            // is missing is left out of the list.
                            final var poiCursor = getContentResolver().query(
                                    poiUri,
                                    new String[]{
                                            "_data1", "_data2", "_data27", "_data200", "_data201", "_data202",
                                            "_data203"
                                    },
                                    null,
                                    null,
                                    null
                            );
                            if (poiCursor != null) {
                                try {
                                    if (poiCursor.moveToFirst()) {
                                        final double lat = poiCursor.getDouble(0);
                                        final double lon = poiCursor.getDouble(1);
                                        final double progress = poiCursor.isNull(2) ? 4.0 : poiCursor.getDouble(2);
                                        final int surveyIsOpen = poiCursor.isNull(3) ? -1 : poiCursor.getInt(3);
                                        final long surveyTimestamp = poiCursor.isNull(4) ? -1L : poiCursor.getLong(4);
                                        final String jsonPeriods = poiCursor.isNull(5) ? null : poiCursor.getString(5);
                                        final String jsonPreviousReports = poiCursor.isNull(6) ? null : poiCursor.getString(6);
                                        final var builder = new PoiAmenities.Builder();
                                        builder.surveyIsOpen = surveyIsOpen;
                                        builder.surveyTimestamp = surveyTimestamp;
                                        builder.jsonPeriods = jsonPeriods;
                                        builder.jsonPreviousReports = jsonPreviousReports;
                                        // Chain is stored as -1 because the server-path projection
                                        // has no chain column.
                                        results9710.add(new MapPoint(lat, lon, builder.build(), placeId, -1, 9710, progress));
                                    }
                                } finally {
                                    poiCursor.close();
                                }
                            }
                        } while (poiQuery9710.moveToNext());
                    }
                } finally {
                    poiQuery9710.close();
                }
            }
            // When a stop arrived during the loop, the partial list is discarded and the previous
            // poiResults9710 stays published, with no broadcast.
            if (!isStopRequested()) {
                synchronized (cacheLock) {
                    if (poiResults9710 != null) {
                        poiResults9710.clear();
                    }
                    poiResults9710 = results9710;
                }
                broadcastResult(
                        new Intent(BROADCAST_POI_RESULT)
                                .putExtra(EXTRA_RESULT_COUNT_9710, results9710.size())
                                .putExtra(EXTRA_RESULT_ORIG_ZOOM, zoom)
                );
            }
        }
        // Mirrors the 9710 stage, reading parking availability and its timestamp instead of survey
        // fields and publishing to poiResults9720.
        if (!isStopRequested()) {
            final var results9720 = new ArrayList<MapPoint>();
            final var selectionArgs9720 = new String[]{
                    Double.toString(zoom),
                    Integer.toString(9720),
                    Long.toString(System.currentTimeMillis() - PoiContract.refreshAgeMs)
            };
            final var selection9720 = hasRoute
                    ? "(`_data27` <= ? AND `_data23` = ? AND (`_data25` IS NULL OR `_data25` < ?)) AND (`_data28` IS NOT NULL)"
                    : "`_data27` <= ? AND `_data23` = ? AND (`_data25` IS NULL OR `_data25` < ?)";
            final var poiQuery9720 = getContentResolver().query(
                    poisInBoundsUri,
                    new String[]{"_data15"},
                    selection9720,
                    selectionArgs9720,
                    null
            );
            if (poiQuery9720 != null) {
                try {
                    if (GpsUtils.moveToFirstSafely(poiQuery9720)) {
                        do {
                            if (isStopRequested()) {
                                break;
                            }
                            final long placeId = poiQuery9720.getLong(0);
                            final var poiUri = PoiContract.CONTENT_URI.buildUpon()
                                    .appendPath("poiid_server").appendPath(Long.toString(placeId)).build();
                            final var poiCursor = getContentResolver().query(
                                    poiUri,
                                    new String[]{
                                            "_data1", "_data2", "_data27", "_data106a", "_data106b", "_data202",
                                            "_data203"
                                    },
                                    null,
                                    null,
                                    null
                            );
                            if (poiCursor != null) {
                                try {
                                    if (poiCursor.moveToFirst()) {
                                        final double lat = poiCursor.getDouble(0);
                                        final double lon = poiCursor.getDouble(1);
                                        final double progress = poiCursor.isNull(2) ? 4.0 : poiCursor.getDouble(2);
                                        final int parkingSpacesAvailable = poiCursor.isNull(3) ? -1 : poiCursor.getInt(3);
                                        final long parkingTimestamp = poiCursor.isNull(4) ? -1L : poiCursor.getLong(4);
                                        final String jsonPeriods = poiCursor.isNull(5) ? null : poiCursor.getString(5);
                                        final String jsonPreviousReports = poiCursor.isNull(6) ? null : poiCursor.getString(6);
                                        final var builder = new PoiAmenities.Builder();
                                        builder.parkingSpacesAvailable = parkingSpacesAvailable;
                                        builder.parkingSpacesTimestamp = parkingTimestamp;
                                        builder.jsonPeriods = jsonPeriods;
                                        builder.jsonPreviousReports = jsonPreviousReports;
                                        results9720.add(new MapPoint(lat, lon, builder.build(), placeId, -1, 9720, progress));
                                    }
                                } finally {
                                    poiCursor.close();
                                }
                            }
                        } while (poiQuery9720.moveToNext());
                    }
                } finally {
                    poiQuery9720.close();
                }
            }
            if (!isStopRequested()) {
                synchronized (cacheLock) {
                    if (poiResults9720 != null) {
                        poiResults9720.clear();
                    }
                    poiResults9720 = results9720;
                }
                broadcastResult(
                        new Intent(BROADCAST_POI_RESULT)
                                .putExtra(EXTRA_RESULT_COUNT_9720, results9720.size())
                                .putExtra(EXTRA_RESULT_ORIG_ZOOM, zoom)
                );
            }
        }
    }

    /**
     * Builds the same diagonal-radius box as queryPoiTypesInRange around last, asks the provider
     * to update the rows in it, then broadcasts the box edges; the update's row count is ignored
     * and the broadcast is sent regardless.
     */
    public final void updateAndMarkPoisInCircle(final LatLon last, final float range) {
        final var northeast = new double[2];
        final var southwest = new double[2];
        GeoUtils.destinationPoint(last.latitude, last.longitude, 45.0F, range, northeast); // NE
        GeoUtils.destinationPoint(last.latitude, last.longitude, 225.0F, range, southwest); // SW
        final var southwestLatLon = new LatLon(southwest[0], southwest[1]);
        final var northeastLatLon = new LatLon(northeast[0], northeast[1]);
        new LatLonBounds(southwestLatLon, northeastLatLon);
        final double south = southwestLatLon.latitude;
        final double west = southwestLatLon.longitude;
        final double north = northeastLatLon.latitude;
        final double east = northeastLatLon.longitude;
        final var bbUri = PoiContract.CONTENT_URI
                .buildUpon()
                .appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(south))
                .appendQueryParameter("PARAM_WEST", Double.toString(west))
                .appendQueryParameter("PARAM_NORTH", Double.toString(north))
                .appendQueryParameter("PARAM_EAST", Double.toString(east))
                .build();
        // No ContentValues, selection or args are passed, so the bounds in the query parameters
        // are the only input the provider gets.
        getContentResolver().update(bbUri, null, null, null);
        broadcastResult(
                new Intent(BROADCAST_POI_RESULT)
                        .putExtra(EXTRA_RESULT_BOUNDS_SOUTH, south)
                        .putExtra(EXTRA_RESULT_BOUNDS_WEST, west)
                        .putExtra(EXTRA_RESULT_BOUNDS_NORTH, north)
                        .putExtra(EXTRA_RESULT_BOUNDS_EAST, east)
        );
    }

    /**
     * Sets visibility for rows of type category through the provider with PARAM_VISIBILITY 1 or 0,
     * narrowed by a chain clause. chainId above 0 selects that chain; 9720 with -1 selects every
     * chain except 2704 plus null chains; 9522 with 0 selects every chain outside the nine listed
     * plus null chains; any other combination, such as 9720 with 0 or another category with -1,
     * selects the whole category.
     */
    public final void updateCategoryVisibility(final int category, final int chainId, final boolean show) {
        final var poiCategoryUri = PoiContract.CONTENT_URI.buildUpon()
                .appendPath("type")
                .appendPath(Long.toString(category))
                .appendQueryParameter("PARAM_VISIBILITY", show ? "1" : "0")
                .build();
        String whereClause = null;
        String[] selectionArgs = null;
        if (chainId > 0) {
            // Single chain selected
            whereClause = "_data22 = ?";
            selectionArgs = new String[]{Integer.toString(chainId)};
        } else if (category == 9720) {
            if (chainId == -1) {
                whereClause = "(_data22 NOT IN (?)) OR (_data22 IS NULL)";
                selectionArgs = new String[]{Integer.toString(2704)};
            }
        } else if (category == 9522 && chainId == 0) {
            // The nine ids match the chains queryCategories sets one by one, so chain 0 covers
            // exactly the rest.
            whereClause = "(_data22 NOT IN (?,?,?,?,?,?,?,?,?)) OR (_data22 IS NULL)";
            selectionArgs = new String[]{
                    Integer.toString(573),
                    Integer.toString(9900004),
                    Integer.toString(9900006),
                    Integer.toString(138),
                    Integer.toString(4798),
                    Integer.toString(9900000),
                    Integer.toString(5001),
                    Integer.toString(5002),
                    Integer.toString(21)
            };
        }
        try {
            getContentResolver().update(poiCategoryUri, null, whereClause, selectionArgs);
            // A hide broadcast carries category and chain; showing sends nothing, and the update's
            // row count is not checked.
            if (!show) {
                broadcastResult(
                        new Intent(BROADCAST_POI_RESULT)
                                .putExtra(EXTRA_RESULT_CATEGORY_HIDE, category)
                                .putExtra(EXTRA_RESULT_CATEGORY_CHAIN_HIDE, chainId)
                );
            }
        } catch (final SQLiteFullException sqLiteFullException) {
            broadcastResult(new Intent(BROADCAST_ERROR)
                    .putExtra(EXTRA_ERROR_EXCEPTION, sqLiteFullException));
        }
    }

    /**
     * Asks the provider to rebuild the corridor; when that reports changed rows, it marks the 9710
     * rows with a non-null _data28 lying next to the route by setting _data28 to 3. A start
     * broadcast of 1 precedes the work only when startExecution is true, and the finish broadcast
     * carries 1 or 2 to match plus the rebuild's row count.
     */
    public final void updateCorridor(final boolean startExecution) {
        final Uri contentUri = PoiContract.CONTENT_URI;
        final var corridorUri = contentUri.buildUpon()
                .appendPath("corridor")
                .build();
        if (startExecution) {
            // Indicate work started
            broadcastResult(
                    new Intent(BROADCAST_POI_RESULT)
                            .putExtra(EXTRA_RESULT_CORRIDOR_START, 1)
            );
        }
        try {
            final var contentResolver = getContentResolver();
            final int result = contentResolver.update(
                    corridorUri,
                    null,
                    null,
                    null
            );
            // With a result of 0 the marking step is skipped, but the finish broadcast still goes
            // out.
            if (result > 0) {
                final var uri = contentUri.buildUpon()
                        .build();
                // The plain content URI with this selection queries all 9710 rows with a non-null
                // _data28, not a path-filtered subset.
                final var cursor = contentResolver.query(
                        uri,
                        new String[]{"_id", "_data1", "_data2"},
                        "(`_data23` = ?) AND (`_data28` IS NOT NULL)",
                        new String[]{Integer.toString(9710)},
                        null
                );
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            final var values = new ContentValues(1);
                            values.put("_data28", Integer.valueOf(3));
                            final var routeRepository = RouteRepository.getInstance2();
                            final var stringBuilder = new StringBuilder();
                            final int poiIdColumn = cursor.getColumnIndexOrThrow("_id");
                            final int latColumn = cursor.getColumnIndexOrThrow("_data1");
                            final int lonColumn = cursor.getColumnIndexOrThrow("_data2");
                            do {
                                // A row is marked when nearest[0] is at most 125 and nearest[3] is
                                // below 180, the same nearest[3] test filterPoisOnRoute uses.
                                final double[] nearest = routeRepository.findNearestRoutePoint(
                                        cursor.getDouble(latColumn),
                                        cursor.getDouble(lonColumn));
                                // Mark only POIs lying next to the route
                                if (nearest != null && nearest[0] <= 125.0 && nearest[3] < 180.0) {
                                    // Ids are numeric longs, so they join straight into one IN
                                    // list and all marked rows are updated in one call; ids 12, 40
                                    // and 97 give "`_id` in (12,40,97)".
                                    if (stringBuilder.length() > 0) {
                                        stringBuilder.append(",");
                                    }
                                    stringBuilder.append(cursor.getLong(poiIdColumn));
                                }
                            } while (cursor.moveToNext());
                            // When no row qualifies, no update is made.
                            if (stringBuilder.length() > 0) {
                                contentResolver.update(
                                        uri,
                                        values,
                                        "`_id` in (" + stringBuilder + ")",
                                        null
                                );
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            broadcastResult(
                    new Intent(BROADCAST_POI_RESULT)
                            .putExtra(EXTRA_RESULT_CORRIDOR, startExecution ? 1 : 2)
                            .putExtra(EXTRA_RESULT_COUNT, result)
            );
        } catch (final SQLiteFullException sqLiteFullException) {
            // A full database skips the finish broadcast and sends an error instead.
            broadcastResult(new Intent(BROADCAST_ERROR)
                    .putExtra(EXTRA_ERROR_EXCEPTION, sqLiteFullException));
        }
    }

    /**
     * Posts a comment with a 1 to 5 rating, replies with a status directly, then re-fetches
     * reviews on 200. Status is 400 when poiId, comment or serial is empty or the rating is
     * outside 1 to 5; -1 when the comment is only whitespace, the request fails or the reply lacks
     * a numeric status; otherwise the server's status. Example: rating 6 gives 400, comment "   "
     * with rating 4 gives -1.
     */
    public final void uploadPoiComment(final int rating, final String poiId, final String comment) {
        final var hashedSerial = RouteRepository.getInstance2().getHashedSerial("ttt");
        var status = 400;
        if (!TextUtils.isEmpty(poiId) &&
                !TextUtils.isEmpty(comment) &&
                !TextUtils.isEmpty(hashedSerial) &&
                rating >= 1 &&
                rating <= 5) {
            // The comment is trimmed after the emptiness check, so whitespace-only text passes the
            // first test and fails here with -1.
            final var trimmedComment = comment.trim();
            status = -1;
            if (!trimmedComment.isEmpty()) {
                final var httpFetcher = new HttpFetcher();
                httpFetcher.addUrl(POI_URL_1);
                httpFetcher.addUrl(POI_URL_2);
                httpFetcher.addUrl(POI_URL_3);
                httpFetcher.post = true;
                httpFetcher.addParam("id", poiId);
                // The trimmed text is what gets sent, so leading and trailing whitespace never
                // reaches the server.
                httpFetcher.addParam("comment", trimmedComment);
                httpFetcher.addParam("rating", Integer.toString(rating));
                httpFetcher.addParam("serial", hashedSerial);
                httpFetcher.connectTimeout = 500;
                httpFetcher.readTimeout = 6000;
                httpFetcher.doInput = true;
                if (httpFetcher.execute()) {
                    final String httpResult = httpFetcher.getText();
                    try {
                        final var jsonObject = new JSONObject(httpResult);
                        status = Integer.parseInt(jsonObject.getString("status"));
                    } catch (final JSONException | NumberFormatException ignored) {
                        status = -1;
                    }
                }
            }
        }
        // Sent directly, like the delete status, so it is not subject to queuedIntentsCancelled;
        // the review refresh after a 200 is.
        var intent = new Intent(BROADCAST_POI_RESULT)
                .setPackage(getPackageName());
        intent.putExtra(EXTRA_RESULT_REVIEW_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (status == 200) {
            queryPoiReviews(poiId);
        }
    }

    /**
     * Most replies, including error broadcasts, pass through here; the cancel flag is read under
     * cancelLock and, while true, the intent is dropped with no trace. These intents carry no
     * package, but LocalBroadcastManager only delivers within this process.
     */
    public final void broadcastResult(final Intent intent) {
        final boolean abort;
        synchronized (cancelLock) {
            abort = queuedIntentsCancelled;
        }
        if (!abort) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
