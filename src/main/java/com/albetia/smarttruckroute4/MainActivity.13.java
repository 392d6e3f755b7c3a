package com.albetia.smarttruckroute4;

import maps.OnMapReadyCallback2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;

import app.map.BaseActivity;
import base.MapHost;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import route.NavigationInfo;
import app.route.Placemark;
import app.route.RouteRepository;

import app.ui2.MainServiceConnection;
import app.ui2.Marker2;
import app.ui2.AccountIntentReceiver;
import app.ui2.NavPanelListener;
import app.ui2.DialogClickListener3;
import app.ui2.MainActivityTask;
import app.ui2.CameraFinishCallback;
import app.ui2.MultiClickListener;

import app.overlay.MarkerCacheHelper;
import app.overlay.DistanceFormatter;
import app.overlay.LayerConstants;
import app.overlay.LocationSink;
import app.settings.SettingsPrefs;
import java.util.List;
import java.util.ListIterator;
import app.location.service.OverlayBinder;

import app.map.util.MapItem;
import app.map.util.MapUtils;

import app.preference.dialog.SingleViewDialogWrapper;

public class MainActivity extends BaseActivity implements
        OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink,
        NavPanelListener, Marker2 {

    public GoogleMap map;
    public Marker selectedMarker;
    public Marker destinationMarker;
    public Marker pickMarker;
    public Circle radiusCircle;
    public MarkerCacheHelper markerCache;
    public NavPanelFragment navPanelFragment;
    public View infoCardView;
    public long lastZoomTime;
    public boolean compassEnabled;
    public long lastDispatchTS;
    public View tipView;
    public boolean stateRestored;
    public DrawerLayout drawerLayout;
    public g.b_2 drawerToggle;
    public NavigationView navigationView;
    public ActivityResultLauncher searchLauncher;
    public ActivityResultLauncher settingsLauncher;
    public ActivityResultLauncher vehicleLauncher;
    public OverlayBinder navigationCallback;
    public ActivityResultLauncher routeOptionsLauncher;
    public ActivityResultLauncher viaPointsLauncher;
    public ActivityResultLauncher routeDetailsLauncher;
    public Handler handler;
    public ActivityResultLauncher favoritesLauncher;
    public ActivityResultLauncher historyLauncher;
    public View mapContainer;
    public ActivityResultLauncher poiLauncher;
    public ActivityResultLauncher placeDetailsLauncher;
    public g.i_2 dialog;
    public ActivityResultLauncher reportLauncher;
    public View panelContainer;
    public ActivityResultLauncher speechLauncher;
    public ActivityResultLauncher permissionLauncher;
    public ActivityResultLauncher locationSettingsLauncher;
    public ActivityResultLauncher importLauncher;
    public ActivityResultLauncher exportLauncher;
    public LayerConstants firstMessageHelper;
    public Route currentRoute;
    public final SparseArray pendingResults = new SparseArray<>();
    public float lastZoom = -1.0F;
    public double radiusMeters = 11265.0;
    public boolean mapInitialized = false;
    public boolean routeRequested = false;
    public boolean trackingEnabled = false;
    public Cursor cursor = null;
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);
    public boolean navigationActive = false;
    public final MainServiceConnection cameraListener = new MainServiceConnection(this, 0);
    public final MainServiceConnection clickListener = new MainServiceConnection(this, 1);
    public final AccountIntentReceiver localBroadcastReceiver = new AccountIntentReceiver(this);
    public SingleViewDialogWrapper loadingDialog = null;


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(2131755013, menu);

        // If speech recognition is not available, hide the "Listen" menu item
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            // Listening is hidden on devices without a speech recognition service.
            menu.findItem(R.id.action_listen).setVisible(false);
        }
        return true;
    }

    @Override
    public final void onDestroy() {
        searchLauncher = null;
        settingsLauncher = null;
        vehicleLauncher = null;
        routeOptionsLauncher = null;
        viaPointsLauncher = null;
        routeDetailsLauncher = null;
        favoritesLauncher = null;
        historyLauncher = null;
        poiLauncher = null;
        placeDetailsLauncher = null;
        reportLauncher = null;
        speechLauncher = null;
        permissionLauncher = null;
        locationSettingsLauncher = null;
        importLauncher = null;
        exportLauncher = null;

        if (handler != null) {
            // Pending callbacks are dropped so none runs against a destroyed activity.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        x0.b_2.a(this)
                .d(localBroadcastReceiver);

        // Location updates are stopped before unbinding, while the service reference is still
        // usable.
        if (cameraListener.bound) {
            if (navigationCallback != null) {
                navigationCallback.service.stopLocationUpdates();
            }
            unbindService(cameraListener);
        }
        if (clickListener.bound) {
            unbindService(clickListener);
        }

        TextToSpeechService.stopRecording(this, true);

        LoaderManager.a(this).c(8);
        LoaderManager.a(this).c(9);
        LoaderManager.a(this).c(11);

        // Only when the activity is finishing are shared state, the saved navigate state and the
        // background services cleared; on a configuration change they survive for the new
        // instance.
        if (isFinishing()) {
            // Forget "last navigate state" when activity is destroyed for good:
            SharedPreferences prefs = MapUtils.getAppPreferences(this);
            prefs.edit().remove("PREFS_LAST_NAVIGATE_STATE").apply();

            Context appContext = getApplicationContext();
            stopService(new Intent(appContext, TextToSpeechService.class));
            stopService(new Intent(appContext, LocationUpdateService.class));
            stopService(new Intent(appContext, RouteUpdateService.class));

            drawMainRoute(null, null, true);
            Application.setCurrentGeoPlace(null, 0L);
            Application.setPlaceTimestamp(0L);
            Application.setLocationAccessible(false);
            Application.setLastLocation(null);

            // firstRunPending is set under firstRunLock, so other code reading it under the same
            // lock sees a consistent value.
            synchronized (Application.firstRunLock) {
                Application.firstRunPending = true;
            }
            Application.resetReport();
        } else {
            drawMainRoute(null, null, false);
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        pendingResults.clear();

        if (navPanelFragment != null) {
            navPanelFragment.iconCache.clear();
        }
        // The map reference is cleared before the markers and circle are removed; their remove()
        // calls do not go through this field.
        map = null;

        if (selectedMarker != null) {
            selectedMarker.remove();
            selectedMarker = null;
        }

        if (destinationMarker != null) {
            destinationMarker.remove();
            destinationMarker = null;
        }

        if (pickMarker != null) {
            pickMarker.remove();
            pickMarker = null;
        }

        if (radiusCircle != null) {
            radiusCircle.remove();
            radiusCircle = null;
        }

        drawerLayout.removeDrawerListener(drawerToggle);

        // clear dialog show-backstack
        for (g.i_2 shownDialog : MapUtils.shownDialogs) {
            try {
                if (shownDialog.isShowing()) {
                    shownDialog.dismiss();
                }
            } catch (Exception ex) {
                // ignored
            }
        }
        MapUtils.shownDialogs.clear();

        // The superclass is called last, after all references held by this activity are released.
        super.onDestroy();
    }

    @Override
    public void onNavPanelClick(View v) {
        NavigationInfo nav = navPanelFragment.tripInfo;
        int id = v.getId();
        if (id == R.id.nav_panel_content || id == R.id.review) {
            if (nav != null) {
                AnalyzeJobIntentService.enqueueAnnounce(this, nav);
            }
        } else if (id == R.id.view_route_alt_details) {
            if (routeDetailsLauncher != null) {
                routeDetailsLauncher.launch(new Intent(this, RouteDetailsActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info", nav));
            }
        } else if (id == R.id.map_info_edit_poi) {
            // Edit POI information
            GeoPlace feature = Application.getCurrentGeoPlace();
            // poiId must be non-empty to parse; a non-numeric id makes parseLong throw
            // NumberFormatException.
            if (feature != null && feature.poiId != null && !feature.poiId.isEmpty()) {
                long poiId = Long.parseLong(feature.poiId);
                PoiJobIntentService.startQueryPoi(this, poiId, false);
            }
        }else if (id == R.id.map_info_zoom_in){
            if (map != null){
                // Clearing the dispatch timestamp and stamping the zoom time lets a manual zoom
                // take effect before the next location-driven camera move.
                lastDispatchTS = 0;
                lastZoomTime = SystemClock.elapsedRealtime();
                // The new zoom is saved only while location is accessible, so the followed camera
                // keeps it; otherwise any saved zoom is cleared.
                if (Application.isLocationAccessible()){ // keep the zoom level only while location is accessible
                    MapUtils.savedZoom = map.getCameraPosition().zoom + 1;
                    MapUtils.moveCamera(map, null, null, null, null, MapUtils.savedZoom, false, true);
                } else {
                    MapUtils.savedZoom = null;
                    MapUtils.moveCamera(map, null, null, null, null, map.getCameraPosition().zoom + 1, true, true);
                }
            }
        }else if (id == R.id.map_info_zoom_out){
            if (map != null){
                lastDispatchTS = 0;
                lastZoomTime = SystemClock.elapsedRealtime();
                if (Application.isLocationAccessible()){ // keep the zoom level only while location is accessible
                    MapUtils.savedZoom = map.getCameraPosition().zoom - 1;
                    MapUtils.moveCamera(map, null, null, null, null, MapUtils.savedZoom, false, true);
                } else {
                    MapUtils.savedZoom = null;
                    MapUtils.moveCamera(map, null, null, null, null, map.getCameraPosition().zoom - 1, true, true);
                }
            }
        }else if (id == R.id.map_info_new_route) {
            // User requested a new route
            MenuItem newRoute = navigationView.getMenu().findItem(R.id.action_new_route);
            handleMenuItem(newRoute);
        } else if (id == R.id.map_info_reroute) {
            // Recalculate the current route from the last known location
            Route oldRoute = RouteRepository.getInstance2().getRoute();
            Vehicle vehicle = RouteRepository.getInstance2().getVehicle();
            if (oldRoute != null && vehicle != null) {
                // Orientation is locked while the route is recalculated.
                MapUtils.setOrientationLock(this, true);
                Location lastLocation = Application.getLastLocation();
                // Without a last location the reroute starts from the old route start.
                GeoPlace start = (lastLocation == null) ? oldRoute.start :
                        new GeoPlace.Builder(lastLocation).build();

                Route.Builder routeBuilder = new Route.Builder(oldRoute);
                routeBuilder.start = start;
                // preserveStart is turned off so the new start point replaces the old one in the
                // rebuilt route.
                routeBuilder.preserveStart = false;
                oldRoute = routeBuilder.build();
                infoCardView.setVisibility(View.GONE);
                scheduleEntranceSurvey(null);

                RouteJobIntentService.startRouteCalculation(this,
                        oldRoute,
                        vehicle,
                        (lastLocation != null && lastLocation.hasSpeed()) ?
                                lastLocation.getSpeed() : null,
                        (lastLocation != null && lastLocation.hasBearing()) ?
                                lastLocation.getBearing() : null,
                        2, null);
            }
        } else if (id == R.id.map_info_report_police ||
                id == R.id.map_info_report_accident ||
                id == R.id.map_info_report_construction ||
                id == 2131428477 ||
                id == 2131428220) {
            // User requested to report an incident
            final long recordedMillis = System.currentTimeMillis();
            final LatLon recordedLocation;
            final Float recordedBearing, recordedSpeed;
            // A routeId of 0 with a start point is read as live navigation, so the report uses the
            // navigation fix rather than the marker or the GPS location.
            if (nav != null && nav.routeId == 0 && nav.startPoint != null) {
                // Report on current navigation position
                recordedLocation = nav.startPoint;
                recordedBearing = nav.startHeading;
                // endHeading is stored as the speed value here, and the calls below pass speed
                // before bearing.
                recordedSpeed = nav.endHeading;
            } else {
                // Report at selected marker or last known location
                LatLon location;
                if (selectedMarker != null) {
                    location = MapUtils.toLatLon(selectedMarker.getPosition());
                } else {
                    Location lastLocation = Application.getLastLocation();
                    if (lastLocation != null) {
                        location = new LatLon(lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        location = null;
                    }
                }
                recordedLocation = location;
                recordedBearing = null;
                recordedSpeed = null;
            }
            // With no navigation point, no selected marker and no last location, nothing is
            // reported and no permission is requested.
            if (recordedLocation != null) {
                if (id == R.id.map_info_report_police) {
                    ReportJobIntentService.enqueueIncidentReport(this, recordedLocation, recordedSpeed, recordedBearing, "police", recordedMillis);
                } else if (id == R.id.map_info_report_accident) {
                    ReportJobIntentService.enqueueIncidentReport(this, recordedLocation, recordedSpeed, recordedBearing, "accident", recordedMillis);
                } else if (id == R.id.map_info_report_construction) {
                    ReportJobIntentService.enqueueIncidentReport(this, recordedLocation, recordedSpeed, recordedBearing, "roadwork", recordedMillis);
                } else {
                    // Voice report: prompt the user, then record speech
                    if (F.e.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        E.d_2.a(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 262);
                    } else {
                        final String instructions = getString(2132018605);
                        MapUtils.showToast(this, 1, instructions);
                        // The recorded position, values and time are staged on the service only
                        // when a TextToSpeech engine exists; otherwise just the toast is shown.
                        if (TextToSpeechService.textToSpeech != null) {
                            TextToSpeechService.currentLocation = recordedLocation;
                            TextToSpeechService.recordedLatitude = recordedBearing;
                            TextToSpeechService.recordedLongitude = recordedSpeed;
                            TextToSpeechService.recordingStartMillis = recordedMillis;
                            // With a prompt, speech is started under INCIDENT_REPORT_UTTERANCE_ID;
                            // with an empty prompt, recognition starts here at once.
                            if (!instructions.isEmpty()) {
                                // Speak the prompt first
                                TextToSpeechService.textToSpeech.speak(instructions, TextToSpeech.QUEUE_FLUSH, TextToSpeechService.speechParams, "INCIDENT_REPORT_UTTERANCE_ID");
                            } else {
                                // No prompt: start listening right away
                                SpeechRecognizer recognizer = TextToSpeechService.speechRecognizer;
                                if (recognizer != null && TextToSpeechService.currentLocation != null) {
                                    // Any running recognition session is cancelled before a new
                                    // one is started.
                                    recognizer.cancel();
                                    final Intent listener = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                    listener.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                    listener.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                                    listener.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, Application.instance.getPackageName());
                                    // Five seconds of silence end the utterance, both for complete
                                    // and possibly complete input.
                                    listener.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
                                    listener.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
                                    TextToSpeechService.speechRecognizer.startListening(listener);
                                }
                            }
                        }
                    }
                }
            }
        } else if (id == 2131428218 || id == 2131428217) {
            if (nav != null) {
                Placemark nextPlacemark = nav.nextPlacemark;
                if (nextPlacemark != null) {
                    GeoPlace place = nextPlacemark.geoPlace;
                    if (place != null) {
                        // Confirmation dialog with the place name in bold
                        String name = place.getName();
                        String message = getString(2132019020, name);
                        J1.e dialogBuilder = new J1.e(this);
                        ((g.f_2) dialogBuilder.e).f = MapUtils.spanSubstring(message, name, new StyleSpan(Typeface.BOLD));
                        dialogBuilder.m(android.R.string.ok, new MultiClickListener(6, this, nextPlacemark));
                        dialogBuilder.h(android.R.string.cancel, null);
                        MapUtils.showDialog(dialogBuilder.c());
                    }
                }
            }
        } else if (id == R.id.map_info_alert_dismiss || id == R.id.map_info_alert_dismiss2){
            J1.e builder = new J1.e(this);
            builder.g(2132019021);
            builder.h(android.R.string.cancel, null);
            builder.m(android.R.string.ok, new DialogClickListener3(this, 13));

            MapUtils.showDialog(builder.c());

        } else if (id == R.id.first_message_tip_close) {
            SharedPreferences prefs = MapUtils.getAppPreferences(v.getContext());
            // Once closed, the first message tip stays hidden on later starts.
            prefs.edit().putBoolean("PREFS_FIRST_MESSAGE", false).apply();

            firstMessageHelper.hideFirstMessage();
        } else if (id == 2131428236) {
            // Show the shortcut menu items that have a title, hide the others
            Menu menu = navigationView.getMenu();
            // Each shortcut item is shown with its saved title, or hidden when no title is stored.
            int[] itemIds = {2131427449, 2131427450, 2131427451};
            for (int itemId : itemIds) {
                String title = SettingsPrefs.getShortcutTitle(this, itemId);
                if (TextUtils.isEmpty(title)) {
                    menu.findItem(itemId).setVisible(false);
                } else {
                    menu.findItem(itemId).setTitle(title).setVisible(true);
                }
            }
        } else if (id == R.id.destination_show_all) {
            if (nav != null) {
                // duration is used as the index of the current polyline point; one step back keeps
                // the segment being driven in view, and max with 0 keeps the start index from
                // going negative.
                int traveled = Math.max(nav.duration - 1, 0);
                List<LatLon> routeLatLons = RouteRepository.getInstance2().loadRouteLatLons();

                if (routeLatLons != null && routeLatLons.size() > 1 && map != null) {
                    // Show map if hidden
                    setMapPanelHidden(false);

                    // Bound the remaining part of the route
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    List<LatLng> latLngs = MapUtils.toLatLngList(routeLatLons);

                    // listIterator throws IndexOutOfBoundsException when traveled exceeds the list
                    // size; the catch leaves the builder with whatever points were added, possibly
                    // none.
                    try {
                        for (ListIterator<LatLng> iter = latLngs.listIterator(traveled);
                             iter.hasNext(); ) {
                            builder.include(iter.next());
                        }
                    } catch (IndexOutOfBoundsException ignored) {
                    }

                    // Include the remaining placemarks and update marker visibility by type
                    for (MapItem entry : markerCache.mCacheList.values()) {
                        Placemark poi = entry.asWaypoint();
                        if (poi != null && poi.index >= traveled) {
                            builder.include(MapUtils.toLatLng(poi.position));
                            if (poi.geoPlace != null) {
                                builder.include(MapUtils.toLatLng(poi.geoPlace.latLon));
                            }
                            Marker marker = entry.marker;
                            // Types 9, 12, 90000 and 90001 keep their visibility. Types 90002 to
                            // 90010 keep it only while the marker is not flat, then fall through
                            // to the 500/501 rule. Listed types stay shown only with the compass
                            // on and that icon. Everything else reaching the end is hidden.
                            switch (poi.type) {
                                case 9:
                                case 12:
                                case 90000:
                                case 90001:
                                    // left as they are
                                    continue;
                                case 90002:
                                case 90003:
                                case 90004:
                                case 90005:
                                case 90006:
                                case 90007:
                                case 90008:
                                case 90009:
                                case 90010:
                                    if (marker != null && !marker.isFlat()) {
                                        continue;
                                    }
                                    // fall through
                                case 500:
                                case 501:
                                    if (entry.iconRes == 2131230912) {
                                        continue;
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                case 36:
                                case 37:
                                case 100:
                                case 101:
                                case 104:
                                case 105:
                                case 106:
                                case 107:
                                case 120:
                                case 121:
                                case 1000:
                                case 1003:
                                case 1004:
                                case 1005:
                                case 1006:
                                case 1007:
                                case 1008:
                                case 10000:
                                case 30000:
                                case 240000:
                                case 260000:
                                case 280000:
                                case 300000:
                                    if (compassEnabled && entry.iconRes == 2131230912 && marker != null) {
                                        marker.setVisible(true);
                                        continue;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (marker != null) {
                                marker.setVisible(false);
                            }
                        }
                    }
                    // Reset to -1 so the next camera change is not compared with a stale zoom.
                    lastZoom = -1;

                    // Animate camera to boundary:
                    try {
                        // build() throws IllegalStateException when no point was included, for
                        // example when traveled is past the end of the polyline and no placemark
                        // remains; the outer catch then skips the camera move.
                        LatLngBounds bounds = builder.build();

                        // Get padding by pixel density
                        float density = getResources().getDisplayMetrics().density;
                        // 24 dp on each side: at density 2.0 the padding is round(24 * 2 * 2.0) =
                        // 96 px.
                        int padding = Math.round(24 * 2 * density);

                        // newLatLngBounds(bounds, padding) throws IllegalStateException when the
                        // map view has no size yet; the fallback passes the screen size instead,
                        // so the first try must stay inside this inner block to keep the outer
                        // catch for an empty builder.
                        CameraUpdate cameraUpdate;
                        try {
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        } catch (IllegalStateException ex) { // MapView not laid out yet
                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, displayMetrics.widthPixels, displayMetrics.heightPixels, padding);
                        }
                        // The animation lasts 100 ms; the callback receives nav so it can act once
                        // the camera settles.
                        map.animateCamera(cameraUpdate, 100, new CameraFinishCallback(this, nav));
                    } catch (IllegalStateException ex) { // no points to bound
                    }
                }
            }
        } else if (id == R.id.map_info_show_destination) {
            Location lastLocation = Application.getLastLocation();
            if (lastLocation != null) {
                LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                onMapPicked(latLng);
            }
        }
    }
}
