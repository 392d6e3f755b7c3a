/*
 * Serves as the ServiceConnection for two bindings, chosen by serviceType. Type 0 takes an
 * OverlayBinder, and any other type takes the RouteUpdateBinder. Each instance keeps its own bound
 * flag, and each branch checks the other binding's flag before starting route work. The route
 * branch starts analysis only when activity.locationConnection is bound and navigation is active.
 * The overlay branch starts it directly if activity.routeConnection is bound, or binds that
 * connection so its own callback can start it. On connect, the overlay branch also registers the
 * activity's broadcast receiver, queues account requests, and positions the map from the last
 * location, a deep link or the saved route. On disconnect, each branch clears its flag and its
 * binder, and the overlay branch also unregisters the receiver.
 */
package app.ui2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.IBinder;
import android.text.style.RelativeSizeSpan;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.UiHelpers;
import androidx.core.app.JobIntentService;
import app.location.service.OverlayBinder;
import app.location.service.RouteUpdateBinder;
import app.map.util.GpsUtils;
import app.route.RouteLeg;
import app.route.RouteRepository;
import app.settings.NavigationPreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.SettingsPrefs;

/**
 * A {@link ServiceConnection} implementation that communicates with the main activity to handle
 * service connection events for background route updates and location provider updates.
 */
public final class MainServiceConnection implements ServiceConnection {

    /**
     * Type code for the overlay binding; every other serviceType value is handled as the
     * route-update binding.
     */
    private static final int TYPE_NAVIGATION_CALLBACK = 0;

    public final int serviceType;
    public final MainActivity activity;
    /**
     * Set once a binder has been accepted and cleared on disconnect; the overlay branch reads
     * activity.routeConnection.bound to choose between starting route work now and calling
     * bindService.
     */
    public boolean bound;

    public MainServiceConnection(MainActivity activity, int serviceType) {
        this.serviceType = serviceType;
        this.activity = activity;
        bound = false;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        MainActivity activity = this.activity;
        switch (serviceType) {
            default: {
                activity.routeUpdateBinder = (RouteUpdateBinder) service;
                bound = true;

                // Route work starts here only when the other binding is already up and navigation
                // is active. Otherwise it waits for the overlay branch, which finds this
                // connection bound and starts it.
                if (activity.locationConnection.bound && Application.isNavigating()) {
                    Location location = Application.getLastLocation();
                    RouteUpdateBinder geoLoader = activity.routeUpdateBinder;
                    // With a last location, the service moves to the foreground and an analysis is
                    // queued for that location before the periodic push is scheduled. Without one,
                    // only the push is scheduled.
                    if (location != null) {
                        RouteUpdateService routeService = geoLoader.service;
                        int serviceState = RouteUpdateService.DEFAULT_STATE;
                        routeService.startForegroundNotification();
                        AnalyzeJobIntentService.enqueueAnalyze(routeService, location);
                    } else {
                        geoLoader.getClass();
                    }
                    activity.routeUpdateBinder.scheduleRoutePush();
                }
                break;
            }
            case TYPE_NAVIGATION_CALLBACK:
                // A binder of any other class makes the method return before bound is set, so the
                // connection counts as unbound and no receiver is registered.
                if (service instanceof OverlayBinder) {
                    activity.overlayBinder = (OverlayBinder) service;
                } else {
                    return;
                }

                bound = true;

                // The receiver is registered before the account requests below are queued.
                // LocalBroadcastManager delivers nothing to a receiver that registers after the
                // broadcast was sent.
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service");
                filter.addAction("com.albetia.smarttruckroute4.au.broadcast.error");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_service");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service");
                filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service");

                // Registration is process-local; onServiceDisconnected unregisters this same
                // receiver for the overlay binding.
                LocalBroadcastManager.getInstance(activity).registerReceiver(
                        activity.accountReceiver, filter);

                // The alert-notification request that follows uses the same job id as the
                // registration check further down, so JobIntentService puts all of them in one
                // queue for AccountJobIntentService.
                AccountJobIntentService.enqueueGetAccount(activity, 265);
                // The server's notices, whose dialogs the receiver registered above shows.
                JobIntentService.enqueueWork(activity, AccountJobIntentService.class, 2147477647, UiHelpers.createIntent(activity,
                        AccountJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.get_alert_notifications"));

                RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                String speedInterval = NavigationPreferencesFragment.DEFAULT_SPEED_INTERVAL;

                activity.overlayBinder.setOverlayVisible(false);

                OverlayBinder callback = activity.overlayBinder;
                callback.getClass();
                boolean isServiceRunning = LocationUpdateService.isRunning;
                // With no location and no earlier fix, the saved route, if there is one, stands
                // in: its end place is shown and the camera is fitted to all its points.
                Location location = callback.service.findLastLocation();
                if (location == null) {
                    if (!activity.isUserLocated) {
                        RouteRepository repository = RouteRepository.getInstance();
                        Route route = repository.getRoute();
                        if (route != null) {
                            activity.showPlaceInfo(route.end);
                            activity.fitCameraToPlaces(repository.loadRouteLatLons());
                        }
                    }
                } else {
                    // A found location is stored in Application and drawn on the map before any
                    // deep-link or route handling.
                    Application.setLastLocation(location);
                    MainActivity.updateLocationMarkers(activity, location);

                    // isUserLocated is set the first time a location is found, so the deep-link
                    // and initial camera logic below runs only on that connection.
                    if (!activity.isUserLocated) {
                        activity.isUserLocated = true;
                        boolean routeCreated = true;
                        Intent intent = activity.getIntent();
                        // Result -1 skips the route and camera step and leaves the intent's data
                        // alone. Result 0 also skips it and pauses location updates, and result 2
                        // only skips it. Any other result, such as 1, keeps routeCreated true. For
                        // every result except -1, the intent's data is set to null.
                        Uri uri = activity.handleDeepLinkAction(intent);
                        if (uri != null) {
                            int result = activity.handleMapUri(uri);
                            if (result != -1) {
                                if (result == 0) {
                                    activity.locationUpdatesPaused = true;
                                    routeCreated = false;
                                } else if (result == 2) {
                                    routeCreated = false;
                                }
                                intent.setData(null);
                            } else {
                                routeCreated = false;
                            }
                        }
                        // With no deep link, routeCreated stays true. A saved route is then shown
                        // and framed, with analysis launched if navigation is not already active;
                        // without a route, the camera centres on the location.
                        if (routeCreated) {
                            activity.applyNightMode(activity.dayNightMode);
                            RouteRepository repository = RouteRepository.getInstance();
                            Route route = repository.getRoute();
                            if (route != null) {
                                if (!Application.isNavigating()) {
                                    MainActivity.launchAnalyzeService(activity, activity);
                                }
                                activity.showPlaceInfo(route.end);
                                activity.fitCameraToPlaces(repository.loadRouteLatLons());
                            } else {
                                GoogleMap map = activity.googleMap;
                                if (map != null) {
                                    float zoom = -2;
                                    GpsUtils.moveCamera(
                                            map,
                                            location.getLatitude(),
                                            location.getLongitude(),
                                            null,
                                            null,
                                            zoom,
                                            false,
                                            true);
                                }
                            }
                        }
                    }
                }
                activity.overlayBinder.requestImmediateLocation();

                // ask the account service every few connections whether registration is required
                if (!activity.skipRegistrationCheck && SettingsPrefs.getUserRegistered(activity) == null) {
                    SharedPreferences preferences = GpsUtils.getAppPreferences(activity);

                    boolean shouldCall = false;
                    // The counter defaults to -5 and rises by one on each connection where the
                    // user is not registered and the check is not skipped. From a fresh start, six
                    // connections take it from -5 to 1. The seventh reads 1, queues the request
                    // and removes the key, so the next cycle starts again at -5.
                    int counter = preferences.getInt(
                            "SHOULD_ASK_USER_REGISTERED_STATUS", -5);
                    if (counter > 0) {
                        shouldCall = true;
                        preferences.edit().remove(
                                "SHOULD_ASK_USER_REGISTERED_STATUS").apply();
                    } else {
                        counter ++;
                        preferences.edit().putInt(
                                "SHOULD_ASK_USER_REGISTERED_STATUS", counter).apply();
                    }
                    if (shouldCall) {
                        // The query is queued with the application context and carries the long
                        // request code 253 as an extra.
                        Context context = activity.getApplicationContext();
                        Intent serviceIntent = UiHelpers.createIntent(
                                context,
                                AccountJobIntentService.class,
                                "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.get_is_registration_required");
                        serviceIntent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_request_code",
                                253L);
                        JobIntentService.enqueueWork(context, AccountJobIntentService.class, 2147477647, serviceIntent);
                    }
                }

                // centre the camera on the last known location and start the route updates
                if (Application.isNavigating()) {
                    OverlayBinder navigationCallback = activity.overlayBinder;
                    navigationCallback.getClass();
                    location = navigationCallback.service.findLastLocation();
                    if (location != null) {
                        // A location without a bearing takes the marker's current rotation, so the
                        // camera update below has a heading to use.
                        if (!location.hasBearing()) {
                            Marker marker = activity.locationMarker;
                            if (marker != null) {
                                location.setBearing(marker.getRotation());
                            }
                        }
                        // cameraTime is reset before the camera update; the near-destination calls
                        // pass this reset value as an argument.
                        activity.cameraTime = 0L;

                        RouteLeg tripInfo = activity.navPanelFragment.tripInfo;
                        // True only for a trip with routeId 0 and a time below 1000.0; a null trip
                        // makes it false, so the branches below that use tripInfo never see null.
                        activity.nearDestination = tripInfo != null
                                && tripInfo.routeId == 0
                                && tripInfo.time < 1000.0;

                        GoogleMap map = activity.googleMap;
                        // The camera moves only when both the map and its fragment exist.
                        // The helper's view size is used when framing a placemark.
                        if (map != null && activity.mapFragment != null) {
                            // Near the destination with enhanced autozoom, the camera frames a
                            // placemark. It uses the second one when isWithinRange is true for the
                            // chosen unit system, and otherwise the first, together with the map
                            // fragment's view size.
                            if (activity.nearDestination) {
                                if (SettingsPrefs.isUseEnhancedAutozoom(activity)) {
                                    GoogleMap map2 = activity.googleMap;
                                    Point screenSize = activity.screenSize;
                                    if (screenSize != null) {
                                        int width = screenSize.x;
                                        int height = screenSize.y;
                                    }
                                    GpsUtils.updateCameraToLocation(
                                            map2,
                                            location,
                                            true,
                                            activity.cameraTime,
                                            activity.autoZoomEnabled,
                                            activity.northUpEnabled,
                                            AnalyzeJobIntentService.isWithinRange(tripInfo, SettingsPrefs.isUseMetric(activity))
                                                    ? tripInfo.secondPlacemark
                                                    : tripInfo.firstPlacemark,
                                            activity.mapFragment.getViewSize().x,
                                            activity.mapFragment.getViewSize().y,
                                            activity.isAutoDimAllowed());
                                } else {
                                    GoogleMap map2 = activity.googleMap;
                                    Point screenSize = activity.screenSize;
                                    // The landscape argument is true only when the screen size is
                                    // known and its width is greater than its height.
                                    GpsUtils.updateCameraForSpeed(
                                            map2,
                                            location,
                                            true,
                                            screenSize != null && screenSize.x > screenSize.y,
                                            activity.cameraTime,
                                            activity.autoZoomEnabled,
                                            activity.autoZoomMoreEnabled,
                                            activity.autoZoomLessEnabled,
                                            activity.northUpEnabled,
                                            true,
                                            activity.isAutoDimAllowed());
                                }
                            } else {
                                Point screenSize = activity.screenSize;
                                // Away from the destination, 0L is passed as the camera time and
                                // the flag after northUpEnabled is false, where the
                                // near-destination call passes true.
                                GpsUtils.updateCameraForSpeed(
                                        map,
                                        location,
                                        true,
                                        screenSize != null && screenSize.x > screenSize.y,
                                        0L,
                                        activity.autoZoomEnabled,
                                        activity.autoZoomMoreEnabled,
                                        activity.autoZoomLessEnabled,
                                        activity.northUpEnabled,
                                        false,
                                        activity.isAutoDimAllowed());
                            }
                        }
                    }

                    MainServiceConnection routeConnection = activity.routeConnection;
                    // If the route binding is already up, analysis and the push start now.
                    // Otherwise bindService creates the route service, and the default branch of
                    // its onServiceConnected starts them once locationConnection reports bound.
                    if (routeConnection.bound) {
                        if (location != null) {
                            RouteUpdateService routeService = activity.routeUpdateBinder.service;
                            int serviceState = RouteUpdateService.DEFAULT_STATE;
                            routeService.startForegroundNotification();
                            AnalyzeJobIntentService.enqueueAnalyze(routeService, location);
                        }
                        activity.routeUpdateBinder.scheduleRoutePush();
                    } else {
                        Intent serviceIntent = new Intent(activity.getApplicationContext(),
                                RouteUpdateService.class);
                        // BIND_AUTO_CREATE creates the route service if it is not running, so its
                        // connection callback will follow.
                        int flags = Context.BIND_AUTO_CREATE;
                        activity.bindService(serviceIntent, routeConnection, flags);
                    }
                }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the overlay branch registered the receiver, so only it unregisters it.
        switch (serviceType) {
            case TYPE_NAVIGATION_CALLBACK:
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(activity.accountReceiver);

                bound = false;

                activity.overlayBinder = null;
                break;
            default:
                bound = false;
                // With the binder set to null, route work that reads activity.routeUpdateBinder
                // must depend on routeConnection.bound, which is cleared on the line before.
                activity.routeUpdateBinder = null;
                break;
        }
    }
}
