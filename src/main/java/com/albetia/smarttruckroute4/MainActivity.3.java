package com.albetia.smarttruckroute4;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import app.map.BaseActivity;
import app.map.InfoDialog;
import base.MapHost;
import broadcast.LocalBroadcaster;
import callback.OnMapReadyCallback2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;
import common.IntentUtils;
import app.common.ResponseHandler;
import jobs.BaseJobIntentService;
import app.map.util.MapUtils;
import app.overlay.DistanceFormatter;
import app.overlay.LocationSink;
import res.ColorResolver;
import app.route.RouteRepository;
import app.location.service.RouteUpdateBinder;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehiclePrefsFragment;
import sun.SunEventType;
import ui.InfocardListener;
import app.ui2.MainActivityTask;
import app.ui2.MainCancelListener;
import app.ui2.MainServiceConnection;
import app.ui2.NavPanelListener;
import util.DistanceUtils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity implements
        OnMapReadyCallback2,
        MapHost,
        DistanceFormatter,
        LocationSink,
        NavPanelListener,
        InfocardListener {

    public boolean fullScreenMode;
    public GoogleMap googleMap;
    public boolean bottomPanelVisible;
    public Marker selectedMarker;
    public Marker destinationMarker;
    public boolean inNavigation;
    public Marker startMarker;
    public long lastUpdateTime;
    public boolean busy;
    public boolean autoZoomMoreEnabled;
    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public Point screenSize;
    public View infoCardView;
    public GeoPlace mapPickedPlace;
    public int defaultStatusBarColor;
    public long lastEventTime;
    public View bottomSheetView;
    public TextView infoText;
    public NavigationView navigationView;
    public View bottomPanel;
    public View bottomBarView;
    public TextView distanceView2;
    public ActivityResultLauncher itineraryLauncher;
    public RouteUpdateBinder geoLoader;
    public View bottomPanelView;
    public View mapOverlayView;
    public View bottomSheetView2;
    public View alertView;
    public ActivityResultLauncher settingsLauncher2;
    public View compassView;
    public InfoDialog progressDialog;
    public TextView distanceLabel;
    public TextView distanceValue;
    public ActivityResultLauncher settingsLauncher3;
    public boolean autoZoom;
    public final SparseArray pendingResults = new SparseArray<>();
    public boolean pickConfirmed = false;
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);
    public final MainServiceConnection clickListener = new MainServiceConnection(this, 1);
    public int mapPickingMode = 0;

    /**
     * Handles a route link. Returns -1 when there is no map or location yet, 0 when a route
     * calculation or geocoding was started, 1 when the link is invalid and 2 when a single
     * place is shown on the map.
     */
    public final int handleRouteIntent(Uri uri) {
        if (googleMap == null) return -1;
        Location location = Application.getLastLocation();
        if (location == null) return -1;

        List<String> destList = uri.getQueryParameters("daddr");
        if (destList.isEmpty()) return 1;
        String d = destList.get(0);
        // Parameter values may carry '+' for spaces; they are turned back into spaces before
        // parsing so addresses written with '+' still match.
        if (d != null) d = d.replaceAll("\\+", " ");
        GeoPlace dPlace = MapUtils.parseGeoPlace(d);
        // A value that is not coordinates but has text is handed to the geocoder together with the
        // whole link, and this method stops; an empty value makes the link invalid.
        if (dPlace == null) {
            if (!TextUtils.isEmpty(d)) {
                GeocoderJobIntentService.startRouteForUri(this, uri, location);
                return 0;
            }
            return 1;
        }
        Route.Builder builder = new Route.Builder();
        // Defaults to the current location; a parsable saddr replaces it further down.
        builder.startPosition = new GeoPlace.Builder(location).build();

        List<String> s = uri.getPathSegments();

        // A path with no second segment has no vehicle kind, so only the destination is shown,
        // with no route.
        if (s.size() <= 1) {
            // no vehicle type in the path: just show the destination on the map
            GeoPlacesJobIntentService.enqueueUpdateHistory(this, dPlace, null);
            infocardFragment.clearViews();
            if (infocardFragment.showFavoritePlace(dPlace, null)) {
                startMarker.setVisible(false);
                destinationMarker.setVisible(true);
                destinationMarker.showInfoWindow();
            }
            setMapPanelHidden(false);
            ActionBar bar = getSupportActionBar();
            if (bar != null) bar.g();
            Point ss = screenSize;
            int x = ss.x;
            int y = ss.y;
            // The padding is placed on the longer screen side, so landscape pads from the left and
            // portrait from the top.
            if (x > y) {
                setMapPadding(x, 0, 0, 0);
            } else {
                setMapPadding(0, y, 0, 0);
            }
            MapUtils.fadeOut(mapOverlayView);
            LatLng latLng = MapUtils.toLatLng(dPlace.coordinates);
            destinationMarker.setPosition(latLng);
            startMarker.setPosition(latLng);
            MapUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, 0.0F, 0.0F, -1.0F, false, false);
            if (!infocardFragment.isVisible()) {
                // Showing the card can throw IllegalStateException if the activity state is
                // already saved; the card then just stays hidden.
                try {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                    ft.show(infocardFragment);
                    ft.commit();
                } catch (IllegalStateException ignored) {
                }
            }
            return 2;
        }

        Vehicle vehicle;
        List<String> vehConfig;

        // Each known kind sets the route type; any other segment makes the link invalid. rv, bus
        // and truck take the vehicle from vehConfig when present, else from saved vehicle
        // settings; an unparsable vehConfig makes the link invalid.
        switch (s.get(1)) {
            case "rv":
                builder.setType(13);
                vehConfig = uri.getQueryParameters("vehConfig");
                if (vehConfig.isEmpty()) {
                    RelativeSizeSpan sizeSpan = SettingsPrefs.relativeSizeSpan;
                    vehicle = VehiclePrefsFragment.readVehicle(this);
                } else {
                    vehicle = MapUtils.parseVehicle(vehConfig.get(0));
                    if (vehicle == null) return 1;
                }
                break;
            case "bus":
                builder.setType(16);
                vehConfig = uri.getQueryParameters("vehConfig");
                if (vehConfig.isEmpty()) {
                    RelativeSizeSpan sizeSpan = SettingsPrefs.relativeSizeSpan;
                    vehicle = VehiclePrefsFragment.readVehicle(this);
                } else {
                    vehicle = MapUtils.parseVehicle(vehConfig.get(0));
                    if (vehicle == null) return 1;
                }
                break;
            case "car":
                builder.setType(1);
                vehicle = Vehicle.forDefaultType(0);
                break;
            case "truck":
                List<String> r = uri.getQueryParameters("routeType");

                // A missing or unknown routeType falls back to type 8.
                if (r.isEmpty()) {
                    builder.setType(8);
                } else {
                    //@formatter:off
                    switch (r.get(0)) {
                        case "7": builder.setType(7); break;
                        case "9": builder.setType(9); break;
                        case "10": builder.setType(10); break;
                        case "24": builder.setType(24); break;
                        case "8":
                        default: builder.setType(8); break;
                    }
                    //@formatter:on
                }
                vehConfig = uri.getQueryParameters("vehConfig");
                if (vehConfig.isEmpty()) {
                    RelativeSizeSpan sizeSpan = SettingsPrefs.relativeSizeSpan;
                    vehicle = VehiclePrefsFragment.readVehicle(this);
                } else {
                    vehicle = MapUtils.parseVehicle(vehConfig.get(0));
                    if (vehicle == null) return 1;
                }
                break;
            default:
                return 1;
        }

        List<String> wpList = uri.getQueryParameters("vaddr");
        for (String wp : wpList) {
            if (wp != null) wp = wp.replaceAll("\\+", " ");
            GeoPlace place = MapUtils.parseGeoPlace(wp);
            // The first unparsable but non-empty via point sends the whole link to the geocoder;
            // empty entries are skipped.
            if (place == null) {
                if (!TextUtils.isEmpty(wp)) {
                    GeocoderJobIntentService.startRouteForUri(this, uri, location);
                    return 0;
                } else continue;
            }
            builder.addVia(place);
            GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
        }

        List<String> xpList = uri.getQueryParameters("xaddr");
        for (String xp : xpList) {
            if (xp != null) xp = xp.replaceAll("\\+", " ");
            GeoPlace place = MapUtils.parseGeoPlace(xp);
            // Avoid points follow the same rule as via points.
            if (place == null) {
                if (!TextUtils.isEmpty(xp)) {
                    GeocoderJobIntentService.startRouteForUri(this, uri, location);
                    return 0;
                } else continue;
            }
            builder.addAvoid(place);
            GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
        }

        List<String> saddrList = uri.getQueryParameters("saddr");
        if (!saddrList.isEmpty()) {
            d = saddrList.get(0);
            if (d != null) d = d.replaceAll("\\+", " ");
            GeoPlace place = MapUtils.parseGeoPlace(d);
            // An empty saddr is ignored and the current location stays the start; a parsed saddr
            // sets preserveStart.
            if (place == null) {
                if (!TextUtils.isEmpty(d)) {
                    GeocoderJobIntentService.startRouteForUri(this, uri, location);
                    return 0;
                }
            } else {
                builder.startPosition = place;
                GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
                builder.preserveStart = true;
            }
        }

        builder.endPosition = dPlace;
        GeoPlacesJobIntentService.enqueueUpdateHistory(this, dPlace, null);

        List<String> minimizeTolls = uri.getQueryParameters("minimizeTolls");
        builder.setMinimizeTolls(!minimizeTolls.isEmpty() && "1".equals(minimizeTolls.get(0)));

        List<String> avoidTolls = uri.getQueryParameters("avoidTolls");
        // Avoiding tolls also turns minimizing tolls on, even when minimizeTolls is absent or not
        // "1".
        boolean v = !avoidTolls.isEmpty() && "1".equals(avoidTolls.get(0));
        builder.setAvoidTolls(v);
        if (v) builder.minimizeTolls = true;

        List<String> avoidTunnels = uri.getQueryParameters("avoidTunnels");
        builder.avoidTunnels = !avoidTunnels.isEmpty() && "1".equals(avoidTunnels.get(0));

        List<String> avoidWeighStations = uri.getQueryParameters("avoidWeighStations");
        builder.avoidWeighStations = !avoidWeighStations.isEmpty() && "1".equals(avoidWeighStations.get(0));

        List<String> avoidBorderCrossings = uri.getQueryParameters("avoidBorderCrossings");
        builder.avoidBorderCrossings = !avoidBorderCrossings.isEmpty() && "1".equals(avoidBorderCrossings.get(0));

        List<String> simplifiedInstructions = uri.getQueryParameters("verbose");
        // Simplified instructions are the default; only verbose=1 turns them off.
        builder.simplifiedInstructions = simplifiedInstructions.isEmpty() || !"1".equals(simplifiedInstructions.get(0));

        builder.dropAvoidPoints = DistanceUtils.shouldDropAvoidPoints(this);
        builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
        builder.maxSpeed = MapUtils.getClockOffset(this);

        Route route = builder.build();

        String initialRouteType = RoutePreferencesFragment.DEFAULT_ROUTE_TYPE;
        int type = route.type;
        // Only these route types are stored as the preferred route type; any other type leaves the
        // stored value as it is.
        switch (type) {
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 21:
            case 22:
            case 23:
            case 24:
                com.google.android.gms.internal.auth_api.a_2.o(type, MapUtils.getAppPreferences(this).edit(),
                        "PREFS_ROUTE_TYPE");
                break;
            default:
                break;
        }

        // The link's options are saved as the user's route preferences, so they stay in effect
        // after this route.
        RoutePreferencesFragment.setMinimizeTolls(this, route.minimizeTolls);
        RoutePreferencesFragment.setAvoidTolls(this, route.avoidTolls);
        MapUtils.getAppPreferences(this).edit()
                .putBoolean("PREFS_AVOID_TUNNELS", route.avoidTunnels)
                .apply();
        MapUtils.getAppPreferences(this).edit()
                .putBoolean("PREFS_AVOID_WEIGH_STATIONS3", route.avoidWeighStations)
                .apply();
        MapUtils.getAppPreferences(this).edit()
                .putBoolean("PREFS_AVOID_BORDER_CROSSINGS", route.avoidBorderCrossings)
                .apply();
        SettingsPrefs.setExtraInstructionsHidden(this, route.simplifiedInstructions);
        VehiclePrefsFragment.writeVehiclePrefs(this, vehicle);
        // The old route, panels and map drawing are cleared before the new request is queued, so
        // nothing from the previous route stays visible.
        closeInfocard();
        applyNavigationMode(false, false);

        RouteRepository.getInstance().clearRouteData();
        drawMainRoute(null, null, true);

        navPanelFragment.resetViews();
        updateMenuVisibility();
        clearInfoCard();
        scheduleEntranceSurvey(null);
        progressDialog = InfoDialog
                .showInfoDialog(this, getString(R.string.progress_rebuild_route), new MainCancelListener(this, 4));
        // The progress dialog can only be closed through its cancel listener, not by a touch
        // outside it.
        if (progressDialog != null) progressDialog.setCanceledOnTouchOutside(false);
        // Speed and bearing are passed only when the fix has them; otherwise null is sent.
        RouteJobIntentService.enqueueRoute(this, route, vehicle,
                location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
                location.hasBearing() ? Float.valueOf(location.getBearing()) : null,
                0, null);
        return 0;
    }

    public final void updateMenuVisibility() {
        Menu menu = navigationView.getMenu();
        // The route menu group is shown only while a route is active; with no route, the alert and
        // info card views are hidden as well.
        if (RouteRepository.getInstance().isRouteActive()) {
            menu.setGroupVisible(2131427439, true);
            com.google.android.gms.internal.auth_api.a_2.i(this, 2131427440,
                    com.google.android.gms.internal.auth_api.a_2.i(this, 2131427456,
                    com.google.android.gms.internal.auth_api.a_2.i(this, 2131427447,
                    com.google.android.gms.internal.auth_api.a_2.i(this, 2131427446, menu.findItem(2131427446), menu,
                    2131427447), menu, 2131427456), menu, 2131427440), menu, 2131427440)
                    .setChecked(SettingsPrefs.isShowSpeed(this));
            menu.findItem(2131427436).setVisible(SettingsPrefs.isMenuItemVisible(this, 2131427436));
            return;
        }
        menu.setGroupVisible(2131427439, false);
        alertView.setVisibility(View.GONE);
        infoCardView.setVisibility(View.GONE);
        // no active route: clear the weather shown for the route and the map
        SparseArray requests = WeatherGovJobIntentService.requests;
        Class<WeatherGovJobIntentService> serviceClass = WeatherGovJobIntentService.class;
        Context applicationContext = getApplicationContext();
        BaseJobIntentService.enqueueWork(applicationContext, serviceClass, 2147478647,
                IntentUtils.createIntent(applicationContext, WeatherGovJobIntentService.class,
                        "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route_and_map"));
    }

    public final void setMapPickingMode(GeoPlace place, int mode) {
        // Mode 0 means no picking and is ignored, as is a call once the activity is gone.
        if (MapUtils.isActivityGone(this) || mode == 0) return;

        mapPickedPlace = place;
        mapPickingMode = mode;
        pickConfirmed = false;
        bottomSheetView2.setVisibility(View.GONE);
        closeInfocard();
        boolean enableLocation = Application.isLocationAccessible();
        MapUtils.savedZoom = null;
        lastEventTime = 0L;

        // When location access is already off, only the action bar is changed; otherwise location
        // is switched off and navigation output is stopped.
        if (!enableLocation) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.g();
            }
        } else {
            // Switched off before the marker icon update below, so the icon reflects the disabled
            // state.
            Application.setLocationAccessible(false);
            setMapPadding(0, 0, 0, 0);

            boolean dimDisplay = MapUtils.getAppPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
            getWindow().setStatusBarColor(dimDisplay
                    ? ColorResolver.getColor(this, R.color.colorPrimaryDarkDim) : defaultStatusBarColor);
            navigationView.l.e.getChildAt(0)
                    .setBackgroundResource(R.drawable.location_disabled_header_background);

            // The fragment change uses commitAllowingStateLoss, and a remaining
            // IllegalStateException is ignored so picking mode still starts.
            try {
                if (fullScreenMode) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    getWindow().getDecorView().setSystemUiVisibility(0);
                }
                FragmentTransaction ft =
                        getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                ft.hide(navPanelFragment);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ignored) {
            }

            TextToSpeechService.speakText(this, 0, null);
            // The route update service is reached only while bound; its receiver and updates are
            // stopped and it leaves the foreground.
            if (clickListener.bound) {
                int notificationId = RouteUpdateService.notificationId;
                RouteUpdateService service = geoLoader.service;
                LocalBroadcaster.getInstance(service).unregisterReceiver(service.receiver);
                if (service.foreground) {
                    service.stopForeground(true);
                    service.foreground = false;
                }
                service.stopUpdates();
            }
        }

        distanceLabel.setVisibility(View.VISIBLE);
        distanceValue.setVisibility(View.VISIBLE);
        infoCardView.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        bottomPanelView.setVisibility(bottomPanelVisible ? View.VISIBLE : View.GONE);
        alertView.setVisibility(View.GONE);

        MapUtils.updateMarkerIcon(this, selectedMarker, Application.isLocationAccessible());

        // Modes 1 to 3 each set their prompt; any other nonzero mode keeps the previous text.
        switch (mapPickingMode) {
            case 1:
                infoText.setText(R.string.marker_info_pick_home);
                break;
            case 2:
                infoText.setText(R.string.marker_info_pick_location);
                break;
            case 3:
                infoText.setText(R.string.marker_info_pick_destination);
                break;
        }

        bottomSheetView.setVisibility(View.VISIBLE);
        updateMenuVisibility2();
    }

    public final boolean isAutoDimAllowed() {
        // True only on Android O or later, once the navigation panel exists, and while navigating.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && navPanelFragment != null
                && Application.navigating;
    }

    public final boolean isDaytimeAt(
            final double latitude,
            final double longitude,
            Long retry) {
        // Recheck time defaults to 30 minutes from now; a pending sun event that comes sooner
        // replaces it, moved 500 ms past the event so the next check falls after the switch. For
        // example, if sunset is 10 minutes away, the next check is set to sunset plus 500 ms, not
        // to the 30-minute mark.
        long nextDayETA = TimeUnit.MINUTES.toMillis(30L);
        long lastCheck = System.currentTimeMillis();
        nextDayETA += lastCheck;
        Calendar calendar = Calendar.getInstance();
        ResponseHandler r = new ResponseHandler(latitude, longitude);
        r = new ResponseHandler(r, calendar.getTimeZone(), 18, false);
        Calendar firstEvent = ResponseHandler.toCalendar(r.computeEvent(SunEventType.DEFAULT, calendar, true), calendar);
        Calendar secondEvent = ResponseHandler.toCalendar(r.computeEvent(SunEventType.DEFAULT, calendar, false), calendar);
        Long[] sun = new Long[]{
                firstEvent == null ? null : firstEvent.getTimeInMillis(),
                secondEvent == null ? null : secondEvent.getTimeInMillis()};
        boolean daytime;
        // A missing first event is treated as daytime and a missing second as night, and either
        // way the next check is 30 minutes out.
        if (sun[0] == null) {
            daytime = true;
            lastCheck = nextDayETA;
        } else if (sun[1] == null) {
            daytime = false;
            lastCheck = nextDayETA;
        } else if (sun[0] < sun[1]) {
            if (lastCheck < sun[0]) {
                lastCheck = nextDayETA < sun[0] ? nextDayETA : sun[0] + 500L;
                daytime = true;
            } else if (lastCheck < sun[1]) {
                lastCheck = nextDayETA < sun[1] ? nextDayETA : sun[1] + 500L;
                daytime = false;
            } else if (retry == null) {
                return isDaytimeAt(latitude, longitude,
                        TimeUnit.DAYS.toMillis(1L) + lastCheck);
            } else {
                daytime = true;
                lastCheck = nextDayETA;
            }
        } else if (sun[1] < sun[0]) {
            if (lastCheck < sun[1]) {
                lastCheck = nextDayETA < sun[1] ? nextDayETA : sun[1] + 500L;
                daytime = false;
            } else if (lastCheck < sun[0]) {
                lastCheck = nextDayETA < sun[0] ? nextDayETA : sun[0] + 500L;
                daytime = true;
            } else if (retry == null) {
                return isDaytimeAt(latitude, longitude,
                        TimeUnit.DAYS.toMillis(1L) + lastCheck);
            } else {
                daytime = false;
                lastCheck = nextDayETA;
            }
        } else {
            // both events at the same moment
            return false;
        }
        // Stored even when the result is computed on a retry, so lastUpdateTime always holds the
        // time from the call that returned.
        lastUpdateTime = lastCheck;
        return daytime;
    }
}
