package com.albetia.smarttruckroute4;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.W_2;
import androidx.fragment.app.a_2;
import androidx.loader.app.LoaderManager;

import app.map.BaseActivity;
import base.MapHost;

import callbacks.TokenCallback;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.MyFirebaseMessagingService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;

import drawer.DrawerToggleHelper;

import intents.IntentFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jobs.JobEnqueuer;

import listeners.ViewClickListener;

import app.location.service.RouteUpdateBinder;

import maps.OnMapReadyCallback2;

import app.overlay.DistanceFormatter;
import app.overlay.LocationSink;
import app.overlay.MapShapesLayerFragment;
import app.overlay.MarkerCacheHelper;

import res.ColorResolver;

import app.route.RouteRepository;

import app.settings.NavigationPreferencesFragment;
import app.settings.SettingsPrefs;

import startup.StartupHelper;
import startup.StartupHelperApi31;

import support.ContextHolder;

import tasks.BackgroundTask;

import ui.ActivityCallback;
import app.ui2.LongClickAction;
import app.ui2.MainActivityClickListener;
import app.ui2.MainActivityTask;
import app.ui2.MainCancelListener;
import app.ui2.MapLayoutListener;
import app.ui2.MapScaleListener;
import app.ui2.Marker2;
import app.ui2.NavPanelListener;
import app.ui2.WeighStationPrompt;

import update.UpdateComponent;
import update.UpdateManager;
import update.UpdateManagerFactory;

import app.map.util.MapUtils;

/**
 * Main map screen. All state lives in public fields that collaborators read and write directly, so
 * onCreate must assign them before any callback or listener that reads them can run.
 */
public class MainActivity extends BaseActivity implements OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink,
        NavPanelListener, Marker2 {
    public boolean fullscreenNav;
    public boolean useZoomControls;
    public Bundle viaBundle;
    public boolean autoZoomEnabled;
    public Bundle itineraryBundle;
    public boolean autoZoomMoreEnabled;
    public boolean autoZoomLessEnabled;
    public boolean northUpEnabled;
    public boolean showGoogleMapPois;
    public boolean waypointNavigationEnabled;
    public int dayNightMode;
    public MarkerCacheHelper markerManager;
    public MapScaleView mapScaleView;
    public boolean activityReady;
    public NavPanelFragment navPanelFragment;
    public Bundle activityResultBundle;
    public InfocardFragment infocardFragment;
    public View infoCardView;
    public GeoPlace mapPickedPlace;
    public int statusBarColor;
    public TextView destinationView;
    public TextView destinationView2;
    public TextView distanceView;
    public View previewButton;
    public boolean hourMarkersEnabled;
    public TextView navigationLabel;
    public GeoPlace currentDestinationPlace;
    public boolean showDestLabel;
    public boolean turnMarkersEnabled;
    public View infoPanelView;
    public ImageView iconImage;
    public boolean isSearchPending;
    public boolean alertOnDailyBan;
    public int overnightBanStart;
    public View bottomSheetView;
    public int overnightBanEnd;
    public View bottomBarView;
    public TextView infoText;
    public EditText searchField;
    public Toolbar toolbar;
    public boolean restoredState;
    public DrawerLayout drawerLayout;
    public DrawerToggleHelper drawerToggle;
    public NavigationView navigationView;
    public ActivityResultLauncher locationPermissionLauncher;
    public View bottomPanel;
    public ActivityResultLauncher cameraLauncher;
    public View compassView;
    public ActivityResultLauncher detailsLauncher;
    public TextView distanceView2;
    public ActivityResultLauncher itineraryLauncher;
    public TextView poiLabel;
    public RouteUpdateBinder routeUpdateBinder;
    public ActivityResultLauncher importFileLauncher;
    public View bottomPanelView;
    public UpdateManager updateManager;
    public ActivityResultLauncher routeDetailsLauncher;
    public ImageView iconView;
    public Handler handler;
    public ActivityResultLauncher settingsLauncher;
    public View mapOverlayView;
    public ActivityResultLauncher favoriteLauncher;
    public View bottomSheetView3;
    public ActivityResultLauncher viaLauncher;
    public View alertView;
    public ActivityResultLauncher itinerariesLauncher;
    public View bottomBarView2;
    public ActivityResultLauncher settingsLauncher2;
    public View bannerView;
    public ActivityResultLauncher cameraLauncher2;
    public ActivityResultLauncher dialogLauncher;
    public TextView distanceLabel;
    public ActivityResultLauncher alertLauncher;
    public TextView distanceValue;
    public ActivityResultLauncher activityLauncher;
    public View mapToolbarView;
    public ActivityResultLauncher settingsLauncher3;
    public TextView addressLabel;
    public View bottomSheetView2;
    public boolean useMaxVolume;
    public MapShapesLayerFragment mapFragment;
    /**
     * Default POI alert radius in meters, replaced in onCreate by either 11265.0 or 16093.0
     * depending on PREFS_WARN_POI_EARLIER; about 7 and 10 miles respectively.
     */
    public double alertRadiusMeters = 11265.0;
    public boolean followMode = false;
    public boolean userLocated = false;
    public boolean pendingUpdate = false;
    public boolean cursorReady = false;
    public boolean hasPendingReports = false;
    public Cursor activeCursor = null;
    /**
     * Created with the activity instance, so it must not do work that needs views until onCreate
     * has finished assigning them.
     */
    public final MainActivityTask activityTask = new MainActivityTask(this, 2);
    /**
     * Zero means no map picking; any other value makes the bottom bar visible in onCreate.
     */
    public int mapPickingMode = 0;
    public final WeighStationPrompt weighStationPrompt = new WeighStationPrompt(this);

    @Override
    public final void onCreate(Bundle bundle) {
        // Every Throwable, checked ones included, is passed to rethrow$ and thrown from onCreate
        // unchanged in kind.
        try {
            (Build.VERSION.SDK_INT >= 31 ? new StartupHelperApi31(this) : new StartupHelper(this, 0)).install();
            super.onCreate(bundle);
            Float savedZoom = MapUtils.savedZoom;

            // A stack trace left by the previous run is sent as a crash report, but the same trace
            // is sent again only after 10 minutes; the file is deleted afterwards.
            boolean hadCrashTrace;
            // openFileInput throws when no trace file exists, which is the normal case and leaves
            // hadCrashTrace false.
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("stack.trace")));
                try {
                    getString(2132017402);
                    StringBuilder builder = new StringBuilder();
                    // Header of the report: app version and Android release on the first line,
                    // Play services version on the second, then the current time, then a blank
                    // line before the trace.
                    builder.append(MapUtils.getAppVersion(this) + ", " + Build.VERSION.RELEASE + "\n"
                            + MapUtils.getGmsVersionCode(this) + "\n");
                    builder.append(System.currentTimeMillis());
                    builder.append("\n\n");
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                        builder.append("\n");
                    }
                    String report = builder.toString();
                    // The header is always appended, so this test does not fail for an empty trace
                    // file.
                    if (!TextUtils.isEmpty(report)) {
                        boolean send = true;
                        try {
                            MessageDigest instance = MessageDigest.getInstance("MD5");
                            instance.update(report.getBytes());
                            // Hex form of the MD5 digest drops leading zeros, since BigInteger
                            // with signum 1 is printed as a plain number; it is only compared with
                            // itself, so that is harmless.
                            String checksum = new BigInteger(1, instance.digest()).toString(16);
                            SharedPreferences preferences = MapUtils.getAppPreferences(this);
                            boolean equals = preferences.getString("LAST_CRASH_REPORT_CHECKSUM", "")
                                    .equals(checksum);
                            long currentTimeMillis;
                            // A report is sent when its checksum differs from the last one, or
                            // when at least 10 minutes have passed since the stored timestamp. For
                            // example, a report stored at time T and seen again at T plus 4
                            // minutes is not sent.
                            if (!equals || (currentTimeMillis = System.currentTimeMillis())
                                    - preferences.getLong("LAST_CRASH_REPORT_TIMSTAMP", 0L)
                                    >= TimeUnit.MINUTES.toMillis(10L)) {
                                preferences.edit().putString("LAST_CRASH_REPORT_CHECKSUM", checksum)
                                        .apply();
                                preferences.edit()
                                        .putLong("LAST_CRASH_REPORT_TIMSTAMP",
                                        System.currentTimeMillis()).apply();
                            } else {
                                // The timestamp is refreshed even when the report is suppressed,
                                // so a crash repeating more often than every 10 minutes keeps
                                // being suppressed, however long it goes on.
                                preferences.edit()
                                        .putLong("LAST_CRASH_REPORT_TIMSTAMP", currentTimeMillis)
                                        .apply();
                                send = false;
                            }
                        } catch (NoSuchAlgorithmException e) {
                            // without a checksum the report is sent anyway
                        }
                        if (send) {
                            // Sending happens off the main thread on a fresh single-thread
                            // executor each time.
                            Executors.newSingleThreadExecutor().execute(new BackgroundTask(9, report, this));
                        }
                    }
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                    // Deleted in finally so a trace is never read twice, even if building or
                    // sending the report throws.
                    deleteFile("stack.trace");
                }
                // Set only after the file was opened; it stays true even if the report was
                // suppressed.
                hadCrashTrace = true;
            } catch (IOException e) {
                hadCrashTrace = false;
            }

            // Every launcher is registered before the activity is started, as the Activity Result
            // API requires; the second ActivityCallback argument picks which result handler runs.
            locationPermissionLauncher = registerForActivityResult(new W_2(3), new ActivityCallback(this, 16));
            cameraLauncher = registerForActivityResult(new W_2(3), new ActivityCallback(this, 5));
            detailsLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 6));
            itineraryLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 8));
            importFileLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 9));
            routeDetailsLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 10));
            settingsLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 11));
            favoriteLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 12));
            viaLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 13));
            itinerariesLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 14));
            settingsLauncher2 = registerForActivityResult(new W_2(3), new ActivityCallback(this, 17));
            cameraLauncher2 = registerForActivityResult(new W_2(2), new ActivityCallback(this, 0));
            dialogLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 1));
            alertLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 2));
            activityLauncher = registerForActivityResult(new W_2(2), new ActivityCallback(this, 3));
            settingsLauncher3 = registerForActivityResult(new W_2(2), new ActivityCallback(this, 4));
            setContentView(2131623972);
            Handler handler = this.handler;
            // Drops posted work from a handler left over from an earlier onCreate on this instance
            // before replacing it.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            this.handler = new Handler(Looper.getMainLooper());

            UpdateComponent component;
            // Lazy, locked creation of the shared update component, so concurrent callers get a
            // single instance. The application context is preferred so the component does not hold
            // this activity.
            synchronized (UpdateManagerFactory.class) {
                if (UpdateManagerFactory.component == null) {
                    Context context = getApplicationContext();
                    ContextHolder holder = new ContextHolder(context == null ? this : context, 4);
                    UpdateManagerFactory.component = new UpdateComponent(holder);
                }
                component = UpdateManagerFactory.component;
            }
            updateManager = (UpdateManager) component.managerProvider.get();

            Intent intent = getIntent();
            // A crash flag from StreetViewActivity shows a message instead of crash recovery; the
            // two branches never both run.
            if (intent.getBooleanExtra("com.albetia.smarttruckroute4.au.StreetViewActivity.extra.crash", false)) {
                MapUtils.showMessage(this, 0, getString(2132019037));
            } else if (hadCrashTrace) {
                RouteRepository.getInstance().handleCrashRecovery();
            }
            if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.result_open")) {
                isSearchPending = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.result_open",
                        false);
                // The extra is removed after being read, so recreating from the same intent does
                // not set the pending search again.
                intent.removeExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.result_open");
            } else {
                isSearchPending = false;
            }
            Application application = Application.instance;
            // The repository singleton is created here if absent, using the application instance.
            if (RouteRepository.instance == null) {
                RouteRepository.instance = new RouteRepository(application);
            }
            RelativeSizeSpan smallTextSpan = SettingsPrefs.smallTextSpan;

            // Each preference falls back to its default when the stored value has another type
            boolean warnPoiEarlier = false;
            try {
                warnPoiEarlier = MapUtils.getAppPreferences(this).getBoolean("PREFS_WARN_POI_EARLIER", false);
            } catch (ClassCastException e) {}
            // 16093.0 m is used when the user asked to be warned earlier, otherwise 11265.0 m.
            alertRadiusMeters = warnPoiEarlier ? 16093.0 : 11265.0;
            boolean maxVolume = false;
            try {
                maxVolume = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_MAX_VOL", false);
            } catch (ClassCastException e) {}
            this.useMaxVolume = maxVolume;
            fullscreenNav = NavigationPreferencesFragment.isFullscreenNav(this);
            useZoomControls = SettingsPrefs.isUseZoomControls(this);
            boolean autoZoom = true;
            try {
                autoZoom = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM", true);
            } catch (ClassCastException e) {}
            autoZoomEnabled = autoZoom;
            boolean autoZoomMore = false;
            try {
                autoZoomMore = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_MORE", false);
            } catch (ClassCastException e) {}
            autoZoomMoreEnabled = autoZoomMore;
            boolean autoZoomLess = false;
            try {
                autoZoomLess = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_LESS", false);
            } catch (ClassCastException e) {}
            autoZoomLessEnabled = autoZoomLess;
            boolean northUp = false;
            try {
                northUp = MapUtils.getAppPreferences(this).getBoolean("PREFS_USE_NORTH_UP", false);
            } catch (ClassCastException e) {}
            northUpEnabled = northUp;
            alertOnDailyBan = SettingsPrefs.isAlertOnDailyBanEnabled(this);
            overnightBanStart = SettingsPrefs.getOvernightBanStartTime(this);
            overnightBanEnd = SettingsPrefs.getOvernightBanEndTime(this);
            boolean googleMapPois = true;
            try {
                googleMapPois = MapUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS", true);
            } catch (ClassCastException e) {}
            showGoogleMapPois = googleMapPois;
            waypointNavigationEnabled = SettingsPrefs.isWaypointNavigationEnabled(this);
            dayNightMode = SettingsPrefs.getDayNightMode(this);
            hourMarkersEnabled = SettingsPrefs.isHourMarkersEnabled(this);
            showDestLabel = SettingsPrefs.isShowDestLabel(this);
            turnMarkersEnabled = SettingsPrefs.isTurnMarkers(this);
            activityReady = true;
            // On the first run of a fresh launch, with no saved state, Google map POIs in map
            // options are switched on.
            if (Application.claimFirstRun() && bundle == null) {
                MapUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_POIS", true).apply();
            }

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            Fragment navFragment = supportFragmentManager.findFragmentById(2131427791);
            if (navFragment instanceof NavPanelFragment) {
                navPanelFragment = (NavPanelFragment) navFragment;
            }
            Fragment cardFragment = supportFragmentManager.findFragmentById(2131427790);
            if (cardFragment instanceof InfocardFragment) {
                infocardFragment = (InfocardFragment) cardFragment;
            }
            statusBarColor = getWindow().getStatusBarColor();
            markerManager = new MarkerCacheHelper();
            // The saved state is ignored after a crash
            if (!hadCrashTrace && bundle != null) {
                this.restoredState = true;
                activityResultBundle = bundle.getBundle("SAVED_STATE_ACTIVITYRESULT_BUNDLE");
                userLocated = bundle.getBoolean("SAVED_STATE_ISUSERLOCATED", false);
                viaBundle = bundle.getBundle("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle");
                itineraryBundle = bundle.getBundle("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle");
                hasPendingReports = bundle.getBoolean("SAVED_STATE_HASPENDINGREPORTS", false);
                // When location is disabled, follow mode is forced off and the app-wide accessible
                // flag is cleared, whatever was saved.
                if (MapUtils.isLocationDisabled(this)) {
                    Application.setLocationAccessible(false);
                    followMode = false;
                } else {
                    followMode = bundle.getBoolean("SAVED_STATE_ISINFOLLOWMODE", false);
                }
                mapPickingMode = bundle.getInt("SAVED_STATE_MAPPICKINGMODE", 0);
                mapPickedPlace = (GeoPlace) MapUtils.getParcelableFromBundle(bundle, "SAVED_STATE_MAPPICKINGGEOPLACE", GeoPlace.class);
                // An open info card and a shown nav panel are exclusive. With the card open, the
                // panel is hidden; otherwise the panel shows only when location is accessible.
                if (bundle.getBoolean("SAVED_STATE_ISINFOCARDOPENED", false)) {
                    a_2 infocardTransaction = new a_2(supportFragmentManager);
                    infocardTransaction.n(infocardFragment);
                    infocardTransaction.h(false);
                    a_2 navPanelTransaction = new a_2(supportFragmentManager);
                    navPanelTransaction.k(navPanelFragment);
                    navPanelTransaction.h(false);
                } else {
                    a_2 infocardTransaction = new a_2(supportFragmentManager);
                    infocardTransaction.k(infocardFragment);
                    infocardTransaction.h(false);
                    if (Application.isLocationAccessible()) {
                        a_2 navPanelTransaction = new a_2(supportFragmentManager);
                        navPanelTransaction.n(navPanelFragment);
                        navPanelTransaction.h(false);
                    } else {
                        a_2 navPanelTransaction = new a_2(supportFragmentManager);
                        navPanelTransaction.k(navPanelFragment);
                        navPanelTransaction.h(false);
                    }
                }
            } else {
                this.restoredState = false;
                a_2 infocardTransaction = new a_2(supportFragmentManager);
                infocardTransaction.k(infocardFragment);
                infocardTransaction.h(false);
                a_2 navPanelTransaction = new a_2(supportFragmentManager);
                navPanelTransaction.k(navPanelFragment);
                navPanelTransaction.h(false);
            }

            setSupportActionBar(toolbar = (Toolbar) findViewById(2131428706));
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.q();
            }
            toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this, 0));
            TextView titleView = (TextView) toolbar.findViewById(2131428707);
            Integer color = ColorResolver.getColor(this, 2131099761);
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            Drawable drawable = MapUtils.getTintedDrawable(this, 2131231507, color, mode);
            if (drawable != null) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
            titleView.setOnClickListener(new MainActivityClickListener(this, 0));
            DrawerLayout layout = drawerLayout = (DrawerLayout) findViewById(2131427688);
            DrawerToggleHelper toggle = drawerToggle = new DrawerToggleHelper(this, layout, toolbar);
            drawerLayout.a(toggle);
            drawerToggle.syncState();
            (navigationView = (NavigationView) findViewById(2131428234)).setNavigationItemSelectedListener(this);
            compassView = findViewById(2131428085);
            poiLabel = (TextView) findViewById(2131428084);
            Drawable poiDrawable = MapUtils.getTintedDrawable(this, 2131231500, ColorResolver.getColor(this, 2131099713), mode);
            if (poiDrawable != null) {
                poiLabel.setCompoundDrawablesWithIntrinsicBounds(poiDrawable, null, null, null);
            }
            bottomPanel = findViewById(2131428080);
            distanceView2 = (TextView) findViewById(2131428079);
            Drawable distanceDrawable = MapUtils.getTintedDrawable(this, 2131231479, ColorResolver.getColor(this, 2131099775), mode);
            if (distanceDrawable != null) {
                distanceView2.setCompoundDrawablesWithIntrinsicBounds(distanceDrawable, null, null, null);
            }
            bottomPanelView = findViewById(2131428088);
            mapOverlayView = findViewById(2131428081);
            infoCardView = findViewById(2131427671);
            View destinationButton = findViewById(2131427508);
            destinationButton.setOnClickListener(new MainActivityClickListener(this, 1));
            destinationButton.setOnLongClickListener(new LongClickAction(this, 1));
            (destinationView = (TextView) findViewById(2131427509))
                    .setCompoundDrawablesWithIntrinsicBounds(MapUtils.getTintedDrawable(this, 2131231510, null, mode), null, null, null);
            findViewById(2131427496).setOnClickListener(new MainActivityClickListener(this, 2));
            (destinationView2 = (TextView) findViewById(2131427501))
                    .setCompoundDrawablesWithIntrinsicBounds(MapUtils.getTintedDrawable(this, 2131231442, null, mode), null, null, null);
            findViewById(2131427499).setOnClickListener(new MainActivityClickListener(this, 3));
            distanceView = (TextView) findViewById(2131427500);
            (previewButton = findViewById(2131427497)).setOnClickListener(new MainActivityClickListener(this, 4));
            navigationLabel = (TextView) findViewById(2131427498);
            (infoPanelView = findViewById(2131428639)).setOnClickListener(new MainActivityClickListener(this, 5));
            // 8 is View.GONE and 0 is View.VISIBLE; these panels start hidden.
            infoPanelView.setVisibility(8);
            iconImage = (ImageView) findViewById(2131428640);
            (this.bottomSheetView = findViewById(2131428403)).setOnClickListener(new MainActivityClickListener(this, 6));
            this.bottomSheetView.setVisibility(8);
            (bottomBarView = findViewById(2131428092)).setVisibility(mapPickingMode != 0 ? 0 : 8);
            this.searchField = (EditText) bottomBarView.findViewById(2131428094);
            bottomBarView.findViewById(2131428096).setOnClickListener(new MainActivityClickListener(this, 7));
            bottomBarView.findViewById(2131428091).setOnClickListener(new MainActivityClickListener(this, 8));
            this.infoText = (TextView) bottomBarView.findViewById(2131428095);
            findViewById(2131428082).getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this, 1));
            bottomPanel.setOnClickListener(new MainActivityClickListener(this, 9));
            compassView.setOnClickListener(new MainActivityClickListener(this, 10));
            findViewById(2131428089).setOnClickListener(new MainActivityClickListener(this, 11));
            findViewById(2131428090).setOnClickListener(new MainActivityClickListener(this, 12));
            (iconView = (ImageView) findViewById(2131428086)).setOnClickListener(new MainActivityClickListener(this, 13));
            findViewById(2131428634).setOnClickListener(new MainActivityClickListener(this, 14));
            findViewById(2131428160).setOnClickListener(new MainActivityClickListener(this, 15));
            findViewById(2131427815).setOnClickListener(new MainActivityClickListener(this, 16));
            findViewById(2131427654).setOnClickListener(new MainActivityClickListener(this, 17));
            distanceLabel = (TextView) findViewById(2131428658);
            distanceValue = (TextView) findViewById(2131428546);
            (mapScaleView = (MapScaleView) findViewById(2131428087)).setWidthPercentage(0.8F);
            mapScaleView.setOnGetMapListener(new MapScaleListener(this));
            mapToolbarView = findViewById(2131427615);
            addressLabel = (TextView) findViewById(2131427616);
            findViewById(2131427614).setOnClickListener(new ViewClickListener(this, 4));
            bottomSheetView2 = findViewById(2131428083);
            alertView = findViewById(2131428635);
            bottomSheetView3 = findViewById(2131428161);
            bottomBarView2 = findViewById(2131427816);
            bannerView = findViewById(2131427655);
            // When location is disabled, the two location-based views are hidden and the fallback
            // view is shown.
            if (MapUtils.isLocationDisabled(this)) {
                alertView.setVisibility(8);
                bottomSheetView3.setVisibility(8);
                bottomBarView2.setVisibility(0);
            }
            if (MapUtils.isOffline(this) && !Application.isLocationAccessible()) {
                bannerView.setVisibility(0);
            } else {
                bannerView.setVisibility(8);
            }
            // Runs after followMode is restored and after all views are looked up, because both
            // calls touch those fields.
            setMapPanelHidden(followMode);
            applyNavigationMode(Application.isLocationAccessible(), false);

            ActivityResultLauncher launcher = locationPermissionLauncher;
            // Services, the map and background jobs are set up only when not skipped and the
            // permission launcher exists.
            if (!MapUtils.shouldSkipServices(this) && launcher != null) {
                GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
                int googlePlayServicesAvailable = instance.isGooglePlayServicesAvailable(this);
                // Any nonzero status means Play services is unusable. Errors the user can resolve
                // get a plain dialog; the others also get a cancel listener.
                if (googlePlayServicesAvailable != 0) {
                    if (instance.isUserResolvableError(googlePlayServicesAvailable)) {
                        instance.showErrorDialogFragment(this, googlePlayServicesAvailable, launcher, null);
                    } else {
                        instance.showErrorDialogFragment(this, googlePlayServicesAvailable, launcher, new MainCancelListener(this, 10));
                    }
                } else {
                    int notificationId = MyFirebaseMessagingService.notificationId;
                    WeakReference reference = new WeakReference<>(getApplicationContext());
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new TokenCallback(reference, 19));
                    Fragment existingMapFragment = supportFragmentManager.findFragmentById(2131428078);
                    // An existing map fragment, such as one kept after recreation, is reused so
                    // that a second map is not added to the container.
                    if (existingMapFragment == null) {
                        int instanceCount = MapShapesLayerFragment.instanceCount;
                        Bundle arguments = new Bundle();
                        // The built-in compass and zoom buttons are off because the layout
                        // provides its own compass view and zoom handling.
                        arguments.putParcelable("MapOptions",
                                new GoogleMapOptions().compassEnabled(false).rotateGesturesEnabled(true)
                                .scrollGesturesEnabled(true).tiltGesturesEnabled(true).useViewLifecycleInFragment(false)
                                .zOrderOnTop(false).zoomControlsEnabled(false).zoomGesturesEnabled(true));
                        SupportMapFragment newMapFragment = new MapShapesLayerFragment();
                        newMapFragment.setArguments(arguments);
                        a_2 mapTransaction = new a_2(supportFragmentManager);
                        mapTransaction.e(2131428078, newMapFragment, null);
                        mapTransaction.h(false);
                        existingMapFragment = newMapFragment;
                    }
                    this.mapFragment = (MapShapesLayerFragment) existingMapFragment;
                    // The bottom panel shows only while location is not accessible and the map
                    // holds at least one item.
                    bottomPanel.setVisibility(!Application.isLocationAccessible() && this.mapFragment.getItemCount() >= 1 ? 0 : 8);
                    updateManager.requestUpdateInfo().addOnSuccessListener(new ActivityCallback(this, 7));
                    Object poiLock = PoiJobIntentService.lock;
                    Class<PoiJobIntentService> poiService = PoiJobIntentService.class;
                    Context applicationContext = getApplicationContext();
                    // Each service is enqueued with its own fixed job id; reusing an id for
                    // another service would mix their work.
                    JobEnqueuer.enqueue(applicationContext, poiService, 2147472647,
                            IntentFactory.createServiceIntent(applicationContext, PoiJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_categories"));
                    Object trafficLock = TrafficPointJobIntentService.lock;
                    Class<TrafficPointJobIntentService> trafficService = TrafficPointJobIntentService.class;
                    Context applicationContext1 = getApplicationContext();
                    JobEnqueuer.enqueue(applicationContext1, trafficService, 2147480647,
                            IntentFactory.createServiceIntent(applicationContext1, TrafficPointJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.action.query_new_trafficpoints_on_server"));
                    int pendingCount = ReportJobIntentService.pendingCount;
                    Class<ReportJobIntentService> reportService = ReportJobIntentService.class;
                    Context applicationContext2 = getApplicationContext();
                    JobEnqueuer.enqueue(applicationContext2, reportService, 2147471647,
                            IntentFactory.createServiceIntent(applicationContext2, ReportJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.upload_voice_recording"));
                }
            }
            // Cleared before loaders 8 and 9 start, so no earlier cursor is used until the loaders
            // deliver new results.
            activeCursor = null;
            cursorReady = false;
            // forceLoad starts each load at once instead of waiting for the loader to start on its
            // own.
            LoaderManager.getInstance(this).b(8, null, new StartupHelper(this, 1)).forceLoad();
            LoaderManager.getInstance(this).b(9, null, new StartupHelper(this, 2)).forceLoad();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}
