package com.albetia.smarttruckroute4;

import compat.NotificationChecker;

import maps.MapReadyCallback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.drawerlayout.widget.DrawerLayout;

import app.map.BaseActivity;
import base.MapHost;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import app.route.Placemark;
import app.route.RouteRepository;

import appsupport.AlertParams;
import appsupport.DialogBase;
import appsupport.DrawerToggle;
import appsupport.SimpleAlertDialog;

import app.ui2.DelayedMapAction;
import ui.LastLocationListener;
import app.ui2.MainActionRunnable;
import app.ui2.MainActivityTask;
import ui.MainDialogClickListener;
import ui.MainPanelCallbacks;
import app.ui2.MainServiceConnection;
import app.ui2.NavPanelListener;
import app.ui2.WarnVoiceDismissListener;

import location.LocationClient;

import overlay.BaseOverlayFragment;
import app.overlay.DistanceFormatter;
import app.overlay.LocationSink;
import overlay.MainOverlayFragment;
import overlay.MarkerCache;
import app.overlay.WeatherOverlay;

import app.settings.NavigationPreferencesFragment;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehiclePrefsFragment;
import java.util.Collection;
import java.util.HashMap;

import binders.NotificationChannelHelper;
import app.location.service.OverlayBinder;
import app.location.service.RouteUpdateBinder;

import app.map.util.MapItem;
import app.map.util.MapUtils;

import prefs.AvoidPointsPrefs;

import dialogs.AlertDialogBuilder;
import wrappers.DialogTitleWrapper;

public class MainActivity extends BaseActivity implements MapReadyCallback, MapHost, DistanceFormatter, LocationSink,
        NavPanelListener, MainPanelCallbacks {
    public boolean fullScreenMode;
    public boolean useZoomControls;
    public Marker selectedMarker;
    public boolean autoZoomEnabled;
    public boolean autoZoomMoreEnabled;
    public boolean autoZoomLessEnabled;
    public boolean northUpEnabled;
    public boolean showGoogleMapPois;
    public boolean streetViewAtDestination;
    public int dayNightMode;
    public MarkerCache markerCache;
    public boolean paused;
    public NavPanelFragment navPanelFragment;
    public Point screenSize;
    public View infoCardView;
    public long lastRefreshMillis;
    public boolean showHourMarkers;
    public boolean showDestinationLabel;
    public boolean showTurnMarkers;
    public boolean pendingResultOpen;
    public boolean highWindsAlongRoute;
    public int highWindsMinSpeed;
    public int windGustsMinSpeed;
    public View bottomSheetView;
    public int panelOffset;
    public boolean menuCreated;
    public DrawerLayout drawerLayout;
    public DrawerToggle drawerToggle;
    public View messagesView;
    public ActivityResultLauncher ttsCheckLauncher;
    public TextView primaryLabel;
    public OverlayBinder overlayBinder;
    public ActivityResultLauncher speechLauncher;
    public TextView secondaryLabel;
    public RouteUpdateBinder routeUpdateBinder;
    public ActivityResultLauncher favoritesLauncher;
    public View zoomControlsView;
    public LocationClient locationClient;
    public Handler handler;
    public ActivityResultLauncher contactPickerLauncher;
    public View panelView;
    public ActivityResultLauncher importFileLauncher;
    public View bannerView;
    public SimpleAlertDialog notificationsDialog;
    public View overlayView;
    public ActivityResultLauncher pickLauncher;
    public boolean useMaxVolume;
    public MainOverlayFragment mapOverlay;
    /**
     * -1 means no zoom has been applied yet, so the next zoom check redraws.
     */
    public float lastZoom = -1.0F;
    public boolean showSpeedLimitChanges = false;
    public double alertRadiusMeters = 11265.0;
    public boolean mapReady = false;
    public boolean requestingPermission = false;
    public boolean layoutDone = false;
    public boolean overlayPermissionPrompted = false;
    public boolean refreshPending = false;
    public Cursor contactsCursor = null;
    public final MainActivityTask routeRedrawTask = new MainActivityTask(this, 2);
    public boolean deepLinkHandled = false;
    public boolean ttsCheckStarted = false;
    public final MainActivityTask ttsInitTask = new MainActivityTask(this, 0);
    public final MainServiceConnection locationServiceConnection = new MainServiceConnection(this, 0);
    public final MainServiceConnection routeServiceConnection = new MainServiceConnection(this, 1);

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.result_open")) {
            boolean resultOpenShown = intent.getBooleanExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.result_open", false);
            // The flag is ORed in, so a later intent without the extra cannot clear a request that
            // is still pending. The extra is then removed so a re-delivered intent does not raise
            // the flag again.
            pendingResultOpen |= resultOpenShown;
            intent.removeExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.result_open");
            BaseOverlayFragment overlay = this.mapOverlay;
            // The unread query only starts once the overlay exists and reports unread items;
            // otherwise the flag stays set and onResume tries again.
            if (overlay != null && overlay.getUnreadCount() > 0) {
                pendingResultOpen = false;
                this.mapOverlay.startUnreadQuery();
            }
        }

        // The same result codes are used here as in onResume. The data is cleared for every result
        // except -1, so onResume does not handle the link a second time.
        Uri uri = handleDeepLinkAction(intent);
        if (uri != null) {
            int result = handleMapUri(uri);
            if (result != -1) {
                if (result == 0) {
                    deepLinkHandled = true;
                }
                intent.setData(null);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home button only toggles the drawer. It is handled before closeInfoCard, so opening
        // the drawer leaves the info card open.
        if (menuItem != null && menuItem.getItemId() == android.R.id.home) {
            drawerToggle.toggle();
            return true;
        }
        closeInfoCard();
        int itemId = menuItem.getItemId();
        if (itemId == R.id.main_menu_search) {
            try {
                // The voice-feature notice appears while the preference still holds -1, and that
                // press does not start speech input.
                if (MapUtils.getAppPreferences(this).getInt("PREFS_WARN_NEW_VOICE_FEATURE", -1) == -1) {
                    AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
                    CharSequence message = MapUtils.highlightText(
                            "You can now search for nearby truck stops by simply saying:\n\n\u00a0\u00a0\"NEARBY TRUCK STOPS\"",
                            "\"NEARBY TRUCK STOPS\"", new StyleSpan(3));
                    ((AlertParams) alertDialogBuilder.params).message = message;
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new MainDialogClickListener(this, 10));
                    SimpleAlertDialog alertDialogCreate = alertDialogBuilder.create();
                    DialogTitleWrapper titleWrapper = new DialogTitleWrapper(alertDialogCreate);
                    alertDialogCreate.setOnDismissListener(new WarnVoiceDismissListener(this, titleWrapper, 0));
                    titleWrapper.titleView.setText(2132018957);
                    alertDialogCreate.show();
                    return true;
                }
                try {
                    ActivityResultLauncher launcher = this.speechLauncher;
                    if (launcher != null) {
                        launcher.launch(new Intent("android.speech.action.RECOGNIZE_SPEECH")
                                .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                                .putExtra("android.speech.extra.PROMPT", getString(2132018980)));
                    }
                } catch (ActivityNotFoundException e) {
                    if (!MapUtils.isActivityGone(this)) {
                        Toast.makeText(this, e.getMessage(), 0).show();
                    }
                }
                return true;
            } catch (ActivityNotFoundException e10) {
                return true;
            }
        } else if (itemId == R.id.main_menu_favorites) {
            ActivityResultLauncher launcher = this.favoritesLauncher;
            if (launcher != null) {
                launcher.launch(new Intent(this, FavoritesActivity.class));
            }
            return true;
        } else if (itemId == R.id.main_menu_contacts) {
            try {
                ActivityResultLauncher launcher = this.contactPickerLauncher;
                if (launcher != null) {
                    launcher.launch(new Intent("android.intent.action.PICK").setType("vnd.android.cursor.dir/postal-address_v2"));
                    // When the launcher is null the branch still returns true, so the item is
                    // always consumed.
                    return true;
                }
            } catch (ActivityNotFoundException e11) {
                if (!MapUtils.isActivityGone(this)) {
                    Toast.makeText(this, e11.getMessage(), 0).show();
                }
            }
            return true;
        } else if (itemId == R.id.account) {
            startActivity(new Intent(this, AccountActivity.class));
            return true;
        } else if (itemId == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (itemId == R.id.main_menu_support) {
            AlertDialogBuilder alertDialogBuilder2 = new AlertDialogBuilder(this);
            ((AlertParams) alertDialogBuilder2.params).title = "Support Options";
            alertDialogBuilder2.setItems(2130903061, new MainDialogClickListener(this, 11));
            alertDialogBuilder2.show();
            return true;
        } else if (itemId == R.id.main_menu_help) {
            MapUtils.openUrl(this, getString(2132017421));
            return true;
        } else if (itemId == R.id.main_menu_whatsnew) {
            MapUtils.openUrl(this, getString(2132017639));
            return true;
        } else if (itemId == R.id.main_menu_end) {
            drawerLayout.s();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.paused = true;

        TextToSpeechService.stopRecording(this, true);

        // The location and route services are stopped only when the activity is finishing, so they
        // stay alive through a pause or a configuration change.
        if (isFinishing()) {
            stopService(new Intent(getApplicationContext(), LocationUpdateService.class));
            stopService(new Intent(getApplicationContext(), RouteUpdateService.class));
        } else if (requestingPermission) {
            requestingPermission = false;
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (navPanelFragment == null) return;
        // Picture-in-picture layout is only applied when the nav panel exists, location is
        // accessible, the activity is alive and the preference is on. A preference stored with the
        // wrong type counts as off.
        if (!Application.isLocationAccessible() || MapUtils.isActivityGone(this)) return;

        RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
        boolean pipEnabled = false;
        try {
            pipEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_PICTURE_IN_PICTURE_MODE", false);
        } catch (ClassCastException e) {
            // ignore
        }
        if (pipEnabled) {
            this.navPanelFragment.applyPipLayout(isInPictureInPictureMode, newConfig);
        }
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
        // The first-run action is posted 5000 ms after creation, and only when the first run is
        // claimed here and a handler exists.
        if (Application.claimFirstRun() && handler != null) {
            handler.postDelayed(new MainActionRunnable(this, 3), 5000L);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For request 245, any denied entry or an empty result asks for location again. On full
        // grant, an already bound overlay only needs a fresh fix, and the method returns before
        // the pending result is processed; otherwise the location service is bound first.
        if (requestCode == 245) {
            if (grantResults.length > 0) {
                for (int n : grantResults) {
                    if (n != PackageManager.PERMISSION_GRANTED) {
                        requestLocationPermission();
                        return;
                    }
                }
                requestingPermission = false;
                if (overlayBinder != null) {
                    overlayBinder.requestImmediateLocation();
                    return;
                }
                if (!locationServiceConnection.bound) {
                    bindService(new Intent(getApplicationContext(), LocationUpdateService.class),
                            locationServiceConnection, BIND_AUTO_CREATE);
                }
                processPendingActivityResult();
            } else {
                requestLocationPermission();
            }
        } else if (requestCode == 262) {
            // For request 262, the report is repeated only when every permission was granted.
            // Resetting lastReportTime to 0 keeps the repeated click from being treated as too
            // soon after the last report.
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) return;
                }
                NavPanelFragment fragment = navPanelFragment;
                fragment.lastReportTime = 0L;
                if (!MapUtils.isActivityGone(fragment.getActivity())) {
                    View reportButton = fragment.reportButton;
                    if (reportButton != null) {
                        reportButton.performClick();
                    }
                }
            }
        } else if (requestCode == 263) {
            applyNavigationMode(true, false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.paused = false;

        locationClient.getLastLocationTask().addOnSuccessListener(new LastLocationListener(this, 15));

        // This finishes a result-open request from onNewIntent that could not be served then
        // because the overlay was missing or had nothing unread.
        if (pendingResultOpen) {
            BaseOverlayFragment overlay = this.mapOverlay;
            if (overlay != null && overlay.getUnreadCount() > 0) {
                pendingResultOpen = false;
                this.mapOverlay.startUnreadQuery();
            }
        }

        Float savedZoom = MapUtils.savedZoom;

        boolean areNotificationsEnabled;
        // From API 26 on, notifications count as disabled only when the app's channel exists and
        // its importance is 0. A missing manager or a missing channel counts as enabled.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                NotificationChannel notificationChannel = NotificationChannelHelper.findChannel(mNotificationManager);
                areNotificationsEnabled = (notificationChannel == null || notificationChannel.getImportance() != 0);
            } else {
                areNotificationsEnabled = true;
            }
        } else {
            NotificationChecker notificationChecker = new NotificationChecker(this);
            areNotificationsEnabled = notificationChecker.areNotificationsEnabled();
        }
        // While notifications are off, resume stops here, so every later step, including the
        // pending activity result, waits until they are enabled. Only one dialog is created
        // because the field is checked first.
        if (!areNotificationsEnabled) {
            if (notificationsDialog == null) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
                ((AlertParams) builder.params).cancelable = false;
                builder.setMessage(2132018950);
                builder.setPositiveButton(2132017357, new MainDialogClickListener(this, 5));
                builder.setNegativeButton(2132017361, new MainDialogClickListener(this, 6));
                notificationsDialog = builder.create();
                notificationsDialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(notificationsDialog);
            }
            return;
        }
        // Once notifications are enabled again, a dialog left open from an earlier resume is
        // closed and cleared so it can be created again later.
        DialogBase dialog = this.notificationsDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.notificationsDialog = null;
        }

        RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
        String speedInterval = NavigationPreferencesFragment.DEFAULT_SPEED_INTERVAL;

        if (overlayBinder != null) {
            overlayBinder.setOverlayVisible(false);
        }

        // The overlay-permission prompt is shown at most once per activity instance, because the
        // flag is never reset here.
        if (SettingsPrefs.isActionPanel(this) && !MapUtils.canDrawOverlays(this) && !overlayPermissionPrompted) {
            overlayPermissionPrompted = true;
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            ((AlertParams) builder.params).cancelable = false;
            builder.setMessage(2132018053);
            builder.setPositiveButton(2132017360, new MainDialogClickListener(this, 7));
            SimpleAlertDialog dialog2 = builder.create();
            dialog2.setCanceledOnTouchOutside(false);
            MapUtils.showDialog(dialog2);
        }

        boolean warnPoiEarlier = false;
        try {
            warnPoiEarlier = MapUtils.getAppPreferences(this).getBoolean("PREFS_WARN_POI_EARLIER", false);
        } catch (ClassCastException ignored) {}
        // Two fixed alert radii in meters are used, and the larger one applies only when the
        // earlier-warning preference is set. lastRefreshMillis is reset to 0 so the next refresh
        // is not held back by an old timestamp.
        this.alertRadiusMeters = warnPoiEarlier ? 16093.0 : 11265.0;
        this.lastRefreshMillis = 0L;

        this.fullScreenMode = NavigationPreferencesFragment.isFullscreenNav(this);

        this.useZoomControls = SettingsPrefs.isUseZoomControls(this);
        this.messagesView.setVisibility(!Application.isLocationAccessible() && this.mapOverlay != null
                && this.mapOverlay.getUnreadCount() >= 1
                ? View.VISIBLE : View.GONE);

        updateReportBanner();

        this.zoomControlsView.setVisibility(!Application.isLocationAccessible() && this.useZoomControls
                ? View.VISIBLE : View.GONE);

        boolean autoZoomEnabled = true;
        try {
            autoZoomEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM", true);
        } catch (ClassCastException ignored) {}
        this.autoZoomEnabled = autoZoomEnabled;

        boolean autoZoomMoreEnabled = false;
        try {
            autoZoomMoreEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_MORE", false);
        } catch (ClassCastException ignored) {}
        this.autoZoomMoreEnabled = autoZoomMoreEnabled;

        boolean autoZoomLessEnabled = false;
        try {
            autoZoomLessEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_LESS", false);
        } catch (ClassCastException ignored) {}
        this.autoZoomLessEnabled = autoZoomLessEnabled;

        boolean northUp = false;
        try {
            northUp = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_NORTH_UP", false);
        } catch (ClassCastException ignored) {}
        this.northUpEnabled = northUp;

        boolean highWindsAlongRoute = SettingsPrefs.isHighWindsAlongRoute(this);
        int highWindsMinSpeedMph = SettingsPrefs.getHighWindsMinSpeedMph(this);
        int windGustsMinSpeedMph = SettingsPrefs.getWindGustsMinSpeedMph(this);
        // A change to either wind threshold clears the cached tiles and forces a full refresh. A
        // change to the along-route flag alone only toggles that flag, and it refreshes only when
        // the flag is turned on. When the overlay does not exist yet, the work is retried after
        // 1000 ms.
        if (highWindsMinSpeedMph != this.highWindsMinSpeed || windGustsMinSpeedMph != this.windGustsMinSpeed) {
            WeatherOverlay helper = this.mapOverlay;
            if (helper == null) {
                if (handler != null) {
                    handler.postDelayed(new MainActivityTask(this, 3), 1000L);
                }
            } else {
                helper.tileLayer.clear();
                helper.refresh(true);
            }
        } else if (this.highWindsAlongRoute != highWindsAlongRoute) {
            WeatherOverlay helper2 = this.mapOverlay;
            if (helper2 == null) {
                if (handler != null) {
                    handler.postDelayed(new DelayedMapAction(this, highWindsAlongRoute), 1000L);
                }
            } else {
                helper2.setHighWindsAlongRoute(highWindsAlongRoute);
                if (highWindsAlongRoute) this.mapOverlay.refresh(false);
            }
        }
        // The new values are stored after the comparison above, so the next resume compares
        // against what is applied now.
        this.highWindsMinSpeed = highWindsMinSpeedMph;
        this.windGustsMinSpeed = windGustsMinSpeedMph;
        this.highWindsAlongRoute = highWindsAlongRoute;

        boolean useMaxVolume = false;
        try {
            useMaxVolume = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_MAX_VOL", false);
        } catch (ClassCastException ignored) {}
        this.useMaxVolume = useMaxVolume;

        boolean ttsInitialized = (TextToSpeechService.textToSpeech != null);
        // The TTS check is started at most once until it fails. On the manufacturer and API 28+
        // path it starts directly on the handler. Elsewhere the platform data-check activity is
        // launched, and if no activity handles it the flag is reset so a later resume tries again.
        if (!ttsInitialized && !this.ttsCheckStarted) {
            if (Build.MANUFACTURER.contains("Samsung") && Build.VERSION.SDK_INT >= 28) {
                ttsCheckStarted = true;
                // Stream 3 is the music stream in AudioManager, so hardware volume keys adjust
                // speech output from this screen.
                setVolumeControlStream(3);
                if (handler != null) {
                    handler.post(ttsInitTask);
                }
            } else {
                try {
                    ActivityResultLauncher launcher = this.ttsCheckLauncher;
                    if (launcher != null) {
                        ttsCheckStarted = true;
                        launcher.launch(new Intent().setAction("android.speech.tts.engine.CHECK_TTS_DATA"));
                    }
                } catch (ActivityNotFoundException e) {
                    if (!MapUtils.isActivityGone(this)) {
                        Toast.makeText(this, e.getMessage(), 0).show();
                    }
                    ttsCheckStarted = false;
                }
            }
        }

        boolean previousShowSpeedLimitChanges = this.showSpeedLimitChanges;
        boolean showSpeedLimitChanges = false;
        try {
            showSpeedLimitChanges = MapUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_SPEED_LIMIT_CHANGES2", false);
        } catch (ClassCastException ignored) {}
        // Each display setting that affects route drawing sets lastZoom to -1 so the next zoom
        // check always redraws. All such changes are gathered into one redraw posted after 500 ms
        // instead of one per setting.
        boolean isDirty = false;
        if (previousShowSpeedLimitChanges != showSpeedLimitChanges) {
            boolean nv = false;
            try {
                // The preference is read a second time, and on a ClassCastException the stored
                // value falls back to false.
                nv = MapUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_SPEED_LIMIT_CHANGES2", false);
            } catch (ClassCastException ignored) {}
            this.showSpeedLimitChanges = nv;
            this.lastZoom = -1f;
            isDirty = true;
        }

        if (this.showHourMarkers != SettingsPrefs.isHourMarkersEnabled(this)) {
            this.showHourMarkers = SettingsPrefs.isHourMarkersEnabled(this);
            this.lastZoom = -1f;
            isDirty = true;
        }

        // A change to the destination-label setting only rebuilds the icons of waypoint markers of
        // kind 1 that are already on the map. It does not trigger a route redraw.
        if (this.showDestinationLabel != SettingsPrefs.isShowDestLabel(this)) {
            this.showDestinationLabel = SettingsPrefs.isShowDestLabel(this);
            // Rebuild the icons of the waypoint markers already on the map
            for (MapItem item : (Collection<MapItem>) ((HashMap) this.markerCache.markers).values()) {
                if (item.kind == 1 && item.marker != null) {
                    int res = item.iconRes;
                    if (res == 2131231541) {
                        Placemark waypoint = item.asWaypoint();
                        if (waypoint != null) {
                            float[] fArr = new float[]{0.0f, 0.0f};
                            BitmapDescriptor icon = createViaMarkerIcon(waypoint, fArr);
                            if (icon == null) {
                                // The fallback icon needs its own anchor, because the generated
                                // icon fills in the anchor array itself. Without these values the
                                // fallback would keep the 0,0 anchor set above.
                                fArr[0] = 0.109375f;
                                fArr[1] = 0.96857f;
                                icon = MapUtils.getMarkerIcon(this, res, 32, 32, null);
                            }
                            item.marker.setIcon(icon);
                            item.marker.setAnchor(fArr[0], fArr[1]);
                        }
                    } else if (res == 2131231552) {
                        Placemark waypoint = item.asWaypoint();
                        if (waypoint != null) {
                            BitmapDescriptor icon = createStopMarkerIcon(waypoint);
                            if (icon == null) {
                                // The fallback stop icon keeps the marker's existing anchor, since
                                // no anchor is set on this path.
                                icon = MapUtils.getMarkerIcon(this, res, 40, 40, null);
                            }
                            item.marker.setIcon(icon);
                        }
                    }
                }
            }
        }

        if (this.streetViewAtDestination != SettingsPrefs.isStreetViewDestinationEnabled(this)) {
            this.streetViewAtDestination = SettingsPrefs.isStreetViewDestinationEnabled(this);
            this.lastZoom = -1f;
            isDirty = true;
        }

        if (this.showTurnMarkers != SettingsPrefs.isTurnMarkers(this)) {
            this.showTurnMarkers = SettingsPrefs.isTurnMarkers(this);
            this.lastZoom = -1f;
            isDirty = true;
        }

        if (isDirty && handler != null) {
            handler.postDelayed(this.routeRedrawTask, 500L);
        }

        updateRouteColors();
        updateMenuVisibility();

        // With the overlay service bound, a fresh fix is requested. When location is accessible,
        // the route service is bound if it is not yet bound. If it is already bound, its
        // foreground notification starts, an analysis runs for the last fix when one exists, and
        // updates resume.
        if (overlayBinder != null) {
            overlayBinder.requestImmediateLocation();
            if (Application.isLocationAccessible()) {
                if (routeUpdateBinder == null) {
                    bindService(new Intent(getApplicationContext(), RouteUpdateService.class), routeServiceConnection, BIND_AUTO_CREATE);
                } else {
                    Location lastLocation = Application.getLastLocation();
                    if (lastLocation != null) {
                        RouteUpdateService service = routeUpdateBinder.service;
                        int defaultState = RouteUpdateService.DEFAULT_STATE;
                        service.startForegroundNotification();
                        AnalyzeJobIntentService.enqueueAnalyze(service, lastLocation);
                    }
                    routeUpdateBinder.startUpdates();
                }
            }
        }

        MapUtils.updateMarkerIcon(this, this.selectedMarker, Application.isLocationAccessible());

        boolean showGooglePois = true;
        try {
            showGooglePois = MapUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS", true);
        } catch (ClassCastException ignored) {}
        this.showGoogleMapPois = showGooglePois;

        this.dayNightMode = SettingsPrefs.getDayNightMode(this);

        // A deep link in the launch intent may replace the normal restore
        boolean processNormally;
        Intent intent = getIntent();
        Uri uri = handleDeepLinkAction(intent);
        if (uri != null) {
            int result = handleMapUri(uri);
            if (result != -1) {
                if (result == 0) {
                    this.deepLinkHandled = true;
                    processNormally = false;
                } else {
                    processNormally = result != 2;
                }
                intent.setData(null);
            } else {
                processNormally = false;
            }
        } else {
            processNormally = true;
        }

        if (processNormally) {
            applyNightMode(this.dayNightMode);

            Route route = RouteRepository.getInstance().getRoute();
            Vehicle vehicle = RouteRepository.getInstance().getVehicle();
            if (route != null && vehicle != null) {
                int preferredRouteType = RoutePreferencesFragment.getRouteType(this);
                boolean minimizeTolls = RoutePreferencesFragment.isMinimizeTolls(this);
                boolean avoidTolls = SettingsPrefs.isAvoidTolls(this);
                boolean avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                boolean avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
                boolean avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
                boolean simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
                boolean disablePointAvoidance = AvoidPointsPrefs.isDropAvoidPoints(this);
                boolean showAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);

                Vehicle currentVehicle;
                // For route types 1, 2 and 21 the saved vehicle is ignored and a default vehicle
                // is compared and sent, so editing vehicle settings does not trigger a
                // recalculation for those types.
                if (preferredRouteType != 1 && preferredRouteType != 2 && preferredRouteType != 21) {
                    currentVehicle = VehiclePrefsFragment.readVehicle(this);
                } else {
                    currentVehicle = Vehicle.forDefaultType(0);
                }

                int desiredMaxSpeed = MapUtils.getClockOffset(this);

                // Recalculate the route when the current settings differ from those it was built with
                if (preferredRouteType != route.type ||
                        minimizeTolls != route.minimizeTolls ||
                        avoidTolls != route.avoidTolls ||
                        avoidTunnels != route.avoidTunnels ||
                        avoidWeighStations != route.avoidWeighStations ||
                        avoidBorderCrossings != route.avoidBorderCrossings ||
                        simplifiedInstructions != route.simplifiedInstructions ||
                        disablePointAvoidance != route.dropAvoidPoints ||
                        showAlternateRoute != route.showAlternate ||
                        !currentVehicle.equals(vehicle) ||
                        desiredMaxSpeed != route.maxSpeed) {

                    // The queued flag is set before the job is enqueued, so anything checking it
                    // sees the recalculation as pending from this point on.
                    RouteJobIntentService.setQueued();
                    Location lastLocation2 = Application.getLastLocation();
                    boolean preserveStart = route.preserveStart;
                    // The route starts again from the last known fix unless the route asks to keep
                    // its start; with no fix yet, the stored start is reused.
                    GeoPlace start = lastLocation2 != null && !preserveStart
                            ? new GeoPlace.Builder(lastLocation2).build() : route.start;
                    Route.Builder builder = new Route.Builder(route);
                    builder.start = start;
                    builder.setType(preferredRouteType);
                    builder.setMinimizeTolls(minimizeTolls);
                    // Avoid-tolls is only passed on when minimize-tolls is also set, so with
                    // minimize-tolls off the recalculated route never avoids tolls, whatever that
                    // preference says.
                    builder.setAvoidTolls(minimizeTolls && avoidTolls);
                    builder.avoidTunnels = avoidTunnels;
                    builder.avoidWeighStations = avoidWeighStations;
                    builder.avoidBorderCrossings = avoidBorderCrossings;
                    builder.simplifiedInstructions = simplifiedInstructions;
                    builder.dropAvoidPoints = disablePointAvoidance;
                    builder.showAlternate = showAlternateRoute;
                    builder.maxSpeed = desiredMaxSpeed;
                    Route newRoute = builder.build();
                    // The info card is hidden before the route is replaced, so it cannot keep
                    // showing details of the old route.
                    infoCardView.setVisibility(View.GONE);
                    showInfoCard(null);
                    // Speed and bearing are passed only when they come from the same fix used as
                    // the new start; otherwise both are null so stale motion is not applied to a
                    // stored start.
                    RouteJobIntentService.enqueueRoute(this, newRoute, currentVehicle,
                            lastLocation2 != null && !preserveStart && lastLocation2.hasSpeed() ? Float.valueOf(lastLocation2.getSpeed()) : null,
                            lastLocation2 != null && !preserveStart && lastLocation2.hasBearing() ? Float.valueOf(lastLocation2.getBearing()) : null,
                            3, null);
                }
            }
        }

        // The pending activity result is handled last, after the settings above are applied and
        // any route recalculation is queued.
        this.processPendingActivityResult();
    }
}
