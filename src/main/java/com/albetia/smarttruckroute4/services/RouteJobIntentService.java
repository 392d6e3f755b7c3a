/*
 * Runs route work in the background as a JobIntentService. enqueueRoute packs a route, a vehicle
 * and an optional speed, heading, hint and exception count into an intent. onHandleWork then sends
 * it, by action, to a full calculation, a hint recalculation, an entrance lookup, a preview or an
 * alternate-route switch. Each path drives the shared RouteRepository singleton and reports
 * through local broadcasts on ACTION_CALCULATE_ROUTE, each tagged with an event code. Two static
 * flags link callers and jobs: queued turns a running stage's result into -1 once newer work is
 * flagged, and cancelled drops new and pending jobs while a hint recalculation or switch runs.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import app.map.CrashReporter;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.GeoPlaceEntrances;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.RouteEntrance;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;

import app.route.RouteRepository;
import app.route.Placemark;

import app.settings.SettingsPrefs;
import app.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

import app.location.service.RequestCallback;

import app.map.util.MapConstants;
import app.map.util.GpsUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import static java.util.Collections.unmodifiableList;

public class RouteJobIntentService extends JobIntentService {
    /**
     * Each flag has its own monitor: queueLock guards queued and cancelLock guards cancelled. Both
     * are public and static, so every instance and any other class in the process share them.
     */
    public static final Object queueLock = new Object();
    public static final Object cancelLock = new Object();
    /**
     * When true, each calculation stage that checks isQueued after a repository call replaces its
     * return code with -1 and skips the later stages. A create-route job that has both a route and
     * a vehicle clears it when the job starts.
     */
    public static boolean queued;
    /**
     * True while calculateRouteForHint or switchToAltRoute runs. During that time isActive returns
     * false, so enqueueRoute adds nothing and onHandleWork skips every job it takes. Both methods
     * clear it on the normal path and on the exception path.
     */
    public static boolean cancelled;

    /**
     * Only raises the flag and enqueues nothing. Any stage of a running calculation that reads
     * isQueued after this call reports -1 instead of its own result.
     */
    public static void setQueued() {
        synchronized (queueLock) {
            queued = true;
        }
    }

    /**
     * Active means not cancelled. The flag is read under cancelLock so the value written by
     * another worker or caller thread is seen.
     */
    public static boolean isActive() {
        synchronized (cancelLock) {
            return !cancelled;
        }
    }

    public static boolean isQueued() {
        synchronized (queueLock) {
            return queued;
        }
    }

    /**
     * Builds an ACTION_CREATE_ROUTE intent and enqueues it. Each boxed argument becomes an extra
     * only when it is non-null, so onHandleWork can use hasExtra to tell an absent value from
     * zero. While isActive is false the request is dropped without any broadcast. The application
     * context is used for both the intent and the enqueue call.
     */
    public static void enqueueRoute(final Context context,
                                    final Route route,
                                    final Vehicle vehicle,
                                    final Float originalSpeed,
                                    final Float originalHeading,
                                    final Integer originalHint,
                                    final Integer originalExceptionCount) {
        if (isActive()) {
            final Context applicationContext = context.getApplicationContext();
            final Intent intent = new Intent(applicationContext, RouteJobIntentService.class).setAction(ACTION_CREATE_ROUTE).putExtra(EXTRA_PARAM_ROUTE, route).putExtra(EXTRA_PARAM_VEHICLE, vehicle);
            if (originalSpeed != null) {
                intent.putExtra(EXTRA_PARAM_SPEED, originalSpeed.floatValue());
            }
            if (originalHeading != null) {
                intent.putExtra(EXTRA_PARAM_HEADING, originalHeading.floatValue());
            }
            if (originalHint != null) {
                intent.putExtra(EXTRA_PARAM_HINT, originalHint.intValue());
            }
            if (originalExceptionCount != null) {
                intent.putExtra(EXTRA_PARAM_EXCEPTION_COUNT, originalExceptionCount.intValue());
            }
            // job id
            enqueueWork(applicationContext, RouteJobIntentService.class, 2147470647, intent);
        }
    }

    /**
     * ACTION_CALCULATE_ROUTE is the action of every result broadcast. The other ACTION_ constants
     * are job actions that onHandleWork dispatches on, and enqueueRoute in this class sets only
     * ACTION_CREATE_ROUTE.
     */
    private static final String ACTION_CALCULATE_ROUTE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service";

    private static final String ACTION_CREATE_ROUTE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.action.create_route";
    private static final String ACTION_CREATE_ROUTE_STAGE_2 = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.action.create_route_stage_2";
    private static final String ACTION_ROUTE_PREVIEW = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.action.route_preview";
    private static final String ACTION_SWITCH_TO_ALT_ROUTE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.action.switch_to_alt_route";

    /**
     * EXTRA_PARAM_ keys carry the inputs into a job.
     */
    private static final String EXTRA_PARAM_ROUTE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.param_route";
    private static final String EXTRA_PARAM_VEHICLE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.param_vehicle";
    private static final String EXTRA_PARAM_SPEED = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.param_speed";
    private static final String EXTRA_PARAM_HEADING = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.param_heading";
    private static final String EXTRA_PARAM_HINT = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.param_hint";
    private static final String EXTRA_PARAM_EXCEPTION_COUNT = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.param_exception_count";

    /**
     * ORIG_EXTRA_ keys echo inputs and derived data back on result broadcasts. The two country
     * keys are added only when the country string is non-empty.
     */
    private static final String ORIG_EXTRA_START_COUNTRY = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.starting_country";
    private static final String ORIG_EXTRA_END_COUNTRY = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.ending_country";
    private static final String ORIG_EXTRA_ROUTE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route";
    private static final String ORIG_EXTRA_VEHICLE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_vehicle";
    private static final String ORIG_EXTRA_SPEED = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_speed";
    private static final String ORIG_EXTRA_HEADING = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_heading";
    private static final String ORIG_EXTRA_HINT = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_hint";
    private static final String ORIG_EXTRA_EXCEPTION_COUNT = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_exception_count";


    /**
     * EXTRA_INTENT_EVENT holds one of the EVENT_ codes below and tells which kind of broadcast
     * this is. The remaining keys carry the payload of particular events.
     */
    private static final String EXTRA_INTENT_EVENT = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_event";
    private static final String EXTRA_CALCULATE_CODE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_code";
    private static final String EXTRA_CALCULATE_HINT = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_hint";
    private static final String EXTRA_CALCULATE_ROUTE_BOUNDS = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_bounds";
    private static final String EXTRA_CALCULATE_ROUTE_TYPE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_type";
    private static final String EXTRA_RESULTS_DISTANCE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_results_distance";
    private static final String EXTRA_RESULTS_TIME = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_results_time";
    private static final String EXTRA_ROUTE_ENTRANCES = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.route_entrances";
    private static final String EXTRA_ROUTE_ENTRANCES_BUNDLE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.route_entrances_bundle";

    /**
     * Each result broadcast carries exactly one of these codes. The values are not contiguous: 9
     * is followed by 16.
     */
    private static final int EVENT_CALCULATE_ROUTE_PROGRESS = 3;
    private static final int EVENT_CALCULATE_ROUTE_BUILDING = 4;
    private static final int EVENT_CALCULATE_ROUTE_FINISHED = 5;
    private static final int EVENT_CALCULATE_ROUTE_FOR_HINT_STARTING = 6;
    private static final int EVENT_CALCULATE_ROUTE_FOR_HINT_FINISHED = 7;
    private static final int EVENT_ROUTE_PREVIEW_FINISHED = 8;
    private static final int EVENT_ROUTE_ENTRANCES_PENDING = 9;
    private static final int EVENT_ROUTE_ENTRANCES_FOUND = 16;

    /**
     * Runs on the JobIntentService worker thread and skips the whole job while isActive is false.
     * A BadParcelableException from the dispatched work is written to a crash report and the job
     * then ends normally. Any other exception propagates.
     */
    @Override
    public final void onHandleWork(final Intent intent) {
        if (isActive()) {
            try {
                final String action = intent.getAction();
                if (ACTION_CREATE_ROUTE.equals(action)) {
                    // A create-route job missing its route or vehicle does nothing at all. It does
                    // not even clear queued.
                    final Route route = GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_ROUTE, Route.class);
                    final Vehicle vehicle = GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_VEHICLE, Vehicle.class);
                    if (route != null && vehicle != null) {
                        // The hasExtra check turns a missing extra into null instead of the
                        // default 0, matching enqueueRoute, which wrote only non-null values. For
                        // example, a stored heading of 0.0 stays 0.0, while no stored heading
                        // becomes null.
                        final Float originalSpeed =
                                intent.hasExtra(EXTRA_PARAM_SPEED)
                                        ? intent.getFloatExtra(EXTRA_PARAM_SPEED, 0.f)
                                        : null;
                        final Float originalHeading =
                                intent.hasExtra(EXTRA_PARAM_HEADING)
                                        ? intent.getFloatExtra(EXTRA_PARAM_HEADING, 0.f)
                                        : null;
                        final Integer originalHint =
                                intent.hasExtra(EXTRA_PARAM_HINT)
                                        ? intent.getIntExtra(EXTRA_PARAM_HINT, 0)
                                        : null;
                        final Integer originalExceptionCount =
                                intent.hasExtra(EXTRA_PARAM_EXCEPTION_COUNT)
                                        ? intent.getIntExtra(EXTRA_PARAM_EXCEPTION_COUNT, 0)
                                        : null;
                        // Clearing queued marks this job as the newest request. A later setQueued
                        // call will again make its stages report -1.
                        synchronized (queueLock) {
                            queued = false;
                        }
                        // Hints 1 through 7 go to calculateRouteForHint. A null hint or any other
                        // value, for example 9, takes the full calculateRoute path.
                        if (originalHint != null && (originalHint == 1
                                || originalHint == 2
                                || originalHint == 3
                                || originalHint == 4
                                || originalHint == 5
                                || originalHint == 6
                                || originalHint == 7)) {
                            // Hint 1 is dropped with no broadcast when less than TIMEOUT_SHORT_MS
                            // has passed since the place timestamp. calculateRouteForHint sets
                            // that timestamp to the current time after hint 1 and to 0 after other
                            // hints, and calculateRoute also sets it to 0. So hint 1 finishing at
                            // time T blocks another hint 1 until T plus TIMEOUT_SHORT_MS.
                            if (originalHint != 1
                                    || SystemClock.elapsedRealtime() - Application.getPlaceTimestamp() >= MapConstants.TIMEOUT_SHORT_MS /* hint 1 is ignored until the minimum interval since the last one has passed */) {
                                // cancelled is raised before the work starts, so enqueueRoute and
                                // onHandleWork drop other route jobs until calculateRouteForHint
                                // lowers it.
                                synchronized (cancelLock) {
                                    cancelled = true;
                                }
                                calculateRouteForHint(route,
                                        vehicle,
                                        originalSpeed,
                                        originalHeading,
                                        originalHint);
                            }
                        } else {
                            calculateRoute(route,
                                    vehicle,
                                    originalSpeed,
                                    originalHeading,
                                    originalHint,
                                    originalExceptionCount);
                        }
                    }
                } else if (ACTION_CREATE_ROUTE_STAGE_2.equals(action)) {
                    // Stage 2 needs both route and vehicle. It matches them against the entrance
                    // rows stored in the repository database.
                    final Route route = GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_ROUTE, Route.class);
                    final Vehicle vehicle = GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_VEHICLE, Vehicle.class);
                    if (route != null && vehicle != null) {
                        sendRouteEntrances(route, vehicle);
                    }
                } else if (ACTION_ROUTE_PREVIEW.equals(action)) {
                    // A preview needs only the route. The vehicle is passed on even when it is
                    // null.
                    final Route route = GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_ROUTE, Route.class);
                    if (route != null) {
                        previewRoute(route, GpsUtils.getParcelableExtraTyped(intent, EXTRA_PARAM_VEHICLE, Vehicle.class));
                    }
                } else if (ACTION_SWITCH_TO_ALT_ROUTE.equals(action)) {
                    // The switch reads no extras.
                    switchToAltRoute();
                }
            } catch (BadParcelableException crash) {
                // Device info is collected before the stack trace is written. The exception is not
                // rethrown.
                final CrashReporter crashReporter = new CrashReporter(RouteJobIntentService.this);
                crashReporter.collectDeviceInfo();
                crashReporter.writeStackTrace(true, crash);
            }
        }
    }

    /**
     * Full calculation. It strips chosen entrance coordinates unless the hint is 9 and queues
     * history updates for each via point and the end. It then runs requestRouteSync,
     * loadRouteFromFile and rebuildRouteTables in turn, each only if the previous one returned 0
     * and nothing newer is queued. PROGRESS is broadcast before the load and BUILDING before the
     * rebuild. FINISHED is always sent, on success or exception, with the final code and the
     * possibly rebuilt route. The code is -1 when aborted, 8 when offline, otherwise the
     * repository's value.
     */
    public final void calculateRoute(Route route,
                                     final Vehicle vehicle,
                                     final Float originalSpeed,
                                     final Float originalHeading,
                                     final Integer originalHint,
                                     final Integer originalExceptionCount) {
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // These three values are taken from the route as passed in, before it is rebuilt below,
        // and go into the RequestCallback.
        final int originalRouteType = route.type;
        // Any nonzero hazMatClassFlag counts as hazmat: 0 gives false, 3 gives true.
        final boolean hazMatFlag = vehicle.hazMatClassFlag != 0;
        final boolean hasVia = route.hasVia();
        // Starts at -1, so an exception thrown before the first stage returns is reported as -1.
        int returnCode = -1;
        String startCountry = null;
        String endCountry = null;
        try {
            // When offline, the code is 8 and nothing else runs: no history update and no
            // repository call. FINISHED is still sent below.
            if (GpsUtils.isOffline(this)) {
                returnCode = 8;
            } else {
                if (route.hasVia()) {
                    final Route.Builder builder = new Route.Builder(route);
                    final List<GeoPlace> via = unmodifiableList(route.via);
                    final List<GeoPlace> viaList = new ArrayList<>(via.size());
                    // Each via point loses its destinationCoordinates unless the hint is 9. Every
                    // via point, changed or not, is queued for a history update in route order.
                    for (GeoPlace geoPlace : via) {
                        // hint 9 keeps the destination coordinates
                        if ((originalHint == null || originalHint != 9)
                                && geoPlace.destinationCoordinates != null) {
                            final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(geoPlace);
                            placeBuilder.destinationCoordinates = null;
                            geoPlace = placeBuilder.build();
                        }
                        viaList.add(geoPlace);
                        GeoPlacesJobIntentService.enqueueUpdateHistory(RouteJobIntentService.this, geoPlace, null);
                    }
                    // Copying into a new ArrayList gives the builder its own mutable list instead
                    // of the unmodifiable view.
                    builder.via = new ArrayList<>(viaList);
                    route = builder.build();
                }
                // The end place follows the same rule. With a null hint and an end entrance set,
                // the entrance is cleared; with hint 9 it is kept.
                if ((originalHint == null || originalHint != 9)
                        && route.end.destinationCoordinates != null) {
                    final Route.Builder builder = new Route.Builder(route);
                    final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(route.end);
                    placeBuilder.destinationCoordinates = null;
                    builder.end = placeBuilder.build();
                    route = builder.build();
                }
                // The end is queued for history after all via points, using the possibly stripped
                // copy.
                GeoPlacesJobIntentService.enqueueUpdateHistory(RouteJobIntentService.this, route.end, null);
                // A one-element mutable holder handed to RequestCallback. This method never reads
                // it.
                final boolean[] result = {true};
                final RouteRepository repository = RouteRepository.getInstance2();
                final String tag = SettingsFragment.TAG;
                // Blocks until the request completes. A returned 0 is treated as success by the
                // checks below. Unlike the hint path, it passes the exception count and a
                // callback, with a null autoRemoveVia argument.
                returnCode = repository.requestRouteSync(route,
                        vehicle,
                        originalSpeed,
                        originalHeading,
                        originalHint,
                        originalExceptionCount,
                        null,
                        SettingsPrefs.isUseEntrances(this),
                        new RequestCallback(broadcaster, hazMatFlag, originalRouteType, hasVia, result));
                // If setQueued was called during the request, the result is dropped as -1 and no
                // later stage runs. The same check follows each stage.
                if (isQueued()) {
                    returnCode = -1;
                } else if (returnCode == 0) {
                    // The bounds cover only the start, the end and every via point, not the
                    // computed geometry. For example, start (1,1) and end (3,2) give the box from
                    // (1,1) to (3,2).
                    final LatLonBounds.Builder ARVABBuilder = new LatLonBounds.Builder();
                    ARVABBuilder.includeLatLon(route.start.latLon);
                    ARVABBuilder.includeLatLon(route.end.latLon);
                    if (route.hasVia()) {
                        for (GeoPlace geoPlace : unmodifiableList(route.via)) {
                            ARVABBuilder.includeLatLon(geoPlace.latLon);
                        }
                    }
                    broadcaster.sendBroadcast(new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_CALCULATE_ROUTE_PROGRESS).putExtra(EXTRA_CALCULATE_ROUTE_BOUNDS, ARVABBuilder.build()));
                    returnCode = repository.loadRouteFromFile();
                    if (isQueued()) {
                        returnCode = -1;
                    } else if (returnCode == 0) {
                        // BUILDING is announced just before the route tables are rebuilt.
                        broadcaster.sendBroadcast(new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_CALCULATE_ROUTE_BUILDING));
                        returnCode = repository.rebuildRouteTables();
                        if (isQueued()) {
                            returnCode = -1;
                        } else if (returnCode == 0) {
                            // The start country comes from placemark 0 and the end country from
                            // the last placemark. Both are set only when both placemarks load.
                            // Otherwise both stay null and their extras are omitted.
                            final Placemark lastPlacemark = repository.getLastPlacemark();
                            if (lastPlacemark != null) {
                                final Placemark placemark = repository.loadPlacemark(0, false);
                                if (placemark != null) {
                                    startCountry = placemark.country;
                                    endCountry = lastPlacemark.country;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            // On any exception, the place state is reset just as on the normal path, and a 0
            // becomes -1 so a partly finished run is not reported as success.
            Application.setCurrentGeoPlace(null, 0L);
            Application.setPlaceTimestamp(0L);
            if (returnCode == 0) {
                returnCode = -1;
            }
            // Builds the same FINISHED intent as the normal path below. Keep both in step when
            // adding extras.
            final Intent intent = new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_CALCULATE_ROUTE_FINISHED).putExtra(EXTRA_CALCULATE_CODE, returnCode).putExtra(ORIG_EXTRA_ROUTE, route).putExtra(ORIG_EXTRA_VEHICLE, vehicle);
            if (!TextUtils.isEmpty(startCountry)) {
                intent.putExtra(ORIG_EXTRA_START_COUNTRY, startCountry);
            }
            if (!TextUtils.isEmpty(endCountry)) {
                intent.putExtra(ORIG_EXTRA_END_COUNTRY, endCountry);
            }
            if (originalSpeed != null) {
                intent.putExtra(ORIG_EXTRA_SPEED, originalSpeed.floatValue());
            }
            if (originalHeading != null) {
                intent.putExtra(ORIG_EXTRA_HEADING, originalHeading.floatValue());
            }
            if (originalHint != null) {
                intent.putExtra(ORIG_EXTRA_HINT, originalHint);
            }
            if (originalExceptionCount != null) {
                intent.putExtra(ORIG_EXTRA_EXCEPTION_COUNT, originalExceptionCount);
            }
            broadcaster.sendBroadcast(intent);
            // The failure was already reported with the last known returnCode, or -1 in place of
            // success. Rethrowing still lets the job framework see it.
            throw throwable;
        }
        // Clearing the place and its timestamp to 0 lets the next hint 1 pass the interval check
        // in onHandleWork.
        Application.setCurrentGeoPlace(null, 0L);
        Application.setPlaceTimestamp(0L);
        // FINISHED carries the code, the route after stripping, the vehicle, the countries when
        // known, and every optional input that was present.
        final Intent intent = new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_CALCULATE_ROUTE_FINISHED).putExtra(EXTRA_CALCULATE_CODE, returnCode).putExtra(ORIG_EXTRA_ROUTE, route).putExtra(ORIG_EXTRA_VEHICLE, vehicle);
        if (!TextUtils.isEmpty(startCountry)) {
            intent.putExtra(ORIG_EXTRA_START_COUNTRY, startCountry);
        }
        if (!TextUtils.isEmpty(endCountry)) {
            intent.putExtra(ORIG_EXTRA_END_COUNTRY, endCountry);
        }
        if (originalSpeed != null) {
            intent.putExtra(ORIG_EXTRA_SPEED, originalSpeed.floatValue());
        }
        if (originalHeading != null) {
            intent.putExtra(ORIG_EXTRA_HEADING, originalHeading.floatValue());
        }
        if (originalHint != null) {
            intent.putExtra(ORIG_EXTRA_HINT, originalHint);
        }
        if (originalExceptionCount != null) {
            intent.putExtra(ORIG_EXTRA_EXCEPTION_COUNT, originalExceptionCount);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Recalculates for a hint. It first broadcasts FOR_HINT_STARTING with the hint and route type,
     * then runs the same three repository stages with autoRemoveVia from settings and no callback.
     * Unlike calculateRoute, it uses the route as given: no stripping of entrance coordinates, no
     * history updates, no offline check and no PROGRESS or BUILDING events. It always clears
     * cancelled and sends FOR_HINT_FINISHED, including on an exception.
     */
    public final void calculateRouteForHint(final Route route, final Vehicle vehicle, final Float originalSpeed, final Float originalHeading, final Integer originalHint) {
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        int returnCode = -1;
        try {
            broadcaster.sendBroadcast(new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_CALCULATE_ROUTE_FOR_HINT_STARTING).putExtra(EXTRA_CALCULATE_HINT, originalHint).putExtra(EXTRA_CALCULATE_ROUTE_TYPE, route.type));
            final RouteRepository repository = RouteRepository.getInstance2();
            // showAlternate controls both steps: prepareAlternateRoutes before the request, and
            // refreshCacheIfStale after a successful rebuild.
            if (route.showAlternate) {
                repository.prepareAlternateRoutes();
            }
            final Boolean autoRemoveVia = SettingsPrefs.isAutoRemoveVia(RouteJobIntentService.this);
            final String tag = SettingsFragment.TAG;
            final boolean useEntrances = SettingsPrefs.isUseEntrances(this);
            // Passes a null exception count and a null callback. The result is known only through
            // the return code.
            returnCode = repository.requestRouteSync(route,
                    vehicle,
                    originalSpeed,
                    originalHeading,
                    originalHint,
                    null,
                    autoRemoveVia,
                    useEntrances,
                    null);
            // A newer request flagged with setQueued turns the result into -1 and stops the
            // remaining stages.
            if (isQueued()) {
                returnCode = -1;
            } else if (returnCode == 0) {
                returnCode = repository.loadRouteFromFile();
                if (isQueued()) {
                    returnCode = -1;
                } else if (returnCode == 0) {
                    returnCode = repository.rebuildRouteTables();
                    if (isQueued()) {
                        returnCode = -1;
                    } else if (returnCode == 0 && route.showAlternate) {
                        repository.refreshCacheIfStale();
                    }
                }
            }
        } catch (Throwable throwable) {
            // Lowering cancelled here is what makes isActive true again. If it stayed raised,
            // every later enqueueRoute call and job would be dropped.
            synchronized (cancelLock) {
                cancelled = false;
            }
            // Hint 1 stamps the current time, which starts the TIMEOUT_SHORT_MS window checked in
            // onHandleWork. Any other hint resets the stamp to 0, so the next hint 1 passes at
            // once.
            if (originalHint == 1) {
                Application.setPlaceTimestamp(SystemClock.elapsedRealtime());
            } else {
                Application.setPlaceTimestamp(0L);
            }
            if (returnCode == 0) {
                returnCode = -1;
            }
            // A partly finished run reports -1. The hint travels in EXTRA_CALCULATE_HINT rather
            // than ORIG_EXTRA_HINT, and no exception count is sent.
            final Intent intent = new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_CALCULATE_ROUTE_FOR_HINT_FINISHED).putExtra(EXTRA_CALCULATE_CODE, returnCode).putExtra(EXTRA_CALCULATE_HINT, originalHint).putExtra(ORIG_EXTRA_ROUTE, route).putExtra(ORIG_EXTRA_VEHICLE, vehicle);
            if (originalSpeed != null) {
                intent.putExtra(ORIG_EXTRA_SPEED, originalSpeed.floatValue());
            }
            if (originalHeading != null) {
                intent.putExtra(ORIG_EXTRA_HEADING, originalHeading.floatValue());
            }
            broadcaster.sendBroadcast(intent);
            throw throwable;
        }
        // The normal path repeats the exception path's reset and broadcast, in the same order.
        synchronized (cancelLock) {
            cancelled = false;
        }
        if (originalHint == 1) {
            Application.setPlaceTimestamp(SystemClock.elapsedRealtime());
        } else {
            Application.setPlaceTimestamp(0L);
        }
        // Keep this intent in step with the one on the exception path.
        final Intent intent = new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_CALCULATE_ROUTE_FOR_HINT_FINISHED).putExtra(EXTRA_CALCULATE_CODE, returnCode).putExtra(EXTRA_CALCULATE_HINT, originalHint).putExtra(ORIG_EXTRA_ROUTE, route).putExtra(ORIG_EXTRA_VEHICLE, vehicle);
        if (originalSpeed != null) {
            intent.putExtra(ORIG_EXTRA_SPEED, originalSpeed.floatValue());
        }
        if (originalHeading != null) {
            intent.putExtra(ORIG_EXTRA_HEADING, originalHeading.floatValue());
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Loads every entrance row and groups the entrances for each via point and for the end place.
     * A row belongs to a place when its place coordinates equal either the place's
     * destinationCoordinates or its latLon. If any place has two or more entrances, it broadcasts
     * ENTRANCES_PENDING with the groups. Otherwise it gives each place that has an entrance its
     * first entrance as destinationCoordinates and broadcasts ENTRANCES_FOUND. With no rows, FOUND
     * carries the route unchanged.
     */
    public final void sendRouteEntrances(final Route route, final Vehicle vehicle) {
        final RouteRepository repository = RouteRepository.getInstance2();
        final ArrayList<RouteEntrance> loadedEntrances = new ArrayList<>();
        // A null selection returns every row. getColumnIndexOrThrow below throws if a named column
        // is absent, and nothing here catches that.
        final Cursor cursor = repository.dbHelper.getReadableDatabase()
                .query("route_entrances", new String[]{"_rdata2", "_rdata3", "_rdata18", "_rdata19", "_rdata20"}, null,
                        null, null, null, null);
        if (cursor != null) {
            try {
                // When moveToFirstSafely returns false, the entrance list stays empty and the
                // no-entrances branch runs.
                if (GpsUtils.moveToFirstSafely(cursor)) {
                    final int placeLatIndex = cursor.getColumnIndexOrThrow("_rdata2");
                    final int placeLonIndex = cursor.getColumnIndexOrThrow("_rdata3");
                    final int nameIndex = cursor.getColumnIndexOrThrow("_rdata18");
                    final int entranceLatIndex = cursor.getColumnIndexOrThrow("_rdata19");
                    final int entranceLonIndex = cursor.getColumnIndexOrThrow("_rdata20");
                    do {
                        // A NumberFormatException skips only the row being read. Earlier and later
                        // rows are still loaded.
                        try {
                            final String name = cursor.getString(nameIndex);
                            final LatLon placeLatLon = new LatLon(cursor.getDouble(placeLatIndex), cursor.getDouble(placeLonIndex));
                            final double entranceLat = cursor.getDouble(entranceLatIndex);
                            final LatLon entranceLatLon = new LatLon(entranceLat, cursor.getDouble(entranceLonIndex));
                            loadedEntrances.add(new RouteEntrance(name, placeLatLon, entranceLatLon));
                        } catch (NumberFormatException ignored) {
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed even when reading throws.
                cursor.close();
            }
        }
        final List<RouteEntrance> routeEntrances = unmodifiableList(loadedEntrances);
        if (!routeEntrances.isEmpty()) {
            final ArrayList<GeoPlaceEntrances> routeGeoPlaceEntrances = new ArrayList<>();
            boolean initialPromptPending = false;
            // Via points are grouped in route order and the end is appended last, so the list has
            // one entry per via point plus one.
            if (route.hasVia()) {
                for (GeoPlace geoPlace : unmodifiableList(route.via)) {
                    final GeoPlaceEntrances.Builder builder = new GeoPlaceEntrances.Builder(geoPlace);
                    for (RouteEntrance routeEntrance : routeEntrances) {
                        // LatLon.equals decides the match. A place can collect rows through its
                        // chosen entrance as well as through its own coordinates.
                        if (routeEntrance.placeLatLon.equals(geoPlace.destinationCoordinates) || routeEntrance.placeLatLon.equals(geoPlace.latLon)) {
                            builder.names.add(routeEntrance.name);
                            builder.entrances.add(routeEntrance.entranceLatLon);
                        }
                    }
                    final GeoPlaceEntrances geoPlaceEntrances = builder.build();
                    routeGeoPlaceEntrances.add(geoPlaceEntrances);
                    // The flag becomes true as soon as any place has at least two entrances. For
                    // example, via A with 1 and the end with 3 gives pending.
                    if (!initialPromptPending && geoPlaceEntrances.entrances.size() > 1) {
                        initialPromptPending = true;
                    }
                }
            }
            GeoPlace geoPlace = route.end;
            final GeoPlaceEntrances.Builder builder = new GeoPlaceEntrances.Builder(geoPlace);
            for (RouteEntrance routeEntrance : routeEntrances) {
                if (routeEntrance.placeLatLon.equals(geoPlace.destinationCoordinates) || routeEntrance.placeLatLon.equals(geoPlace.latLon)) {
                    builder.names.add(routeEntrance.name);
                    builder.entrances.add(routeEntrance.entranceLatLon);
                }
            }
            final GeoPlaceEntrances geoPlaceEntrances = builder.build();
            routeGeoPlaceEntrances.add(builder.build());
            if (!initialPromptPending && geoPlaceEntrances.entrances.size() > 1) {
                initialPromptPending = true;
            }
            // With a choice pending, the route is sent unchanged along with every group.
            if (initialPromptPending) {
                final Bundle bundle = new Bundle();
                bundle.putParcelable(ORIG_EXTRA_ROUTE, route);
                bundle.putParcelable(ORIG_EXTRA_VEHICLE, vehicle);
                bundle.putParcelableArrayList(EXTRA_ROUTE_ENTRANCES, routeGeoPlaceEntrances);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_ROUTE_ENTRANCES_PENDING).putExtra(EXTRA_ROUTE_ENTRANCES_BUNDLE, bundle));
            } else {
                // Here each group has zero or one entrance. The first group whose geoPlace equals
                // the end is used. If it has an entrance, a new route is built with that entrance
                // as the end's destinationCoordinates. break stops at the first equal group, even
                // when it has no entrances.
                Route updatedDestination = null;
                for (GeoPlaceEntrances geoPlaceEntrances2 : routeGeoPlaceEntrances) {
                    if (geoPlace.equals(geoPlaceEntrances2.geoPlace)) {
                        final List<LatLon> entrances = geoPlaceEntrances2.entrances;
                        if (entrances.size() > 0) {
                            final Route.Builder routeBuilder = new Route.Builder(route);
                            final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(geoPlace);
                            placeBuilder.destinationCoordinates = entrances.get(0);
                            routeBuilder.end = placeBuilder.build();
                            updatedDestination = routeBuilder.build();
                        }
                        break;
                    }
                }
                // updatedRoute starts as the route with the updated end, or null when the end did
                // not change.
                Route updatedRoute = updatedDestination;
                if (route.hasVia()) {
                    // Each via point takes the first entrance of its matching group, if any.
                    // replaceWaypoints records whether any of them changed. For example, via [A
                    // with 1 entrance, B with 0] becomes [A with entrance, B unchanged].
                    boolean replaceWaypoints = false;
                    final List<GeoPlace> replacements = new ArrayList<>();
                    for (GeoPlace geoPlace2 : unmodifiableList(route.via)) {
                        GeoPlace mostRecent = null;
                        for (GeoPlaceEntrances geoPlaceEntrances2 : routeGeoPlaceEntrances) {
                            if (geoPlace2.equals(geoPlaceEntrances2.geoPlace)) {
                                final List<LatLon> entrances = geoPlaceEntrances2.entrances;
                                if (entrances.size() > 0) {
                                    final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(geoPlace2);
                                    placeBuilder.destinationCoordinates = entrances.get(0);
                                    mostRecent = placeBuilder.build();
                                }
                                break;
                            }
                        }
                        if (mostRecent != null) {
                            replaceWaypoints = true;
                            replacements.add(mostRecent);
                        } else {
                            replacements.add(geoPlace2);
                        }
                    }
                    // Starting from the route with the updated end, when there is one, combines
                    // the end change and the via changes in one route.
                    if (replaceWaypoints) {
                        if (updatedDestination == null) {
                            updatedDestination = route;
                        }
                        final Route.Builder routeBuilder = new Route.Builder(updatedDestination);
                        routeBuilder.via = new ArrayList<>(replacements);
                        updatedRoute = routeBuilder.build();
                    }
                }
                final Bundle bundle = new Bundle();
                // Falls back to the original route when neither the end nor any via point changed.
                bundle.putParcelable(ORIG_EXTRA_ROUTE, updatedRoute == null ? route : updatedRoute);
                bundle.putParcelable(ORIG_EXTRA_VEHICLE, vehicle);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_ROUTE_ENTRANCES_FOUND).putExtra(EXTRA_ROUTE_ENTRANCES_BUNDLE, bundle));
            }
        } else {
            // With no entrance rows, FOUND uses the same bundle layout as above and carries the
            // route as passed in.
            final Bundle bundle = new Bundle();
            bundle.putParcelable(ORIG_EXTRA_ROUTE, route);
            bundle.putParcelable(ORIG_EXTRA_VEHICLE, vehicle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_ROUTE_ENTRANCES_FOUND).putExtra(EXTRA_ROUTE_ENTRANCES_BUNDLE, bundle));
        }
    }

    /**
     * Strips destinationCoordinates from every via point and the end, with no hint 9 exception,
     * and queues their history updates. It then clears repository.currentRequest and calls
     * requestRoutePreview, which may write the distance into result[0] and the time into
     * result[1]. The finally block sends ROUTE_PREVIEW_FINISHED in every case, including the
     * main-thread IllegalStateException.
     */
    public final void previewRoute(Route route, final Vehicle vehicle) {
        // Both values start at -1, so a preview that fails or never runs reports -1 distance and
        // time unless requestRoutePreview wrote them.
        final double[] result = {-1, -1};
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        int returnCode = -1;
        try {
            final RouteRepository repository = RouteRepository.getInstance2();
            if (route.hasVia()) {
                final Route.Builder builder = new Route.Builder(route);
                final List<GeoPlace> via = unmodifiableList(route.via);
                final List<GeoPlace> viaList = new ArrayList<>(via.size());
                for (GeoPlace geoPlace : via) {
                    if (geoPlace.destinationCoordinates != null) {
                        final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(geoPlace);
                        placeBuilder.destinationCoordinates = null;
                        geoPlace = placeBuilder.build();
                    }
                    viaList.add(geoPlace);
                    GeoPlacesJobIntentService.enqueueUpdateHistory(RouteJobIntentService.this, geoPlace, null);
                }
                builder.via = new ArrayList<>(viaList);
                route = builder.build();
            }
            if (route.end.destinationCoordinates != null) {
                final Route.Builder builder = new Route.Builder(route);
                final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(route.end);
                placeBuilder.destinationCoordinates = null;
                builder.end = placeBuilder.build();
                route = builder.build();
            }
            GeoPlacesJobIntentService.enqueueUpdateHistory(RouteJobIntentService.this, route.end, null);
            final String tag = SettingsFragment.TAG;
            // This check comes after the history updates were queued, so a call from the main
            // thread still enqueues them before it throws.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Don't run this on the UI thread!");
            }
            // currentRequest is cleared while holding the repository object's own monitor, before
            // the preview request is made.
            synchronized (repository) {
                repository.currentRequest = null;
            }
            returnCode = repository.requestRoutePreview(route, vehicle, result);
            // A queued newer request turns the code into -1. Any distance and time already written
            // in result are still sent.
            if (isQueued()) {
                returnCode = -1;
            }
        } finally {
            // route here is the stripped copy whenever stripping finished before an exception.
            broadcaster.sendBroadcast(new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_ROUTE_PREVIEW_FINISHED).putExtra(EXTRA_RESULTS_DISTANCE, result[0]).putExtra(EXTRA_RESULTS_TIME, result[1]).putExtra(EXTRA_CALCULATE_CODE, returnCode).putExtra(ORIG_EXTRA_ROUTE, route).putExtra(ORIG_EXTRA_VEHICLE, vehicle));
        }
    }

    /**
     * Raises cancelled so route jobs are dropped, broadcasts FOR_HINT_STARTING with hint 8, waits,
     * then calls rebuildViews. The finally block always lowers cancelled and sends
     * FOR_HINT_FINISHED with hint 8 and the code, which is -1 if rebuildViews threw.
     */
    public final void switchToAltRoute() {
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        int returnCode = -1;
        try {
            synchronized (cancelLock) {
                cancelled = true;
            }
            broadcaster.sendBroadcast(new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_CALCULATE_ROUTE_FOR_HINT_STARTING).putExtra(EXTRA_CALCULATE_HINT, 8));
            try {
                // A fixed 250 ms pause between the STARTING broadcast and the rebuild. An
                // interrupt only shortens the wait, and the rebuild still runs.
                Thread.sleep(250L);
            } catch (InterruptedException ignored) {
            }
            returnCode = RouteRepository.getInstance2().rebuildViews();
        } finally {
            synchronized (cancelLock) {
                cancelled = false;
            }
            broadcaster.sendBroadcast(new Intent(ACTION_CALCULATE_ROUTE).putExtra(EXTRA_INTENT_EVENT, EVENT_CALCULATE_ROUTE_FOR_HINT_FINISHED).putExtra(EXTRA_CALCULATE_CODE, returnCode).putExtra(EXTRA_CALCULATE_HINT, 8));
        }
    }
}
