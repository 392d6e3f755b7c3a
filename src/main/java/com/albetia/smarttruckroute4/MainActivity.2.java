package com.albetia.smarttruckroute4;

import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import alert.AlertDialogBuilder;
import app.map.BaseActivity;
import app.map.InfoDialog;
import base.MapHost;
import callbacks.OnMapReadyCallback2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import dialog.AlertParams;
import format.Checksums;
import helpers.DistanceUtils;

import j$.util.Objects;

import app.overlay.DistanceFormatter;
import app.overlay.LayerConstants;
import app.overlay.LocationSink;
import app.route.RouteRepository;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehiclePrefsFragment;
import app.ui2.MainActivityTask;
import app.ui2.MainCancelListener;
import app.ui2.Marker2;
import app.ui2.MultiClickListener;
import app.ui2.NavPanelListener;
import app.map.util.MapUtils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity hosting the main map; it also acts as the map-ready callback, distance formatter,
 * location sink and nav-panel listener for its own views and fragments.
 */
public class MainActivity extends BaseActivity implements OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink, NavPanelListener, Marker2 {
    public GoogleMap googleMap;
    public boolean autoZoom;
    public Marker startMarker;
    public boolean autoZoomEnabled;
    public Marker destinationMarker;
    public boolean nightMode;
    public boolean cameraMoving;
    public boolean isTerrainMode;
    public MapScaleView mapScaleView;
    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public Point screenSize;
    public View compassView;
    public EditText searchField;
    public boolean pendingSearch;
    public NavigationView navigationView;
    public View bottomBarView;
    public TextView distanceView2;
    public ActivityResultLauncher itineraryLauncher;
    public ImageView iconView;
    public View mapOverlayView;
    public ActivityResultLauncher settingsLauncher2;
    public View bottomBarView2;
    public InfoDialog progressDialog;
    public ActivityResultLauncher settingsLauncher3;
    public boolean autoZoomMoreEnabled;
    public LayerConstants firstMessageHelper;
    /**
     * Created once with the activity and never reassigned, so other code can keep a reference to
     * it.
     */
    public final SparseArray pendingResults = new SparseArray<>();
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);

    /**
     * Handles geo:, google.navigation: and Google Maps links; other links go to handleRouteIntent.
     * Returns 0 when the link was handled, -1 when the map or the current location is not ready,
     * and 1 otherwise.
     */
    public final int handleMapUri(Uri uri) {
        String scheme = uri.getScheme();
        Float levelAngle = 0.0F;
        float keepZoom = -1.0F;
        if ("geo".equals(scheme)) {
            // Every view and marker touched below must exist; otherwise the geo: link falls
            // through to the final return of -1 so the caller can retry once the map is set up.
            if (googleMap != null && !MapUtils.isActivityGone(this) && infocardFragment != null && destinationMarker != null && startMarker != null && screenSize != null && mapOverlayView != null) {
                // Splits "lat,lng?query" at the first '?': group 1 is everything before it and
                // group 2 is the optional query string, which is null when there is no '?'.
                Matcher uriMatcher = Pattern.compile("^(.+?)(?:\\?(.+))?$").matcher(uri.getSchemeSpecificPart());
                if (!uriMatcher.matches()) {
                    return 1;
                }
                String coordinatesPart = uriMatcher.group(1);
                String queryPart = uriMatcher.group(2);
                double latitude;
                double longitude;
                if (coordinatesPart != null) {
                    Matcher coordinatesMatcher = Checksums.geoPattern.matcher(coordinatesPart);
                    // matches() is tried first; find() then accepts coordinates embedded in longer
                    // text, such as "12.5,-3.25;u=30", but it resets the matcher and searches
                    // again from the start.
                    if (!coordinatesMatcher.matches() && !coordinatesMatcher.find()) {
                        return 1;
                    }
                    try {
                        String latitudeText = coordinatesMatcher.group(1);
                        Objects.requireNonNull(latitudeText);
                        latitude = Double.parseDouble(latitudeText);
                        String longitudeText = coordinatesMatcher.group(2);
                        Objects.requireNonNull(longitudeText);
                        longitude = Double.parseDouble(longitudeText);
                    } catch (NumberFormatException | NullPointerException e) {
                        return 1;
                    }
                } else {
                    // Group 1 of ".+?" can never be null after a successful match, so this branch
                    // only guards the API contract; it is treated like geo:0,0.
                    latitude = 0.0;
                    longitude = 0.0;
                }
                // geo:0,0 means "around the current location"
                boolean usedLastLocation;
                // Only the exact pair 0,0 counts as "no position". A link such as geo:0,5 is used
                // as given.
                if (latitude == 0.0 && longitude == 0.0) {
                    Location lastLocation = Application.getLastLocation();
                    if (lastLocation == null) {
                        // Returns -1 rather than 1 so the caller can try again once a fix is
                        // available.
                        return -1;
                    }
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                    // Remembered so that, when the link gives no zoom, the camera is left where it
                    // is rather than jumping to the user's own position.
                    usedLastLocation = true;
                } else {
                    usedLastLocation = false;
                }
                Float zoom = null;
                Double placeLatitude = null;
                Double placeLongitude = null;
                String placeLabel = null;
                String searchText = null;
                if (queryPart != null) {
                    String queryText = null;
                    // Only the first "q" and the first "z" are kept; later duplicates are ignored.
                    // Any parameter that is not exactly key=value, for example "q" or "a=b=c",
                    // rejects the whole link.
                    for (String param : queryPart.split("&")) {
                        String[] keyValue = param.split("=");
                        if (keyValue.length != 2) {
                            return 1;
                        }
                        String key = keyValue[0];
                        if (!key.equals("q")) {
                            if (key.equals("z") && zoom == null) {
                                try {
                                    // An unparsable zoom is ignored, so the camera keeps its
                                    // current zoom.
                                    zoom = Float.parseFloat(keyValue[1]);
                                } catch (NumberFormatException e) {
                                }
                            }
                        } else if (queryText == null) {
                            queryText = keyValue[1];
                        }
                    }
                    if (queryText != null) {
                        // Flag 32 is Pattern.DOTALL, so '.' in the label group also matches line
                        // breaks. The pattern limits latitude to ±90 and longitude to ±180, as in
                        // "q=40.7,-74.0(Home+Base)". Group 3 is the optional label in parentheses.
                        Matcher labelMatcher = Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))(?:\\((.+)\\))?$",
                                32).matcher(queryText);
                        if (labelMatcher.matches()) {
                            try {
                                String latitudeText = labelMatcher.group(1);
                                Objects.requireNonNull(latitudeText);
                                placeLatitude = Double.parseDouble(latitudeText);
                                String longitudeText = labelMatcher.group(2);
                                Objects.requireNonNull(longitudeText);
                                placeLongitude = Double.parseDouble(longitudeText);
                            } catch (NumberFormatException | NullPointerException e) {
                                // On a parse failure only the latitude is cleared; the later null
                                // check on placeLatitude is the single test that decides whether a
                                // place was found.
                                placeLatitude = null;
                            }
                            placeLabel = labelMatcher.group(3);
                            if (placeLabel != null) {
                                // '+' stands for a space in these query strings, so "Home+Base"
                                // becomes "Home Base".
                                placeLabel = placeLabel.replaceAll("\\+", " ");
                            }
                        } else {
                            Matcher namedMatcher = Pattern.compile("^(.+)@([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))$",
                                    32).matcher(queryText);
                            if (!namedMatcher.matches()) {
                                // Any other q value is a free-text search.
                                searchText = queryText.replaceAll("\\+", " ");
                            } else {
                                try {
                                    String latitudeText = namedMatcher.group(2);
                                    Objects.requireNonNull(latitudeText);
                                    placeLatitude = Double.parseDouble(latitudeText);
                                    String longitudeText = namedMatcher.group(3);
                                    Objects.requireNonNull(longitudeText);
                                    placeLongitude = Double.parseDouble(longitudeText);
                                } catch (NumberFormatException | NullPointerException e) {
                                    placeLatitude = null;
                                }
                                placeLabel = namedMatcher.group(1);
                                if (placeLabel != null) {
                                    placeLabel = placeLabel.replaceAll("\\+", " ");
                                }
                            }
                        }
                    }
                }
                if (searchText != null) {
                    // When the search was centred on the user's location and no zoom was given,
                    // the geocoder runs without bounds. Otherwise the camera is moved first, and
                    // the visible region after that move limits the search.
                    if (usedLastLocation && zoom == null) {
                        GeocoderJobIntentService.startGeocode(this, searchText, 1, 247L, false, false);
                    } else {
                        // A zoom of -1 keeps the current zoom level.
                        MapUtils.moveCamera(googleMap, latitude, longitude, null, null, zoom != null ? zoom.floatValue() : keepZoom, false,
                                false);
                        // This reads the projection right after the non-animated move, so the
                        // bounds reflect the requested centre and zoom.
                        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                        LatLng southwest = latLngBounds.southwest;
                        LatLng northeast = latLngBounds.northeast;
                        GeocoderJobIntentService.startGeocodeWithBounds(this, searchText, 1, southwest.latitude, southwest.longitude,
                                northeast.latitude, northeast.longitude, 247L);
                    }
                    return 0;
                }
                if (placeLatitude != null) {
                    MapUtils.moveCamera(googleMap, placeLatitude, placeLongitude, null, null, zoom == null ? -1.0F : zoom.floatValue(), false, false);
                    if (placeLabel == null) {
                        // Without a label the place name comes from reverse geocoding, and the
                        // result is delivered back asynchronously.
                        GeocoderJobIntentService.startReverseGeocode(this, placeLatitude, placeLongitude, 247L);
                    } else {
                        // A labelled place is shown directly in the infocard without any geocoder
                        // round trip, and it is recorded in the place history.
                        GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
                        placeBuilder.setLatLon(placeLatitude, placeLongitude);
                        placeBuilder.name = placeLabel;
                        GeoPlace place = placeBuilder.build();
                        GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
                        infocardFragment.clearViews();
                        if (infocardFragment.showFavoritePlace(place, null)) {
                            // Only the start marker is shown, with its info window open, as the
                            // selected-place pin. Both markers are moved to the place below.
                            destinationMarker.setVisible(false);
                            startMarker.setVisible(true);
                            startMarker.showInfoWindow();
                        }
                        setMapPanelHidden(false);
                        ActionBar supportActionBar = getSupportActionBar();
                        if (supportActionBar != null) {
                            supportActionBar.g();
                        }
                        Point point = screenSize;
                        int x = point.x;
                        int y = point.y;
                        // In landscape the padding is applied on the left edge and in portrait on
                        // the top edge, using the full screen dimension, so the map centres the
                        // place in the area the infocard leaves free.
                        if (x > y) {
                            setMapPadding(x, 0, 0, 0);
                        } else {
                            setMapPadding(0, y, 0, 0);
                        }
                        MapUtils.fadeOut(mapOverlayView);
                        LatLng latLng = MapUtils.toLatLng(place.latLon);
                        startMarker.setPosition(latLng);
                        destinationMarker.setPosition(latLng);
                        // A tilt and bearing of 0 level the camera. This second move re-centres
                        // the place after the padding change.
                        MapUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, levelAngle, levelAngle,
                                zoom != null ? zoom.floatValue() : keepZoom, false, false);
                        // A plain fade-in transaction on the activity's fragment manager shows the
                        // infocard.
                        if (!infocardFragment.isVisible()) {
                            try {
                                FragmentManager supportFragmentManager = getSupportFragmentManager();
                                androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(supportFragmentManager);
                                transaction.f(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                                transaction.n(infocardFragment);
                                // Committing after the activity has saved its state throws
                                // IllegalStateException, so the infocard is simply not shown in
                                // that case.
                                transaction.h(false);
                            } catch (IllegalStateException e) {
                            }
                        }
                    }
                } else if (!usedLastLocation || zoom != null) {
                    MapUtils.moveCamera(googleMap, latitude, longitude, levelAngle, levelAngle, zoom != null ? zoom.floatValue() : keepZoom, false,
                            false);
                }
                // Any geo: link that passes the readiness check counts as handled, even when it
                // only moved the camera or did nothing.
                return 0;
            }
        } else {
            if (!"google.navigation".equals(scheme)) {
                String host = uri.getHost();
                if (host != null) {
                    // Any host containing "google" is treated as a Google Maps web link.
                    if (host.contains("google")) {
                        if (googleMap == null) {
                            return -1;
                        }
                        Location lastLocation = Application.getLastLocation();
                        if (lastLocation == null) {
                            return -1;
                        }
                        String query = uri.getQuery();
                        if (query == null) {
                            return 1;
                        }
                        String searchQuery = null;
                        String destinationAddress = null;
                        Double centerLatitude = null;
                        Float zoom = null;
                        Double centerLongitude = null;
                        String mapMode = null;
                        Boolean satellite = null;
                        String startAddress = null;
                        String directionsMode = null;
                        Boolean traffic = null;
                        GeoPlace destinationPlace = null;
                        for (String param : query.split("&")) {
                            String[] keyValue = param.split("=");
                            // A bare "views" parameter with no value means no layers, so both
                            // satellite and traffic become false after the switch.
                            if (keyValue.length != 1 || !"views".equals(keyValue[0])) {
                                if (keyValue.length != 2) {
                                    return 1;
                                }
                                switch (keyValue[0]) {
                                    case "center":
                                        if (centerLatitude == null) {
                                            // Same coordinate ranges as the geo: label pattern. A
                                            // malformed or out-of-range centre rejects the whole
                                            // link instead of being skipped.
                                            Matcher centerMatcher = Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))$",
                                                    32).matcher(keyValue[1]);
                                            if (centerMatcher.matches()) {
                                                try {
                                                    String latitudeText = centerMatcher.group(1);
                                                    String longitudeText = centerMatcher.group(2);
                                                    if (!TextUtils.isEmpty(latitudeText) && !TextUtils.isEmpty(longitudeText)) {
                                                        centerLatitude = Double.parseDouble(latitudeText);
                                                        centerLongitude = Double.parseDouble(longitudeText);
                                                        // This break leaves the switch only after a valid
                                                        // parse; every other path through this case reaches
                                                        // the return 1.
                                                        break;
                                                    }
                                                } catch (NumberFormatException e) {
                                                }
                                            }
                                            return 1;
                                        }
                                        break;
                                    case "q":
                                        if (searchQuery == null) {
                                            searchQuery = keyValue[1];
                                            if (!TextUtils.isEmpty(searchQuery)) {
                                                searchQuery = searchQuery.replaceAll("\\+", " ");
                                            }
                                        }
                                        break;
                                    case "zoom":
                                        if (zoom == null) {
                                            try {
                                                zoom = Float.parseFloat(keyValue[1]);
                                            } catch (NumberFormatException e) {
                                            }
                                        }
                                        break;
                                    case "daddr":
                                        if (destinationAddress == null) {
                                            destinationAddress = keyValue[1];
                                            if (!TextUtils.isEmpty(destinationAddress)) {
                                                destinationAddress = destinationAddress.replaceAll("\\+", " ");
                                            }
                                            // A daddr that is itself a position is routed
                                            // directly. Otherwise the destination is geocoded
                                            // first.
                                            destinationPlace = MapUtils.parseGeoPlace(destinationAddress);
                                        }
                                        break;
                                    case "saddr":
                                        if (startAddress == null) {
                                            String value = keyValue[1];
                                            startAddress = !TextUtils.isEmpty(value) ? value.replaceAll("\\+", " ") : value;
                                        }
                                        break;
                                    case "views":
                                        // Only the first views parameter counts. The layers listed
                                        // in it switch satellite and traffic on, and any layer not
                                        // listed turns off.
                                        if (satellite == null) {
                                            traffic = Boolean.FALSE;
                                            String layers = keyValue[1];
                                            if (layers != null) {
                                                satellite = traffic;
                                                for (String layer : layers.split(",")) {
                                                    if (!layer.equals("satellite")) {
                                                        if (layer.equals("traffic")) {
                                                            traffic = Boolean.TRUE;
                                                        }
                                                    } else {
                                                        satellite = Boolean.TRUE;
                                                    }
                                                }
                                                break;
                                            }
                                            satellite = traffic;
                                        }
                                        break;
                                    case "directionsmode":
                                        if (directionsMode == null) {
                                            directionsMode = keyValue[1];
                                            // only driving directions are supported
                                            if (!directionsMode.equals("driving")) {
                                                return 1;
                                            }
                                        }
                                        break;
                                    case "mapmode":
                                        if (mapMode == null) {
                                            mapMode = keyValue[1];
                                            // Any map mode other than "standard" rejects the link.
                                            if (!mapMode.equals("standard")) {
                                                return 1;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                continue;
                            }
                            satellite = Boolean.FALSE;
                            traffic = satellite;
                        }
                        boolean hasCenter;
                        if (centerLatitude == null) {
                            centerLatitude = lastLocation.getLatitude();
                            centerLongitude = lastLocation.getLongitude();
                            hasCenter = false;
                        } else {
                            hasCenter = true;
                        }
                        // Same rule as for geo: links: the camera stays where it is unless the
                        // link gives a centre or a zoom.
                        if (hasCenter || zoom != null) {
                            MapUtils.moveCamera(googleMap, centerLatitude, centerLongitude, levelAngle, levelAngle, zoom == null ? -1.0F : zoom.floatValue(),
                                    false, false);
                        }
                        // cameraMoving holds the satellite state from here on and is also passed
                        // on to setSoundIcon.
                        cameraMoving = satellite != null && satellite;
                        if (cameraMoving) {
                            isTerrainMode = false;
                            MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", false).apply();
                            // Map type 4 is GoogleMap.MAP_TYPE_HYBRID. Terrain mode is cleared and
                            // saved as off first, so the two map options are not both on.
                            googleMap.setMapType(4);
                            navigationView.setItemTextColor(navigationView.getItemTextColor());
                            MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", cameraMoving).apply();
                            navPanelFragment.setSoundIcon(cameraMoving);
                            iconView.setImageResource(2131820545);
                        } else {
                            // Without a satellite request only the icon changes. The current map
                            // type and the saved satellite preference are left as they are.
                            iconView.setImageResource(2131820546);
                        }
                        // The scale bar is drawn in white (-1) in night mode or over satellite
                        // imagery, and in opaque black (0xFF000000) otherwise.
                        mapScaleView.setColor(!nightMode && !cameraMoving ? -16777216 : -1);
                        mapScaleView.invalidate();
                        // Traffic is always applied and saved, so a link without views turns
                        // traffic off.
                        if (traffic == null) {
                            traffic = Boolean.FALSE;
                        } else if (traffic) {
                            firstMessageHelper.onTrafficEnabled();
                        }
                        googleMap.setTrafficEnabled(traffic);
                        navigationView.setItemTextColor(navigationView.getItemTextColor());
                        MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", traffic).apply();
                        // q takes precedence over daddr. When both are given, only the search or
                        // place is shown and no route is built.
                        if (searchQuery != null) {
                            GeoPlace queryPlace = MapUtils.parseGeoPlace(searchQuery);
                            if (queryPlace == null) {
                                if (!hasCenter && zoom == null) {
                                    GeocoderJobIntentService.startGeocode(this, searchQuery, 1, 247L, false, false);
                                } else {
                                    LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                                    LatLng southwest = latLngBounds.southwest;
                                    LatLng northeast = latLngBounds.northeast;
                                    GeocoderJobIntentService.startGeocodeWithBounds(this, searchQuery, 1, southwest.latitude, southwest.longitude,
                                            northeast.latitude, northeast.longitude, 247L);
                                }
                            } else {
                                GeoPlacesJobIntentService.enqueueUpdateHistory(this, queryPlace, null);
                                infocardFragment.clearViews();
                                if (infocardFragment.showFavoritePlace(queryPlace, null)) {
                                    destinationMarker.setVisible(false);
                                    startMarker.setVisible(true);
                                    startMarker.showInfoWindow();
                                }
                                setMapPanelHidden(false);
                                ActionBar supportActionBar = getSupportActionBar();
                                if (supportActionBar != null) {
                                    supportActionBar.g();
                                }
                                Point point = screenSize;
                                int x = point.x;
                                int y = point.y;
                                if (x > y) {
                                    setMapPadding(x, 0, 0, 0);
                                } else {
                                    setMapPadding(0, y, 0, 0);
                                }
                                MapUtils.fadeOut(mapOverlayView);
                                LatLng latLng = MapUtils.toLatLng(queryPlace.latLon);
                                startMarker.setPosition(latLng);
                                destinationMarker.setPosition(latLng);
                                // The zoom level is kept here, even when the link gave one.
                                MapUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, levelAngle, levelAngle, -1.0F, false, false);
                                if (!infocardFragment.isVisible()) {
                                    try {
                                        FragmentManager supportFragmentManager = getSupportFragmentManager();
                                        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(supportFragmentManager);
                                        transaction.f(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                                        transaction.n(infocardFragment);
                                        transaction.h(false);
                                    } catch (IllegalStateException e) {
                                    }
                                }
                            }
                        } else if (destinationAddress != null) {
                            if (destinationPlace == null) {
                                // Destination text is geocoded with a different request code from
                                // plain searches, and the result is delivered back asynchronously.
                                GeocoderJobIntentService.startGeocode(this, destinationAddress.replaceAll("\\+", " "), 1, 249L, false, false);
                                return 0;
                            }
                            Route.Builder routeBuilder = new Route.Builder();
                            // A route always starts at the last known location.
                            routeBuilder.origin = new GeoPlace.Builder(lastLocation).build();
                            routeBuilder.destination = destinationPlace;
                            routeBuilder.setRouteType(RoutePreferencesFragment.getRouteType(this));
                            routeBuilder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
                            routeBuilder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                            routeBuilder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                            routeBuilder.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
                            routeBuilder.extraInstructionsHidden = SettingsPrefs.isExtraInstructionsHidden(this);
                            routeBuilder.avoidPoints = DistanceUtils.getAvoidPoints(this);
                            routeBuilder.showAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
                            routeBuilder.clockOffset = MapUtils.getClockOffset(this);
                            Route route = routeBuilder.build();
                            int routeType = route.type;
                            // Route types 1, 2 and 21 use the default vehicle. Every other type
                            // uses the vehicle saved in preferences.
                            Vehicle vehicle = routeType != 1 && routeType != 2 && routeType != 21 ? VehiclePrefsFragment.readVehicle(this) : Vehicle.forDefaultType(0);
                            GeoPlacesJobIntentService.enqueueUpdateHistory(this, destinationPlace, null);
                            // The current route, infocard and navigation state are cleared before
                            // the new route request is sent.
                            closeInfocard();
                            applyNavigationMode(false, false);
                            RouteRepository.getInstance2().clearRouteData();
                            drawMainRoute(null, null, true);
                            navPanelFragment.resetViews();
                            updateMenuVisibility();
                            clearInfoCard();
                            scheduleEntranceSurvey(null);
                            InfoDialog infoDialog = InfoDialog.showInfoDialog(this, getString(2132018897), new MainCancelListener(this, 3));
                            progressDialog = infoDialog;
                            // The route is only requested when the progress dialog could be shown;
                            // the link still counts as handled when it could not.
                            if (infoDialog != null) {
                                infoDialog.setCanceledOnTouchOutside(false);
                                Float speed = lastLocation.hasSpeed() ? Float.valueOf(lastLocation.getSpeed()) : null;
                                RouteJobIntentService.enqueueRoute(this, route, vehicle, speed,
                                        lastLocation.hasBearing() ? Float.valueOf(lastLocation.getBearing()) : null,
                                        0, null);
                            }
                            return 0;
                        }
                        return 0;
                    }
                    // A Google link with the path "/reset" asks for confirmation before acting on
                    // the listed "prefs" values. It returns 1 because the link is not handled
                    // until the user taps OK.
                    if ("/reset".equals(uri.getEncodedPath())) {
                        List<String> queryParameters = uri.getQueryParameters("prefs");
                        String string = getString(2132018975, getString(2132017408));
                        String string2 = getString(2132018973, getString(android.R.string.cancel),
                                getString(android.R.string.ok));
                        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
                        AlertParams alertParams = (AlertParams) alertDialogBuilder.params;
                        alertParams.title = string;
                        alertParams.message = string2;
                        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                        alertDialogBuilder.setPositiveButton(android.R.string.ok, new MultiClickListener(5, this, queryParameters));
                        alertDialogBuilder.show();
                        return 1;
                    }
                }
                // Any other link goes to handleRouteIntent, which decides the return value.
                return handleRouteIntent(uri);
            }
            if (googleMap == null) {
                return -1;
            }
            Location lastLocation = Application.getLastLocation();
            if (lastLocation == null) {
                return -1;
            }
            // For google.navigation:q=... the parameters sit in the scheme-specific part, because
            // this URI has no "//" authority.
            String schemeSpecificPart = uri.getSchemeSpecificPart();
            if (schemeSpecificPart == null) {
                return 1;
            }
            boolean avoidTolls = false;
            boolean avoidAll = false;
            String destinationQuery = null;
            String travelMode = null;
            String avoidCodes = null;
            for (String param : schemeSpecificPart.split("&")) {
                String[] keyValue = param.split("=");
                if (keyValue.length != 2) {
                    return 1;
                }
                switch (keyValue[0]) {
                    case "q":
                        if (destinationQuery == null) {
                            destinationQuery = keyValue[1];
                        }
                        break;
                    case "mode":
                        if (travelMode == null) {
                            travelMode = keyValue[1];
                            // only driving ("d") is supported
                            if (!travelMode.equals("d")) {
                                return 1;
                            }
                        }
                        break;
                    case "avoid":
                        if (avoidCodes == null) {
                            avoidCodes = keyValue[1];
                            // The avoid value is up to three letters from t, h and f in any order;
                            // anything else rejects the link. An empty value is accepted and means
                            // nothing is avoided.
                            Matcher avoidMatcher = Pattern.compile("^([thf])?([thf])?([thf])?$").matcher(avoidCodes);
                            if (!avoidMatcher.matches()) {
                                return 1;
                            }
                            for (int i = 1; i <= 3; i++) {
                                String avoidCode = avoidMatcher.group(i);
                                if (avoidCode != null) {
                                    if (avoidCode.equals("a")) {
                                        avoidAll = true;
                                        avoidTolls = true;
                                    } else if (avoidCode.equals("t")) {
                                        // "t" turns on the minimize-tolls option.
                                        avoidTolls = true;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            if (destinationQuery == null) {
                return 1;
            }
            // A destination that is a latitude,longitude pair within ±90 and ±180 is routed
            // directly, and its name is the position formatted in the default locale.
            Matcher coordinatesMatcher = Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))$",
                    32).matcher(destinationQuery);
            if (coordinatesMatcher.matches()) {
                try {
                    String latitudeText = coordinatesMatcher.group(1);
                    Objects.requireNonNull(latitudeText);
                    double latitude = Double.parseDouble(latitudeText);
                    String longitudeText = coordinatesMatcher.group(2);
                    Objects.requireNonNull(longitudeText);
                    double longitude = Double.parseDouble(longitudeText);
                    LatLon latLon = new LatLon(latitude, longitude);
                    GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
                    placeBuilder.latLon = latLon;
                    placeBuilder.name = latLon.format(Locale.getDefault());
                    GeoPlace place = placeBuilder.build();
                    Route.Builder routeBuilder = new Route.Builder();
                    routeBuilder.origin = new GeoPlace.Builder(lastLocation).build();
                    routeBuilder.destination = place;
                    routeBuilder.setRouteType(RoutePreferencesFragment.getRouteType(this));
                    // Unlike web links, this route takes its toll options from the avoid parameter
                    // instead of the preferences, and it leaves the tunnel and weigh-station
                    // avoidance unset.
                    routeBuilder.setMinimizeTolls(avoidTolls);
                    routeBuilder.setAvoidTolls(avoidTolls && avoidAll);
                    routeBuilder.extraInstructionsHidden = SettingsPrefs.isExtraInstructionsHidden(this);
                    routeBuilder.avoidPoints = DistanceUtils.getAvoidPoints(this);
                    routeBuilder.showAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
                    routeBuilder.clockOffset = MapUtils.getClockOffset(this);
                    Route route = routeBuilder.build();
                    int routeType = route.type;
                    Vehicle vehicle;
                    if (routeType != 1 && routeType != 2 && routeType != 21) {
                        vehicle = VehiclePrefsFragment.readVehicle(this);
                    } else {
                        vehicle = Vehicle.forDefaultType(0);
                    }
                    GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
                    // The link's toll choice is also saved, so later routes use it too.
                    RoutePreferencesFragment.setMinimizeTolls(this, avoidTolls);
                    closeInfocard();
                    applyNavigationMode(false, false);
                    RouteRepository.getInstance2().clearRouteData();
                    drawMainRoute(null, null, true);
                    navPanelFragment.resetViews();
                    updateMenuVisibility();
                    clearInfoCard();
                    scheduleEntranceSurvey(null);
                    InfoDialog infoDialog = InfoDialog.showInfoDialog(this, getString(2132018897), new MainCancelListener(this, 5));
                    progressDialog = infoDialog;
                    // Unlike the web-link path, the route is requested even when the progress
                    // dialog could not be shown.
                    if (infoDialog != null) {
                        infoDialog.setCanceledOnTouchOutside(false);
                    }
                    Float speed = lastLocation.hasSpeed() ? Float.valueOf(lastLocation.getSpeed()) : null;
                    Float bearing = lastLocation.hasBearing() ? Float.valueOf(lastLocation.getBearing()) : null;
                    RouteJobIntentService.enqueueRoute(this, route, vehicle, speed, bearing, 0, null);
                    return 0;
                } catch (NumberFormatException | NullPointerException e) {
                    return 1;
                }
            }
            // The toll choice is saved before geocoding, so the route built later from the
            // geocoder result uses it.
            RoutePreferencesFragment.setMinimizeTolls(this, avoidTolls);
            GeocoderJobIntentService.startGeocode(this, destinationQuery.replaceAll("\\+", " "), 1, 249L, false, false);
            return 0;
        }
        // Reached only by a geo: link whose map, views or markers are not ready yet.
        return -1;
    }
}
