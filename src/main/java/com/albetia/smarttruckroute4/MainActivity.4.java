package com.albetia.smarttruckroute4;

import maps.OnMapReadyCallback2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

import alert.AlertDialogBuilder;
import app.map.BaseActivity;
import app.map.InfoDialog;
import base.MapHost;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import compat.PermissionUtils;
import content.ContextUtils;
import app.route.RouteRepository;
import route.Waypoint;
import dialog.AlertParams;
import dialog.AppDialog;
import app.ui2.Marker2;
import app.ui2.NavPanelListener;
import app.ui2.DialogClickListener3;
import app.ui2.MainActionRunnable;
import app.ui2.MainActivityTask;
import app.ui2.NavPanelUpdater;

import app.overlay.MarkerCacheHelper;
import app.overlay.DistanceFormatter;
import overlay.MapShapesFragment;
import app.overlay.LayerConstants;
import app.overlay.LocationSink;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import location.LocationClient;
import app.location.service.RouteUpdateBinder;
import app.location.service.StreetViewInfo;

import app.map.util.MapItem;
import app.map.util.MapUtils;

public class MainActivity extends BaseActivity implements OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink, NavPanelListener, Marker2 {
    public boolean inNavigation;
    public Marker selectedMarker;
    public Bundle viaBundle;
    public Marker startMarker;
    public Bundle itineraryBundle;
    public Marker destinationMarker;
    public boolean isBusy;
    public Polyline routePolyline;
    public boolean autoZoom;
    public Polyline altRoutePolyline;
    public boolean avoidTolls;
    public Polyline trafficPolyline;
    public int currentIndex;
    public Polyline connectorPolyline;
    public boolean cameraMoving;
    public boolean isTerrainMode;
    public MarkerCacheHelper markerManager;
    public boolean nightMode;
    public MapScaleView mapScaleView;
    public boolean isActivityReady;
    public NavPanelFragment navPanelFragment;
    public Bundle activityResultBundle;
    public InfocardFragment infocardFragment;
    public Point screenSize;
    public long lastZoomChangeTime;
    public boolean compassEnabled;
    public GeoPlace lastGeoPlace;
    public boolean audioEnabled;
    public View infoPanelView;
    public long lastEventTime;
    public StreetViewInfo routeAdapter;
    public GeoPlace destinationPlace;
    public List placeChoices;
    public View bottomSheetView;
    public boolean stateRestored;
    public ActivityResultLauncher cameraLauncher;
    public View toolbarView;
    public ActivityResultLauncher itineraryLauncher;
    public LocationClient navigationCallback;
    public ActivityResultLauncher detailsLauncher;
    public RouteUpdateBinder geoLoader;
    public ActivityResultLauncher importFileLauncher;
    public Handler handler;
    public View mapOverlayView;
    public ActivityResultLauncher viaLauncher;
    public ActivityResultLauncher itinerariesLauncher;
    public AppDialog dialog;
    public InfoDialog progressDialog;
    public View bannerView;
    public boolean mapLoaded;
    public LayerConstants firstMessageHelper;
    public final SparseArray pendingResults = new SparseArray<>();
    public float lastZoom = -1.0F;
    public boolean poiLayerEnabled = false;
    public final ArrayList polylines = new ArrayList<>();
    public boolean needsRouteRefresh = false;
    public boolean locationPermissionPending = false;
    public boolean locationEnablePending = false;
    public boolean overlayPermissionPending = false;
    public boolean restartPending = false;
    public boolean ttsCheckPending = false;
    public final MainActivityTask searchCallback = new MainActivityTask(this, 0);

    /**
     * The pending flag is set before the permission check and cleared again if the permission is
     * already granted, so it stays true only while a dialog is open.
     */
    public final void requestLocationPermission() {
        locationPermissionPending = true;
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        ((AlertParams) builder.params).cancelable = false;

        // Zero is PackageManager.PERMISSION_GRANTED.
        if (ContextUtils.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            locationPermissionPending = false;
            return;
        }

        // When a rationale should be shown, the dialog uses a different title and listener ids
        // than on first request or after the user has permanently denied.
        if (PermissionUtils.shouldShowRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
            builder.setTitle(2132018049);
            builder.setNegativeButton(2132017361, new DialogClickListener3(this, 14));
            builder.setPositiveButton(2132017370, new DialogClickListener3(this, 15));
        } else {
            builder.setTitle(2132018050);
            builder.setNegativeButton(2132017361, new DialogClickListener3(this, 16));
            builder.setPositiveButton(2132017370, new DialogClickListener3(this, 17));
        }

        AppDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        MapUtils.showDialog(alertDialog);
    }

    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (!MapUtils.isActivityGone(this)) {
            // Any result kept from an earlier call is dropped first, so at most one deferred
            // result is ever held.
            if (activityResultBundle != null) {
                activityResultBundle.clear();
                activityResultBundle = null;
            }

            switch (requestCode) {
                // Schedules a fresh launch of this activity half a second from now, so the app
                // reopens after the current instance goes away; the alarm is set only when the
                // alarm service is available, otherwise nothing is scheduled.
                case 240: {
                    AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                    if (alarmManager != null) {
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                        // request code, so repeated results leave a single scheduled launch.
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                this.getApplicationContext(),
                                123456,
                                new Intent(this.getApplicationContext(), MainActivity.class).addFlags(335577088),
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // RTC uses wall-clock time and does not wake the device; the delay is 500
                        // ms from the current time.
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500L, pendingIntent);
                    }
                    return;
                }
                case 241:
                    if (resultCode == RESULT_OK && navigationCallback != null) {
                        navigationCallback.requestImmediateLocation();
                    }
                    return;
                case 242: {
                    // Result code 1 is taken as success here, unlike the other cases, which
                    // compare against RESULT_OK.
                    if (resultCode == 1) {
                        // Stream 3 is the music stream, so the hardware volume keys adjust spoken
                        // output while this screen is shown.
                        setVolumeControlStream(3);
                        if (this.handler != null) {
                            this.handler.post(searchCallback);
                        }
                        return;
                    }

                    // The pending flag is cleared before the dialog is shown, so the check can be
                    // started again from that dialog.
                    ttsCheckPending = false;
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    builder.setTitle(2132019047);
                    builder.setPositiveButton(2132017329, new DialogClickListener3(this, 20));
                    builder.setNegativeButton(android.R.string.cancel, new DialogClickListener3(this, 21));
                    MapUtils.showDialog(builder.create());
                    return;
                }
                case 256: {
                    if (resultCode == RESULT_OK) {
                        // The pending flag is cleared only on RESULT_OK; on any other result it
                        // stays set while the blocking dialog is shown.
                        locationEnablePending = false;
                        if (navigationCallback != null) {
                            navigationCallback.requestImmediateLocation();
                        }
                        return;
                    }

                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    ((AlertParams) builder.params).cancelable = false;
                    builder.setTitle(2132018048);
                    builder.setNegativeButton(2132017361, new DialogClickListener3(this, 18));
                    builder.setPositiveButton(2132017370, new DialogClickListener3(this, 19));
                    AppDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    MapUtils.showDialog(alertDialog);
                    return;
                }
                case 257: {
                    // The overlay permission is checked directly instead of trusting resultCode,
                    // because the settings screen does not report the grant through its result.
                    if (MapUtils.canDrawOverlays(this)) {
                        overlayPermissionPending = false;
                        return;
                    }

                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    ((AlertParams) builder.params).cancelable = false;
                    builder.setTitle(2132018052);
                    builder.setNeutralButton(2132017360, new DialogClickListener3(this, 22));
                    builder.setPositiveButton(2132017318, new DialogClickListener3(this, 23));
                    AppDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    MapUtils.showDialog(alertDialog);
                    return;
                }
                case 258: {
                    if (MapUtils.canDrawOverlays(this)) {
                        overlayPermissionPending = false;
                        return;
                    }

                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    ((AlertParams) builder.params).cancelable = false;
                    builder.setTitle(2132018053);
                    builder.setNeutralButton(2132017360, new DialogClickListener3(this, 24));
                    builder.setPositiveButton(2132017319, new DialogClickListener3(this, 25));
                    AppDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    MapUtils.showDialog(alertDialog);
                    return;
                }
                case 264: {
                    // RESULT_OK needs no message; a cancel and any other failure code each get
                    // their own dialog.
                    if (resultCode == RESULT_OK) {
                        return;
                    }

                    AlertDialogBuilder builder;
                    if (resultCode == RESULT_CANCELED) {
                        builder = new AlertDialogBuilder(this);
                        ((AlertParams) builder.params).message = "The update was cancelled.\nYou can manually install the update from Google Play later.";
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setNeutralButton("Open Google Play", new DialogClickListener3(this, 26));
                        MapUtils.showDialog(builder.create());
                        return;
                    }

                    builder = new AlertDialogBuilder(this);
                    ((AlertParams) builder.params).message = "There was a problem installing the update.\nPlease try again later or you can manually install the update from Google Play.";
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setNeutralButton("Open Google Play", new DialogClickListener3(this, 27));
                    MapUtils.showDialog(builder.create());
                    return;
                }
                case 274:
                    // The extra must be present and non-empty and must parse as a long; a
                    // malformed id is silently ignored and no query starts.
                    if (resultCode == RESULT_OK && data != null
                            && data.hasExtra("com.albetia.smarttruckroute4.au.ReviewsFragment.extra.poi_id")) {
                        String poiId = data.getStringExtra("com.albetia.smarttruckroute4.au.ReviewsFragment.extra.poi_id");
                        if (!TextUtils.isEmpty(poiId)) {
                            try {
                                PoiJobIntentService.startQueryPoiOnServer(this, Long.parseLong(poiId), true);
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    return;
                // These request codes are not handled now. They are stored in activityResultBundle
                // with their request code, result code and data, for whatever reads that bundle
                // later.
                case 243:
                case 244:
                case 246:
                case 248:
                case 250:
                case 251:
                case 254:
                case 272:
                case 273:
                    break;
                // Any request code not listed above is dropped without being stored.
                default:
                    return;
            }

            // Keep the result so it can be handled later.
            this.activityResultBundle = new Bundle();
            this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", requestCode);
            this.activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", resultCode);
            this.activityResultBundle.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", data);
        }
    }

    /**
     * Does nothing while busy or while Application.isLocationAccessible() is false. If screenSize
     * is not known yet, it retries after one second instead of padding with unknown dimensions.
     */
    public final void updateMapPadding() {
        if (!this.isBusy && Application.isLocationAccessible()) {
            if (this.screenSize == null) {
                if (this.handler != null) {
                    this.handler.postDelayed(new NavPanelUpdater(this, 1), 1000L);
                }
            } else {
                NavPanelFragment fragment = this.navPanelFragment;
                int bottom;
                // Zero is View.VISIBLE, so bottom padding is used only when the panel container is
                // visible.
                if (fragment.containerView.getVisibility() != 0) {
                    bottom = 0;
                } else {
                    bottom = fragment.bottomPanelHeight;
                }

                // With no bottom panel, the top padding is the header height plus one third of the
                // remaining height. For example, a 1800 px screen with a 300 px header gives 300 +
                // 500 = 800.
                if (bottom == 0) {
                    int screenHeight = this.getWindow().getDecorView().getHeight();
                    View headerPanel = this.navPanelFragment.headerPanel;
                    int topPadding = 0;
                    if (headerPanel != null) {
                        topPadding = headerPanel.getHeight();
                    }

                    this.setMapPadding(0, topPadding + (int) ((screenHeight - topPadding) * 0.3333F), 0, 0);
                    return;
                }

                int left = 0;
                Route route = RouteRepository.getInstance2().getRoute();
                if (route != null) {
                    int viaPadding = 0;
                    // The via padding applies only when the route has a via point and the cancel
                    // button is visible.
                    if (route.hasVia()) {
                        View cancelButton = this.navPanelFragment.cancelButton;
                        if (cancelButton != null && cancelButton.getVisibility() == 0) {
                            viaPadding = this.navPanelFragment.lastZoomLevel;
                        }
                    }

                    View laneButtonCard = this.navPanelFragment.laneButtonCard;
                    if (laneButtonCard != null && laneButtonCard.getVisibility() == 0) {
                        left = this.navPanelFragment.lastDirection;
                    }

                    // The same left value is applied to both left and right padding, keeping the
                    // map's focus centred horizontally.
                    left += viaPadding;
                }

                int top = this.screenSize.y;
                // The top padding is four thirds of the screen height. For example, y = 1200 gives
                // 400 + 1200 = 1600.
                this.setMapPadding(left, top / 3 + top, left, bottom);
            }
        }
    }

    /**
     * Visibility is changed only when the zoom crosses a threshold (16, 8 or 5.4), not on every
     * call. A lastZoom of -1 means no zoom has been seen yet, so the first call always applies
     * both branches.
     */
    public final void onCameraZoomChanged(CameraPosition cameraPosition) {
        Boolean showMarker = null;
        Boolean showCircleOnly = null;
        Boolean showOnDemand = null;

        if ((this.lastZoom == -1.0F || this.lastZoom < 16.0) && cameraPosition.zoom >= 16.0) {
            showMarker = Boolean.TRUE;
        } else if ((this.lastZoom == -1.0F || this.lastZoom >= 16.0) && cameraPosition.zoom < 16.0) {
            showMarker = Boolean.FALSE;
        }

        if (showMarker != null) {
            for (MapItem item : (Collection<MapItem>) ((HashMap) this.markerManager.store).values()) {
                Waypoint waypoint = item.asWaypoint();
                if (waypoint == null) {
                    continue;
                }

                Marker marker = item.marker;
                switch (waypoint.type) {
                    case 9:
                    case 12:
                    case 90000:
                    case 90001:
                        // Only toll markers follow the toll setting here.
                        if (marker != null && item.iconRes == 2131231224) {
                            marker.setVisible(this.avoidTolls);
                        }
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
                        if (marker != null) {
                            if (item.iconRes == 2131231224) {
                                marker.setVisible(this.avoidTolls);
                            }

                            // Non-flat markers keep their current visibility; flat ones fall
                            // through to the zoom rule unless they carry the other icon.
                            if (!marker.isFlat()) {
                                continue;
                            }
                        }

                        if (item.iconRes == 2131230912) {
                            continue;
                        }
                        break;
                    case 500:
                    case 501:
                        if (item.iconRes == 2131230912) {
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
                        // With audio on, markers carrying this icon stay visible at every zoom
                        // level.
                        if (this.audioEnabled && item.iconRes == 2131230912 && marker != null) {
                            marker.setVisible(true);
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                if (marker != null) {
                    if (item.iconRes == 2131231224) {
                        marker.setVisible(this.avoidTolls);
                    } else if (item.iconRes == 2131230912) {
                        // This icon appears only when auto-dim is not allowed and the zoom is at
                        // or above 16.
                        marker.setVisible(!isAutoDimAllowed() && showMarker);
                    } else {
                        marker.setVisible(showMarker);
                    }
                }
            }

            // Showing the info window again keeps the selected marker's window open after
            // visibility changes.
            if (this.selectedMarker != null) {
                this.selectedMarker.showInfoWindow();
            }
        }

        if ((this.lastZoom == -1.0F || this.lastZoom < 8.0) && cameraPosition.zoom >= 8.0) {
            // Kind 5 markers appear from zoom 8 only when the POI layer is on and the preference
            // allows it; the preference defaults to true.
            showCircleOnly = this.poiLayerEnabled && MapUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_POIS", true);
        } else if ((this.lastZoom == -1.0F || this.lastZoom >= 8.0) && cameraPosition.zoom < 8.0) {
            showCircleOnly = Boolean.FALSE;
        }

        if (showCircleOnly != null) {
            for (MapItem mapItem : (Collection<MapItem>) ((HashMap) this.markerManager.store).values()) {
                if (mapItem.kind == 5) {
                    Marker marker = mapItem.marker;
                    if (marker != null) {
                        marker.setVisible(showCircleOnly);
                    }
                }
            }

            if (this.selectedMarker != null) {
                this.selectedMarker.showInfoWindow();
            }
        }

        if ((this.lastZoom == -1.0F || this.lastZoom < 5.4F) && cameraPosition.zoom >= 5.4F) {
            showOnDemand = Boolean.FALSE;
        } else if ((this.lastZoom == -1.0F || this.lastZoom >= 5.4F) && cameraPosition.zoom < 5.4F) {
            showOnDemand = Boolean.TRUE;
        }

        if (showOnDemand != null) {
            for (MapItem item : (Collection<MapItem>) ((HashMap) this.markerManager.store).values()) {
                if (item.kind == 6) {
                    Marker marker = item.marker;
                    if (marker != null) {
                        // Below zoom 5.4, kind 6 markers stay visible only at alpha 0.9, and their
                        // circles are hidden; everything is hidden when the compass setting is
                        // off.
                        marker.setVisible(this.compassEnabled && (!showOnDemand || marker.getAlpha() == 0.9F));
                        Circle circle = item.circle;
                        if (circle != null) {
                            circle.setVisible(this.compassEnabled && !showOnDemand);
                        }
                    }
                }
            }
        }

        // Widths are set only when they differ, which avoids redundant updates to the map on every
        // camera change.
        float width = this.getScaledWidth(cameraPosition.zoom);
        if (this.routePolyline != null && this.routePolyline.getWidth() != width) {
            this.routePolyline.setWidth(width);
        }

        if (this.trafficPolyline != null && this.trafficPolyline.getWidth() != width) {
            this.trafficPolyline.setWidth(width);
        }

        if (this.altRoutePolyline != null && this.altRoutePolyline.getWidth() != width) {
            this.altRoutePolyline.setWidth(width);
        }

        if (this.connectorPolyline != null && this.connectorPolyline.getWidth() != width) {
            this.connectorPolyline.setWidth(width);
        }

        for (Object item : this.polylines) {
            Polyline polyline = (Polyline) item;
            if (polyline.getWidth() != width) {
                polyline.setWidth(width);
            }
        }

        // The time is recorded before lastZoom is overwritten at the end, so it reflects a real
        // zoom change.
        if (this.lastZoom != cameraPosition.zoom) {
            this.lastZoomChangeTime = SystemClock.elapsedRealtime();
        }

        // The scale bar is shown only for an untilted camera; 0 is VISIBLE and 8 is GONE.
        if (cameraPosition.tilt == 0.0F && !Application.isLocationAccessible()) {
            if (this.mapScaleView.getVisibility() != 0) {
                this.mapScaleView.setVisibility(0);
            }

            this.mapScaleView.invalidate();
        } else if (this.mapScaleView.getVisibility() != 8) {
            this.mapScaleView.setVisibility(8);
        }

        // This must stay last, because every threshold test above compares against the previous
        // zoom.
        this.lastZoom = cameraPosition.zoom;
    }

    /**
     * Option 1 turns the weather overlay off and option 2 the snowfall overlay. Each persists
     * false and updates the layer, and any other value does nothing.
     */
    public final void resetMapOption(int optionType) {
        if (!MapUtils.isActivityGone(this)) {
            if (optionType == 1) {
                MapUtils.showToast(this, 2132018964, 0);
                MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_WEATHER", false).apply();
                this.firstMessageHelper.setWeatherOverlayEnabled(false);
            } else if (optionType == 2) {
                MapUtils.showToast(this, 2132018964, 0);
                MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false).apply();
                this.firstMessageHelper.setSnowfallOverlayEnabled(false);
            }
        }
    }

    public final void hideZoomControls() {
        if (!MapUtils.isActivityGone(this)) {
            if (this.bannerView != null) {
                this.bannerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only if the infocard was open and is now closed. Either way, the saved
     * itinerary and via bundles are consumed.
     */
    public final boolean closeInfocard() {
        MapShapesFragment firstMessageHelper = this.firstMessageHelper;
        if (firstMessageHelper != null) {
            firstMessageHelper.deselectShape();
        }

        if (infocardFragment.isVisible()) {
            infocardFragment.resetState();
            if (startMarker != null && startMarker.isVisible()) {
                startMarker.setVisible(false);
            }

            if (destinationMarker != null && destinationMarker.isVisible()) {
                destinationMarker.setVisible(false);
            }

            infoPanelView.setVisibility(8);
            lastGeoPlace = null;
            routeAdapter = null;
            bottomSheetView.setVisibility(8);
            this.destinationPlace = null;
            this.placeChoices = null;
            MapUtils.fadeIn(this.mapOverlayView);

            // An IllegalStateException from committing the removal, for example after state is
            // saved, is ignored, so the rest of the close still runs.
            try {
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
                transaction.f(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                transaction.k(infocardFragment);
                transaction.h(false);
            } catch (IllegalStateException e) {
            }

            if (this.handler != null) {
                this.handler.postDelayed(new MainActionRunnable(this, 4), 500L);
            }

            // The itinerary bundle takes precedence, and only one follow-up screen opens. The
            // bundle is cleared even if no launcher is set.
            if (this.itineraryBundle != null) {
                if (this.itinerariesLauncher != null) {
                    this.itinerariesLauncher.launch((new Intent(this, ItinerariesActivity.class)).putExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle", this.itineraryBundle));
                }

                this.itineraryBundle = null;
            } else if (this.viaBundle != null) {
                if (this.viaLauncher != null) {
                    this.viaLauncher.launch((new Intent(this, ViaActivity.class)).putExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle", this.viaBundle));
                }

                this.viaBundle = null;
            }

            return true;
        } else {
            this.viaBundle = null;
            this.itineraryBundle = null;
            return false;
        }
    }
}
