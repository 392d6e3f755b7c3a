package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;

import app.map.BaseActivity;
import base.MapHost;
import app.location.service.RouteUpdateBinder;
import broadcast.LocalBroadcaster;
import compat.ColorResolver;
import dialogs.AppDialog;
import geo.GeoUtils;
import helpers.DistanceUtils;
import maps.OnMapReadyCallback2;
import app.overlay.DistanceFormatter;
import app.overlay.LayerConstants;
import app.overlay.LocationSink;
import app.overlay.UnreadMessageFragment;
import permissions.PermissionUtils;
import app.route.Placemark;
import app.route.RouteLeg;
import app.route.RouteRepository;
import app.settings.SettingsPrefs;
import app.ui2.MainActivityTask;
import app.ui2.MainServiceConnection;
import app.ui2.Marker2;
import app.ui2.NavPanelListener;
import app.map.util.MapUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends BaseActivity implements OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink, NavPanelListener, Marker2 {
    public boolean fullScreenMode;
    public GoogleMap googleMap;
    public boolean busy;
    public Marker selectedMarker;
    public boolean autoZoomEnabled;
    public boolean autoZoomMoreEnabled;
    public boolean autoZoomLessEnabled;
    public boolean isBusy;
    public Polyline routePolyline;
    public boolean inNavigation;
    public Polyline altRoutePolyline;
    public Polyline trafficPolyline;
    public boolean nearDestination;
    public Polyline connectorPolyline;
    public boolean nightMode;
    public MapScaleView mapScaleView;
    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public Point screenSize;
    public View infoCardView;
    public int defaultStatusBarColor;
    public TextView destinationView;
    public TextView destinationView2;
    public long lastUpdateTime;
    public TextView distanceView;
    public View previewButton;
    public TextView navigationLabel;
    public long lastEventTime;
    public View bottomBarView;
    public int routeColor;
    public int altRouteColor;
    public EditText searchField;
    public NavigationView navigationView;
    public View bottomPanel;
    public View compassView;
    public TextView distanceView2;
    public ActivityResultLauncher itineraryLauncher;
    public TextView poiLabel;
    public RouteUpdateBinder geoLoader;
    public ActivityResultLauncher importFileLauncher;
    public View bottomPanelView;
    public Handler handler;
    public View alertView;
    public View bottomSheetView3;
    public AppDialog dialog;
    public ActivityResultLauncher settingsLauncher2;
    public TextView distanceLabel;
    public TextView distanceValue;
    public ActivityResultLauncher activityLauncher;
    public boolean autoZoom;
    public LayerConstants firstMessageHelper;
    public final SparseArray pendingResults = new SparseArray();
    public float lastZoom = -1.0f;
    public final ArrayList polylines = new ArrayList();
    public boolean restoredState = false;
    public boolean startupDone = false;
    public boolean paused = false;
    public Cursor activeCursor = null;
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);
    public boolean routeRequested = false;
    public final MainServiceConnection cameraListener = new MainServiceConnection(this, 0);
    public final MainServiceConnection clickListener = new MainServiceConnection(this, 1);
    public int mapPickingMode = 0;

    public final void applyNavigationMode(boolean navigate, boolean force) {
        // A non-zero map picking mode blocks all mode changes, including forced ones, so the map
        // stays interactive while a point is picked.
        if (this.mapPickingMode != 0) {
            return;
        }
        // On API 33 and later, turning navigation on first asks for the notification permission if
        // it is not granted (0 means granted) and can still be requested. The method then returns
        // without changing mode, so navigation does not start in this call.
        if (Build.VERSION.SDK_INT >= 33 && navigate && !Application.isLocationAccessible() && ColorResolver.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0 && PermissionUtils.canRequestPermission(this, "android.permission.POST_NOTIFICATIONS")) {
            PermissionUtils.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 263);
            return;
        }
        // The mode is applied only when forced or when it actually changes. The visibility updates
        // below still run every time.
        if (force || Application.isLocationAccessible() != navigate) {
            Application.setLocationAccessible(navigate);
            // Clearing the saved zoom and the last event time lets the next camera update start
            // fresh in the new mode.
            MapUtils.savedZoom = null;
            this.lastEventTime = 0L;
            if (Application.isLocationAccessible()) {
                // Values 8 and 0 are View.GONE and View.VISIBLE. Navigation hides the info card,
                // distance readout and scale bar, and shows the navigation panel instead.
                this.infoCardView.setVisibility(8);
                this.distanceLabel.setVisibility(8);
                this.distanceValue.setVisibility(8);
                this.mapScaleView.setVisibility(8);
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.g();
                }
                showNavigationPanel();
            } else {
                this.distanceLabel.setVisibility(0);
                this.distanceValue.setVisibility(0);
                ActionBar supportActionBar2 = getSupportActionBar();
                if (supportActionBar2 != null) {
                    supportActionBar2.w();
                }
                setMapPadding(0, 0, 0, 0);
                boolean dimDisplay = MapUtils.getAppPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
                getWindow().setStatusBarColor(dimDisplay ? ColorResolver.getColor(this, R.color.gray_dark) : this.defaultStatusBarColor);
                this.navigationView.l.e.getChildAt(0).setBackgroundResource(R.drawable.shape_drivedrawer);
                // The fragment transaction can throw IllegalStateException once the activity has
                // saved its state. The exception is swallowed so that leaving navigation still
                // completes.
                try {
                    if (this.fullScreenMode) {
                        // 512 is FLAG_LAYOUT_NO_LIMITS. Clearing it and the system UI flags
                        // restores the normal window when full-screen mode was on.
                        getWindow().clearFlags(512);
                        getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                    FragmentManager supportFragmentManager = getSupportFragmentManager();
                    BackStackRecord transaction = new BackStackRecord(supportFragmentManager);
                    transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                    transaction.k(this.navPanelFragment);
                    transaction.h(true);
                } catch (IllegalStateException e) {
                }
                // Speaking null text is the call made on leaving navigation.
                TextToSpeechService.speakText(this, 0, null);
            }
        }
        UnreadMessageFragment messages;
        // The messages panel shows only outside navigation and only with at least one unread
        // message. A missing helper hides it.
        this.bottomPanel.setVisibility((!Application.isLocationAccessible() && (messages = this.firstMessageHelper) != null && messages.getUnreadCount() >= 1) ? 0 : 8);
        updateReportBanner();
        this.bottomPanelView.setVisibility((Application.isLocationAccessible() || !this.busy) ? 8 : 0);
        View view = this.alertView;
        // The alert shows only outside navigation, with location enabled and a stored route.
        boolean alertVisible = !Application.isLocationAccessible() && !MapUtils.isLocationDisabled(this) && RouteRepository.getInstance2().hasRoute();
        view.setVisibility(alertVisible ? 0 : 8);
        MapUtils.updateMarkerIcon(this, this.selectedMarker, Application.isLocationAccessible());
        MainServiceConnection mainServiceConnection = this.clickListener;
        // Outside navigation, a bound route service is taken out of the foreground and its
        // receiver and overlay are removed. The binding itself is kept.
        if (!Application.isLocationAccessible()) {
            if (mainServiceConnection.bound) {
                RouteUpdateBinder routeUpdateBinder = this.geoLoader;
                int state = RouteUpdateService.DEFAULT_STATE;
                RouteUpdateService routeUpdateService = routeUpdateBinder.service;
                LocalBroadcaster.getInstance(routeUpdateService).unregisterReceiver(routeUpdateService.updateReceiver);
                if (routeUpdateService.foregroundStarted) {
                    routeUpdateService.stopForeground(true);
                    routeUpdateService.foregroundStarted = false;
                }
                routeUpdateService.removeOverlayView();
            }
            return;
        }
        MainServiceConnection mainServiceConnection2 = this.cameraListener;
        // Camera tracking and the service start need the camera connection to be bound.
        if (mainServiceConnection2.bound) {
            Location location = Application.getLastLocation();
            if (location != null) {
                // A fix without a bearing borrows the marker's rotation, so the camera does not
                // swing to north.
                if (!location.hasBearing() && this.selectedMarker != null) {
                    location.setBearing(this.selectedMarker.getRotation());
                }
                this.lastUpdateTime = 0L;
                RouteLeg routeLeg = this.navPanelFragment.tripInfo;
                // Near the destination means the current leg has route id 0 and less than 1000
                // remaining in its time units. A missing leg is never near.
                this.nearDestination = routeLeg != null && routeLeg.routeId == 0 && routeLeg.time < 1000.0d;
                if (this.googleMap != null && this.firstMessageHelper != null) {
                    if (routeLeg != null && this.nearDestination) {
                        if (DistanceUtils.isTargetFramingEnabled(this)) {
                            GoogleMap googleMap = this.googleMap;
                            Point point = this.screenSize;
                            if (point != null) {
                                point.x = point.x;
                                point.y = point.y;
                            }
                            // Target framing chooses the second placemark when the leg is within
                            // range, and the first one otherwise.
                            MapUtils.updateCameraToLocation(googleMap, location, true, this.lastUpdateTime, this.autoZoomEnabled, this.isBusy, AnalyzeJobIntentService.isWithinRange(routeLeg, SettingsPrefs.isUseMetric(this)) ? routeLeg.secondPlacemark : routeLeg.firstPlacemark, this.firstMessageHelper.getScreenOffset().x, this.firstMessageHelper.getScreenOffset().y, isAutoDimAllowed());
                        } else {
                            Point point = this.screenSize;
                            // A screen wider than tall counts as landscape. A null screen size
                            // counts as portrait.
                            MapUtils.updateCameraForSpeed(this.googleMap, location, true, point != null && point.x > point.y, this.lastUpdateTime, this.autoZoomEnabled, this.autoZoomMoreEnabled, this.autoZoomLessEnabled, this.isBusy, true, isAutoDimAllowed());
                        }
                    } else {
                        Point point = this.screenSize;
                        MapUtils.updateCameraForSpeed(this.googleMap, location, true, point != null && point.x > point.y, 0L, this.autoZoomEnabled, this.autoZoomMoreEnabled, this.autoZoomLessEnabled, this.isBusy, false, isAutoDimAllowed());
                    }
                }
            }
            // When the route service is already bound, it is put in the foreground and an analysis
            // is queued with the fix, if there is one, before the loader starts.
            if (mainServiceConnection.bound) {
                if (location != null) {
                    RouteUpdateService routeUpdateService2 = this.geoLoader.service;
                    int state2 = RouteUpdateService.DEFAULT_STATE;
                    routeUpdateService2.startForegroundNotification();
                    AnalyzeJobIntentService.enqueueAnalyze(routeUpdateService2, location);
                }
                this.geoLoader.start();
                return;
            }
            // Flag 1 is BIND_AUTO_CREATE. The service is created on first bind.
            bindService(new Intent(getApplicationContext(), RouteUpdateService.class), mainServiceConnection, 1);
        }
    }

    public final void clearInfoCard() {
        // Views are not touched once the activity is finishing or destroyed.
        if (MapUtils.isActivityGone(this)) {
            return;
        }
        this.infoCardView.setVisibility(8);
        this.destinationView.setText(null);
        this.destinationView2.setText(null);
        this.distanceView.setText(null);
        this.navigationLabel.setText(null);
    }

    public final void updateRouteColors() {
        int color;
        if (this.nightMode) {
            RelativeSizeSpan span = SettingsPrefs.LARGE_SIZE_SPAN;
            // A stored value of another type throws ClassCastException. In that case the default
            // route colour is used, even in night mode.
            try {
                color = MapUtils.getAppPreferences(this).getInt("PREFS_COLOR_ROUTE1_NIGHT_A", ColorResolver.getColor(this, R.color.route_main_night_color_a));
            } catch (ClassCastException e) {
                color = ColorResolver.getColor(this, R.color.route_main_color);
            }
        } else {
            RelativeSizeSpan span = SettingsPrefs.LARGE_SIZE_SPAN;
            try {
                color = MapUtils.getAppPreferences(this).getInt("PREFS_COLOR_ROUTE1", ColorResolver.getColor(this, R.color.route_main_color));
            } catch (ClassCastException e) {
                color = ColorResolver.getColor(this, R.color.route_main_color);
            }
        }
        this.routeColor = color;
        int altColor;
        if (this.nightMode) {
            RelativeSizeSpan span = SettingsPrefs.LARGE_SIZE_SPAN;
            try {
                altColor = MapUtils.getAppPreferences(this).getInt("PREFS_COLOR_ALT_ROUTE1_NIGHT", ColorResolver.getColor(this, 2131099784));
            } catch (ClassCastException e) {
                altColor = ColorResolver.getColor(this, 2131099784);
            }
        } else {
            RelativeSizeSpan span = SettingsPrefs.LARGE_SIZE_SPAN;
            try {
                altColor = MapUtils.getAppPreferences(this).getInt("PREFS_COLOR_ALT_ROUTE1", ColorResolver.getColor(this, 2131099784));
            } catch (ClassCastException e) {
                altColor = ColorResolver.getColor(this, 2131099784);
            }
        }
        this.altRouteColor = altColor;
        boolean spansSupported = DistanceUtils.supportsStyleSpans(this);
        boolean trafficEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
        float scaledWidth = getScaledWidth(this.lastZoom);
        Polyline polyline = this.routePolyline;
        if (polyline != null) {
            int lineColor;
            // While an alternative route is drawn, the main line is shown in the disabled colour.
            if (this.altRoutePolyline == null) {
                lineColor = this.routeColor;
            } else {
                lineColor = ColorResolver.getColor(this, R.color.route_main_disabled);
            }
            polyline.setColor(lineColor);
            this.routePolyline.setPattern(getDashPattern(this.lastZoom, false));
            if (spansSupported) {
                if (trafficEnabled) {
                    // Stamp direction arrows in the route color over the line
                    Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow).copy(Bitmap.Config.ARGB_8888, true);
                    // White pixels (-1) in the arrow are recoloured to the line colour. The copy
                    // is mutable because the decoded resource may not be.
                    MapUtils.replacePixelColor(arrowBitmap, -1, lineColor);
                    TextureStyle textureStyle = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(arrowBitmap)).build();
                    StyleSpan styleSpan = new StyleSpan(StrokeStyle.colorBuilder(lineColor).stamp(textureStyle).build());
                    ArrayList<StyleSpan> spans = new ArrayList<>(1);
                    spans.add(styleSpan);
                    this.routePolyline.setSpans(spans);
                } else {
                    this.routePolyline.setSpans(new ArrayList<>(0));
                }
            }
            this.routePolyline.setWidth(scaledWidth);
        }
        Polyline polyline2 = this.trafficPolyline;
        if (polyline2 != null) {
            // The traffic line uses the alternative colour. The alternative line itself uses the
            // main route colour.
            polyline2.setColor(this.altRouteColor);
            this.trafficPolyline.setPattern(getDashPattern(this.lastZoom, false));
            this.trafficPolyline.setWidth(scaledWidth);
        }
        Polyline polyline3 = this.altRoutePolyline;
        if (polyline3 != null) {
            polyline3.setColor(this.routeColor);
            this.altRoutePolyline.setPattern(getDashPattern(this.lastZoom, false));
            this.altRoutePolyline.setWidth(scaledWidth);
        }
        Polyline polyline4 = this.connectorPolyline;
        if (polyline4 != null) {
            polyline4.setColor(this.routeColor);
            this.connectorPolyline.setPattern(getDashedPattern());
            this.connectorPolyline.setWidth(scaledWidth);
        }
        Iterator it = this.polylines.iterator();
        while (it.hasNext()) {
            Polyline polyline5 = (Polyline) it.next();
            // Polylines tagged "stopline" are dashed. All other extra polylines are dotted. Every
            // line uses the width for the last zoom.
            if ("stopline".equals(polyline5.getTag())) {
                polyline5.setPattern(getDashPattern(this.lastZoom, true));
                polyline5.setWidth(scaledWidth);
            } else {
                polyline5.setPattern(getDotPattern(this.lastZoom));
                polyline5.setWidth(scaledWidth);
            }
        }
        ((GradientDrawable) this.distanceView.getCompoundDrawablesRelative()[0].mutate()).setColor(this.routeColor);
    }

    public final void resetNavigation() {
        // Navigation is left first, then the route data is cleared and the corridor, panel, menu
        // and card are reset.
        applyNavigationMode(false, false);
        RouteRepository.getInstance2().clearRouteData();
        drawMainRoute(null, null, true);
        PoiJobIntentService.startUpdateCorridor(this, false);
        this.navPanelFragment.resetViews();
        updateMenuVisibility();
        clearInfoCard();
        // Pending results and the panel's icon cache are dropped, so nothing from the old route is
        // reused.
        this.pendingResults.clear();
        NavPanelFragment navPanelFragment = this.navPanelFragment;
        if (navPanelFragment != null) {
            navPanelFragment.iconCache.clear();
        }
    }

    public final void showPlaceInfo(GeoPlace geoPlace) {
        if (MapUtils.isActivityGone(this)) {
            return;
        }
        this.destinationView2.setText(geoPlace.getDisplayName());
        boolean isUseMetric = SettingsPrefs.isUseMetric(this);
        RouteRepository routeRepository = RouteRepository.getInstance2();
        // Placemark 0 of the main route (false) and of the alternative (true). Either may be null.
        Placemark loadPlacemark = routeRepository.loadPlacemark(0, false);
        if (loadPlacemark == null) {
            this.distanceView.setText(null);
            this.distanceView.setVisibility(8);
            this.destinationView.setText(R.string.label_destination);
        } else {
            // Time includes layover, so 50 min driving plus a 30 min layover shows as 80 min.
            this.distanceView.setText(MapUtils.formatDurationMinutes(this, loadPlacemark.timeToDest + loadPlacemark.layoverTime, false).toString() + "\n" + MapUtils.formatDistance(this, loadPlacemark.distToDest, isUseMetric, true, false, new CharacterStyle[0]).toString());
            this.distanceView.setVisibility(0);
            Route route = routeRepository.getRoute();
            if (route != null) {
                Location location = Application.getLastLocation();
                // 304.8 metres is exactly 1000 feet. Within that distance of the first stop the
                // card says "rest route" instead of "destination", but only when the route does
                // not keep its start.
                if (!route.preserveStart && location != null && GeoUtils.distanceBetween(loadPlacemark.position.latitude, loadPlacemark.position.longitude, location.getLatitude(), location.getLongitude()) < 304.8d) {
                    this.destinationView.setText(R.string.label_restroute);
                } else if (route.preserveStart && loadPlacemark.geoPlace != null) {
                    this.destinationView.setText(loadPlacemark.geoPlace.getDisplayName());
                } else {
                    this.destinationView.setText(R.string.label_destination);
                }
            } else {
                this.destinationView.setText(R.string.label_destination);
            }
        }
        Placemark loadPlacemark2 = routeRepository.loadPlacemark(0, true);
        if (loadPlacemark2 == null) {
            this.navigationLabel.setText(null);
            this.previewButton.setVisibility(8);
        } else {
            String timeText;
            String distanceText;
            // With no main route, the alternative shows its own totals, including layover.
            if (loadPlacemark == null) {
                timeText = MapUtils.formatDurationMinutes(this, loadPlacemark2.timeToDest + loadPlacemark2.layoverTime, false).toString();
                distanceText = MapUtils.formatDistance(this, loadPlacemark2.distToDest, isUseMetric, true, false, new CharacterStyle[0]).toString();
            } else {
                // Show the alternative as a signed difference against the main route
                double timeDiff = loadPlacemark2.timeToDest - loadPlacemark.timeToDest;
                double distanceDiff = loadPlacemark2.distToDest - loadPlacemark.distToDest;
                timeText = timeDiff == 0.0d ? MapUtils.formatDurationMinutes(this, loadPlacemark2.timeToDest, false).toString() : "( " + (timeDiff < 0.0d ? "-" : "+") + ((Object) MapUtils.formatDurationMinutes(this, Math.abs(timeDiff), false)) + " )";
                if (distanceDiff == 0.0d) {
                    distanceText = MapUtils.formatDistance(this, loadPlacemark2.distToDest, isUseMetric, true, false, new CharacterStyle[0]).toString();
                } else {
                    distanceText = "( " + (distanceDiff < 0.0d ? "-" : "+") + ((Object) MapUtils.formatDistance(this, Math.abs(distanceDiff), isUseMetric, true, false)) + " )";
                }
            }
            this.navigationLabel.setText(timeText + "\n" + distanceText);
            this.previewButton.setVisibility(0);
        }
        // The card stays hidden in navigation and while the info card fragment is showing.
        this.infoCardView.setVisibility((Application.isLocationAccessible() || this.infocardFragment.isVisible()) ? 8 : 0);
    }
}
