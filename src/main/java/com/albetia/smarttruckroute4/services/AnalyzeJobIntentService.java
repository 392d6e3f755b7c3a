/*
 * Runs queued location and route work on the JobIntentService worker thread: each location is
 * matched to the active route, and the result can trigger a reroute, spoken maneuver prompts, or a
 * local broadcast to listeners. The static enqueue helpers pack a location or a route state into
 * an Intent under one shared job id, and onHandleWork dispatches on the intent's action. Spoken
 * prompts are gated by the static ANNOUNCE_STATE flags, which persist between jobs so each
 * distance stage of a maneuver is spoken once; reroute, a new route name or a new route shape id
 * clear them. Grade lookups clear the shared mRunning flag under lock when they end, and analysis
 * and grade results leave through LocalBroadcastManager.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;

import app.route.GradeInfo;
import app.route.Placemark;
import app.route.PoiContract;
import app.route.RouteLeg;
import app.route.RouteRepository;

import app.settings.SettingsFragment;
import app.settings.SettingsPrefs;

import java.util.concurrent.ExecutionException;

import app.location.service.AnnounceState;
import app.location.service.PlaybackCompleteListener;

import app.map.util.MapConstants;
import app.map.util.GpsUtils;


import app.util.Checksums;
import app.geo.GeoUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Analyzes location updates against the active route, announces upcoming maneuvers
 * and looks up steep grade segments.
 */
public class AnalyzeJobIntentService extends JobIntentService {

    /**
     * Action for a full analysis: match the location to the route, then reroute, announce or
     * broadcast as onHandleWork decides; enqueueAnalyze builds these intents.
     */
    public static final String ACTION_ANALYZE =
            "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.action.analyze";
    /**
     * Action that only matches the location and broadcasts the result, with no rerouting or
     * speech; it reads the same location, via and mile-marker extras as ACTION_ANALYZE, with the
     * same defaults when they are absent.
     */
    public static final String ACTION_ANALYZE_ONLY =
            "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.action.analyze_only";
    /**
     * Private action queued only by enqueueAnnounce to force a fresh prompt for a given route
     * state.
     */
    private static final String ACTION_ANNOUNCE =
            "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.action.announce";
    /**
     * Action that looks up a steep-grade segment for the route shape id in EXTRA_PARAM_RTESHP_ID
     * and broadcasts it.
     */
    public static final String ACTION_ANALYZE_GRADE_INFO =
            "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.action.analyze_grade_info";

    /**
     * Parcelable Location; an analyze job whose intent lacks it does nothing.
     */
    public static final String EXTRA_PARAM_LOCATION =
            "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.extra.param_location";
    /**
     * Boolean snapshot of the auto-remove-via setting taken at enqueue time; onHandleWork falls
     * back to true when it is missing.
     */
    public static final String EXTRA_PARAM_AUTO_REMOVE_VIA =
            "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.extra.param_auto_remove_via";
    /**
     * Boolean asking onHandleWork to attach the nearest place through withNearestPlace; falls back
     * to false.
     */
    public static final String EXTRA_PARAM_FIND_MILE_MARKER =
            "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.extra.param_find_mile_marker";
    /**
     * RouteLeg parcel carried by ACTION_ANNOUNCE.
     */
    private static final String EXTRA_PARAM_NAVINFO =
            "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.extra.param_navinfo";
    /**
     * Long route shape id for the grade lookup; when absent it reads as -1 and the job does
     * nothing.
     */
    public static final String EXTRA_PARAM_RTESHP_ID =
            "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.extra.param_rteshp_id";

    /**
     * Guarded by lock; set to false whenever a grade job ends, either in fetchGradeInfo's finally
     * block or in onHandleWork's catch.
     */
    public static boolean mRunning;
    /**
     * Monitor for mRunning.
     */
    public static final Object lock = new Object();
    /**
     * Stage flags shared by every job because the field is static: a true flag means that stage of
     * the current maneuver is already spoken or deliberately skipped, which is what stops a prompt
     * repeating on each location update.
     */
    public static final AnnounceState ANNOUNCE_STATE;

    static {
        // Starts cleared: no last name, route id -1 and all flags false. The same full reset is
        // repeated in onHandleWork and reroute, and partly in announce, so a field added to
        // AnnounceState needs resetting in each place.
        final AnnounceState announceState = new AnnounceState();
        announceState.lastName = null;
        announceState.lastRouteId = -1;
        announceState.closeAnnounced = false;
        announceState.farAnnounced = false;
        announceState.announced = false;
        announceState.turnAnnounced = false;
        announceState.aheadAnnounced = false;
        announceState.preTurnAnnounced = false;
        announceState.earlyAnnounced = false;
        announceState.lateAnnounced = false;
        announceState.finalAnnounced = false;
        ANNOUNCE_STATE = announceState;
    }

    /**
     * Turns a distance in metres into speakable text from string resources. Metric: under 100 m
     * rounds to whole metres (42.6 gives 43, anything under 0.5 gives the zero string); under 10
     * km rounds to tenths of a km (1234 gives 1.2, 2000 gives a whole 2 through the plural form);
     * otherwise whole km (12345 gives 12).
     */
    public static String formatDistance(Context context, double distance, boolean isMetric) {
        final Resources resources = context.getResources();

        if(isMetric) {
            if(distance < 100.0) {
                final int meters = Double.valueOf(Math.rint(distance)).intValue();

                if(meters == 0) {
                    return resources.getString(2132018781);
                }

                return resources.getQuantityString(2131886095, meters, meters);
            }

            if(distance < 10000.0) {
                final double kilometers = Math.round(distance / 100.0) / 10.0;

                // Whole values go through getQuantityString with an int count so the locale's
                // plural rules apply; fractional ones are formatted as a decimal argument.
                if(kilometers == Math.rint(kilometers)) {
                    final int wholeKilometers = Double.valueOf(kilometers).intValue();

                    return resources.getQuantityString(2131886094, wholeKilometers, wholeKilometers);
                }

                return resources.getString(2132018780, kilometers);
            }

            final int kilometers = Long.valueOf(Math.round(distance / 1000.0)).intValue();

            return resources.getQuantityString(2131886094, kilometers, kilometers);
        }

        // Imperial: metres to miles. Below 0.18958 mi, about 1000 ft, the text is feet rounded to
        // the nearest 100: 150 m is 492 ft, spoken as 500; 10 m is 33 ft, which rounds to 0 and
        // uses the zero string.
        final double miles = 0.000621371 * distance;

        if(miles < 0.18958) {
            final int feet = Double.valueOf(Math.round(distance * 3.28084 / 100.0) * 100.0).intValue();

            if(feet == 0) {
                return resources.getString(2132018779);
            }

            return resources.getQuantityString(2131886093, feet, feet);
        }

        // Below 10 mi the value is tenths of a mile, and the half and quarter checks run only
        // after the whole check. 800 m is 0.497 mi, rounding to 0.5 and the half string; 400 m is
        // 0.2485 mi, 0.2 in tenths but 0.25 in hundredths, so it uses the quarter string.
        if(miles < 10.0) {
            final double tenthMiles = Math.round(miles * 10.0) / 10.0;

            if(tenthMiles == Math.rint(tenthMiles)) {
                final int wholeMiles = Double.valueOf(tenthMiles).intValue();

                return resources.getQuantityString(2131886096, wholeMiles, wholeMiles);
            }

            if(tenthMiles == 0.5) {
                return resources.getString(2132018783);
            }

            if(Math.round(miles * 100.0) / 100.0 == 0.25) {
                return resources.getString(2132018784);
            }

            return resources.getString(2132018782, tenthMiles);
        }

        // From 10 mi up, whole miles: 20000 m is 12.43 mi, spoken as 12.
        final int wholeMiles = Long.valueOf(Math.round(miles)).intValue();

        return resources.getQuantityString(2131886096, wholeMiles, wholeMiles);
    }

    /**
     * Whether the maneuver after the current one follows closely enough to be announced together.
     */
    public static boolean isWithinRange(RouteLeg routeState, boolean isMetric) {
        // Needs a non-null firstPlacemark. Returns false when the current placemark is type 12,
        // when there is no second placemark, or when the second is type 501, 12, 9 or 90000–90010;
        // 12, 9 and 90000–90010 are also the codes buildAnnouncement words separately.
        if(routeState.firstPlacemark.type != 12) {
            final Placemark nextPlacemark = routeState.secondPlacemark;

            if(nextPlacemark != null) {
                final int type = nextPlacemark.type;

                if(type != 501 && type != 12 && type != 9 && (type < 90000 || type > 90010)) {
                    final double range = isMetric ? 200.0 : MapConstants.NEXT_TURN_RANGE_METERS;
                    // The gap runs from the current maneuver to the next: leadTime minus time is
                    // compared with the range (200 metric, else
                    // MapConstants.NEXT_TURN_RANGE_METERS), and leadDistance minus distance with
                    // 3.
                    final double gapDistance = routeState.leadTime - routeState.time;
                    final double gapSteps = routeState.leadDistance - routeState.distance;

                    if(gapDistance <= range || gapSteps <= 3.0) {
                        return true;
                    }

                    // Failing both, the gap is divided by startHeading and by 60 and must be at
                    // most 3: with startHeading 20 a gap of 500 gives 0.42 and passes, while a
                    // zero or negative startHeading always fails.
                    final float speed = routeState.startHeading;

                    return speed > 0.0f && gapDistance / speed / 60.0 <= 3.0;
                }
            }
        }

        return false;
    }

    /**
     * Queues ACTION_ANNOUNCE with the given state; onHandleWork ignores it unless routeId is 0. It
     * shares the job id with enqueueAnalyze, as JobIntentService expects one id per service class.
     */
    public static void enqueueAnnounce(Context context, RouteLeg routeState) {
        final Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, AnalyzeJobIntentService.class);
        intent.setAction(ACTION_ANNOUNCE);
        intent.putExtra(AnalyzeJobIntentService.EXTRA_PARAM_NAVINFO, routeState);

        enqueueWork(appContext, AnalyzeJobIntentService.class, 2147469647, intent);
    }

    /**
     * Queues an analysis of the given location while a route is active.
     */
    public static void enqueueAnalyze(Context context, Location location) {
        // The location is dropped when RouteJobIntentService reports no active route, so no job is
        // queued between routes.
        if(RouteJobIntentService.isActive()) {
            final Context appContext = context.getApplicationContext();

            Intent intent = new Intent(appContext, AnalyzeJobIntentService.class);
            intent.setAction(ACTION_ANALYZE);
            intent.putExtra(AnalyzeJobIntentService.EXTRA_PARAM_LOCATION, location);
            // Settings are read at enqueue time and travel as extras, so the job uses the values
            // current when the location arrived.
            intent.putExtra(AnalyzeJobIntentService.EXTRA_PARAM_AUTO_REMOVE_VIA,
                    SettingsPrefs.isAutoRemoveVia(context));

            boolean findMileMarker = false;

            // A stored value of another type throws ClassCastException and the flag stays false.
            try {
                findMileMarker = GpsUtils.getAppPreferences(context).getBoolean(
                        "PREFS_SHOW_MILE_MARKER_DURING_NAV", false);
            }
            catch(ClassCastException ignored) {
            }

            intent.putExtra(AnalyzeJobIntentService.EXTRA_PARAM_FIND_MILE_MARKER, findMileMarker);

            enqueueWork(appContext, AnalyzeJobIntentService.class, 2147469647, intent);
        }
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action; an unknown
     * action or a missing payload does nothing.
     */
    @Override
    public final void onHandleWork(final Intent intent) {
        final String action = intent.getAction();

        if(ACTION_ANALYZE.equals(action)) {
            final Location location = (Location) GpsUtils.getParcelableExtraTyped(intent,
                    AnalyzeJobIntentService.EXTRA_PARAM_LOCATION, Location.class);

            if(location != null) {
                final boolean autoRemoveVia = intent.getBooleanExtra(
                        AnalyzeJobIntentService.EXTRA_PARAM_AUTO_REMOVE_VIA, true);
                final boolean findMileMarker = intent.getBooleanExtra(
                        AnalyzeJobIntentService.EXTRA_PARAM_FIND_MILE_MARKER, false);

                final RouteRepository routeRepository = RouteRepository.getInstance2();
                // Missing bearing or speed are passed as -1; the returned state's startHeading is
                // then used as the speed for the threshold test.
                RouteLeg routeState = routeRepository.findNearestRouteState(
                        new LatLon(location.getLatitude(),
                                location.getLongitude()),
                        location.hasBearing() ? location.getBearing() : -1,
                        location.hasSpeed() ? location.getSpeed() : -1,
                        autoRemoveVia);

                final double speed = Float.valueOf(routeState.startHeading).doubleValue();
                // Reroute speed threshold in km/h from settings; an unparsable or non-string value
                // keeps 6.0, and anything below 4.828032 is raised to it, so the lowest cut-off is
                // about 1.34 m/s after conversion.
                double rerouteSpeedThreshold = 6.0;

                try {
                    final String value = GpsUtils.getAppPreferences(this).getString(
                            "PREFS_REROUTE_SPEED_THRESHOLD2",
                            SettingsFragment.DEFAULT_REROUTE_SPEED);
                    rerouteSpeedThreshold = Double.parseDouble(value);

                    if(rerouteSpeedThreshold < 4.828032) {
                        rerouteSpeedThreshold = 4.828032;
                    }
                }
                catch(NumberFormatException | ClassCastException | NullPointerException ignored) {
                }

                // threshold is in km/h, speed in m/s
                final boolean isOverMinRerouteSpeedThreshold = speed > rerouteSpeedThreshold * 0.277778;
                // Stable means moving above the threshold and at least
                // MapConstants.TIMEOUT_SHORT_MS since Application.getPlaceTimestamp(); most
                // reroutes below need it, though routeId 2 does not.
                final boolean isStableLocation = isOverMinRerouteSpeedThreshold &&
                        SystemClock.elapsedRealtime() - Application.getPlaceTimestamp() >= MapConstants.TIMEOUT_SHORT_MS;

                final int routeId = routeState.routeId;

                // A nonzero routeId skips both announcing and broadcasting: only ids 2 and 3 may
                // reroute, and every nonzero id ends with a zero-length silence sent to
                // TextToSpeechService.
                if(routeId != 0) {
                    // For 2, rerouting always happens. For 3, it happens only while navigating
                    // and the fix is stable.
                    if(routeId == 2 || routeId == 3) {
                        if(Application.isNavigating() && isStableLocation) {
                            reroute(routeState);
                        }
                        else if(routeId == 2) {
                            reroute(routeState);
                        }
                    }

                    TextToSpeechService.sendSilence(this, 0L, 0);
                }
                else {
                    // withNearestPlace leaves the state unchanged unless both routeId and
                    // stepCount are 0.
                    if(findMileMarker) {
                        routeState = withNearestPlace(routeState);
                    }

                    final double currentDistance = routeState.length;
                    final Placemark tailPlacemark = routeState.tailPlacemark;
                    final Placemark firstPlacemark = routeState.firstPlacemark;

                    // Off route means the leg still has a tail placemark other than the first one
                    // and length exceeds the reroute distance threshold from settings.
                    final boolean divergedFromRoute = tailPlacemark != null &&
                            !tailPlacemark.equals(firstPlacemark) &&
                            currentDistance > SettingsPrefs.getRerouteDistanceThreshold(this);

                    final boolean farFromDestination;

                    // When the first placemark already is the tail one, length is tested against
                    // the destination threshold instead: the setting, or 400 if it cannot be read
                    // or parsed.
                    if(tailPlacemark != null && tailPlacemark.equals(firstPlacemark)) {
                        double destinationThreshold = 400.0;

                        try {
                            final String value = GpsUtils.getAppPreferences(this).getString(
                                    "PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD",
                                    SettingsFragment.DEFAULT_DESTINATION_DISTANCE);
                            destinationThreshold = Double.parseDouble(value);
                        }
                        catch(NumberFormatException | ClassCastException | NullPointerException ignored) {
                        }

                        farFromDestination = currentDistance > destinationThreshold;
                    }
                    else {
                        farFromDestination = false;
                    }

                    // Neither case acts below the speed threshold, so a slow or stopped vehicle
                    // keeps its current route and prompts.
                    if(isOverMinRerouteSpeedThreshold && (divergedFromRoute || farFromDestination)) {
                        final Route route = routeRepository.getRoute();

                        // still close to the start of the current route: keep it
                        if(route == null || routeState.startPoint == null ||
                                GeoUtils.distanceBetween(routeState.startPoint.latitude,
                                        routeState.startPoint.longitude, route.start.latLon.latitude,
                                        route.start.latLon.longitude) > 182.0f) {

                            // Silence is queued before either outcome; a stable navigating
                            // location then reroutes, any other only broadcasts the state, and
                            // both return so an off-route location is never announced.
                            TextToSpeechService.sendSilence(this, 0L, 0);

                            if(Application.isNavigating() && isStableLocation) {
                                reroute(routeState);

                                return;
                            }

                            LocalBroadcastManager.getInstance(this).sendBroadcast(
                                    new Intent("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service").
                                            putExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_nav_info",
                                                    routeState));

                            return;
                        }
                    }

                    // With a prevVia other than -1 and auto-removal of vias off (read from
                    // settings now, not from the extra), a stable navigating location reroutes and
                    // neither announces nor broadcasts.
                    if(firstPlacemark != null &&
                            firstPlacemark.prevVia != -1 &&
                            !SettingsPrefs.isAutoRemoveVia(this) &&
                            Application.isNavigating() && isStableLocation) {

                        reroute(routeState);
                    }
                    else {
                        // Otherwise speech runs only while navigating, but the state is broadcast
                        // either way.
                        if(Application.isNavigating()) {
                            announce(routeState);
                        }

                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                                new Intent("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service").
                                        putExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_nav_info",
                                                routeState));
                    }
                }
            }
        }
        else if(ACTION_ANALYZE_ONLY.equals(action)) {
            // Same matching as ACTION_ANALYZE, but the result is only broadcast: no speed
            // threshold, reroute or speech.
            final Location location = (Location) GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_LOCATION, Location.class);

            if(location != null) {
                final boolean autoRemoveVia = intent.getBooleanExtra(EXTRA_PARAM_AUTO_REMOVE_VIA, true);
                final boolean findMileMarker = intent.getBooleanExtra(EXTRA_PARAM_FIND_MILE_MARKER, false);

                final RouteRepository routeRepository = RouteRepository.getInstance2();
                RouteLeg routeState = routeRepository.findNearestRouteState(
                        new LatLon(location.getLatitude(),
                                location.getLongitude()),
                        location.hasBearing() ? location.getBearing() : -1,
                        location.hasSpeed() ? location.getSpeed() : -1,
                        autoRemoveVia);

                if(findMileMarker) {
                    routeState = withNearestPlace(routeState);
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service").
                                putExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_nav_info",
                                        routeState));
            }
        }
        else if(ACTION_ANNOUNCE.equals(action)) {
            final RouteLeg routeState = (RouteLeg) GpsUtils.getParcelableExtraTyped(intent,
                    AnalyzeJobIntentService.EXTRA_PARAM_NAVINFO, RouteLeg.class);

            // Only an on-route state, routeId 0, is announced. Clearing every flag first makes
            // announce speak the stage matching the current distance even if it was already
            // spoken.
            if(routeState != null && routeState.routeId == 0) {
                ANNOUNCE_STATE.lastName = null;
                ANNOUNCE_STATE.lastRouteId = -1;
                ANNOUNCE_STATE.closeAnnounced = false;
                ANNOUNCE_STATE.farAnnounced = false;
                ANNOUNCE_STATE.announced = false;
                ANNOUNCE_STATE.turnAnnounced = false;
                ANNOUNCE_STATE.aheadAnnounced = false;
                ANNOUNCE_STATE.preTurnAnnounced = false;
                ANNOUNCE_STATE.earlyAnnounced = false;
                ANNOUNCE_STATE.lateAnnounced = false;
                ANNOUNCE_STATE.finalAnnounced = false;

                announce(routeState);
            }
        }
        else if(ACTION_ANALYZE_GRADE_INFO.equals(action)) {
            try {
                final long rteshpId = intent.getLongExtra(EXTRA_PARAM_RTESHP_ID, -1L);

                // fetchGradeInfo clears mRunning itself in its finally block.
                if(rteshpId != -1L) {
                    fetchGradeInfo(rteshpId);
                }
            }
            catch(Exception ignored) {
                // An exception escaping the lookup also clears mRunning here.
                synchronized(lock) {
                    mRunning = false;
                }
            }
        }
    }

    /**
     * Speaks at most one maneuver prompt per call, chosen by distance zone and gated by
     * ANNOUNCE_STATE, plus an optional mid-route instruction. No placemark, or placemark type 500,
     * means silence.
     */
    public final void announce(RouteLeg routeState) {
        final Placemark placemark = routeState.firstPlacemark;

        if(placemark == null || placemark.type == 500) {
            return;
        }

        boolean notifyEarlier = false;

        try {
            notifyEarlier = GpsUtils.getAppPreferences(this).getBoolean("PREFS_NOTIFY_EARLIER", false);
        }
        catch(ClassCastException ignored) {
        }

        // Notify-earlier widens the mid, far and final zones by 1.5, while the near and early
        // zones stay fixed. Metric values: near 150, early 300, mid 500 (750), far 2000 (3000),
        // final 4000 (6000).
        final double SPEED_FACTOR = notifyEarlier ? 1.5 : 1.0;
        final boolean useMetric = SettingsPrefs.isUseMetric(this);
        final double NEAR_DISTANCE = useMetric ? 150.0 : MapConstants.FEET_500_METERS;
        final double EARLY_DISTANCE = 2.0 * NEAR_DISTANCE;
        final double MID_DISTANCE = (useMetric ? 500.0 :
                MapConstants.QUARTER_MILE_METERS) * SPEED_FACTOR;
        final double FAR_DISTANCE = (useMetric ? 2000.0 :
                MapConstants.MILE_METERS) * SPEED_FACTOR;
        final double FINAL_DISTANCE = (useMetric ? 4000.0 :
                MapConstants.TWO_MILES_METERS) * SPEED_FACTOR;

        final String routeName = routeState.name;
        String announcement = null;
        String midAnnouncement = null;
        boolean notifyTurn = false;

        // A new non-null route name clears all state; the same name, or a null one, with a
        // different route shape id clears only the stage flags. Name and id are then stored for
        // the next call's comparison.
        if(routeName != null && !routeName.equals(ANNOUNCE_STATE.lastName)) {
            ANNOUNCE_STATE.lastName = null;
            ANNOUNCE_STATE.lastRouteId = -1;
            ANNOUNCE_STATE.closeAnnounced = false;
            ANNOUNCE_STATE.farAnnounced = false;
            ANNOUNCE_STATE.announced = false;
            ANNOUNCE_STATE.turnAnnounced = false;
            ANNOUNCE_STATE.aheadAnnounced = false;
            ANNOUNCE_STATE.preTurnAnnounced = false;
            ANNOUNCE_STATE.earlyAnnounced = false;
            ANNOUNCE_STATE.lateAnnounced = false;
            ANNOUNCE_STATE.finalAnnounced = false;
        }
        else if(placemark.routeShapeId != ANNOUNCE_STATE.lastRouteId) {
            ANNOUNCE_STATE.closeAnnounced = false;
            ANNOUNCE_STATE.farAnnounced = false;
            ANNOUNCE_STATE.announced = false;
            ANNOUNCE_STATE.turnAnnounced = false;
            ANNOUNCE_STATE.aheadAnnounced = false;
            ANNOUNCE_STATE.preTurnAnnounced = false;
            ANNOUNCE_STATE.earlyAnnounced = false;
            ANNOUNCE_STATE.lateAnnounced = false;
            ANNOUNCE_STATE.finalAnnounced = false;
        }

        ANNOUNCE_STATE.lastName = routeName;
        ANNOUNCE_STATE.lastRouteId = placemark.routeShapeId;

        // Some placemark types pre-mark stages on every call so those prompts never play: 6, 7, 18
        // and 34–37 lose all six distance stages; 9, 12 and 90000–90010 lose the two between
        // MID_DISTANCE and FINAL_DISTANCE; 1000 and 1003–1008 keep only the mid and far zones.
        switch(placemark.type) {
            case 6:
            case 7:
            case 18:
            case 34:
            case 35:
            case 36:
            case 37:
                ANNOUNCE_STATE.turnAnnounced = true;
                ANNOUNCE_STATE.aheadAnnounced = true;
                ANNOUNCE_STATE.preTurnAnnounced = true;
                ANNOUNCE_STATE.earlyAnnounced = true;
                ANNOUNCE_STATE.lateAnnounced = true;
                ANNOUNCE_STATE.finalAnnounced = true;

                break;
            case 9:
            case 12:
            case 90000:
            case 90001:
            case 90002:
            case 90003:
            case 90004:
            case 90005:
            case 90006:
            case 90007:
            case 90008:
            case 90009:
            case 90010:
                ANNOUNCE_STATE.earlyAnnounced = true;
                ANNOUNCE_STATE.lateAnnounced = true;

                break;
            case 1000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
                ANNOUNCE_STATE.turnAnnounced = true;
                ANNOUNCE_STATE.aheadAnnounced = true;
                ANNOUNCE_STATE.lateAnnounced = true;
                ANNOUNCE_STATE.finalAnnounced = true;

                break;
            default:
                break;
        }

        boolean reduceAnnouncements = false;

        try {
            reduceAnnouncements = GpsUtils.getAppPreferences(this).getBoolean(
                    "PREFS_REDUCE_ANNOUNCEMENTS", false);
        }
        catch(ClassCastException ignored) {
        }

        // Once a destination or mid-route prompt has set announced, reduce-announcements also
        // drops the mid-zone prompt and the one between FAR_DISTANCE and FINAL_DISTANCE.
        if(reduceAnnouncements && ANNOUNCE_STATE.announced) {
            ANNOUNCE_STATE.preTurnAnnounced = true;

            ANNOUNCE_STATE.lateAnnounced = true;
        }

        // Minimum value of remaining distance past the next inner boundary divided by startHeading
        // for an outer prompt to be spoken.
        final double MID_TIME_THRESHOLD = reduceAnnouncements ? 60.0 : 5.0;

        final Placemark nextStep = routeState.tailPlacemark;

        // Destination case: the tail placemark is the current one, duration reaches its
        // routeShapeId minus 1, and length exceeds the reroute threshold. The far and close
        // strings are each said once, and the stage flags are cleared so maneuver prompts can play
        // again afterwards.
        if(nextStep != null && nextStep.equals(placemark) &&
                routeState.duration >= nextStep.routeShapeId - 1 &&
                routeState.length > SettingsPrefs.getRerouteDistanceThreshold(this)) {
            if(routeState.length > (useMetric ? 75.0 : MapConstants.DESTINATION_CLOSE_METERS)) {
                if(!ANNOUNCE_STATE.farAnnounced) {
                    announcement = getString(2132018775);

                    ANNOUNCE_STATE.farAnnounced = true;
                }
            }
            else if(!ANNOUNCE_STATE.closeAnnounced) {
                announcement = getString(2132018796);

                ANNOUNCE_STATE.closeAnnounced = true;
            }

            ANNOUNCE_STATE.announced = true;

            ANNOUNCE_STATE.turnAnnounced = false;
            ANNOUNCE_STATE.aheadAnnounced = false;
            ANNOUNCE_STATE.preTurnAnnounced = false;
            ANNOUNCE_STATE.earlyAnnounced = false;
            ANNOUNCE_STATE.lateAnnounced = false;
            ANNOUNCE_STATE.finalAnnounced = false;
        }
        else {
            // Here routeState.time is the distance to the maneuver, tested against the zones from
            // nearest outward; the early zone only exists with notify-earlier.
            final double distance = routeState.time;

            if(distance <= NEAR_DISTANCE) {
                // Each stage sets its own flag and those of every farther stage, so drifting back
                // into a farther zone cannot repeat a prompt; the destination flags are cleared so
                // they can play again later.
                if(!ANNOUNCE_STATE.turnAnnounced) {
                    try {
                        notifyTurn = GpsUtils.getAppPreferences(this).getBoolean(
                                "PREFS_NOTIFY_TURN", false);
                    }
                    catch(ClassCastException ignored) {
                        notifyTurn = false;
                    }

                    announcement = buildAnnouncement(routeState, useMetric, false);

                    ANNOUNCE_STATE.turnAnnounced = true;
                    ANNOUNCE_STATE.aheadAnnounced = true;
                    ANNOUNCE_STATE.preTurnAnnounced = true;
                    ANNOUNCE_STATE.earlyAnnounced = true;
                    ANNOUNCE_STATE.lateAnnounced = true;
                    ANNOUNCE_STATE.finalAnnounced = true;
                    ANNOUNCE_STATE.closeAnnounced = false;
                    ANNOUNCE_STATE.farAnnounced = false;
                }
            }
            else if(notifyEarlier && distance <= EARLY_DISTANCE) {
                if(!ANNOUNCE_STATE.aheadAnnounced) {
                    try {
                        notifyTurn = GpsUtils.getAppPreferences(this).getBoolean(
                                "PREFS_NOTIFY_TURN", false);
                    }
                    catch(ClassCastException ignored) {
                        notifyTurn = false;
                    }

                    announcement = buildAnnouncement(routeState, useMetric, false);

                    ANNOUNCE_STATE.aheadAnnounced = true;
                    ANNOUNCE_STATE.preTurnAnnounced = true;
                    ANNOUNCE_STATE.earlyAnnounced = true;
                    ANNOUNCE_STATE.lateAnnounced = true;
                    ANNOUNCE_STATE.finalAnnounced = true;
                    ANNOUNCE_STATE.closeAnnounced = false;
                    ANNOUNCE_STATE.farAnnounced = false;
                }
            }
            else {
                final float speed = routeState.startHeading;
                boolean notifyPreTurn;

                // Outer stages speak only if the time left before the next inner boundary exceeds
                // MID_TIME_THRESHOLD; a zero or negative startHeading always speaks. The flags are
                // set either way, so a skipped stage is used up rather than retried.
                if(distance <= MID_DISTANCE) {
                    if(!ANNOUNCE_STATE.preTurnAnnounced) {
                        if(speed > 0.0f) {
                            notifyPreTurn = (distance - NEAR_DISTANCE) / speed > MID_TIME_THRESHOLD;
                        }
                        else {
                            notifyPreTurn = true;
                        }

                        if(notifyPreTurn) {
                            announcement = buildAnnouncement(routeState, useMetric, false);
                        }

                        ANNOUNCE_STATE.preTurnAnnounced = true;
                        ANNOUNCE_STATE.earlyAnnounced = true;
                        ANNOUNCE_STATE.lateAnnounced = true;
                        ANNOUNCE_STATE.finalAnnounced = true;

                        ANNOUNCE_STATE.closeAnnounced = false;
                        ANNOUNCE_STATE.farAnnounced = false;
                    }
                }
                else if(distance <= FAR_DISTANCE) {
                    // Metric example without notify-earlier: at distance 1200 and startHeading 25
                    // this is the far zone, and (1200 - 500) / 25 = 28 > 5, so it speaks; with
                    // reduce-announcements the threshold is 60 and the stage passes silently.
                    if(!ANNOUNCE_STATE.earlyAnnounced) {
                        if(speed > 0.0f) {
                            notifyPreTurn = (distance - MID_DISTANCE) / speed > MID_TIME_THRESHOLD;
                        }
                        else {
                            notifyPreTurn = true;
                        }

                        if(notifyPreTurn) {
                            // Outer prompts pass the alternate-road-names setting as split; near,
                            // ahead and mid prompts pass false.
                            announcement = buildAnnouncement(routeState, useMetric,
                                    SettingsPrefs.isAlternateRoadNames(this));
                        }

                        ANNOUNCE_STATE.earlyAnnounced = true;
                        ANNOUNCE_STATE.lateAnnounced = true;
                        ANNOUNCE_STATE.finalAnnounced = true;

                        ANNOUNCE_STATE.closeAnnounced = false;
                        ANNOUNCE_STATE.farAnnounced = false;
                    }
                }
                else if(distance < FINAL_DISTANCE) {
                    if(!ANNOUNCE_STATE.lateAnnounced) {
                        if(speed > 0.0f) {
                            notifyPreTurn = (distance - FAR_DISTANCE) / speed > MID_TIME_THRESHOLD;
                        }
                        else {
                            notifyPreTurn = true;
                        }

                        if(notifyPreTurn) {
                            announcement = buildAnnouncement(routeState, useMetric,
                                    SettingsPrefs.isAlternateRoadNames(this));
                        }

                        ANNOUNCE_STATE.lateAnnounced = true;
                        ANNOUNCE_STATE.finalAnnounced = true;

                        ANNOUNCE_STATE.closeAnnounced = false;
                        ANNOUNCE_STATE.farAnnounced = false;
                    }
                }
                else {
                    // Beyond FINAL_DISTANCE the time check is measured from FINAL_DISTANCE itself.
                    if(!ANNOUNCE_STATE.finalAnnounced) {
                        if(speed > 0.0f) {
                            notifyPreTurn = (distance - FINAL_DISTANCE) / speed > MID_TIME_THRESHOLD;
                        }
                        else {
                            notifyPreTurn = true;
                        }

                        if(notifyPreTurn) {
                            announcement = buildAnnouncement(routeState, useMetric,
                                    SettingsPrefs.isAlternateRoadNames(this));
                        }

                        ANNOUNCE_STATE.finalAnnounced = true;

                        ANNOUNCE_STATE.closeAnnounced = false;
                        ANNOUNCE_STATE.farAnnounced = false;
                    }
                }
            }
        }

        final Placemark midPlacemark = routeState.midPlacemark;

        // A mid-route placemark with routeShapeId 0 and type 8, 130000–130007 or 140000–140007
        // adds its own instruction, unless announced is already set.
        if(midPlacemark != null && midPlacemark.routeShapeId == 0 &&
                !ANNOUNCE_STATE.announced) {
            switch(midPlacemark.type) {
                case 8:
                case 130000:
                case 130001:
                case 130002:
                case 130003:
                case 130004:
                case 130005:
                case 130006:
                case 130007:
                case 140000:
                case 140001:
                case 140002:
                case 140003:
                case 140004:
                case 140005:
                case 140006:
                case 140007:
                    midAnnouncement = GpsUtils.buildInstructionText(this, midPlacemark,
                            SettingsPrefs.isAlternateRoadNames(this),
                            SettingsPrefs.isShowBigHighwayShields(this)).toString();

                    break;
                default:
                    break;
            }
        }

        // With both texts, the mid instruction is spoken first (passing 0), then 750 ms of silence
        // and the follow-up resource wrapping the decapitalized prompt (passing 1); the joined
        // text is what goes to the watch below.
        if(announcement != null) {
            if(!TextUtils.isEmpty(midAnnouncement)) {
                ANNOUNCE_STATE.announced = true;

                TextToSpeechService.speakText(this, 0, midAnnouncement);
                TextToSpeechService.sendSilence(this, 750L, 1);

                final String followUp = getString(2132018774, GpsUtils.decapitalize(announcement));

                TextToSpeechService.speakText(this, 1, followUp);

                announcement = midAnnouncement + " " + followUp;
            }
            else {
                // The notification tone plays only with no mid text and when notifyTurn was read
                // in the near or ahead stage; a null player or any exception skips the tone but
                // not the speech.
                if(notifyTurn) {
                    try {
                        final Uri notification = RingtoneManager.getDefaultUri(
                                RingtoneManager.TYPE_NOTIFICATION);
                        final MediaPlayer mediaPlayer = MediaPlayer.create(
                                getApplicationContext(), notification);

                        if(mediaPlayer != null) {
                            mediaPlayer.setOnCompletionListener(new PlaybackCompleteListener());
                            mediaPlayer.start();
                        }
                    }
                    catch(Exception ignored) {
                    }
                }

                TextToSpeechService.speakText(this, 0, announcement);
            }
        }
        else if(!TextUtils.isEmpty(midAnnouncement)) {
            // A mid instruction alone still sets announced, which the reduce-announcements check
            // uses on later calls.
            ANNOUNCE_STATE.announced = true;

            TextToSpeechService.speakText(this, 0, midAnnouncement);

            announcement = midAnnouncement;
        }

        if(!TextUtils.isEmpty(announcement)) {
            boolean notify = false;

            try {
                notify = GpsUtils.getAppPreferences(this).getBoolean(
                        "PREFS_USE_ANDROID_WEAR", false);
            }
            catch(ClassCastException ignored) {
            }

            // Sends the text to each connected Wear node on path /notify. Tasks.await blocks this
            // worker thread until the node list arrives, and failures are ignored; getBytes uses
            // the platform default charset.
            if(notify) {
                try {
                    for(Node node : Tasks.await(Wearable.getNodeClient(this).getConnectedNodes())) {
                        final MessageClient messageClient = Wearable.getMessageClient(this);

                        messageClient.sendMessage(node.getId(), "/notify", announcement.getBytes());
                    }
                }
                catch(ExecutionException | InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Does nothing unless a route job is active. Otherwise it clears all announce state so the new
     * route starts from its first prompt, then, when old route, vehicle and startPoint all exist,
     * queues a copy of the old route starting at the current point.
     */
    public final void reroute(RouteLeg routeState) {
        if(RouteJobIntentService.isActive()) {
            ANNOUNCE_STATE.lastName = null;
            ANNOUNCE_STATE.lastRouteId = -1;
            ANNOUNCE_STATE.closeAnnounced = false;
            ANNOUNCE_STATE.farAnnounced = false;
            ANNOUNCE_STATE.announced = false;
            ANNOUNCE_STATE.turnAnnounced = false;
            ANNOUNCE_STATE.aheadAnnounced = false;
            ANNOUNCE_STATE.preTurnAnnounced = false;
            ANNOUNCE_STATE.earlyAnnounced = false;
            ANNOUNCE_STATE.lateAnnounced = false;
            ANNOUNCE_STATE.finalAnnounced = false;

            final RouteRepository routeRepository = RouteRepository.getInstance2();
            final Route oldRoute = routeRepository.getRoute();
            final Vehicle vehicle = routeRepository.getVehicle();

            if(oldRoute != null && vehicle != null && routeState.startPoint != null) {
                final Route.Builder routeBuilder = new Route.Builder(oldRoute);
                final GeoPlace.Builder startBuilder = new GeoPlace.Builder(0);
                startBuilder.latLon = routeState.startPoint;
                routeBuilder.start = startBuilder.build();
                routeBuilder.preserveStart = false;
                final Route route = routeBuilder.build();

                // A heading of -1 means none and is passed to enqueueRoute as null.
                final Float startHeading = routeState.startHeading == -1.0f ?
                        null : routeState.startHeading;
                final Float endHeading = routeState.endHeading == -1.0f ?
                        null : routeState.endHeading;

                RouteJobIntentService.enqueueRoute(this, route, vehicle, startHeading, endHeading,
                        1, null);
            }
        }
    }

    /**
     * Attaches a nearby place, its signed distance and a derived time to an on-route state with
     * stepCount 0; any other state is returned as is.
     */
    public final RouteLeg withNearestPlace(RouteLeg routeState) {
        if(routeState.routeId != 0) {
            return routeState;
        }

        if(routeState.stepCount != 0) {
            return routeState;
        }

        GeoPlace geoPlace;
        boolean isCurrentPlace;

        // A fresh POI lookup runs only while startHeading is positive, the cached place is at
        // least MapConstants.TIMEOUT_LONG_MS old, and midPlacemark and startPoint exist; otherwise
        // the cached Application place is used. The cache time is read under geoPlaceLock.
        if(routeState.startHeading > 0.0f) {
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            final long geoPlaceTime;

            synchronized(Application.geoPlaceLock) {
                geoPlaceTime = Application.currentGeoPlaceTime;
            }

            if(elapsedRealtime - geoPlaceTime >= MapConstants.TIMEOUT_LONG_MS) {
                geoPlace = null;

                final LatLon startPoint = routeState.startPoint;

                if(routeState.midPlacemark != null && startPoint != null) {
                    final double[] northEast = new double[2];
                    final double[] southWest = new double[2];

                    // Corners lie 1100 m away at 45 and 225 degrees, giving a box about 778 m
                    // (1100 / √2) to each side of startPoint.
                    GeoUtils.destinationPoint(startPoint.latitude,
                            startPoint.longitude, 45.0f, 1100.0f, northEast);
                    GeoUtils.destinationPoint(startPoint.latitude,
                            startPoint.longitude, 225.0f, 1100.0f, southWest);

                    final LatLon southWestPoint = new LatLon(southWest[0], southWest[1]);
                    final LatLon northEastPoint = new LatLon(northEast[0], northEast[1]);

                    new LatLonBounds(southWestPoint, northEastPoint);

                    final Uri uri = PoiContract.CONTENT_URI.buildUpon().
                            appendPath("in_bounds").
                            appendQueryParameter("PARAM_LAT",
                                    Double.toString(startPoint.latitude)).
                            appendQueryParameter("PARAM_LON",
                                    Double.toString(startPoint.longitude)).
                            appendQueryParameter("PARAM_SOUTH",
                                    Double.toString(southWestPoint.latitude)).
                            appendQueryParameter("PARAM_WEST",
                                    Double.toString(southWestPoint.longitude)).
                            appendQueryParameter("PARAM_NORTH",
                                    Double.toString(northEastPoint.latitude)).
                            appendQueryParameter("PARAM_EAST",
                                    Double.toString(northEastPoint.longitude)).
                            appendQueryParameter("PARAM_LIMIT", "1").build();

                    // Asks for at most one row, filtered by two column values; a found place
                    // without details but with a poiId also starts a POI detail query.
                    final Cursor cursor = getContentResolver().query(uri,
                            new String[]{"_data1", "_data2", "_data15", "_data3"},
                            "_data23 = ? AND _data28 = ?",
                            new String[]{Integer.toString(10000001), "2"},
                            null);

                    if(cursor != null) {
                        try {
                            if(GpsUtils.moveToFirstSafely(cursor)) {
                                geoPlace = new GeoPlace.Builder(cursor).build();

                                if(geoPlace.details == null) {
                                    final String poiId = geoPlace.poiId;

                                    if(poiId != null) {
                                        PoiJobIntentService.startQueryPoiFromService(this,
                                                Long.parseLong(poiId));
                                    }
                                }
                            }
                        }
                        finally {
                            // Closed in finally so a failure while building the place still
                            // releases the cursor.
                            cursor.close();
                        }
                    }
                }

                if(geoPlace == null) {
                    geoPlace = Application.getCurrentGeoPlace();
                    isCurrentPlace = true;
                }
                else {
                    isCurrentPlace = false;
                }
            }
            else {
                geoPlace = Application.getCurrentGeoPlace();
                isCurrentPlace = true;
            }
        }
        else {
            geoPlace = Application.getCurrentGeoPlace();
            isCurrentPlace = true;
        }

        // Runs at most twice: once for a looked-up place, once more for the current place that can
        // replace it. A null place ends the loop and the state comes back unchanged.
        while(geoPlace != null) {
            final LatLon startPoint = routeState.startPoint;

            if(startPoint == null) {
                return routeState;
            }

            final float[] results = new float[2];
            final LatLon placePoint = geoPlace.latLon;

            // results[0] receives the distance in metres and results[1] the initial bearing from
            // startPoint to the place.
            Location.distanceBetween(startPoint.latitude,
                    startPoint.longitude,
                    placePoint.latitude, placePoint.longitude,
                    results);

            // hdg2 to hdg1 spans 90 degrees either side of that bearing; outsideBounds is true
            // when endHeading lies outside it, that is, the place is behind. With headings in
            // 0..360, hdg2 > hdg1 means the window wraps: bearing 10 gives 280..360 plus 0..100,
            // so heading 350 is inside and 180 outside.
            final float hdg1 = GeoUtils.normalizeDegrees(results[1] + 90.0f);
            final float hdg2 = GeoUtils.normalizeDegrees(results[1] - 90.0f);
            final float heading = routeState.endHeading;
            final boolean outsideBounds;

            if(hdg2 > hdg1) {
                outsideBounds = !(heading >= hdg2 && heading < 360.0f) &&
                        !(heading <= hdg1 && heading >= 0.0f);
            }
            else {
                outsideBounds = !(heading >= hdg2 && heading <= hdg1);
            }

            // a looked-up place that lies ahead is replaced by the current one
            if(!outsideBounds && !isCurrentPlace) {
                geoPlace = Application.getCurrentGeoPlace();
                isCurrentPlace = true;

                continue;
            }

            // A place behind gets a negative distance, so 800 m behind becomes -800; the time
            // field is that distance divided by startHeading and by 60.
            final double distanceFromRoute = outsideBounds ? results[0] * -1.0f : results[0];
            final float speed = routeState.startHeading;

            final RouteLeg result = new RouteLeg(routeState.routeId, routeState.name, routeState.startPoint,
                    speed, routeState.endHeading, routeState.startType,
                    routeState.endType, routeState.endPoint, routeState.length, routeState.duration,
                    routeState.midPoint, routeState.fromName, routeState.toName, routeState.stepCount,
                    routeState.firstPlacemark, routeState.distance, routeState.time,
                    routeState.secondPlacemark, routeState.leadDistance, routeState.leadTime,
                    routeState.leadPlacemark, routeState.tailDistance, routeState.tailTime,
                    routeState.tailPlacemark, routeState.midDistance, routeState.midTime,
                    routeState.midPlacemark, geoPlace,
                    distanceFromRoute / speed / 60.0, distanceFromRoute,
                    routeState.label, routeState.timestamp);

            // A current place 1300 m or more away is returned without touching the cache; a
            // looked-up place, or a current one nearer than 1300 m, is stored with a new
            // timestamp, which holds off the next lookup for TIMEOUT_LONG_MS.
            if(isCurrentPlace && !(results[0] < 1300.0f)) {
                return result;
            }

            Application.setCurrentGeoPlace(geoPlace, SystemClock.elapsedRealtime());

            return result;
        }

        return routeState;
    }

    /**
     * Builds the prompt text for the first placemark, or "" when there is none. Zones here are not
     * scaled by notify-earlier, so a prompt triggered at 700 in the widened 750 mid zone is worded
     * as a far-zone prompt.
     */
    public final String buildAnnouncement(RouteLeg routeState, boolean isMetric, boolean split) {
        final Placemark placemark = routeState.firstPlacemark;

        if(placemark == null) {
            return "";
        }

        final double NEAR_DISTANCE = isMetric ? 150.0 : MapConstants.FEET_500_METERS;
        final double MID_DISTANCE = isMetric ? 500.0 : MapConstants.QUARTER_MILE_METERS;
        final double FAR_DISTANCE = isMetric ? 2000.0 : MapConstants.MILE_METERS;
        final double FINAL_DISTANCE = isMetric ? 4000.0 : MapConstants.TWO_MILES_METERS;

        final double distance = routeState.time;
        final String range = formatDistance(this, distance, isMetric);
        final int type = placemark.type;

        String turnInfo;

        // Beyond the near zone, type 12 uses the place name unless the place is missing or its
        // name matches Checksums.pattern, which both fall back to one fixed string.
        if(type == 12 && distance > NEAR_DISTANCE) {
            final GeoPlace geoPlace = placemark.geoPlace;

            if(geoPlace != null) {
                final String state = geoPlace.getName();

                if(!Checksums.pattern.matcher(state).matches()) {
                    turnInfo = getString(2132018815, state);
                }
                else {
                    turnInfo = getString(2132018814);
                }
            }
            else {
                turnInfo = getString(2132018814);
            }
        }
        else if((type == 9 || (type >= 90000 && type <= 90010)) && distance > NEAR_DISTANCE) {
            switch(type) {
                case 90008:
                case 90009:
                case 90010:
                    turnInfo = getString(2132018882);

                    break;
                default:
                    turnInfo = getString(2132018797);

                    break;
            }
        }
        else {
            // Every other case, including any type within the near zone, uses the placemark's
            // instruction text with split passed through.
            turnInfo = GpsUtils.buildInstructionText(this, placemark, split, SettingsPrefs.isShowBigHighwayShields(this)).
                    toString();
        }

        final int laneInfoTotal = placemark.laneInfoTotal;

        // Lane hints apply within FAR_DISTANCE when lane info exists. The count is end - start +
        // 1; lanes starting at 1 take one resource, lanes ending at the total another, middle
        // lanes a third. Total 4, start 3, end 4 gives count 2 and the second; 1 to 4 takes the
        // first, as that is checked first.
        if(laneInfoTotal > 0 && distance <= FAR_DISTANCE) {
            final int laneInfoEnd = placemark.laneInfoEnd;
            final int laneInfoStart = placemark.laneInfoStart;
            final int laneInfoWidth = laneInfoEnd - laneInfoStart + 1;

            if(laneInfoStart == 1) {
                turnInfo = getResources().getQuantityString(2131886091, laneInfoWidth,
                        turnInfo, laneInfoWidth);
            }
            else if(laneInfoEnd == laneInfoTotal) {
                turnInfo = getResources().getQuantityString(2131886092, laneInfoWidth,
                        turnInfo, laneInfoWidth);
            }
            else {
                turnInfo = getResources().getQuantityString(2131886090, laneInfoWidth,
                        turnInfo, laneInfoWidth);
            }
        }

        String info;

        // The near zone wraps the text in one resource; farther zones lead with the formatDistance
        // text and the decapitalized instruction.
        if(distance <= NEAR_DISTANCE) {
            info = getString(2132018772, turnInfo);
        }
        else {
            final boolean highway;

            // Types 1000 and 1003–1008 share one wording across the mid and far zones, while other
            // types get a separate wording for each.
            switch(placemark.type) {
                case 1000:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                    highway = true;

                    break;
                default:
                    highway = false;

                    break;
            }

            if(distance <= MID_DISTANCE) {
                if(highway) {
                    info = getString(2132018777, range, GpsUtils.decapitalize(turnInfo));
                }
                else {
                    info = getString(2132018778, range, GpsUtils.decapitalize(turnInfo));
                }
            }
            else if(distance <= FAR_DISTANCE) {
                if(highway) {
                    info = getString(2132018777, range, GpsUtils.decapitalize(turnInfo));
                }
                else {
                    info = getString(2132018776, range, GpsUtils.decapitalize(turnInfo));
                }
            }
            else if(distance <= FINAL_DISTANCE) {
                info = getString(2132018770, range, GpsUtils.decapitalize(turnInfo));
            }
            else {
                info = getString(2132018771, range, GpsUtils.decapitalize(turnInfo));
            }
        }

        // Within the mid zone, a following maneuver that isWithinRange accepts is appended, its
        // instruction wrapped in the near-zone resource and decapitalized.
        if(distance <= MID_DISTANCE && isWithinRange(routeState, isMetric)) {
            final Placemark nextPlacemark = routeState.secondPlacemark;

            if(nextPlacemark != null) {
                return getString(2132018773,
                        info,
                        GpsUtils.decapitalize(
                                getString(2132018772,
                                        GpsUtils.buildInstructionText(this, nextPlacemark, split, SettingsPrefs.isShowBigHighwayShields(this)).
                                                toString())));
            }
        }

        return info;
    }

    /**
     * Reads three thresholds from settings, asks RouteRepository for a steep segment on the given
     * route shape and broadcasts the result with a grade-info marker. The finally block clears
     * mRunning under lock on every exit, including the no-route return and any exception.
     */
    public final void fetchGradeInfo(long rteshpId) {
        try {
            final RouteRepository routeRepository = RouteRepository.getInstance2();

            if(!routeRepository.hasRoute()) {
                return;
            }

            // Unreadable or unparsable settings keep the literal defaults: 6500 for the distance,
            // 6 percent and 1600 for the run.
            double distanceFromFinish = 6500.0;

            try {
                final String value = GpsUtils.getAppPreferences(this).getString(
                        "PREFS_STEEP_GRADE_CHECK_DISTANCE_THRESHOLD",
                        SettingsFragment.DEFAULT_STEEP_CHECK_DISTANCE);
                distanceFromFinish = Double.parseDouble(value);
            }
            catch(NumberFormatException | ClassCastException | NullPointerException ignored) {
            }

            final SharedPreferences preferences = GpsUtils.getAppPreferences(this);
            int gradePercent = 6;

            try {
                final String value = preferences.getString("PREFS_STEEP_GRADE_THRESHOLD",
                        SettingsFragment.DEFAULT_GRADE_THRESHOLD);
                // The grade setting is an integer percent, so "8" becomes 0.08, while "6.5" fails
                // to parse and keeps 6, that is 0.06.
                gradePercent = Integer.parseInt(value);
            }
            catch(NumberFormatException | ClassCastException | NullPointerException ignored) {
            }

            final double gradeThreshold = gradePercent / 100.0;
            double runThreshold = 1600.0;

            try {
                final String value = GpsUtils.getAppPreferences(this).getString(
                        "PREFS_STEEP_GRADE_RUN_DISTANCE_THRESHOLD",
                        SettingsFragment.DEFAULT_STEEP_RUN_DISTANCE);
                runThreshold = Double.parseDouble(value);
            }
            catch(NumberFormatException | ClassCastException | NullPointerException ignored) {
            }

            final GradeInfo gradeInfo = routeRepository.findGradeSegment(rteshpId,
                    distanceFromFinish, gradeThreshold, runThreshold);

            // The boolean extra lets route-update listeners tell a grade result from a nav-info
            // broadcast sent on the same action.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service").
                            putExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_is_grade_info", true).
                            putExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_grade_info", gradeInfo));
        }
        finally {
            synchronized(lock) {
                mRunning = false;
            }
        }
    }
}
