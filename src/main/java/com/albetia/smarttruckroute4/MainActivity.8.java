package com.albetia.smarttruckroute4;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;
import app.map.InfoDialog;
import base.MapHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import activity.PermissionUtils;
import content.ColorResolver;
import distance.DistanceUtils;
import drawer.DrawerHelper;
import drawer.DrawerToggle;
import geo.GeoUtils;
import maps.OnMapReadyCallback2;
import app.overlay.DistanceFormatter;
import app.overlay.LayerConstants;
import app.overlay.LocationSink;
import app.route.RouteRepository;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehiclePrefsFragment;
import tasks.VoiceSelectRunnable;
import app.ui2.MainActivityTask;
import app.ui2.MainCancelListener;
import app.ui2.Marker2;
import app.ui2.NavPanelListener;
import app.map.util.MapConstants;
import app.map.util.MapUtils;
import app.map.util.PlaceRecord;

public class MainActivity
        extends BaseActivity
        implements OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink, NavPanelListener, Marker2 {

    public GoogleMap googleMap;
    public Vehicle activeVehicle;
    public Marker selectedMarker;
    public Bundle viaBundle;
    public boolean autoZoomEnabled;
    public Marker startMarker;
    public Bundle itineraryBundle;
    public Marker destinationMarker;
    public boolean inNavigation;
    public boolean resumed;
    public boolean nightMode;
    public boolean cameraMoving;
    public MapScaleView mapScaleView;
    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public Point screenSize;
    public View infoCardView;
    public int defaultStatusBarColor;
    public int insetTop;
    public int insetBottom;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public DrawerToggle drawerToggle;
    public NavigationView navigationView;
    public View headerView;
    public View compassView;
    public ActivityResultLauncher searchLauncher;
    public TextView poiLabel;
    public ActivityResultLauncher routeLauncher;
    public TextView distanceView;
    public Handler handler;
    public View mapOverlayView;
    public View bottomSheetView;
    public DrawerHelper drawerHelper;
    public View bottomBarView;
    public InfoDialog progressDialog;
    public ActivityResultLauncher settingsLauncher;
    public LayerConstants firstMessageHelper;
    public Route currentRoute;
    /**
     * Markers keyed by an integer id.
     */
    public final SparseArray markersById = new SparseArray<>();
    /**
     * A value of -1 means no zoom has been recorded yet. applyNightMode resets the field to this
     * value when the mode changes.
     */
    public float lastZoom = -1.0F;
    public boolean panelHidden = false;
    public boolean trackingLocation = false;
    /**
     * Set once the location permission has been requested; it is never cleared here.
     */
    public boolean locationPermissionRequested = false;
    public Cursor searchCursor = null;
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);
    /**
     * 0 means no map-picking mode is active. Panel changes are ignored for any other value.
     */
    public int mapPickingMode = 0;

    public final boolean handleSearchResult(Intent intent) {

        // Result code 272 marks the infocard as opened from the route tab, not from plain search.
        boolean switchToRouteTab = intent.getIntExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", -1) == 272;

        Bundle searchBundle = intent.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
        GeoPlace searchPlace = null;
        PlaceRecord place = null;
        PoiAmenities details = null;
        if (searchBundle != null) {
            searchPlace = MapUtils.getParcelableFromBundle(searchBundle, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
            place = MapUtils.getParcelableFromBundle(searchBundle, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT", PlaceRecord.class);
            details = MapUtils.getParcelableFromBundle(searchBundle, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT", PoiAmenities.class);
        }

        if (intent.hasExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle")) {
            Bundle bundle2 = intent.getBundleExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle");
            if (bundle2 != null) {
                viaBundle = bundle2;
            }
        } else if (intent.hasExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle")) {
            Bundle bundle3 = intent.getBundleExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle");
            if (bundle3 != null) {
                itineraryBundle = bundle3;
            }
        }

        // Returns false only while the screen size, map or either marker is not yet set up. The
        // via and itinerary bundles above are stored first, so they survive even this early
        // return.
        if (screenSize == null || googleMap == null || startMarker == null || destinationMarker == null) {
            return false;
        }

        // Marker placement and camera moves happen only when location is not accessible. Otherwise
        // the method returns true without touching the map.
        if (!Application.isLocationAccessible()) {
            setMapPanelHidden(false);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.g();
            }

            // Padding goes on the longer side. In landscape the left edge is padded by the full
            // screen width; in portrait the top edge is padded by the full screen height.
            if (screenSize.x > screenSize.y) {
                setMapPadding(screenSize.x, 0, 0, 0);
            } else {
                setMapPadding(0, screenSize.y, 0, 0);
            }

            MapUtils.fadeOut(mapOverlayView);

            infoCardView.setVisibility(View.GONE);

            if (searchPlace != null) {

                LatLon searchLatLon = searchPlace.coordinates;

                LatLng position = MapUtils.toLatLng(searchLatLon);

                startMarker.setPosition(position);
                destinationMarker.setPosition(position);

                infocardFragment.clearViews();
                if (switchToRouteTab) {
                    infocardFragment.isSearchFrom = true;

                }

                // A value of -1 means the place has no parking reservation time.
                long parkingReservationTime = searchPlace.getParkingReservationTime();
                // A place with no name and no reservation falls through to the favorite-place
                // display.
                if (!TextUtils.isEmpty(searchPlace.name)
                        || (parkingReservationTime != -1)) {

                    int iconRes = 0;

                    if (parkingReservationTime != -1) {
                        iconRes = 2131231221;
                    } else {

                        iconRes = intent.getIntExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_RESID_RESULT", 0);

                        if ((iconRes == 2131231205)
                                && (details != null)) {

                            Long surveyTimestamp = details.surveyTimestamp;
                            Integer surveyIsOpen = details.surveyIsOpen;

                            // The survey result replaces the icon only when all of these hold: the
                            // timestamp is present and not -1, it is no older than
                            // SURVEY_MAX_AGE_MS, and surveyIsOpen is exactly 0 or 1. A null, stale
                            // or other value keeps the icon from the search result.
                            if ((surveyTimestamp != null)
                                    && (surveyTimestamp != -1)
                                    && (surveyIsOpen != null)
                                    && (System.currentTimeMillis() - surveyTimestamp <= MapConstants.SURVEY_MAX_AGE_MS)
                                    && ((surveyIsOpen == 0)
                                    || (surveyIsOpen == 1))) {

                                // A surveyIsOpen of 0 and a surveyIsOpen of 1 each pick their own
                                // icon.
                                iconRes = (surveyIsOpen == 0) ? 2131231207 : 2131231208;
                            }

                        }

                    }


                    if (iconRes != 0) {
                        int markerSize = firstMessageHelper.iconSizeForZoom((googleMap.getCameraPosition()).zoom);

                        if ((iconRes == 2131231208)
                                || (iconRes == 2131231207)) {
                            // Survey-status icons are drawn half again as large. For example, a
                            // zoom size of 40 becomes Math.round(60.0) = 60.
                            markerSize = Math.round(markerSize * 1.5f);
                        }

                        destinationMarker.setIcon(MapUtils.getMarkerIcon(this, iconRes, markerSize, markerSize, null));
                        // The icons listed here are anchored at the bottom centre (0.5, 1.0).
                        // Every other icon gets either a per-icon anchor or the centre.
                        if ((iconRes != 2131231153)
                                && (iconRes != 2131231191)
                                && (iconRes != 2131231205)
                                && (iconRes != 2131231208)
                                && (iconRes != 2131231207)
                                && (iconRes != 2131231210)
                                && (iconRes != 2131231211)
                                && (iconRes != 2131231115)
                                && (iconRes != 2131231221)
                        ) {
                            if (iconRes == 2131231121) {
                                // Anchors are fractions of the icon size in 1/64 steps. For
                                // example, 0.796875 = 51/64 and 0.21875 = 14/64; below, 0.828125 =
                                // 53/64 and 0.40625 = 26/64.
                                destinationMarker.setAnchor(0.796875f, 1.0f);
                            } else if (iconRes == 2131231123) {
                                destinationMarker.setAnchor(0.21875f, 1.0f);
                            } else if ((iconRes == 2131231129)
                                    || (iconRes == 2131231131)) {

                                destinationMarker.setAnchor(0.5f, 0.828125f);
                            } else if (iconRes == 2131231137) {

                                destinationMarker.setAnchor(0.40625f, 0.796875f);
                            } else {
                                destinationMarker.setAnchor(0.5f, 0.5f);
                            }
                        } else {
                            destinationMarker.setAnchor(0.5f, 1.0f);
                        }
                        destinationMarker.setVisible(true);
                    }

                    // These icons show the place without its amenities. All other icons pass the
                    // amenities from the search bundle, which may be null.
                    if ((iconRes == 2131231121)
                            || (iconRes == 2131231123)
                            || (iconRes == 2131231221)
                            || (iconRes == 2131231137)) {
                        infocardFragment.showParkingPlace(searchPlace, null, iconRes);
                    } else {
                        infocardFragment.showParkingPlace(searchPlace, details, iconRes);

                        int category = intent.getIntExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_TYPE", 0);
                        // Only these POI categories can switch the infocard into parking mode.
                        if ((category == 7897)
                                || (category == 9522)
                                || (category == 9720)
                                || (category == 10000026)) {

                            Location location = Application.getLastLocation();
                            if (location != null) {

                                float distance = GeoUtils.distanceBetween(location.getLatitude(), location.getLongitude(), searchLatLon.latitude, searchLatLon.longitude);
                                // Parking mode turns on only when the last known location is under
                                // 153 from the place, in the units GeoUtils.distanceBetween
                                // returns. Without a last location the card stays in normal mode.
                                if (distance < 153.0f) {
                                    infocardFragment.isParking = true;
                                    infocardFragment.routeRow.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                } else if (infocardFragment.showFavoritePlace(searchPlace, place)) {
                    destinationMarker.setVisible(false);

                    // The start marker is shown only when the result did not carry a favorite
                    // record.
                    startMarker.setVisible(place == null);
                    startMarker.showInfoWindow();

                }

                MapUtils.moveCamera(googleMap, searchLatLon.latitude, searchLatLon.longitude, 0.0f, 0.0f, -2.00f, true, true);
                if (!infocardFragment.isVisible()) {
                    // Committing can throw IllegalStateException once the activity state is saved.
                    // The exception is swallowed, so the infocard is simply not shown and the
                    // method still returns true.
                    try {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(fragmentManager);
                        fragmentTransaction.f(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                        fragmentTransaction.n(infocardFragment);
                        fragmentTransaction.h(false);
                    } catch (IllegalStateException e) {
                    }
                }
                return true;
            }
        }
        // True is returned even when the search bundle held no GeoPlace, so nothing was placed.
        return true;
    }

    public final void requestLocationPermission() {


        // The permission is requested at most once per activity instance. The flag is set before
        // the request, so a denial does not trigger a second prompt.
        if (!locationPermissionRequested
                && (ColorResolver.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {

            locationPermissionRequested = true;
            PermissionUtils.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    245
            );
        }
    }

    public final void startRouteWithTolls(GeoPlace startPlace, GeoPlace destinationPlace, GeoPlace[] viaPoints, GeoPlace[] avoidPoints) {

        // A new route request discards any pending via or itinerary selection.
        viaBundle = null;
        itineraryBundle = null;

        // Orientation stays locked while the route is calculated.
        MapUtils.setOrientationLock(this, true);

        Route.Builder builder = new Route.Builder();
        builder.origin = startPlace;
        builder.destination = destinationPlace;
        builder.type(RoutePreferencesFragment.getRouteType(this));
        builder.avoidTolls(RoutePreferencesFragment.isMinimizeTolls(this));
        builder.minimizeTolls(SettingsPrefs.isAvoidTolls(this));
        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
        builder.avoidWeightStations = SettingsPrefs.isAvoidWeighStations(this);
        builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
        builder.hideExtraInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
        builder.dropAvoidances = DistanceUtils.shouldDropAvoidPoints(this);
        builder.calcAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
        builder.timezoneOffset = MapUtils.getClockOffset(this);

        // This is the only setting that differs from startRouteWithoutTolls, which passes false
        // here.
        builder.avoidCountryCode = true;

        if (viaPoints != null) {
            for (GeoPlace viaPoint : viaPoints) {
                builder.addVia(viaPoint);
            }
        }

        if (avoidPoints != null) {
            for (GeoPlace avoidPoint : avoidPoints) {
                builder.addAvoid(avoidPoint);
            }
        }
        Route route = builder.build();

        Vehicle vehicle;
        {
            int routeType = route.type;
            // Route types 1, 2 and 21 use the default vehicle of type 0 instead of the stored
            // vehicle preferences.
            if ((routeType == 1) || (routeType == 2) || (routeType == 21)) {
                vehicle = Vehicle.forDefaultType(0);
            } else {
                vehicle = VehiclePrefsFragment.readVehicle(this);
            }
        }

        // The integer passed to MainCancelListener tells the callers apart: 7 here, 6 without
        // tolls, 8 from the current location.
        progressDialog = InfoDialog.showInfoDialog(this
                , getString(R.string.button_calculating)
                , new MainCancelListener(this, 7)
        );

        if (progressDialog != null) {
            // The progress dialog can only be dismissed through its cancel action, not by tapping
            // outside it.
            progressDialog.setCanceledOnTouchOutside(false);
        }

        clearInfoCard();
        infoCardView.setVisibility(View.GONE);
        scheduleEntranceSurvey(null);
        RouteJobIntentService.enqueueRoute(this, route, vehicle, null, null, 0, null);
    }

    public final void startRouteWithoutTolls(GeoPlace startPlace, GeoPlace destinationPlace, GeoPlace[] viaPoints, GeoPlace[] avoidPoints) {

        viaBundle = null;
        itineraryBundle = null;

        MapUtils.setOrientationLock(this, true);


        Route.Builder builder = new Route.Builder();
        builder.origin = startPlace;
        builder.destination = destinationPlace;
        builder.type(RoutePreferencesFragment.getRouteType(this));
        builder.avoidTolls(RoutePreferencesFragment.isMinimizeTolls(this));
        builder.minimizeTolls(SettingsPrefs.isAvoidTolls(this));
        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
        builder.avoidWeightStations = SettingsPrefs.isAvoidWeighStations(this);
        builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
        builder.hideExtraInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
        builder.dropAvoidances = DistanceUtils.shouldDropAvoidPoints(this);
        builder.calcAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
        builder.timezoneOffset = MapUtils.getClockOffset(this);

        // This is the only setting that differs from startRouteWithTolls, which passes true here.
        builder.avoidCountryCode = false;

        if (viaPoints != null) {
            for (GeoPlace viaPoint : viaPoints) {
                builder.addVia(viaPoint);
            }
        }

        if (avoidPoints != null) {
            for (GeoPlace avoidPoint : avoidPoints) {
                builder.addAvoid(avoidPoint);
            }
        }
        Route route = builder.build();

        Vehicle vehicle;
        {
            int routeType = route.type;
            if ((routeType == 1) || (routeType == 2) || (routeType == 21)) {
                vehicle = Vehicle.forDefaultType(0);
            } else {
                vehicle = VehiclePrefsFragment.readVehicle(this);
            }
        }

        progressDialog = InfoDialog.showInfoDialog(this
                , getString(R.string.button_calculating)
                , new MainCancelListener(this, 6)
        );

        if (progressDialog != null) {
            progressDialog.setCanceledOnTouchOutside(false);
        }

        clearInfoCard();
        infoCardView.setVisibility(View.GONE);
        scheduleEntranceSurvey(null);
        RouteJobIntentService.enqueueRoute(this, route, vehicle, null, null, 0, null);
    }


    public final void applyNightMode(int nightModeType) {

        boolean isNightMode;

        // A type of 1 forces day and 2 forces night. Any other value follows the last location.
        // With no location fix, the current mode is kept.
        if (nightModeType == 1) {
            isNightMode = false;
        } else if (nightModeType == 2) {
            isNightMode = true;
        } else {
            Location location = Application.getLastLocation();
            if (location == null) {
                isNightMode = nightMode;
            } else {
                isNightMode = isNightAt(location.getLatitude(), location.getLongitude(), null);
            }
        }


        // When the mode changes, lastZoom is reset to -1, the same value as before any zoom was
        // recorded.
        if (nightMode != isNightMode) {
            nightMode = isNightMode;
            lastZoom = -1.0f;
        }

        int changeSet = 1;
        // AppCompat night mode values are 1 for day and 2 for night. Above API 23 the mode is set
        // at once. Otherwise it is posted with a 250 ms delay, and it is skipped if there is no
        // handler.
        if (AppCompatDelegate.e != (isNightMode ? 2 : 1)) {
            changeSet = (isNightMode ? 2 : 1);
            if (Build.VERSION.SDK_INT > 23) {
                AppCompatDelegate.setDefaultNightMode(changeSet);
            } else {
                if (handler != null) {
                    handler.postDelayed(new VoiceSelectRunnable(changeSet, 4, this), 250L);
                }
            }
        }

        navPanelFragment.nightMode = isNightMode;
        navPanelFragment.applyThemeColors();
        updateRouteColors();

        if (googleMap != null) {

            // The POI map style is used only during navigation and only while the POI option is
            // on, which is the default when unset.
            if ((inNavigation)
                    && MapUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_POIS", true)) {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, isNightMode ? R.raw.map_style_night_poi : R.raw.map_style_day_poi));
            } else {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, isNightMode ? R.raw.map_style_night_base : R.raw.map_style_day_base));
            }
        }

        // With location accessible, the status bar color is the same in day and night.
        if (Application.isLocationAccessible()) {
            getWindow().setStatusBarColor(ColorResolver.getColor(this, R.color.TextColorWhite));
        } else {
            getWindow().setStatusBarColor(isNightMode ? ColorResolver.getColor(this, R.color.TextColorWhite) : this.defaultStatusBarColor);
        }

        // -1 is opaque white (0xFFFFFFFF) and -16777216 is opaque black (0xFF000000). The scale
        // bar is white at night or while the camera moves.
        this.mapScaleView.setColor((isNightMode || this.cameraMoving) ? -1 : -16777216);
        this.mapScaleView.invalidate();
    }

    public final void setMapPanelHidden(boolean hidden) {
        // This does nothing until the map exists, and nothing while a map-picking mode other than
        // 0 is active.
        if (googleMap != null && mapPickingMode == 0) {
            panelHidden = hidden;
            // The bottom sheet also stays hidden whenever location is disabled, even when hidden
            // is false.
            bottomSheetView.setVisibility((hidden || MapUtils.isLocationDisabled(this)) ? View.GONE : View.VISIBLE);
            if (panelHidden) {
                closeInfocard();
                if (trackingLocation) {
                    Location location = Application.getLastLocation();
                    if (location != null) {
                        MapUtils.moveCamera(googleMap, location.getLatitude(), location.getLongitude(), 0.0f, 0.0f, autoZoomEnabled ? Float.valueOf(-2.0f) : null, true, true);
                        return;
                    }
                    return;
                }
                return;
            }
            // The navigation layout is reapplied only when a route exists and the panel is being
            // shown.
            if (RouteRepository.getInstance().hasRoute()) {
                applyNavigationMode(false, false);
            }
        }
    }

    /**
     * This matches setMapPanelHidden(true), except that the camera keeps its bearing and tilt
     * (nulls instead of 0).
     */
    public final void hideMapPanel() {
        if (googleMap != null && mapPickingMode == 0) {
            panelHidden = true;
            bottomSheetView.setVisibility(View.GONE);
            closeInfocard();
            if (trackingLocation) {
                Location location = Application.getLastLocation();
                if (location != null) {
                    boolean autoZoom = autoZoomEnabled;
                    Float zoom = autoZoom ? Float.valueOf(-2.0f) : null;
                    MapUtils.moveCamera(googleMap, location.getLatitude(), location.getLongitude(), null, null, zoom, true, true);
                    return;
                }
                return;
            }
            return;
        }
    }

    public final void setMapPadding(int left, int top, int right, int bottom) {
        CameraPosition cameraPosition;
        GoogleMap map = this.googleMap;
        if (map != null) {
            // The camera is captured only when resetting all padding to zero. It is restored
            // afterwards so removing padding does not shift the view. With non-zero padding the
            // map is allowed to recenter.
            if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                cameraPosition = map.getCameraPosition();
            } else {
                cameraPosition = null;
            }
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null && supportActionBar.i()) {
                // The height of a showing action bar is added to the top padding, so the map is
                // never covered by it.
                top += supportActionBar.e();
            }
            this.googleMap.setPadding(left, top, right, bottom);
            if (!(cameraPosition == null)) {
                MapUtils.moveCamera(this.googleMap, cameraPosition.target.latitude, cameraPosition.target.longitude, cameraPosition.bearing, cameraPosition.tilt, cameraPosition.zoom, true, true);
            }
        }
    }

    public final void startRouteFromCurrentLocation(GeoPlace destinationPlace, GeoPlace[] viaPoints, GeoPlace[] avoidPoints) {

        viaBundle = null;
        itineraryBundle = null;

        Location location = Application.getLastLocation();
        // With no location fix while tracking, the selected marker's position and rotation stand
        // in, with zero speed and the current time.
        if (location == null && trackingLocation && selectedMarker != null) {
            location = new Location("gps");
            location.setLatitude(selectedMarker.getPosition().latitude);
            location.setLongitude(selectedMarker.getPosition().longitude);
            location.setBearing(selectedMarker.getRotation());
            location.setSpeed(0.0f);
            location.setTime(System.currentTimeMillis());
        }


        MapUtils.setOrientationLock(this, true);

        Route.Builder builder = new Route.Builder();
        builder.destination = destinationPlace;
        builder.type(RoutePreferencesFragment.getRouteType(this));
        builder.avoidTolls(RoutePreferencesFragment.isMinimizeTolls(this));
        builder.minimizeTolls(SettingsPrefs.isAvoidTolls(this));
        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
        builder.avoidWeightStations = SettingsPrefs.isAvoidWeighStations(this);
        builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
        builder.hideExtraInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
        builder.dropAvoidances = DistanceUtils.shouldDropAvoidPoints(this);
        builder.calcAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
        builder.timezoneOffset = MapUtils.getClockOffset(this);

        // With no location, the origin is a GeoPlace at 0,0. The route is not sent to the service
        // in this case.
        if (location == null) {

            GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
            placeBuilder.setPosition(0.0, 0.0);
            builder.origin = placeBuilder.build();
        } else {

            builder.origin = new GeoPlace.Builder(location).build();
        }

        if (viaPoints != null) {
            for (GeoPlace viaPoint : viaPoints) {
                builder.addVia(viaPoint);
            }
        }

        if (avoidPoints != null) {
            for (GeoPlace avoidPoint : avoidPoints) {
                builder.addAvoid(avoidPoint);
            }
        }
        Route route = builder.build();

        Vehicle vehicle;
        {
            int routeType = route.type;
            if ((routeType == 1) || (routeType == 2) || (routeType == 21)) {
                vehicle = Vehicle.forDefaultType(0);
            } else {
                vehicle = VehiclePrefsFragment.readVehicle(this);
            }
        }


        progressDialog = InfoDialog.showInfoDialog(this
                , getString((location == null) ? R.string.current_location_ready : R.string.button_calculating)
                , new MainCancelListener(this, 8)
        );
        if (progressDialog != null) {
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // Without a location fix the route is kept and calculated once a fix arrives
        if (location == null) {
            currentRoute = route;
            activeVehicle = vehicle;
        } else {
            currentRoute = null;
            activeVehicle = null;
            clearInfoCard();
            infoCardView.setVisibility(View.GONE);
            scheduleEntranceSurvey(null);
            // Speed and bearing are passed only if the location has them; otherwise null is sent.
            RouteJobIntentService.enqueueRoute(this, route, vehicle, location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null, location.hasBearing() ? Float.valueOf(location.getBearing()) : null, 0, null);
        }
    }
}
