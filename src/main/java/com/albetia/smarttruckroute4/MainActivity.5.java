package com.albetia.smarttruckroute4;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import appdialog.AppDialog;
import appdialog.DialogParams;
import app.map.BaseActivity;
import app.map.InfoDialog;
import base.MapHost;
import base.WindAlert;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;

import dialogs.AlertDialogBuilder;
import intents.IntentFactory;
import java.util.List;
import jobs.JobEnqueuer;
import app.ui2.DialogClickListener3;
import app.ui2.MainActivityTask;
import app.ui2.MainCancelListener;
import app.ui2.Marker2;
import app.ui2.NavPanelListener;
import mapui.OnMapReadyCallback2;
import app.map.util.MapItem;
import app.map.util.MapUtils;
import app.overlay.DistanceFormatter;
import app.overlay.LayerConstants;
import app.overlay.LocationSink;
import app.overlay.MarkerCacheHelper;
import app.route.Placemark;
import app.route.RouteRepository;
import app.settings.SettingsPrefs;
import app.location.service.StreetViewInfo;
import units.DistanceUtils;

public class MainActivity extends BaseActivity implements OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink, NavPanelListener, Marker2 {
    public GoogleMap googleMap;
    public Vehicle activeVehicle;
    public Marker selectedMarker;
    public Bundle itineraryBundle;
    public Marker startMarker;
    public Bundle viaBundle;
    public Marker destinationMarker;
    public MarkerCacheHelper markerManager;
    public InfocardFragment infocardFragment;
    public Point screenSize;
    public View infoPanelView;
    public int defaultStatusBarColor;
    public long lastRefreshTime;
    public boolean autoZoom;
    public boolean audioEnabled;
    public GeoPlace streetViewPlace;
    public boolean autoRerouteEnabled;
    public View streetViewProgress;
    public long lastEventTime;
    public ImageView streetViewImage;
    public boolean isSearchPending;
    public StreetViewInfo streetViewInfo;
    public GeoPlace destinationPlace;
    public List placeChoices;
    public View bottomSheetView;
    public EditText searchField;
    public boolean pendingRestore;
    public NavigationView navigationView;
    public View headerView;
    public ActivityResultLauncher settingsLauncher;
    public Handler handler;
    public View mapOverlayView;
    public ActivityResultLauncher viaLauncher;
    public AppDialog dialog;
    public View searchBarView;
    public InfoDialog progressDialog;
    public ActivityResultLauncher itineraryLauncher;
    public boolean compassEnabled;
    public LayerConstants mapLayers;
    public Route currentRoute;
    public final SparseArray pendingResults = new SparseArray<>();
    public float lastZoom = -1.0F;
    public boolean needsRouteRefresh = false;
    public boolean intentHandled = false;
    public Cursor activeCursor = null;
    public final MainActivityTask refreshTask = new MainActivityTask(this, 2);
    public int mapPickingMode = 0;

    public final boolean insertCircle(GeoPlace place, double radius) {
        if (!MapUtils.isActivityGone(this) && googleMap != null) {
            if (radius > 0.0) {
                Object lock = MapShapesJobIntentService.lock;
                Context applicationContext = getApplicationContext();
                Intent intent = IntentFactory.create(applicationContext, MapShapesJobIntentService.class,
                        "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.insert_circle");
                String[] keys = {"com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_latlon",
                        "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_radius"};
                Double radiusValue = radius;
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.bundle",
                        MapUtils.bundleOf(keys, place.latLon, radiusValue));
                // The radius is boxed into a Double so it can go into the bundle alongside the
                // LatLon. The service reads both values from the single bundle extra.
                JobEnqueuer.enqueue(applicationContext, MapShapesJobIntentService.class, 2147473647, intent);
                // 0: hint never shown, 1: shown once, 2: no more reminders
                int hintState = MapUtils.getAppPreferences(this).getInt("PREFS_HINT_DELETE_CIRCLE", 0);
                if (hintState != 2) {
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    ((DialogParams) builder.params).message = "To remove the newly created circle, tap on it to display a button for removal.";
                    builder.setPositiveButton(android.R.string.ok, null);
                    // On the first showing (state 0) the state is saved as 1 and no opt-out button
                    // is offered. From the second showing on, the neutral button lets the user
                    // move to state 2.
                    if (hintState == 1) {
                        builder.setNeutralButton("Do not remind again", new DialogClickListener3(this, 1));
                    } else {
                        MapUtils.getAppPreferences(this).edit().putInt("PREFS_HINT_DELETE_CIRCLE", 1).apply();
                    }
                    MapUtils.showDialog(builder.create());
                }
            }
            // This returns true whenever the activity and map are present, even when a
            // non-positive radius skipped the insert. False means only that the map was not
            // available.
            return true;
        }
        return false;
    }

    /**
     * Returns false when the launcher has not been registered yet, and nothing is opened.
     */
    public final boolean openViaActivity() {
        ActivityResultLauncher viaLauncher = this.viaLauncher;
        if (viaLauncher != null) {
            viaLauncher.launch(new Intent(this, ViaActivity.class));
            return true;
        }
        return false;
    }

    /**
     * A non-empty list stores the choices and the destination and shows the sheet. A null or empty
     * list, or a finished activity, clears both fields and returns false. The sheet visibility is
     * only touched while the activity is alive.
     */
    public final boolean showPlaceChoices(GeoPlace place, List list) {
        if (!MapUtils.isActivityGone(this)) {
            placeChoices = list;
            if (list != null && !list.isEmpty()) {
                destinationPlace = place;
                bottomSheetView.setVisibility(View.VISIBLE);
                return true;
            }
            bottomSheetView.setVisibility(View.GONE);
        }
        destinationPlace = null;
        placeChoices = null;
        return false;
    }

    /**
     * False means the map is not ready yet. The caller can retry once it is.
     */
    public final boolean centerMapOn(LatLon latLon) {
        GoogleMap map = googleMap;
        if (map == null) {
            return false;
        }
        MapUtils.moveCamera(map, latLon.latitude, latLon.longitude, 0.0F, 0.0F, -2.0F, true, true);
        return true;
    }

    /**
     * The return value is inverted compared with the other helpers. False means the placemark was
     * shown, and true means the map or the start/destination markers were not ready and nothing
     * changed.
     */
    public final boolean showPlacemark(Placemark placemark) {
        if (googleMap != null && startMarker != null && destinationMarker != null) {
            MapUtils.fadeOut(mapOverlayView);
            infocardFragment.clearViews();
            infocardFragment.showPlacemark(placemark, null);
            LatLon position = placemark.position;
            LatLng latLng = MapUtils.toLatLng(position);
            // The start and destination markers are parked hidden at the shown position rather
            // than removed, so they can be reused later.
            startMarker.setPosition(latLng);
            startMarker.setVisible(false);
            destinationMarker.setPosition(latLng);
            destinationMarker.setVisible(false);
            MapUtils.moveCamera(googleMap, position.latitude, position.longitude, 0.0F, 0.0F, -2.0F, true, true);
            return false;
        }
        return true;
    }

    public final boolean removeViaPoint(Placemark placemark) {
        if (placemark.type == 12 && placemark.place != null) {
            Location location = Application.getLastLocation();
            RouteRepository repository = RouteRepository.getInstance();
            Route route = repository.getRoute();
            Vehicle vehicle = repository.getVehicle();
            if (route != null && vehicle != null) {
                MapUtils.setRouteCalculating(this, true);
                // Count the via points of the route up to the tapped one
                Placemark current = repository.getPlacemark(0, false);
                int viaIndex = -1;
                int nextIndex;
                for (; current != null; current = repository.getPlacemark(nextIndex, false)) {
                    if (current.type == 12) {
                        viaIndex++;
                    }
                    if (current.id == placemark.id) {
                        break;
                    }
                    nextIndex = current.nextIndex;
                    if (nextIndex == -1) {
                        break;
                    }
                }
                boolean fixedOrigin = route.hasFixedOrigin;
                // The live location becomes the new origin only when the route has no fixed
                // origin. Otherwise the stored origin is kept so removing a via does not move the
                // start point.
                GeoPlace origin = location != null && !fixedOrigin ? new GeoPlace.Builder(location).build() : route.origin;
                Route.Builder builder = new Route.Builder(route);
                builder.origin = origin;
                // The bounds check keeps a stale or out-of-range counter from throwing. In that
                // case the route is recalculated with its vias unchanged.
                if (viaIndex >= 0 && viaIndex < builder.vias.size()) {
                    builder.vias.remove(viaIndex);
                }
                Route newRoute = builder.build();
                // Route and vehicle are cleared before recalculation starts, so nothing reads the
                // old route while the new one is computed.
                currentRoute = null;
                activeVehicle = null;
                infoPanelView.setVisibility(View.GONE);
                showRouteDestination(null);
                // Speed and bearing are passed only under the same condition as the live-location
                // origin, because they describe that location. With a fixed origin both are null.
                RouteJobIntentService.startRouteCalculation(this, newRoute, vehicle,
                        location != null && !fixedOrigin && location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
                        location != null && !fixedOrigin && location.hasBearing() ? Float.valueOf(location.getBearing()) : null,
                        5, null);
                return true;
            }
        }
        return false;
    }

    public final boolean recalculateRouteFrom(GeoPlace origin) {
        RouteRepository repository = RouteRepository.getInstance();
        Route route = repository.getRoute();
        Vehicle vehicle = repository.getVehicle();
        if (route != null && vehicle != null) {
            // Itinerary and via bundles are dropped because they describe the route being
            // replaced.
            itineraryBundle = null;
            viaBundle = null;
            Route.Builder builder = new Route.Builder(route);
            builder.origin = origin;
            builder.recalculate = true;
            MapUtils.setRouteCalculating(this, true);
            InfoDialog infoDialog = InfoDialog.show(this, getString(2132018897), new MainCancelListener(this, 9));
            progressDialog = infoDialog;
            if (infoDialog != null) {
                // An outside touch cannot dismiss the progress dialog. Only its cancel listener
                // ends the wait.
                infoDialog.setCanceledOnTouchOutside(false);
            }
            currentRoute = null;
            activeVehicle = null;
            clearRouteDisplay();
            infoPanelView.setVisibility(View.GONE);
            showRouteDestination(null);
            RouteJobIntentService.startRouteCalculation(this, builder.build(), vehicle, null, null, 0, null);
            return true;
        }
        return false;
    }

    /**
     * Earlier Street View state is cleared before anything else, so a disabled setting or a
     * finished activity never leaves a stale place or result behind.
     */
    public final boolean requestStreetView(Placemark placemark) {
        streetViewPlace = null;
        streetViewInfo = null;
        if (!MapUtils.isActivityGone(this)) {
            RelativeSizeSpan sizeSpan = SettingsPrefs.sizeSpan;
            boolean streetViewEnabled = false;
            try {
                streetViewEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_ENABLE_STREETVIEW", false);
            } catch (ClassCastException ignored) {}
            if (streetViewEnabled) {
                // The image is hidden and emptied and the spinner shown until the requested
                // picture arrives.
                streetViewImage.setVisibility(View.INVISIBLE);
                streetViewProgress.setVisibility(View.VISIBLE);
                streetViewImage.setImageDrawable(null);
                StreetViewJobIntentService.requestStreetView(this, placemark, 160, 90, false, DistanceUtils.unitSystem(this), 260L);
                return true;
            }
        }
        return false;
    }

    /**
     * Marker lookups run in a fixed order: own map items, POI markers, wind markers, then
     * restrictions. The first match decides the info card.
     */
    public final boolean handleMarkerClick(Marker marker) {
        // A missing map or screen size, or an active picking mode, still returns true at the end,
        // so the click is consumed without any action.
        if (googleMap != null && screenSize != null && mapPickingMode == 0) {
            String id = marker.getId();
            MapItem item = markerManager.findItem(id);
            LatLng latLng = null;
            if (item != null) {
                Placemark placemark = item.getPlacemark();
                if (placemark != null) {
                    // Markers with this icon open the Street View screen directly instead of the
                    // info card.
                    if (item.iconResId == 2131231224) {
                        startActivity(new Intent(this, StreetViewActivity.class)
                                .putExtra("com.albetia.smarttruckroute4.au.StreetViewActivity.extra.placemark", placemark));
                        return true;
                    }
                    infocardFragment.clearViews();
                    infocardFragment.showPlacemark(placemark, null);
                    latLng = marker.getPosition();
                } else {
                    GeoPlace itemPlace;
                    if (item.kind == 3) {
                        itemPlace = (GeoPlace) item.data;
                    } else {
                        itemPlace = null;
                    }
                    if (itemPlace != null) {
                        infocardFragment.clearViews();
                        infocardFragment.showPlace(itemPlace);
                        latLng = MapUtils.toLatLng(itemPlace.latLon);
                    }
                }
            } else {
                MapItem poiItem = mapLayers.poiMarkers.findItem(id);
                if (poiItem != null) {
                    int kind = poiItem.kind;
                    GeoPlace place;
                    if (kind != 2 && kind != 3) {
                        place = null;
                    } else {
                        place = (GeoPlace) poiItem.data;
                    }
                    if (place != null) {
                        LatLon position = place.latLon;
                        String poiId = place.poiId;
                        if (poiId == null) {
                            GeoPlacesJobIntentService.requestPlaceDetails(this, place, null);
                            infocardFragment.clearViews();
                            infocardFragment.showPoiPlace(place, null);
                            latLng = MapUtils.toLatLng(position);
                        } else {
                            // A numeric poiId asks the POI service for details and leaves latLng
                            // null. A non-numeric id falls back to the generic place-details
                            // lookup and shows the card immediately.
                            try {
                                PoiJobIntentService.requestPoiDetails(this, Integer.parseInt(poiId), false);
                            } catch (NumberFormatException e) {
                                GeoPlacesJobIntentService.requestPlaceDetails(this, place, null);
                                infocardFragment.clearViews();
                                infocardFragment.showPoiPlace(place, null);
                                latLng = MapUtils.toLatLng(position);
                            }
                        }
                    }
                } else {
                    MapItem windItem = mapLayers.windMarkers.findItem(id);
                    if (windItem != null) {
                        WindAlert windAlert = windItem.getWindAlert();
                        if (windAlert != null) {
                            GeoPlace.Builder builder = new GeoPlace.Builder(0);
                            builder.title = "High Wind Alert";
                            builder.subtitle = "See below for latest weather update";
                            latLng = windAlert.position;
                            builder.setPosition(latLng.latitude, latLng.longitude);
                            GeoPlace place = builder.build();
                            infocardFragment.clearViews();
                            infocardFragment.showWindAlert(place);
                        }
                    } else {
                        Restriction restriction = mapLayers.findRestriction(id);
                        if (restriction != null) {
                            latLng = marker.getPosition();
                            GeoPlace.Builder builder = new GeoPlace.Builder(0);
                            builder.setPosition(latLng.latitude, latLng.longitude);
                            builder.title = getString(2132017757);
                            GeoPlace place = builder.build();
                            infocardFragment.clearViews();
                            infocardFragment.showRestriction(place, restriction);
                        }
                    }
                }
            }
            // With no card to show, only the start, destination or selected marker recenters the
            // camera. Any other marker returns false so the map's default click handling applies.
            if (latLng == null) {
                Marker start = startMarker;
                if (start == null || !id.equals(start.getId())) {
                    Marker destination = destinationMarker;
                    if (destination == null || !id.equals(destination.getId())) {
                        Marker selected = selectedMarker;
                        if (selected == null || !id.equals(selected.getId())) {
                            return false;
                        }
                    }
                }
                LatLng position = marker.getPosition();
                MapUtils.moveCamera(googleMap, position.latitude, position.longitude, 0.0F, 0.0F, -2.0F, true, true);
                return true;
            }
            setMapPanelHidden(false);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.g();
            }
            // Keep the info card clear of the marker: pad along the longer screen side
            Point point = screenSize;
            // The whole width (landscape) or height (portrait) is passed as padding to the
            // matching edge.
            int x = point.x;
            int y = point.y;
            if (x > y) {
                setMapPadding(x, 0, 0, 0);
            } else {
                setMapPadding(0, y, 0, 0);
            }
            MapUtils.fadeOut(mapOverlayView);
            infoPanelView.setVisibility(View.GONE);
            Marker start = startMarker;
            if (start != null) {
                start.setPosition(latLng);
                // The start and destination markers are moved to the clicked spot and hidden so
                // they do not overlap the selected marker.
                startMarker.setVisible(false);
            }
            Marker destination = destinationMarker;
            if (destination != null) {
                destination.setPosition(latLng);
                destinationMarker.setVisible(false);
            }
            MapUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, 0.0F, 0.0F, -2.0F, true, true);
            if (!infocardFragment.isVisible()) {
                // Committing after the activity state is saved throws IllegalStateException. The
                // card is then simply not shown.
                try {
                    FragmentManager supportFragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                    transaction.show(infocardFragment);
                    transaction.commit();
                } catch (IllegalStateException ignored) {}
            }
        }
        return true;
    }
}
