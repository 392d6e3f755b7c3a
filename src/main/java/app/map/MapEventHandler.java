/*
 * Passes each Google Maps callback of the truck map to the TruckMapFragment that hosts it and to
 * the MainActivity behind that fragment's listener. Those two objects hold all the state these
 * handlers read and change. onMapLoaded is the entry point. It moves the fragment's pending
 * readyMap into map and registers a fresh handler for each listener. The activity then restores
 * map options from preferences, adds hidden placeholder markers, redraws any stored route and
 * reopens the info card or navigation panel. Several tap handlers ignore taps while mapPickingMode
 * is non-zero, and most handlers cast the fragment's listener to MainActivity, so it must be that
 * type.
 */
package app.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import androidx.core.content.ContextCompat;
import app.common.UiHelpers;
import androidx.core.app.JobIntentService;
import app.map.util.GpsUtils;
import app.route.RouteRepository;
import app.settings.SettingsPrefs;
import app.settings.SettingsPrefs;
import app.ui2.MainServiceConnection;
import app.ui2.NavPanelUpdater;

import java.util.Collections;

import java.util.List;

/**
 * onMapLoaded makes a new instance for each listener. An instance keeps nothing but the shared
 * controller, so it does not matter which instance receives an event.
 */
public final class MapEventHandler implements GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnCircleClickListener,
        GoogleMap.OnPoiClickListener, GoogleMap.OnPolylineClickListener {

    public final TruckMapFragment controller;

    public MapEventHandler(TruckMapFragment controller) {
        this.controller = controller;
    }

    @Override
    public void onCameraIdle() {
        // Forwarded every time the camera comes to rest, whether a gesture or an animation moved
        // it.
        controller.notifyCameraChanged();
    }

    @Override
    public void onCameraMove() {
        // The map calls this repeatedly while the camera moves, so onMapSettled runs many times
        // during one gesture.
        controller.onMapSettled();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        TruckMapFragment fragment = controller;
        // Only user gestures count, and only while refreshPending is false. Once the flag is set,
        // later gestures skip this block until it is cleared again.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && !fragment.refreshPending) {
            fragment.refreshPending = true;
            MainActivity hostView = (MainActivity) fragment.listener;
            // refreshPending is already set at this point, so an early return here still blocks
            // later gestures. If the preference is stored with another type, the
            // ClassCastException is swallowed and the panel is revealed.
            if (Application.isNavigating()) {
                // Reading the field initialises SettingsPrefs.
                RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                try {
                    if (!SettingsPrefs.isFullscreenNav(hostView)
                            && !GpsUtils.getAppPreferences(hostView).getBoolean("PREFS_TOUCH_MAP_TO_EXIT_NAV", true)) {
                        return;
                    }
                } catch (ClassCastException ignored) {
                }
            }
            // Reached outside navigation, or during navigation when the nav is fullscreen or
            // touch-to-exit is on.
            hostView.setMapPanelHidden(false);
            hostView.infoCardView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCircleClick(Circle circle) {
        MainActivity hostView = (MainActivity) controller.listener;
        // Circle taps are ignored while picking a point on the map or while navigating.
        if (hostView.mapPickingMode != 0
                || Application.isNavigating()) {
            return;
        }

        // Without a handler the tap is dropped before any UI change, so nothing is shown or
        // rescheduled.
        Handler handler = hostView.handler;
        if (handler == null) return;

        Runnable callback = hostView.routeTask;
        // The pending routeTask is removed here and posted again at the end. This restarts its
        // delay, so it runs 3500 ms after the latest circle tap rather than after the first one.
        handler.removeCallbacks(callback);

        // The circle radius, which the map gives in metres, is formatted in metric or imperial
        // units according to the user setting.
        String units = GpsUtils.formatDistance(hostView,
                circle.getRadius(),
                SettingsPrefs.isUseMetric(hostView),
                true,
                false).toString();

        // pendingRouteName takes the circle id that the map assigned, not a display name.
        hostView.pendingRouteName = circle.getId();
        String bodyText = hostView.getString(2132018955, units);

        // Only the units substring inside the formatted message is made bold. The rest of the
        // label keeps its normal style.
        CharSequence highlighted = GpsUtils.highlightText(bodyText, units, new StyleSpan(Typeface.BOLD));
        hostView.addressLabel.setText(highlighted);
        hostView.mapToolbarView.setVisibility(View.VISIBLE);

        hostView.handler.postDelayed(callback, 3500L);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        MainActivity hostView = (MainActivity) controller.listener;
        // While navigating, a map tap leaves navigation through the back action. This is
        // skipped when nav is not fullscreen and touch-to-exit is off. A mistyped preference is
        // treated as permission to exit.
        if (Application.isNavigating()) {
            // Reading the field initialises SettingsPrefs.
            RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
            try {
                if (!SettingsPrefs.isFullscreenNav(hostView)
                        && !GpsUtils.getAppPreferences(hostView).getBoolean("PREFS_TOUCH_MAP_TO_EXIT_NAV", true)) {
                    return;
                }
            } catch (ClassCastException ignored) {
            }
            hostView.onBackPressed();
        }
    }

    @Override
    public void onMapLoaded() {
        TruckMapFragment fragment = controller;
        // A detached fragment has no listener. The waiting map is then dropped and no listener is
        // registered, so a repeat call finds readyMap null and does nothing.
        if (fragment.listener == null) {
            fragment.readyMap = null;
            return;
        }

        GoogleMap googleMap = fragment.readyMap;
        // readyMap is used only once. Clearing it right after the move into map makes any later
        // onMapLoaded call a no-op.
        if (googleMap != null) {
            fragment.map = googleMap;
            fragment.readyMap = null;

            // Every listener gets its own instance, and each instance points to the same fragment,
            // so the events all reach the same state.
            googleMap.setOnCameraIdleListener(new MapEventHandler(fragment));
            fragment.map.setOnCameraMoveStartedListener(new MapEventHandler(fragment));
            fragment.map.setOnCameraMoveListener(new MapEventHandler(fragment));
            fragment.map.setOnMapClickListener(new MapEventHandler(fragment));
            fragment.map.setOnMapLongClickListener(new MapEventHandler(fragment));
            fragment.map.setOnMarkerClickListener(new MapEventHandler(fragment));
            fragment.map.setOnCircleClickListener(new MapEventHandler(fragment));
            fragment.map.setOnPolylineClickListener(new MapEventHandler(fragment));
            fragment.map.setOnPoiClickListener(new MapEventHandler(fragment));
            fragment.map.setInfoWindowAdapter(new MapInfoWindowAdapter(fragment));
            // The camera position and screen corners are recorded before the activity sees the
            // map.
            fragment.lastCameraPosition = fragment.map.getCameraPosition();
            fragment.updateScreenCorners();

            MapHost hostView = fragment.listener;
            GoogleMap m = fragment.map;
            MainActivity activity = (MainActivity) hostView;
            activity.onMapReady(m);

            // Padding is reset to zero. It is set again below only when the info card is restored.
            activity.setMapPadding(0, 0, 0, 0);
            Menu menu = activity.navigationView.getMenu();
            SharedPreferences prefs = GpsUtils.getAppPreferences(activity);

            // Buildings default to off and POIs to on. The POI preference only sets its menu check
            // here; this method does not apply it to the map.
            boolean buildings = prefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false);
            activity.googleMap.setBuildingsEnabled(buildings);
            menu.findItem(2131427435).setChecked(buildings);

            boolean pois = prefs.getBoolean("PREFS_MAP_OPTIONS_POIS", true);
            menu.findItem(2131427444).setChecked(pois);

            // Satellite takes priority over terrain. When satellite is saved as on, the terrain
            // preference is not read and isTerrainMode is forced to false. The map type is
            // therefore HYBRID, then TERRAIN, then NORMAL, in that order of priority.
            if (activity.satellite_enabled = prefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false)) {
                activity.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                menu.findItem(2131427448).setChecked(activity.satellite_enabled);
                activity.navPanelFragment.setSatelliteMode(activity.satellite_enabled);
                activity.isTerrainMode = false;
                menu.findItem(2131427453).setChecked(activity.isTerrainMode);
                activity.iconView.setImageResource(2131820545);
            } else {
                if (activity.isTerrainMode = prefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false)) {
                    activity.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    menu.findItem(2131427453).setChecked(activity.isTerrainMode);
                    activity.navPanelFragment.setSatelliteMode(false);
                    menu.findItem(2131427448).setChecked(false);
                } else {
                    activity.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    menu.findItem(2131427448).setChecked(false);
                    menu.findItem(2131427453).setChecked(false);
                    activity.navPanelFragment.setSatelliteMode(false);
                }
                // Terrain and normal modes share one icon, which differs from the satellite icon.
                activity.iconView.setImageResource(2131820546);
            }

            boolean traffic = prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
            activity.googleMap.setTrafficEnabled(traffic);
            menu.findItem(2131427454).setChecked(traffic);

            // With traffic on, the map fragment's drawn items are cleared through clearAll.
            if (activity.mapFragment != null && traffic) {
                activity.mapFragment.clearAll();
            }

            boolean weather = prefs.getBoolean("PREFS_MAP_OPTIONS_WEATHER", true);
            menu.findItem(2131427455).setChecked(weather);

            if (activity.mapFragment != null) {
                activity.mapFragment.setRadarEnabled(weather);
            }

            // Weather defaults to on. With weather on, a saved snowfall flag is switched off and
            // written back, so after loading the two are never both on. With weather off, the
            // saved snowfall state is applied as it is.
            if (weather) {
                if (prefs.getBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false)) {
                    prefs.edit().putBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false).apply();
                    menu.findItem(2131427452).setChecked(false);

                    if (activity.mapFragment != null) {
                        activity.mapFragment.setSnowfallEnabled(false);
                    }
                }
            } else {
                boolean snowfall = prefs.getBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false);
                menu.findItem(2131427452).setChecked(snowfall);

                if (activity.mapFragment != null) {
                    activity.mapFragment.setSnowfallEnabled(snowfall);
                }
            }

            // dayNightMode values 0, 1 and 2 each give one menu item its own title and icon. Any
            // other value leaves that item unchanged.
            switch (activity.dayNightMode) {
                case 0: {
                    MenuItem sharingItem = menu.findItem(2131427434);
                    sharingItem.setTitle(2132017332);
                    sharingItem.setIcon(2131231423);
                    break;
                }
                case 1: {
                    MenuItem sharingItem = menu.findItem(2131427434);
                    sharingItem.setTitle(2132017334);
                    sharingItem.setIcon(2131231424);
                    break;
                }
                case 2: {
                    MenuItem sharingItem = menu.findItem(2131427434);
                    sharingItem.setTitle(2132017335);
                    sharingItem.setIcon(2131231425);
                    break;
                }
            }

            // Every placeholder marker and the accuracy circle start at 0,0 and hidden. They exist
            // before any location or route arrives and are moved and shown later.
            LatLng cachedPoint = new LatLng(0d, 0d);

            // The location marker uses z-index 100, above the accuracy circle at 11. Its centred
            // anchor puts the middle of the icon on the fix.
            activity.locationMarker = activity.googleMap.addMarker(new MarkerOptions()
                    .position(cachedPoint)
                    .anchor(0.5f, 0.5f)
                    .alpha(0.8f)
                    .draggable(false)
                    .zIndex(100f)
                    .visible(false));

            // The location icon depends on whether navigation is running.
            GpsUtils.updateMarkerIcon(activity, activity.locationMarker, Application.isNavigating());

            // The start marker is anchored at its bottom centre so its tip marks the point. The
            // destination marker is anchored at its centre.
            activity.startMarker = activity.googleMap.addMarker(new MarkerOptions()
                    .position(cachedPoint)
                    .icon(GpsUtils.getMarkerIcon(activity, 2131231546, 36, 36, null))
                    .anchor(0.5f, 1.0f)
                    .flat(false)
                    .draggable(false)
                    .visible(false));

            activity.destinationMarker = activity.googleMap.addMarker(new MarkerOptions()
                    .position(cachedPoint)
                    .icon(GpsUtils.getMarkerIcon(activity, 2131231553, 48, 48, null))
                    .anchor(0.5f, 0.5f)
                    .alpha(0.9f)
                    .flat(false)
                    .draggable(false)
                    .visible(false));

            // Stroke width equals the display density, which is one dp; for example, density 3
            // gives a 3 px outline. The radius stays 0 until something sets it.
            activity.accuracyCircle = activity.googleMap.addCircle(new CircleOptions()
                    .center(cachedPoint)
                    .zIndex(11f)
                    .fillColor(ContextCompat.getColor(activity, 2131099700))
                    .strokeColor(ContextCompat.getColor(activity, 2131099701))
                    .strokeWidth(activity.getResources().getDisplayMetrics().density)
                    .radius(0d)
                    .visible(false));

            RouteRepository r = RouteRepository.getInstance2();
            Route route = r.getRoute();

            // A route held by RouteRepository is redrawn in full after the map loads: the main and
            // alternative lines, the end and placemark markers, avoided places, hour markers and
            // turn points.
            if (route != null) {
                activity.drawMainRoute(r.loadRouteLatLons(), r.findFlaggedRouteShapeId(), false);

                List secondPoints = r.loadSecondRouteLatLons();
                activity.drawAlternativeRoute(r.findFlaggedPreviewShapeId(), secondPoints);

                List placemarks = r.loadPlacemarks();

                activity.showRouteMarkers(route.end, placemarks);
                // The avoid list is wrapped as unmodifiable, so showPlaceMarkers cannot change the
                // route's own list.
                activity.showPlaceMarkers(Collections.unmodifiableList(route.avoid));
                activity.showHourMarkers(r.sampleRouteLocations());
                activity.addPlaceMarkers(r.listTurnPoints());
            }

            activity.navPanelFragment.refresh();
            activity.updateMenuVisibility();

            // An open info card with a known location has the map set up around it. Otherwise,
            // while navigating, the navigation panel is restored instead.
            if (activity.infocardFragment.isVisible() && activity.screenSize != null) {
                LatLon currentLocation = activity.infocardFragment.getCurrentLocation();
                if (currentLocation != null) {
                    activity.setMapPanelHidden(false);

                    ActionBar supportActionBar = activity.getSupportActionBar();
                    if (supportActionBar != null) supportActionBar.hide();

                    // The padding covers the card's side. In landscape the screen width goes in
                    // the first argument, in portrait the height goes in the second; for example,
                    // 1080×2400 gives setMapPadding(0, 2400, 0, 0).
                    int l = activity.screenSize.x;
                    int t = activity.screenSize.y;

                    if (l > t) {
                        activity.setMapPadding(l, 0, 0, 0);
                    } else {
                        activity.setMapPadding(0, t, 0, 0);
                    }

                    // Both markers are moved to the card location, so whichever one is shown below
                    // is already in place.
                    LatLng position = GpsUtils.toLatLng(currentLocation);
                    activity.startMarker.setPosition(position);
                    activity.destinationMarker.setPosition(position);

                    GpsUtils.fadeOut(activity.mapOverlayView);
                    activity.infoCardView.setVisibility(View.GONE);

                    int iconId = activity.infocardFragment.getPlaceIconRes();
                    // An empty place shows the start marker and its info window, unless the place
                    // has the one excluded icon. Otherwise any non-zero icon goes on the
                    // destination marker. With icon 0 on a non-empty place no marker is made
                    // visible, but the camera still moves.
                    if (activity.infocardFragment.isEmptyPlace() && (iconId != 2131231225)) {
                        activity.destinationMarker.setVisible(false);
                        activity.startMarker.setVisible(true);
                        activity.startMarker.showInfoWindow();
                    } else if (iconId != 0) {
                        CameraPosition ca = activity.googleMap.getCameraPosition();
                        // Icon size follows the current zoom. Two icons are drawn 1.5 times
                        // larger, so for example 32 becomes Math.round(48.0) = 48.
                        int sz = activity.mapFragment.getIconSizeForZoom(ca.zoom);

                        if (iconId == 2131231208
                                || iconId == 2131231207) {
                            sz = Math.round((sz * 3f) / 2f);
                        }

                        activity.destinationMarker.setIcon(GpsUtils.getMarkerIcon(activity, iconId, sz, sz, null));

                        // Anchors are fractions of the icon. The listed icons sit on their bottom
                        // centre, the next cases use offsets on a 64-unit grid (for example 51/64
                        // ≈ 0.80 across, at the bottom edge), and all other icons are centred.
                        if ((iconId == 2131231153)
                                || (iconId == 2131231191)
                                || (iconId == 2131231205)
                                || (iconId == 2131231208)
                                || (iconId == 2131231207)
                                || (iconId == 2131231210)
                                || (iconId == 2131231211)
                                || (iconId == 2131231115)
                                || (iconId == 2131231221)
                                || (iconId == 2131231225)) {
                            activity.destinationMarker.setAnchor(0.5f, 1f);
                        } else if (iconId == 2131231121) {
                            activity.destinationMarker.setAnchor(51f / 64f, 64f / 64f);
                        } else if (iconId == 2131231123) {
                            activity.destinationMarker.setAnchor(14f / 64f, 64f / 64f);
                        } else if ((iconId == 2131231129)
                                || (iconId == 2131231131)) {
                            activity.destinationMarker.setAnchor(0.5f, 53f / 64f);
                        } else {
                            activity.destinationMarker.setAnchor(0.5f, 0.5f);
                        }

                        activity.destinationMarker.setVisible(true);
                    }

                    // The camera centres on the card location. The meaning of the numeric
                    // arguments is set by GpsUtils.moveCamera.
                    GpsUtils.moveCamera(activity.googleMap,
                            currentLocation.latitude,
                            currentLocation.longitude,
                            0f,
                            0f,
                            -2f,
                            true,
                            true);
                }
            } else if (Application.isNavigating()) {
                // Before screenSize is known, the panel is not shown now; NavPanelUpdater is
                // posted to run after one second instead. With no handler, nothing is scheduled.
                if (activity.screenSize == null) {
                    Handler handler = activity.handler;
                    if (handler != null) {
                        handler.postDelayed(new NavPanelUpdater(activity, 0), 1000L);
                    }
                } else {
                    ActionBar supportActionBar = activity.getSupportActionBar();
                    if (supportActionBar != null) supportActionBar.hide();

                    activity.showNavigationPanel();
                }
            }

            // Distance views are hidden while navigating.
            activity.distanceLabel.setVisibility(
                    Application.isNavigating() ? View.GONE : View.VISIBLE);
            activity.distanceValue.setVisibility(
                    Application.isNavigating() ? View.GONE : View.VISIBLE);

            // A picking mode that was active before the reload gets its route status shown again.
            int pickingMode = activity.mapPickingMode;
            if (pickingMode != 0) {
                activity.showRouteStatus(activity.mapPickedPlace, pickingMode);
            }

            MainServiceConnection locationConnection = activity.locationConnection;
            // The location service is bound only when the connection reports itself as unbound.
            // BIND_AUTO_CREATE starts the service if it is not already running.
            if (!locationConnection.bound) {
                activity.bindService(new Intent(activity.getApplicationContext(), LocationUpdateService.class), locationConnection,
                        Context.BIND_AUTO_CREATE);
            }

            // Pending activity results are handled last, once the map, markers and route exist.
            activity.processPendingActivityResult();
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        MainActivity hostView = (MainActivity) controller.listener;
        // A long press picks a point only when no picking mode is already active.
        if (hostView.mapPickingMode == 0) {
            hostView.onMapPicked(latLng);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        controller.onMarkerTapped(marker);
        // Returning true consumes the tap. The map library then skips its default behaviour of
        // centring the camera and opening the marker's info window.
        return true;
    }

    @Override
    public void onPoiClick(PointOfInterest poi) {
        MainActivity hostView = (MainActivity) controller.listener;
        // These guards also make sure screenSize and googleMap are non-null for the padding and
        // camera code below.
        if ((hostView.screenSize == null)
                || (hostView.googleMap == null)
                || (poi == null)
                || (hostView.mapPickingMode != 0)) {
            return;
        }

        hostView.infocardFragment.clearViews();

        InfocardFragment fragment = hostView.infocardFragment;
        Context context = fragment.getContext();
        if (context != null) {
            // The POI becomes a GeoPlace that holds only its name, position and place id, and the
            // card shows it as a place.
            GeoPlace.Builder builder = new GeoPlace.Builder(0);
            builder.name = poi.name;
            builder.setLatLon(poi.latLng.latitude, poi.latLng.longitude);
            builder.placeId = poi.placeId;
            fragment.showFavoritePlace(builder.build(), null);

            // Follow-up work runs only when the card has accepted the place.
            if (fragment.geoPlace != null) {
                // Reading the field initialises SettingsPrefs.
                RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                boolean showPoisInfo = false;
                try {
                    showPoisInfo = GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS_INFO", false);
                } catch (ClassCastException ignored) {
                }

                if (showPoisInfo) {
                    // A new request code from the monotonic clock is stored on the fragment before
                    // the job is queued. The fragment therefore always holds the code of its
                    // latest details request. The history branch does the same with
                    // requestCodeHistory.
                    fragment.requestCode = SystemClock.elapsedRealtimeNanos();

                    Object lock = PoiJobIntentService.cacheLock;
                    context = context.getApplicationContext();
                    Intent intent = UiHelpers.createIntent(context, PoiJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.get_place_by_id");
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.bundle",
                            GpsUtils.createBundleFromPairs(new String[]{
                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_place_id",
                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_request_code"},
                                    poi.placeId, fragment.requestCode));
                    // enqueueWork needs one constant job id for each service class. Every POI
                    // lookup here passes this same id.
                    JobIntentService.enqueueWork(context, PoiJobIntentService.class, 2147472647, intent);
                } else {
                    // With POI info off, the place is only added to the history.
                    fragment.requestCodeHistory = SystemClock.elapsedRealtimeNanos();
                    GeoPlacesJobIntentService.enqueueUpdateHistory(context, fragment.geoPlace, fragment.requestCodeHistory);
                }
            }
        }

        // The panel, padding and camera steps run even when the card had no context.
        hostView.setMapPanelHidden(false);

        ActionBar supportActionBar = hostView.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        if (hostView.screenSize.x > hostView.screenSize.y) {
            hostView.setMapPadding(hostView.screenSize.x, 0, 0, 0);
        } else {
            hostView.setMapPadding(0, hostView.screenSize.y, 0, 0);
        }

        GpsUtils.fadeOut(hostView.mapOverlayView);
        hostView.infoCardView.setVisibility(View.GONE);

        // Both markers are moved to the POI and then hidden, because the card takes their place.
        hostView.startMarker.setPosition(poi.latLng);
        hostView.destinationMarker.setPosition(poi.latLng);

        hostView.startMarker.setVisible(false);
        hostView.destinationMarker.setVisible(false);

        GpsUtils.moveCamera(hostView.googleMap,
                poi.latLng.latitude,
                poi.latLng.longitude,
                0f,
                0f,
                -2f,
                true,
                true);

        // The card fragment is shown with a fade-in only if it is hidden. commit throws
        // IllegalStateException once the activity has saved its state.
        if (!hostView.infocardFragment.isVisible()) {
            try {
                FragmentManager fragmentManager = hostView.getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_in,
                        0,
                        0);
                fragmentTransaction.show(hostView.infocardFragment);
                fragmentTransaction.commit();
            } catch (java.lang.IllegalStateException ignored) {
                // The card is not shown when the transaction cannot be committed.
            }
        }
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        MainActivity hostView = (MainActivity) controller.listener;
        // These guards also make sure googleMap, mapFragment and screenSize are usable below,
        // apart from the traffic-line case, which returns early.
        if ((hostView.mapPickingMode != 0)
                || GpsUtils.isActivityGone(hostView)
                || (hostView.googleMap == null)
                || (hostView.mapFragment == null)) {
            return;
        }

        String polylineId = polyline.getId();
        Polyline poly = hostView.trafficPolyline;
        // A tap on the traffic line asks the route service to switch to the alternative route, but
        // only while that service is active. Either way, handling stops here.
        if ((poly != null) && polylineId.equals(poly.getId())) {
            if (RouteJobIntentService.isActive()) {
                Context applicationContext = hostView.getApplicationContext();
                JobIntentService.enqueueWork(applicationContext, RouteJobIntentService.class, 2147470647,
                        new Intent(applicationContext, RouteJobIntentService.class)
                                .setAction("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.action.switch_to_alt_route"));
            }

            return;
        }

        // Other lines matter only when the map fragment maps their id to a restriction. Any other
        // line is ignored.
        Restriction restriction = hostView.mapFragment.getRestriction(polylineId);
        if (restriction != null) {
            LatLonBounds.Builder builder = new LatLonBounds.Builder();

            // The bounds cover every vertex of the tapped line, and the card is placed at their
            // centre.
            for (LatLng latLng : polyline.getPoints()) {
                builder.includeLatLon(GpsUtils.toLatLon(latLng));
            }

            LatLonBounds bounds = builder.build();
            LatLon center = bounds.center();

            GeoPlace.Builder infocardBuilder = new GeoPlace.Builder(0);
            infocardBuilder.location = center;
            infocardBuilder.bounds = bounds;
            infocardBuilder.name = hostView.getString(2132017757);

            GeoPlace place = infocardBuilder.build();

            hostView.infocardFragment.clearViews();
            hostView.infocardFragment.showRestrictionPlace(place, restriction);
            // The tapped shape is selected on the map, so the highlighted line matches the card.
            hostView.mapFragment.selectShape(polylineId);

            hostView.setMapPanelHidden(false);

            ActionBar supportActionBar = hostView.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.hide();
            }

            if (hostView.screenSize.x > hostView.screenSize.y) {
                hostView.setMapPadding(hostView.screenSize.x, 0, 0, 0);
            } else {
                hostView.setMapPadding(0, hostView.screenSize.y, 0, 0);
            }

            GpsUtils.fadeOut(hostView.mapOverlayView);
            hostView.infoCardView.setVisibility(View.GONE);

            hostView.startMarker.setVisible(false);
            hostView.destinationMarker.setVisible(false);

            LatLngBounds latLngBounds = GpsUtils.toLatLngBounds(bounds);
            float density = hostView.getResources().getDisplayMetrics().density;
            // The padding is 96 dp in pixels; for example, density 2.75 gives Math.round(264.0) =
            // 264 px.
            int padding = Math.round(density * 96f);
            CameraUpdate u;

            // If building the bounds update throws IllegalStateException, the overload sized to
            // the display's width and height in pixels is used instead.
            try {
                u = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
            } catch (IllegalStateException ignored) {
                DisplayMetrics metrics = hostView.getResources().getDisplayMetrics();
                u = CameraUpdateFactory.newLatLngBounds(latLngBounds, metrics.widthPixels, metrics.heightPixels, padding);
            }

            hostView.googleMap.animateCamera(u);

            // This repeats the POI handler's step: the card is faded in only when hidden, and a
            // failed commit leaves it hidden.
            if (!hostView.infocardFragment.isVisible()) {
                try {
                    FragmentManager fragmentManager = hostView.getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_in,
                            0,
                            0);
                    fragmentTransaction.show(hostView.infocardFragment);
                    fragmentTransaction.commit();
                } catch (IllegalStateException ignored) {
                    // The card is not shown when the transaction cannot be committed.
                }
            }
        }
    }
}
