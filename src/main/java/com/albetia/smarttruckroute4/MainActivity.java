package com.albetia.smarttruckroute4;

import com.google.android.gms.maps.OnMapReadyCallback;

import app.broadcast.ActivityMessageHandler;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Property;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.map.BaseActivity;
import app.ui2.NavPanelListener;
import app.overlay.DistanceFormatter;
import app.overlay.LocationSink;
import app.map.InfoDialog;
import app.map.MapHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import core.PendingRequest;

import app.route.AccountInfo;
import app.route.Placemark;
import app.route.RouteLeg;
import app.route.RouteRepository;


import app.ui2.AccountIntentReceiver;
import app.ui2.EntranceSurveyTask;
import app.ui2.MainActivityTask;
import app.ui2.MainServiceConnection;
import app.ui2.Marker2;
import app.ui2.WeighStationPrompt;


import app.overlay.MarkerCacheHelper;

import java.util.Collections;
import app.settings.SettingsPrefs;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import app.location.service.OverlayBinder;
import app.location.service.RouteUpdateBinder;
import app.map.util.LatLngEvaluator;
import app.map.util.GpsUtils;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import app.util.Checksums;
import java.util.Objects;
import app.settings.RoutePreferencesFragment;
import app.settings.VehiclePrefsFragment;
import app.ui2.MainCancelListener;
import app.ui2.MultiClickListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.WindowManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;
import app.common.UiHelpers;
import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import com.luckycatlabs.sunrisesunset.Zenith;
import java.util.Calendar;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;
import com.google.android.gms.maps.model.CameraPosition;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import app.route.Placemark;
import app.ui2.DialogClickListener3;
import app.ui2.MainActionRunnable;
import app.ui2.NavPanelUpdater;
import com.google.android.gms.location.FusedLocationProviderClient;
import app.location.service.StreetViewInfo;
import app.map.util.MapItem;
import base.WindAlert;
import com.albetia.route_lib.model.Restriction;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import androidx.appcompat.app.ActionBarDrawerToggle;
import app.overlay.GeoPlacesLayerFragment;
import app.overlay.MapShapesLayerFragment;
import app.overlay.PoiLayerFragment;
import app.overlay.TrafficPointLayerFragment;
import android.speech.RecognizerIntent;
import app.route.Placemark;
import android.Manifest;
import android.content.pm.PackageManager;
import androidx.appcompat.app.AppCompatDelegate;
import com.albetia.route_lib.model.PoiAmenities;
import app.tasks.VoiceSelectRunnable;
import app.map.util.MapConstants;
import app.map.util.PlaceRecord;
import android.graphics.drawable.GradientDrawable;
import android.text.style.CharacterStyle;
import java.util.Iterator;
import android.graphics.drawable.Drawable;
import com.google.android.gms.maps.model.MarkerOptions;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import app.settings.NavigationPreferencesFragment;
import com.google.android.gms.maps.CameraUpdate;
import androidx.fragment.app.Fragment;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.app.LoaderManager;
import callbacks.TokenCallback;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.messaging.FirebaseMessaging;
import com.albetia.smarttruckroute4.services.MyFirebaseMessagingService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import listeners.ViewClickListener;
import startup.StartupHelper;
import androidx.core.splashscreen.SplashScreen;
import app.ui2.BackgroundTask;
import ui.ActivityCallback;
import app.ui2.LongClickAction;
import app.ui2.MainActivityClickListener;
import app.ui2.MapLayoutListener;
import app.ui2.MapScaleListener;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.gms.location.LocationServices;
import android.graphics.Typeface;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import app.route.RouteLeg;
import app.ui2.CameraFinishCallback;
import java.util.ListIterator;
import app.preference.dialog.SingleViewDialogWrapper;
import androidx.core.app.NotificationManagerCompat;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import app.ui2.DelayedMapAction;
import ui.LastLocationListener;
import ui.MainDialogClickListener;
import app.ui2.WarnVoiceDismissListener;
import app.overlay.LayerConstants;
import app.overlay.WeatherOverlay;
import app.location.service.PlatformAudioHelper;
import android.app.PictureInPictureParams;
import android.graphics.Rect;
import android.util.Rational;
import android.widget.FrameLayout;
import com.google.maps.android.ui.IconGenerator;
import app.map.TruckMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import android.graphics.Canvas;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import app.geo.GeoUtils;
import com.google.android.gms.maps.model.PolylineOptions;
import app.ui2.MainDismissListener;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.core.app.ActivityCompat;

/**
 * Activity hosting the main map; it also acts as the map-ready callback, distance formatter,
 * location sink and nav-panel listener for its own views and fragments.
 */
/**
 * Main map screen. It hosts the map, the route polylines, the navigation panel and the drawer
 * menu, and keeps map-layer options in shared preferences.
 */
/**
 * Главная активити приложения.
 */
/**
 * Main map screen. All state lives in public fields that collaborators read and write directly, so
 * onCreate must assign them before any callback or listener that reads them can run.
 */
/**
 * Map host activity that draws the route as several polylines (traveled part, remaining part,
 * optional segment after the flagged stop, preview route, off-route connector) and builds marker
 * icons for places and via points.
 */
// Main map screen.
public class MainActivity extends BaseActivity implements
		OnMapReadyCallback, MapHost, DistanceFormatter, LocationSink, NavPanelListener, Marker2, NavigationView.OnNavigationItemSelectedListener {
	public static boolean sFirstRun = true;
	public static final long LOCATION_UPDATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5L);
	public boolean activityReady;
	public boolean isActivityReady;
	public GoogleMap googleMap;
	public Marker locationMarker;
	public boolean audioEnabled;
	public Marker startMarker;
	public boolean compassEnabled;
	public Marker destinationMarker;
	public long lastUpdateTime;
	public boolean fullScreenMode;
	public Circle accuracyCircle;
	public boolean lastIsLandscape;
	public Polyline routePolyline;
	public boolean locationUpdatesPaused;
	public Polyline trafficPolyline;
	public long lastEventTime;
	public Polyline connectorPolyline;
	public boolean hasPendingReports;
	public Polyline altRoutePolyline;
	public boolean nightMode;
	public MarkerCacheHelper markerCacheHelper;
	public boolean nearDestination;
	public MapScaleView mapScaleView;
	public NavPanelFragment navPanelFragment;
	public Bundle activityResultBundle;
	public InfocardFragment infocardFragment;
	public Point screenSize;
	public View mapOverlayView;
	public int mapPaddingTop;
	public TextView distanceView;
	public TextView distanceValue;
	public long lastRefreshTime;
	public TextView destinationView;
	public View previewButton;
	public TextView infoText;
	public boolean mapLoaded;
	public GeoPlace destinationPlace;
	public boolean autoZoomEnabled;
	public View alertView;
	public long lastLocationTime;
	public ImageView iconView;
	public boolean autoReroute;
	public boolean compassWasEnabledAtDrive;
	public List placeChoices;
	public int routeColor;
	public View bottomSheetView;
	public int altRouteColor;
	public View bottomBarView;
	public int defaultStatusBarColor;
	public TextView addressLabel;
	public int statusBarHeight;
	public EditText searchField;
	public Toolbar toolbar;
	public boolean autoZoomLessEnabled;
	public DrawerLayout drawerLayout;
	public ActionBarDrawerToggle drawerToggle;
	public NavigationView navigationView;
	public ActivityResultLauncher searchLauncher;
	public ActivityResultLauncher settingsLauncher;
	public ActivityResultLauncher vehicleLauncher;
	public OverlayBinder overlayBinder;
	public RouteUpdateBinder routeUpdateBinder;
	public Handler handler;
	public ActivityResultLauncher permissionLauncher;
	public View mapToolbarView;
	public ActivityResultLauncher locationPermissionLauncher;
	public View compassView;
	public ActivityResultLauncher importLauncher;
	public View bannerView;
	public AlertDialog alertDialog;
	public ActivityResultLauncher exportLauncher;
	public ActivityResultLauncher viaLauncher;
	public InfoDialog progressDialog;
	public TextView navigationLabel;
	public ActivityResultLauncher favoritesLauncher;
	public TextView poiLabel;
	public ActivityResultLauncher historyLauncher;
	public View infoPanelView;
	public ActivityResultLauncher speechLauncher;
	public String pendingRouteName;
	public View bottomPanelView;
	public Route currentRoute;
    /**
     * Created once with the activity and never reassigned, so other code can keep a reference to
     * it.
     */
    /**
     * Markers keyed by an integer id.
     */
	public final SparseArray pendingResults = new SparseArray<>();
    /**
     * -1 marks a zoom level not yet applied.
     */
    /**
     * A value of -1 means no zoom has been recorded yet. applyNightMode resets the field to this
     * value when the mode changes.
     */
    /**
     * -1 means no zoom has been applied yet, so the next zoom check redraws.
     */
	public float lastZoom = -1.0F;
	public boolean autoZoomMoreEnabled = false;
	// about 7 miles, in meters
    /**
     * The default alert radius is 11265 m, about 7 miles.
     */
    /**
     * Default POI alert radius in meters, replaced in onCreate by either 11265.0 or 16093.0
     * depending on PREFS_WARN_POI_EARLIER; about 7 and 10 miles respectively.
     */
	public double alertRadiusMeters = 11265.0;
	public final ArrayList polylines = new ArrayList<>();
	public boolean navigating = false;
	public boolean trafficShown = false;
	public boolean camerasShown = false;
	public boolean timeZonesShown = false;
	public boolean placesShown = false;
	public boolean stripShown = false;
	public boolean restoring = false;
	public Cursor activeCursor = null;
    /**
     * The task is created with this activity and mode 2, at construction time.
     */
    /**
     * Created with the activity instance, so it must not do work that needs views until onCreate
     * has finished assigning them.
     */
	public final MainActivityTask refreshTask = new MainActivityTask(this, 2);
	public boolean serviceBound = false;
	public final Messenger messenger = new Messenger(new ActivityMessageHandler(this, Looper.getMainLooper(), 3));
	public boolean routeServiceBound = false;
	public final MainActivityTask routeTask = new MainActivityTask(this, 1);
	public final MainServiceConnection locationConnection = new MainServiceConnection(this, 0);
	public final MainServiceConnection routeConnection = new MainServiceConnection(this, 1);
	public final AccountIntentReceiver accountReceiver = new AccountIntentReceiver(this);
	public MarkerCacheHelper markerManager;
	public ImageView iconImage;
	public ActivityResultLauncher favoriteLauncher;
	public ActivityResultLauncher entrancesLauncher;
	// Time handed to the camera updates of the location fixes; 0 applies a new camera mode at once.
	public long cameraTime;
	// Set while the route service is asked to speak again; cleared once the speech service starts.
	public boolean speechServicePending;
	// Set when the check that the user is registered is to be left out.
	public boolean skipRegistrationCheck;
	public boolean surveyShown = false;
	public PendingRequest pendingRequest = null;
	public final EntranceSurveyTask entranceSurveyTask = new EntranceSurveyTask(this);
	public int retryCount = 0;
	public final WeighStationPrompt weighStationPrompt = new WeighStationPrompt(this);
	public RouteLeg currentSnapshot = null;
	public final ArrayList pendingViaMarkers = new ArrayList<>();
    public boolean isTerrainMode;
    public TextView distanceView2;
    public ActivityResultLauncher itineraryLauncher;
    public View bottomBarView2;
    public ActivityResultLauncher settingsLauncher3;
    public View infoCardView;
    public GeoPlace mapPickedPlace;
    public View bottomPanel;
    public View bottomSheetView2;
    public TextView distanceLabel;
    public boolean pickConfirmed = false;
    /**
     * 0 means no map-picking mode is active. Panel changes are ignored for any other value.
     */
    /**
     * Zero means no map picking; any other value makes the bottom bar visible in onCreate.
     */
    public int mapPickingMode = 0;
    public Bundle viaBundle;
    public Bundle itineraryBundle;
    public boolean avoidTolls;
    public long lastZoomChangeTime;
    public ActivityResultLauncher cameraLauncher;
    public ActivityResultLauncher detailsLauncher;
    public ActivityResultLauncher itinerariesLauncher;
    public boolean poiLayerEnabled = false;
    public boolean needsRouteRefresh = false;
    public boolean locationPermissionPending = false;
    public boolean locationEnablePending = false;
    public boolean restartPending = false;
    public Vehicle activeVehicle;
    public GeoPlace streetViewPlace;
    public ImageView streetViewImage;
    public StreetViewInfo streetViewInfo;
    public boolean pendingRestore;
    public boolean intentHandled = false;
    public boolean satellite_enabled;
    public boolean navIsBeginning;
    public ActivityResultLauncher routeDetailsLauncher;
    public ActivityResultLauncher alertLauncher;
    public ActivityResultLauncher activityLauncher;
    public boolean cameraMoveStarted;
    public boolean first_zoom_adjusted = false;
    public boolean navigationIsRunning = false;
    public int defaultZoomLevel;
    public boolean pendingFlag;
    /**
     * Starts false.
     */
    public boolean deferredFlag = false;
    public boolean resumed;
    public int insetTop;
    public int insetBottom;
    public boolean trackingLocation = false;
    /**
     * Set once the location permission has been requested; it is never cleared here.
     */
    public boolean locationPermissionRequested = false;
    public TextView destinationView2;
    public View bottomSheetView3;
    public boolean restoredState = false;
    public boolean startupDone = false;
    public boolean paused = false;
    public boolean routeRequested = false;
    public Marker mapMarker;
    public boolean modeFlag;
    public int stateValue;
    public boolean optionFlag;
    public boolean stateFlag;
    public boolean searchMode;
    public boolean routeShown = false;
    public boolean permissionRequested = false;
    public boolean useZoomControls;
    public boolean northUpEnabled;
    public boolean showGoogleMapPois;
    public int dayNightMode;
    public boolean alertOnDailyBan;
    public int overnightBanStart;
    public int overnightBanEnd;
    public AppUpdateManager updateManager;
    public ActivityResultLauncher cameraLauncher2;
    public ActivityResultLauncher dialogLauncher;
    public boolean useMaxVolume;
    public LayerConstants mapFragment;
    public boolean pendingUpdate = false;
    public boolean cursorReady = false;
    public ActivityResultLauncher routeOptionsLauncher;
    public ActivityResultLauncher poiLauncher;
    public ActivityResultLauncher placeDetailsLauncher;
    public ActivityResultLauncher reportLauncher;
    // Определяем обработчик активити для получения результата
    public ActivityResultLauncher locationSettingsLauncher;
    public boolean mapInitialized = false;
    public boolean trackingEnabled = false;
    public boolean navigationActive = false;
    public SingleViewDialogWrapper loadingDialog = null;
    public boolean streetViewAtDestination;
    public boolean showHourMarkers;
    public boolean showDestinationLabel;
    public boolean showTurnMarkers;
    public boolean pendingResultOpen;
    public boolean highWindsAlongRoute;
    public int highWindsMinSpeed;
    public int windGustsMinSpeed;
    public int panelOffset;
    public boolean menuCreated;
    public ActivityResultLauncher ttsCheckLauncher;
    public FusedLocationProviderClient locationClient;
    public ActivityResultLauncher contactPickerLauncher;
    public boolean showSpeedLimitChanges = false;
    public boolean mapReady = false;
    public boolean layoutDone = false;
    public boolean overlayPermissionPrompted = false;
    public boolean refreshPending = false;
    public boolean ttsCheckStarted = false;
    public final MainActivityTask ttsInitTask = new MainActivityTask(this, 0);
    public boolean isInFollowMode = false, isUserLocated = false;
    // marker icons, cached by their text plus marker kind
    public final HashMap<String, BitmapDescriptor> markerIconCache = new HashMap<>();
    public boolean addressOutOfMap;
    public boolean firstLayoutDone = false;
    public boolean initialized = false;
    public boolean reportBannerEnabled = false;
    public Polyline traveledPolyline;
    public Polyline previewPolyline;
    public boolean searchActive;
    public boolean pendingRefresh = false;

	/**
	 * Starts an analysis job only when a route exists, a last known location is available and the
	 * route service reports itself active; otherwise it does nothing. The activity parameter is
	 * not read.
	 */
	public static void launchAnalyzeService(MainActivity activity, Context context) {
		if (RouteRepository.getInstance2().hasRoute()) {
			Location lastLocation = Application.getLastLocation();
			if (lastLocation != null) {
				boolean autoRemoveVia = SettingsPrefs.isAutoRemoveVia(context);
				if (RouteJobIntentService.isActive()) {
					Context appContext = context.getApplicationContext();
					Intent intent = new Intent(appContext, AnalyzeJobIntentService.class);
					intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.action.analyze_only");
					intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.extra.param_location",
							lastLocation);
					intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.extra.param_auto_remove_via",
							autoRemoveVia);
					// Defaults to false when the preference is missing or was stored under another
					// type, so a mistyped value cannot abort the launch.
					boolean z2 = false;
					try {
						z2 = GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_MILE_MARKER_DURING_NAV", false);
					} catch (ClassCastException x) {}
					intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.extra.param_find_mile_marker",
							z2);
					// The job is enqueued on the application context so it does not hold a
					// reference to the caller's activity.
					JobIntentService.enqueueWork(appContext, AnalyzeJobIntentService.class, 2147469647, intent);
				}
			}
		}
	}

	/**
	 * Moves the location marker and the accuracy circle to the fix; either one may be null and is
	 * then skipped.
	 */
	public static void updateLocationMarker(MainActivity activity, Location location) {
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		if (activity.locationMarker != null) {
			// Rotation follows the bearing only for a flat marker, and is left unchanged when the
			// fix carries no bearing.
			if (location.hasBearing() && activity.locationMarker.isFlat()) {
				activity.locationMarker.setRotation(location.getBearing());
			}
			if (!activity.locationMarker.isVisible()) {
				activity.locationMarker.setVisible(true);
			}
			// The info window is reshown on every update, not just when the marker first becomes
			// visible.
			activity.locationMarker.showInfoWindow();
			// The marker jumps straight to the fix unless smooth movement is on and the app is
			// navigating or simulating.
			if (!activity.navigating && !Application.isSimulating() || !SettingsPrefs.isSmoothMap(activity)) {
				activity.locationMarker.setPosition(latLng);
			} else {
				// slide the marker to the new position
				Marker marker = activity.locationMarker;
				// The animation runs slightly longer than a normal update interval, so consecutive
				// slides tend to overlap rather than pause between fixes.
				int duration = Application.isSimulating() ? 1100 : 1000;
				LatLngEvaluator evaluator = new LatLngEvaluator();
				ObjectAnimator animator = ObjectAnimator.ofObject(marker,
						Property.of(Marker.class, LatLng.class, "position"), evaluator, new LatLng[]{latLng});
				animator.setDuration(duration);
				animator.start();
			}
		}
		Circle circle = activity.accuracyCircle;
		if (circle != null) {
			circle.setCenter(latLng);
			if (location.hasAccuracy()) {
				float accuracy = location.getAccuracy();
				if (!Float.isNaN(accuracy) && accuracy >= 0.0F) {
					activity.accuracyCircle.setRadius(Float.valueOf(accuracy).doubleValue());
					// The circle shows only when accuracy is 10 m or worse, no simulation is
					// running, and the device is not navigating above 8 m/s (about 18 mph).
					// Otherwise it is hidden.
					if (!(accuracy < 10.0) && !Application.isSimulating()
							&& (!activity.navigating || !location.hasSpeed() || !(location.getSpeed() > 8.0F))) {
						if (!activity.accuracyCircle.isVisible()) {
							activity.accuracyCircle.setVisible(true);
							return;
						}
					} else if (activity.accuracyCircle.isVisible()) {
						activity.accuracyCircle.setVisible(false);
						return;
					}
				} else if (Application.isSimulating() && activity.accuracyCircle.isVisible()) {
					activity.accuracyCircle.setVisible(false);
					return;
				}
			} else if (Application.isSimulating() && activity.accuracyCircle.isVisible()) {
				activity.accuracyCircle.setVisible(false);
			}
		}
	}

	/**
	 * Only status 0 shows the dialog; any other value returns without UI. The "Trial" button has
	 * no listener, so it only dismisses the dialog.
	 */
	public static void showSubscriptionDialog(final MainActivity activity, final AccountInfo status) {
		if (status.status != 0) {
			return;
		}
		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setMessage("A subscription is required to create a route.\nTap 'View Account' to restore/transfer a previously paid subscription or to view available plans for purchase.\nTap 'Trial' to start your 2-day trial when you create a route.");
		builder.setPositiveButton("Trial", null);
		builder.setNegativeButton("View Account", new DialogClickListener3(activity, 2));
		GpsUtils.showDialog(builder.create());
	}

	/**
	 * Suppressed entirely in quiet mode. The text switches between the trial and the subscribed
	 * message.
	 */
	public static void showStatusToast(final MainActivity context, final boolean isTrial) {
		if (!Application.toastSuppressed) {
			final Toast toast = new Toast(context);
			final View view = context.getLayoutInflater().inflate(R.layout.toast_text, new LinearLayout(context), false);
			toast.setView(view);
			((TextView) view.findViewById(android.R.id.message))
					.setText(isTrial ? R.string.start_toast : R.string.subscribed_toast);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Builds a plain-text route error e-mail and opens a chooser. The body holds the endpoints,
	 * vias, avoids, route type, truck profile for truck types, speed, heading and device details.
	 */
	public static void sendRouteErrorReport(final Context context, final String errorCode, final Route route,
										final Vehicle vehicle, final Float speed, final Float heading) {
		final String email = context.getString(R.string.report_route_error_email);
		final String subject = "Route Error #" + errorCode;
		final StringBuilder builder = new StringBuilder();
		builder.append(context.getString(R.string.send_report_route_error));
		builder.append("\n\n\n");
		builder.append(context.getString(R.string.send_report_route_error_warning));
		builder.append("\n\n\n");
		// Locale.US keeps the decimal point as '.', so the coordinates stay machine-readable
		// whatever the device locale is.
		final Locale US = Locale.US;
		final GeoPlace start = route.start;
		final GeoPlace end = route.end;
		final Double var10002;
		final LatLon entrance;
		final Double var10003;
		// Point B is the destination's entrance when it has one, otherwise its location. The first
		// line lists the four raw coordinates to six decimals, for example "40.712800 -74.006000
		// 34.052200 -118.243700".
		if (end.entrance != null) {
			var10002 = start.location.latitude;
			var10003 = start.location.longitude;
			entrance = end.entrance;
			builder.append(String.format(US, "%.6f %.6f %.6f %.6f\n", var10002, var10003, entrance.latitude, entrance.longitude));
			builder.append("A: " + formatCoordinate(start.location.latitude) + ", " + formatCoordinate(start.location.longitude) + "\n");
			builder.append("B: " + formatCoordinate(end.entrance.latitude) + ", " + formatCoordinate(end.entrance.longitude) + "\n");
		} else {
			var10002 = start.location.latitude;
			var10003 = start.location.longitude;
			entrance = end.location;
			builder.append(String.format(US, "%.6f %.6f %.6f %.6f\n", var10002, var10003, entrance.latitude, entrance.longitude));
			builder.append("A: " + formatCoordinate(start.location.latitude) + ", " + formatCoordinate(start.location.longitude) + "\n");
			builder.append("B: " + formatCoordinate(end.location.latitude) + ", " + formatCoordinate(end.location.longitude) + "\n");
		}

		builder.append("\n");
		if (route.hasVia()) {
			final StringBuilder viaString = new StringBuilder();
			int viaIndex = 0;
			// Null via entries are skipped and do not consume an index, so the labels stay Via0,
			// Via1, ... with no gaps.
			for (final GeoPlace viaStop : Collections.unmodifiableList(route.via)) {
				if (viaStop != null) {
					if (viaStop.entrance != null) {
						builder.append(String.format(US, "%.6f %.6f ", viaStop.entrance.latitude, viaStop.entrance.longitude));
						viaString.append("Via" + viaIndex + ": " + formatCoordinate(viaStop.entrance.latitude) + ", " + formatCoordinate(viaStop.entrance.longitude) + "\n");
					} else {
						builder.append(String.format(US, "%.6f %.6f ", viaStop.location.latitude, viaStop.location.longitude));
						viaString.append("Via" + viaIndex + ": " + formatCoordinate(viaStop.location.latitude) + ", " + formatCoordinate(viaStop.location.longitude) + "\n");
					}
					viaIndex++;
				}
			}
			builder.append("\n");
			builder.append(viaString);
			builder.append("\n");
		}

		final List<GeoPlace> avoid = route.avoid;
		// The avoid list is read without a null check, so route.avoid must be non-null even when
		// it is empty.
		if (!avoid.isEmpty()) {
			final StringBuilder avoidString = new StringBuilder();
			int avoidIndex = 0;
			for (final GeoPlace avoidStop : Collections.unmodifiableList(avoid)) {
				if (avoidStop != null) {
					builder.append(String.format(US, "%.6f %.6f ", avoidStop.location.latitude, avoidStop.location.longitude));
					avoidString.append("Avoid" + avoidIndex + ": " + formatCoordinate(avoidStop.location.latitude) + ", " + formatCoordinate(avoidStop.location.longitude) + "\n");
					avoidIndex++;
				}
			}

			builder.append("\n");
			builder.append(avoidString);
			builder.append("\n");
		}

		// The Cfg field is "1" when minimizeTolls is set and "0" otherwise.
		builder.append(String.format(US, "Type: %d, Cfg: %s\n", route.type, route.minimizeTolls ? "1" : "0"));
		// Only these route types add vehicle dimensions, hazmat classes, axles, trailers and fifth
		// wheel. For these types, vehicle must be non-null.
		switch (route.type) {
			case 7:
			case 8:
			case 9:
			case 10:
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
			case 22:
			case 23:
			case 24:
				final int unitSystem = vehicle.getUnitSystem();
				final int grossWeight = vehicle.grossWeight;
				final int width = vehicle.width;
				final int length = vehicle.length;
				final int height = vehicle.height;
				// Unit system 2 divides the stored sizes by 12 and prints the weight unchanged.
				// Unit system 1 multiplies by 0.0328084 and by 2.20462: for example 400 becomes
				// 13.12 and 36000 becomes 79366.32. Any other unit system prints no size or weight
				// line.
				if (unitSystem == 2) {
					builder.append("H: " + formatDecimal((double) height / 12.0) + ", L: " + formatDecimal((double) length / 12.0) + ", W: " + formatDecimal((double) width / 12.0) + "\n");
					builder.append("Wt: " + formatDecimal((double) grossWeight) + "\n");
				} else if (vehicle.getUnitSystem() == 1) {
					builder.append("H: " + formatDecimal((double) height * 0.0328084) + ", L: " + formatDecimal((double) length * 0.0328084) + ", W: " + formatDecimal((double) width * 0.0328084) + "\n");
					builder.append("Wt: " + formatDecimal((double) grossWeight * 2.20462) + "\n");
				}

				builder.append("HazMat: " + vehicle.describeHazMatClasses() + "\n");
				builder.append("Axles: " + vehicle.axleCount + "\n");
				builder.append("Trailers: " + vehicle.trailerCount + "\n");
				builder.append("5thWheel: " + (vehicle.have5thWheel ? "1" : "0") + "\n");
		}

		if (speed == null) {
			builder.append("Spd: n/a\n");
		} else {
			// Speed is multiplied by 2.23694 to convert meters per second to miles per hour, so 25
			// m/s prints as about 55.9.
			builder.append("Spd: " + formatDecimal(speed.floatValue() * 2.23694) + "\n");
		}

		if (heading == null) {
			builder.append("Dir: n/a\n");
		} else {
			builder.append("Dir: " + Math.round(GeoUtils.normalizeHeading(heading.floatValue())) + "\n");
		}

		builder.append("\n");
		final String version = GpsUtils.getAppVersion(context);
		builder.append(version + ", " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + ", " + Build.MODEL + "\n" + GpsUtils.getGmsVersionCode(context));
		builder.append("\n");
		builder.append(RouteRepository.getInstance2().getHashedSerial("ttt"));
		builder.append("\n\n");
		final Intent intent = new Intent("android.intent.action.SENDTO").putExtra("android.intent.extra.EMAIL", new String[]{email}).putExtra("android.intent.extra.SUBJECT", subject).putExtra("android.intent.extra.TEXT", builder.toString());
		// The selector limits resolution to mailto handlers, so only e-mail apps are offered even
		// though the extras carry the content.
		intent.setSelector(new Intent("android.intent.action.SENDTO").setData(Uri.parse("mailto:")));
		try {
			context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_report_route_error_chooser)));
		} catch (final ActivityNotFoundException e) {
			GpsUtils.showToast(context, R.string.err_gmail_not_found, 1);
		}

	}

	// Coordinate in degrees, minutes and seconds ("40:42:46.08") for the error report.
	static String formatCoordinate(double coordinate) {
		return Location.convert(coordinate, Location.FORMAT_SECONDS);
	}

	// Number with one or two decimals, dot as separator ("13.12", "79366.32", "36000.0").
	static String formatDecimal(double value) {
		return new java.text.DecimalFormat("0.0#", java.text.DecimalFormatSymbols.getInstance(Locale.US)).format(value);
	}

	/**
	 * The stroke width is the preferred route width times a zoom-dependent fraction times the
	 * screen density. It is halved when the traffic layer preference is on, so the traffic lines
	 * stay visible around the route.
	 */
	public final float getScaledWidth(float zoomLevel) {
		final boolean isTrafficMode = GpsUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
		float widthFraction = this.getLineWidthForZoom(zoomLevel);
		return SettingsPrefs.getRouteWidth(this, this.nightMode) * widthFraction
				* this.getResources().getDisplayMetrics().density * (isTrafficMode ? 0.5f : 1.0f);
	}

	/**
	 * Returns null when the map is not ready, the placemark has no place, or no inflater is
	 * available; callers must handle a missing icon.
	 */
	public final BitmapDescriptor buildPlacemarkIcon(Placemark placemark) {
		if (mapLoaded && googleMap != null) {
			GeoPlace geoPlace = placemark.geoPlace;
			if (geoPlace != null) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
				if (inflater != null) {
					final View view = inflater.inflate(R.layout.map_poi_marker, new LinearLayout(this), false);
					((TextView) view.findViewById(R.id.placemarkName)).setText(geoPlace.getName());
					String data = geoPlace.extras;
					// Extras are optional JSON. Malformed JSON is ignored and the icon shows only
					// the name, plus any layover already set before the parse failure.
					if (!TextUtils.isEmpty(data)) {
						try {
							float density = this.getResources().getDisplayMetrics().density;
							// A 4dp gap between the icon and the text, for example 12 px at
							// density 3.0.
							int pixels = Math.round(density * 4.0f);
							JSONObject json = new JSONObject(data);
							int layoverMins = json.optInt("layoverMins", 0);
							// A missing or non-positive layoverMins leaves the layover row hidden.
							if (layoverMins > 0) {
								CharSequence layoverText = GpsUtils.formatDuration(this, layoverMins);
								TextView textView = (TextView) view.findViewById(R.id.placemarkLayover);
								textView.setText(layoverText);
								textView.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.getTintedDrawable(this, R.drawable.ic_layover,
										Integer.valueOf(ContextCompat.getColor(this, R.color.placemarkLayover)), PorterDuff.Mode.SRC_IN), null,
										null, null);
								textView.setCompoundDrawablePadding(pixels);
								textView.setVisibility(View.VISIBLE);
							}

							String viaNotes = json.optString("viaNotes", "");
							int length = viaNotes.length();
							int codepoint;
							// show the notes only if they hold more than whitespace
							for (int j = 0; j < length; j += Character.charCount(codepoint)) {
								codepoint = viaNotes.codePointAt(j);
								if (!Character.isWhitespace(codepoint)) {
									TextView notesView = (TextView) view.findViewById(R.id.placemarkNotes);
									notesView.setText(viaNotes);
									notesView.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.getTintedDrawable(this, R.drawable.ic_menu_notes,
											Integer.valueOf(ContextCompat.getColor(this, R.color.placemarkLayover)), PorterDuff.Mode.SRC_IN),
											null, null, null);
									notesView.setCompoundDrawablePadding(pixels);
									notesView.setVisibility(View.VISIBLE);
									break;
								}
							}
						} catch (JSONException ignored) {
						}
					}

					IconGenerator bitmapBuilder = new IconGenerator(this);
					// A transparent background, so only the inflated view is drawn into the
					// bitmap.
					bitmapBuilder.setBackground(new ColorDrawable(0));
					bitmapBuilder.setContentView(view);
					return BitmapDescriptorFactory.fromBitmap(bitmapBuilder.makeIcon());
				}
			}
		}

		return null;
	}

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
            if (googleMap != null && !GpsUtils.isActivityGone(this) && infocardFragment != null && destinationMarker != null && startMarker != null && screenSize != null && mapOverlayView != null) {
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
                        GpsUtils.moveCamera(googleMap, latitude, longitude, null, null, zoom != null ? zoom.floatValue() : keepZoom, false,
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
                    GpsUtils.moveCamera(googleMap, placeLatitude, placeLongitude, null, null, zoom == null ? -1.0F : zoom.floatValue(), false, false);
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
                            supportActionBar.hide();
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
                        GpsUtils.fadeOut(mapOverlayView);
                        LatLng latLng = GpsUtils.toLatLng(place.latLon);
                        startMarker.setPosition(latLng);
                        destinationMarker.setPosition(latLng);
                        // A tilt and bearing of 0 level the camera. This second move re-centres
                        // the place after the padding change.
                        GpsUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, levelAngle, levelAngle,
                                zoom != null ? zoom.floatValue() : keepZoom, false, false);
                        // A plain fade-in transaction on the activity's fragment manager shows the
                        // infocard.
                        if (!infocardFragment.isVisible()) {
                            try {
                                FragmentManager supportFragmentManager = getSupportFragmentManager();
                                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                                transaction.show(infocardFragment);
                                // Committing after the activity has saved its state throws
                                // IllegalStateException, so the infocard is simply not shown in
                                // that case.
                                transaction.commit();
                            } catch (IllegalStateException e) {
                            }
                        }
                    }
                } else if (!usedLastLocation || zoom != null) {
                    GpsUtils.moveCamera(googleMap, latitude, longitude, levelAngle, levelAngle, zoom != null ? zoom.floatValue() : keepZoom, false,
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
                                            destinationPlace = GpsUtils.parseGeoPlace(destinationAddress);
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
                            GpsUtils.moveCamera(googleMap, centerLatitude, centerLongitude, levelAngle, levelAngle, zoom == null ? -1.0F : zoom.floatValue(),
                                    false, false);
                        }
                        // cameraMoving holds the satellite state from here on and is also passed
                        // on to setSoundIcon.
                        satellite_enabled = satellite != null && satellite;
                        if (satellite_enabled) {
                            isTerrainMode = false;
                            GpsUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", false).apply();
                            // Map type 4 is GoogleMap.MAP_TYPE_HYBRID. Terrain mode is cleared and
                            // saved as off first, so the two map options are not both on.
                            googleMap.setMapType(4);
                            navigationView.setItemTextColor(navigationView.getItemTextColor());
                            GpsUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satellite_enabled).apply();
                            navPanelFragment.setSoundIcon(satellite_enabled);
                            iconView.setImageResource(2131820545);
                        } else {
                            // Without a satellite request only the icon changes. The current map
                            // type and the saved satellite preference are left as they are.
                            iconView.setImageResource(2131820546);
                        }
                        // The scale bar is drawn in white (-1) in night mode or over satellite
                        // imagery, and in opaque black (0xFF000000) otherwise.
                        mapScaleView.setColor(!nightMode && !satellite_enabled ? -16777216 : -1);
                        mapScaleView.invalidate();
                        // Traffic is always applied and saved, so a link without views turns
                        // traffic off.
                        if (traffic == null) {
                            traffic = Boolean.FALSE;
                        } else if (traffic) {
                            mapFragment.onTrafficEnabled();
                        }
                        googleMap.setTrafficEnabled(traffic);
                        navigationView.setItemTextColor(navigationView.getItemTextColor());
                        GpsUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", traffic).apply();
                        // q takes precedence over daddr. When both are given, only the search or
                        // place is shown and no route is built.
                        if (searchQuery != null) {
                            GeoPlace queryPlace = GpsUtils.parseGeoPlace(searchQuery);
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
                                    supportActionBar.hide();
                                }
                                Point point = screenSize;
                                int x = point.x;
                                int y = point.y;
                                if (x > y) {
                                    setMapPadding(x, 0, 0, 0);
                                } else {
                                    setMapPadding(0, y, 0, 0);
                                }
                                GpsUtils.fadeOut(mapOverlayView);
                                LatLng latLng = GpsUtils.toLatLng(queryPlace.latLon);
                                startMarker.setPosition(latLng);
                                destinationMarker.setPosition(latLng);
                                // The zoom level is kept here, even when the link gave one.
                                GpsUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, levelAngle, levelAngle, -1.0F, false, false);
                                if (!infocardFragment.isVisible()) {
                                    try {
                                        FragmentManager supportFragmentManager = getSupportFragmentManager();
                                        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                                        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                                        transaction.show(infocardFragment);
                                        transaction.commit();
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
                            routeBuilder.avoidPoints = SettingsPrefs.isDropAvoid(this);
                            routeBuilder.showAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
                            routeBuilder.clockOffset = GpsUtils.getClockOffset(this);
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
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle(string);
                        alertDialogBuilder.setMessage(string2);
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
                    routeBuilder.avoidPoints = SettingsPrefs.isDropAvoid(this);
                    routeBuilder.showAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
                    routeBuilder.clockOffset = GpsUtils.getClockOffset(this);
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
        GeoPlace dPlace = GpsUtils.parseGeoPlace(d);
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
            if (bar != null) bar.hide();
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
            GpsUtils.fadeOut(mapOverlayView);
            LatLng latLng = GpsUtils.toLatLng(dPlace.coordinates);
            destinationMarker.setPosition(latLng);
            startMarker.setPosition(latLng);
            GpsUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, 0.0F, 0.0F, -1.0F, false, false);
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
                    RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                    vehicle = VehiclePrefsFragment.readVehicle(this);
                } else {
                    vehicle = GpsUtils.parseVehicle(vehConfig.get(0));
                    if (vehicle == null) return 1;
                }
                break;
            case "bus":
                builder.setType(16);
                vehConfig = uri.getQueryParameters("vehConfig");
                if (vehConfig.isEmpty()) {
                    RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                    vehicle = VehiclePrefsFragment.readVehicle(this);
                } else {
                    vehicle = GpsUtils.parseVehicle(vehConfig.get(0));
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
                    RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                    vehicle = VehiclePrefsFragment.readVehicle(this);
                } else {
                    vehicle = GpsUtils.parseVehicle(vehConfig.get(0));
                    if (vehicle == null) return 1;
                }
                break;
            default:
                return 1;
        }

        List<String> wpList = uri.getQueryParameters("vaddr");
        for (String wp : wpList) {
            if (wp != null) wp = wp.replaceAll("\\+", " ");
            GeoPlace place = GpsUtils.parseGeoPlace(wp);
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
            GeoPlace place = GpsUtils.parseGeoPlace(xp);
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
            GeoPlace place = GpsUtils.parseGeoPlace(d);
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

        builder.dropAvoidPoints = SettingsPrefs.isDropAvoid(this);
        builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
        builder.maxSpeed = GpsUtils.getClockOffset(this);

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
                GpsUtils.getAppPreferences(this).edit().putInt("PREFS_ROUTE_TYPE", type).apply();
                break;
            default:
                break;
        }

        // The link's options are saved as the user's route preferences, so they stay in effect
        // after this route.
        RoutePreferencesFragment.setMinimizeTolls(this, route.minimizeTolls);
        RoutePreferencesFragment.setAvoidTolls(this, route.avoidTolls);
        GpsUtils.getAppPreferences(this).edit()
                .putBoolean("PREFS_AVOID_TUNNELS", route.avoidTunnels)
                .apply();
        GpsUtils.getAppPreferences(this).edit()
                .putBoolean("PREFS_AVOID_WEIGH_STATIONS3", route.avoidWeighStations)
                .apply();
        GpsUtils.getAppPreferences(this).edit()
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

    // Shows a side-menu item as the side-menu settings say and returns the item with nextId.
    static MenuItem showSideMenuItem(MainActivity activity, int itemId, MenuItem item, Menu menu, int nextId) {
        item.setVisible(SettingsPrefs.isSideMenuItemVisible(activity, itemId));
        return menu.findItem(nextId);
    }

    public final void updateMenuVisibility() {
        Menu menu = navigationView.getMenu();
        // The route menu group is shown only while a route is active; with no route, the alert and
        // info card views are hidden as well.
        if (RouteRepository.getInstance().isRouteActive()) {
            menu.setGroupVisible(2131427439, true);
            showSideMenuItem(this, 2131427440,
                    showSideMenuItem(this, 2131427456,
                    showSideMenuItem(this, 2131427447,
                    showSideMenuItem(this, 2131427446, menu.findItem(2131427446), menu,
                    2131427447), menu, 2131427456), menu, 2131427440), menu, 2131427440)
                    .setChecked(SettingsPrefs.isShowSpeedLimit(this));
            menu.findItem(2131427436).setVisible(SettingsPrefs.isSideMenuItemVisible(this, 2131427436));
            return;
        }
        menu.setGroupVisible(2131427439, false);
        alertView.setVisibility(View.GONE);
        infoCardView.setVisibility(View.GONE);
        // no active route: clear the weather shown for the route and the map
        SparseArray requests = WeatherGovJobIntentService.placemarkWeatherCache;
        Class<WeatherGovJobIntentService> serviceClass = WeatherGovJobIntentService.class;
        Context applicationContext = getApplicationContext();
        JobIntentService.enqueueWork(applicationContext, serviceClass, 2147478647,
                UiHelpers.createIntent(applicationContext, WeatherGovJobIntentService.class,
                        "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route_and_map"));
    }

    public final void setMapPickingMode(GeoPlace place, int mode) {
        // Mode 0 means no picking and is ignored, as is a call once the activity is gone.
        if (GpsUtils.isActivityGone(this) || mode == 0) return;

        mapPickedPlace = place;
        mapPickingMode = mode;
        pickConfirmed = false;
        bottomSheetView2.setVisibility(View.GONE);
        closeInfocard();
        boolean enableLocation = Application.isNavigating();
        GpsUtils.savedZoom = null;
        lastEventTime = 0L;

        // When location access is already off, only the action bar is changed; otherwise location
        // is switched off and navigation output is stopped.
        if (!enableLocation) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            // Switched off before the marker icon update below, so the icon reflects the disabled
            // state.
            Application.setNavigating(false);
            setMapPadding(0, 0, 0, 0);

            boolean dimDisplay = GpsUtils.getAppPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
            getWindow().setStatusBarColor(dimDisplay
                    ? ContextCompat.getColor(this, R.color.colorPrimaryDarkDim) : defaultStatusBarColor);
            navigationView.getHeaderView(0)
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
            if (routeConnection.bound) {
                int notificationId = RouteUpdateService.notificationId;
                RouteUpdateService service = routeUpdateBinder.service;
                LocalBroadcastManager.getInstance(service).unregisterReceiver(service.receiver);
                if (service.foregroundStarted) {
                    service.stopForeground(true);
                    service.foregroundStarted = false;
                }
                service.stopUpdates();
            }
        }

        distanceLabel.setVisibility(View.VISIBLE);
        distanceValue.setVisibility(View.VISIBLE);
        infoCardView.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        bottomPanelView.setVisibility(useZoomControls ? View.VISIBLE : View.GONE);
        alertView.setVisibility(View.GONE);

        GpsUtils.updateMarkerIcon(this, locationMarker, Application.isNavigating());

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

        bottomBarView.setVisibility(View.VISIBLE);
        updateMenuVisibility2();
    }

    public final boolean isAutoDimAllowed() {
        // True only on Android O or later, once the navigation panel exists, and while navigating.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && navPanelFragment != null
                && Application.navigating;
    }

    public final boolean isNightAt(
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
        com.luckycatlabs.sunrisesunset.dto.Location sunLocation = new com.luckycatlabs.sunrisesunset.dto.Location(latitude, longitude);
        SolarEventCalculator r = new SolarEventCalculator(sunLocation, calendar.getTimeZone());
        Calendar firstEvent = r.computeSunriseCalendar(Zenith.OFFICIAL, calendar);
        Calendar secondEvent = r.computeSunsetCalendar(Zenith.OFFICIAL, calendar);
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
                return isNightAt(latitude, longitude,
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
                return isNightAt(latitude, longitude,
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

    /**
     * The pending flag is set before the permission check and cleared again if the permission is
     * already granted, so it stays true only while a dialog is open.
     */
    public final void requestLocationPermission() {
        locationPermissionPending = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        // Zero is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            locationPermissionPending = false;
            return;
        }

        // When a rationale should be shown, the dialog uses a different title and listener ids
        // than on first request or after the user has permanently denied.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
            builder.setTitle(2132018049);
            builder.setNegativeButton(2132017361, new DialogClickListener3(this, 14));
            builder.setPositiveButton(2132017370, new DialogClickListener3(this, 15));
        } else {
            builder.setTitle(2132018050);
            builder.setNegativeButton(2132017361, new DialogClickListener3(this, 16));
            builder.setPositiveButton(2132017370, new DialogClickListener3(this, 17));
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        GpsUtils.showDialog(alertDialog);
    }

    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (!GpsUtils.isActivityGone(this)) {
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
                    if (resultCode == RESULT_OK && overlayBinder != null) {
                        overlayBinder.requestImmediateLocation();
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
                            this.handler.post(ttsInitTask);
                        }
                        return;
                    }

                    // The pending flag is cleared before the dialog is shown, so the check can be
                    // started again from that dialog.
                    ttsCheckStarted = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(2132019047);
                    builder.setPositiveButton(2132017329, new DialogClickListener3(this, 20));
                    builder.setNegativeButton(android.R.string.cancel, new DialogClickListener3(this, 21));
                    GpsUtils.showDialog(builder.create());
                    return;
                }
                case 256: {
                    if (resultCode == RESULT_OK) {
                        // The pending flag is cleared only on RESULT_OK; on any other result it
                        // stays set while the blocking dialog is shown.
                        locationEnablePending = false;
                        if (overlayBinder != null) {
                            overlayBinder.requestImmediateLocation();
                        }
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle(2132018048);
                    builder.setNegativeButton(2132017361, new DialogClickListener3(this, 18));
                    builder.setPositiveButton(2132017370, new DialogClickListener3(this, 19));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    GpsUtils.showDialog(alertDialog);
                    return;
                }
                case 257: {
                    // The overlay permission is checked directly instead of trusting resultCode,
                    // because the settings screen does not report the grant through its result.
                    if (GpsUtils.canDrawOverlays(this)) {
                        overlayPermissionPrompted = false;
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle(2132018052);
                    builder.setNeutralButton(2132017360, new DialogClickListener3(this, 22));
                    builder.setPositiveButton(2132017318, new DialogClickListener3(this, 23));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    GpsUtils.showDialog(alertDialog);
                    return;
                }
                case 258: {
                    if (GpsUtils.canDrawOverlays(this)) {
                        overlayPermissionPrompted = false;
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle(2132018053);
                    builder.setNeutralButton(2132017360, new DialogClickListener3(this, 24));
                    builder.setPositiveButton(2132017319, new DialogClickListener3(this, 25));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    GpsUtils.showDialog(alertDialog);
                    return;
                }
                case 264: {
                    // RESULT_OK needs no message; a cancel and any other failure code each get
                    // their own dialog.
                    if (resultCode == RESULT_OK) {
                        return;
                    }

                    AlertDialog.Builder builder;
                    if (resultCode == RESULT_CANCELED) {
                        builder = new AlertDialog.Builder(this);
                        builder.setMessage("The update was cancelled.\nYou can manually install the update from Google Play later.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setNeutralButton("Open Google Play", new DialogClickListener3(this, 26));
                        GpsUtils.showDialog(builder.create());
                        return;
                    }

                    builder = new AlertDialog.Builder(this);
                    builder.setMessage("There was a problem installing the update.\nPlease try again later or you can manually install the update from Google Play.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setNeutralButton("Open Google Play", new DialogClickListener3(this, 27));
                    GpsUtils.showDialog(builder.create());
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
     * Does nothing while busy or while Application.isNavigating() is false. If screenSize
     * is not known yet, it retries after one second instead of padding with unknown dimensions.
     */
    public final void updateMapPadding() {
        if (!this.northUpEnabled && Application.isNavigating()) {
            if (this.screenSize == null) {
                if (this.handler != null) {
                    this.handler.postDelayed(new NavPanelUpdater(this, 1), 1000L);
                }
            } else {
                NavPanelFragment fragment = this.navPanelFragment;
                int bottom;
                // Zero is View.VISIBLE, so bottom padding is used only when the panel container is
                // visible.
                if (fragment.bottomPanel.getVisibility() != View.VISIBLE) {
                    bottom = 0;
                } else {
                    bottom = fragment.lastSpeedColor;
                }

                // With no bottom panel, the top padding is the header height plus one third of the
                // remaining height. For example, a 1800 px screen with a 300 px header gives 300 +
                // 500 = 800.
                if (bottom == 0) {
                    int screenHeight = this.getWindow().getDecorView().getHeight();
                    View instructionHeader = this.navPanelFragment.instructionHeader;
                    int topPadding = 0;
                    if (instructionHeader != null) {
                        topPadding = instructionHeader.getHeight();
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
                        View voiceButton = this.navPanelFragment.voiceButton;
                        if (voiceButton != null && voiceButton.getVisibility() == View.VISIBLE) {
                            viaPadding = this.navPanelFragment.lastZoomLevel;
                        }
                    }

                    View trafficButton = this.navPanelFragment.trafficButton;
                    if (trafficButton != null && trafficButton.getVisibility() == View.VISIBLE) {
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
            for (MapItem item : this.markerCacheHelper.markers.values()) {
                Placemark waypoint = item.asWaypoint();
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
            if (this.locationMarker != null) {
                this.locationMarker.showInfoWindow();
            }
        }

        if ((this.lastZoom == -1.0F || this.lastZoom < 8.0) && cameraPosition.zoom >= 8.0) {
            // Kind 5 markers appear from zoom 8 only when the POI layer is on and the preference
            // allows it; the preference defaults to true.
            showCircleOnly = this.poiLayerEnabled && GpsUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_POIS", true);
        } else if ((this.lastZoom == -1.0F || this.lastZoom >= 8.0) && cameraPosition.zoom < 8.0) {
            showCircleOnly = Boolean.FALSE;
        }

        if (showCircleOnly != null) {
            for (MapItem mapItem : this.markerCacheHelper.markers.values()) {
                if (mapItem.kind == 5) {
                    Marker marker = mapItem.marker;
                    if (marker != null) {
                        marker.setVisible(showCircleOnly);
                    }
                }
            }

            if (this.locationMarker != null) {
                this.locationMarker.showInfoWindow();
            }
        }

        if ((this.lastZoom == -1.0F || this.lastZoom < 5.4F) && cameraPosition.zoom >= 5.4F) {
            showOnDemand = Boolean.FALSE;
        } else if ((this.lastZoom == -1.0F || this.lastZoom >= 5.4F) && cameraPosition.zoom < 5.4F) {
            showOnDemand = Boolean.TRUE;
        }

        if (showOnDemand != null) {
            for (MapItem item : this.markerCacheHelper.markers.values()) {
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

        // The scale bar is shown only for an untilted camera.
        if (cameraPosition.tilt == 0.0F && !Application.isNavigating()) {
            if (this.mapScaleView.getVisibility() != View.VISIBLE) {
                this.mapScaleView.setVisibility(View.VISIBLE);
            }

            this.mapScaleView.invalidate();
        } else if (this.mapScaleView.getVisibility() != View.GONE) {
            this.mapScaleView.setVisibility(View.GONE);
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
        if (!GpsUtils.isActivityGone(this)) {
            if (optionType == 1) {
                GpsUtils.showToast(this, 2132018964, 0);
                GpsUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_WEATHER", false).apply();
                this.mapFragment.setWeatherOverlayEnabled(false);
            } else if (optionType == 2) {
                GpsUtils.showToast(this, 2132018964, 0);
                GpsUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false).apply();
                this.mapFragment.setSnowfallOverlayEnabled(false);
            }
        }
    }

    public final void hideZoomControls() {
        if (!GpsUtils.isActivityGone(this)) {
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
        if (mapFragment != null) {
            mapFragment.deselectShape();
        }

        if (infocardFragment.isVisible()) {
            infocardFragment.resetState();
            if (startMarker != null && startMarker.isVisible()) {
                startMarker.setVisible(false);
            }

            if (destinationMarker != null && destinationMarker.isVisible()) {
                destinationMarker.setVisible(false);
            }

            infoPanelView.setVisibility(View.GONE);
            streetViewPlace = null;
            streetViewInfo = null;
            bottomSheetView.setVisibility(View.GONE);
            this.destinationPlace = null;
            this.placeChoices = null;
            GpsUtils.fadeIn(this.mapOverlayView);

            // An IllegalStateException from committing the removal, for example after state is
            // saved, is ignored, so the rest of the close still runs.
            try {
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                transaction.hide(infocardFragment);
                transaction.commit();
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

    public final boolean insertCircle(GeoPlace place, double radius) {
        if (!GpsUtils.isActivityGone(this) && googleMap != null) {
            if (radius > 0.0) {
                Object lock = MapShapesJobIntentService.resultsLock;
                Context applicationContext = getApplicationContext();
                Intent intent = UiHelpers.createIntent(applicationContext, MapShapesJobIntentService.class,
                        "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.insert_circle");
                String[] keys = {"com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_latlon",
                        "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.param_radius"};
                Double radiusValue = radius;
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.bundle",
                        GpsUtils.createBundleFromPairs(keys, place.latLon, radiusValue));
                // The radius is boxed into a Double so it can go into the bundle alongside the
                // LatLon. The service reads both values from the single bundle extra.
                JobIntentService.enqueueWork(applicationContext, MapShapesJobIntentService.class, 2147473647, intent);
                // 0: hint never shown, 1: shown once, 2: no more reminders
                int hintState = GpsUtils.getAppPreferences(this).getInt("PREFS_HINT_DELETE_CIRCLE", 0);
                if (hintState != 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("To remove the newly created circle, tap on it to display a button for removal.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    // On the first showing (state 0) the state is saved as 1 and no opt-out button
                    // is offered. From the second showing on, the neutral button lets the user
                    // move to state 2.
                    if (hintState == 1) {
                        builder.setNeutralButton("Do not remind again", new DialogClickListener3(this, 1));
                    } else {
                        GpsUtils.getAppPreferences(this).edit().putInt("PREFS_HINT_DELETE_CIRCLE", 1).apply();
                    }
                    GpsUtils.showDialog(builder.create());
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
        if (!GpsUtils.isActivityGone(this)) {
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
        GpsUtils.moveCamera(map, latLon.latitude, latLon.longitude, 0.0F, 0.0F, -2.0F, true, true);
        return true;
    }

    /**
     * The return value is inverted compared with the other helpers. False means the placemark was
     * shown, and true means the map or the start/destination markers were not ready and nothing
     * changed.
     */
    public final boolean showPlacemark(Placemark placemark) {
        if (googleMap != null && startMarker != null && destinationMarker != null) {
            GpsUtils.fadeOut(mapOverlayView);
            infocardFragment.clearViews();
            infocardFragment.showPlacemark(placemark, null);
            LatLon position = placemark.position;
            LatLng latLng = GpsUtils.toLatLng(position);
            // The start and destination markers are parked hidden at the shown position rather
            // than removed, so they can be reused later.
            startMarker.setPosition(latLng);
            startMarker.setVisible(false);
            destinationMarker.setPosition(latLng);
            destinationMarker.setVisible(false);
            GpsUtils.moveCamera(googleMap, position.latitude, position.longitude, 0.0F, 0.0F, -2.0F, true, true);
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
                GpsUtils.setOrientationLock(this, true);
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
                scheduleEntranceSurvey(null);
                // Speed and bearing are passed only under the same condition as the live-location
                // origin, because they describe that location. With a fixed origin both are null.
                RouteJobIntentService.enqueueRoute(this, newRoute, vehicle,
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
            GpsUtils.setOrientationLock(this, true);
            InfoDialog infoDialog = InfoDialog.showInfoDialog(this, getString(2132018897), new MainCancelListener(this, 9));
            progressDialog = infoDialog;
            if (infoDialog != null) {
                // An outside touch cannot dismiss the progress dialog. Only its cancel listener
                // ends the wait.
                infoDialog.setCanceledOnTouchOutside(false);
            }
            currentRoute = null;
            activeVehicle = null;
            drawMainRoute(null, null, true);
            infoPanelView.setVisibility(View.GONE);
            scheduleEntranceSurvey(null);
            RouteJobIntentService.enqueueRoute(this, builder.build(), vehicle, null, null, 0, null);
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
        if (!GpsUtils.isActivityGone(this)) {
            RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
            boolean streetViewEnabled = false;
            try {
                streetViewEnabled = GpsUtils.getAppPreferences(this).getBoolean("PREFS_ENABLE_STREETVIEW", false);
            } catch (ClassCastException ignored) {}
            if (streetViewEnabled) {
                // The image is hidden and emptied and the spinner shown until the requested
                // picture arrives.
                streetViewImage.setVisibility(View.INVISIBLE);
                infoPanelView.setVisibility(View.VISIBLE);
                streetViewImage.setImageDrawable(null);
                StreetViewJobIntentService.requestStreetView(this, placemark, 160, 90, false, SettingsPrefs.isPreviewStreetview(this), 260L);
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
            MapItem item = markerCacheHelper.findItem(id);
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
                        latLng = GpsUtils.toLatLng(itemPlace.latLon);
                    }
                }
            } else {
                MapItem poiItem = mapFragment.poiCache.findItem(id);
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
                            GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
                            infocardFragment.clearViews();
                            infocardFragment.showPoiPlace(place, null);
                            latLng = GpsUtils.toLatLng(position);
                        } else {
                            // A numeric poiId asks the POI service for details and leaves latLng
                            // null. A non-numeric id falls back to the generic place-details
                            // lookup and shows the card immediately.
                            try {
                                PoiJobIntentService.startQueryPoi(this, Integer.parseInt(poiId), false);
                            } catch (NumberFormatException e) {
                                GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
                                infocardFragment.clearViews();
                                infocardFragment.showPoiPlace(place, null);
                                latLng = GpsUtils.toLatLng(position);
                            }
                        }
                    }
                } else {
                    MapItem windItem = mapFragment.windMarkers.findItem(id);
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
                        Restriction restriction = mapFragment.getRestriction(id);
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
                        Marker selected = locationMarker;
                        if (selected == null || !id.equals(selected.getId())) {
                            return false;
                        }
                    }
                }
                LatLng position = marker.getPosition();
                GpsUtils.moveCamera(googleMap, position.latitude, position.longitude, 0.0F, 0.0F, -2.0F, true, true);
                return true;
            }
            setMapPanelHidden(false);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.hide();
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
            GpsUtils.fadeOut(mapOverlayView);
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
            GpsUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, 0.0F, 0.0F, -2.0F, true, true);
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

    /**
     * Handles a drawer or toolbar menu selection. Most map toggles do nothing until googleMap is
     * set, and each toggle flips its stored preference and mirrors the result in the item's
     * checked state.
     */
    public final void handleMenuItem(MenuItem item) {
        SharedPreferences prefs = GpsUtils.getAppPreferences(this);

        int id = item.getItemId();

        if (id == R.id.menu_shortcut1 ||
                id == R.id.menu_shortcut2 ||
                id == R.id.menu_shortcut3) {
            final int itemId = item.getItemId();
            int type;
            try {
                if (itemId == R.id.menu_shortcut1) {
                    // The default "0" means an unassigned shortcut does nothing.
                    String value = GpsUtils.getAppPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_1", "0");
                    Objects.requireNonNull(value);
                    type = Integer.parseInt(value);
                } else if (itemId == R.id.menu_shortcut2) {
                    String value = GpsUtils.getAppPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_2", "0");
                    Objects.requireNonNull(value);
                    type = Integer.parseInt(value);
                } else if (itemId == R.id.menu_shortcut3) {
                    String value = GpsUtils.getAppPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_3", "0");
                    Objects.requireNonNull(value);
                    type = Integer.parseInt(value);
                } else {
                    type = 0;
                }
            } catch (ClassCastException | NumberFormatException | NullPointerException e) {
                type = 0;
            }

            // Shortcut type 3 is handled as no shortcut.
            if (type == 3) {
                type = 0;
            }

            // Types 0, 3 and any unknown value match no case and do nothing.
            switch (type) {
                case 1: {
                    Intent hazmat = new Intent(this, SettingsActivity.class)
                            .putExtra(getPackageName() + ".prefs", "pref_header_hazmat");
                    startActivity(hazmat);
                    break;
                }
                case 2: {
                    Intent driving_assists_settings = new Intent(this, SettingsActivity.class)
                            .putExtra(getPackageName() + ".prefs", "pref_header_driving_assists");
                    startActivity(driving_assists_settings);
                    break;
                }
                case 4: {
                    LatLng latlng = null;
                    Location location = Application.getLastLocation();
                    if (location != null) {
                        latlng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    // Falls back to the camera centre when there is no last known location. If
                    // neither is available, or the launcher is not registered, no search is
                    // started.
                    if (latlng == null && googleMap != null) {
                        latlng = googleMap.getCameraPosition().target;
                    }
                    if (latlng != null && alertLauncher != null) {
                        alertLauncher.launch(new Intent(this, SearchActivity.class)
                                .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_TYPE", 9522)
                                .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LAT", latlng.latitude)
                                .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LON", latlng.longitude));
                    }
                    break;
                }
                case 5: {
                    Intent route = new Intent(this, SettingsActivity.class)
                            .putExtra(getPackageName() + ".prefs", "pref_header_route");
                    startActivity(route);
                    break;
                }
                case 6: {
                    if (navPanelFragment != null) {
                        navPanelFragment.applyShortcut(this);
                        // The label is re-read after applyShortcut. An empty label hides the menu
                        // item; otherwise the item is shown with the new title.
                        String label = SettingsPrefs.getShortcutLabel(this, itemId);
                        if (TextUtils.isEmpty(label)) {
                            item.setVisible(false);
                        } else {
                            item.setTitle(label).setVisible(true);
                        }
                    }
                    break;
                }
            }
        }

        else if (id == R.id.menu_odometer_reports) {
            startActivity(new Intent(this, OdometerReportActivity.class));
        } else if (id == R.id.menu_eld) {
            startActivity(new Intent(this, EldActivity.class));
        } else if (id == R.id.menu_itineraries) {
            if (itinerariesLauncher != null) {
                itinerariesLauncher.launch(new Intent(this, ItinerariesActivity.class));
            }
        } else if (id == R.id.menu_route_details) {
            if (routeDetailsLauncher != null) {
                // tripInfo may be null when no trip is active; it is passed to the extra as it is.
                RouteLeg leg = navPanelFragment.tripInfo;
                routeDetailsLauncher.launch(new Intent(this, RouteDetailsActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info", leg));
            }
        }

        else if (id == R.id.menu_navigation_arrival_time_toggle) {
            // Cycles 0 -> 1 -> 2 -> 0 (day, night, auto). Java's % keeps the sign of the left
            // operand, so a negative currentIndex gives a negative result and the check below
            // throws.
            dayNightMode = (dayNightMode + 1) % 3;
            if (dayNightMode != 0 && dayNightMode != 1 && dayNightMode != 2) {
                throw new IllegalArgumentException("Invalid mode");
            }

            // Save night mode to preferences
            GpsUtils.getAppPreferences(this).edit().putInt("DAY_NIGHT_MODE", dayNightMode).apply();
            GpsUtils.getAppPreferences(this).edit().putBoolean("PREFS_DONT_USE_LAST_LOCATION", true).apply();

            // Apply night mode to the current activity
            applyNightMode(dayNightMode);

            // Handle icon/text states
            switch (dayNightMode) {
                case 0:
                    item.setTitle(R.string.menu_map_day);
                    item.setIcon(R.drawable.ic_menu_navigation_night_mode_day);
                    break;
                case 1:
                    item.setTitle(R.string.menu_map_night);
                    item.setIcon(R.drawable.ic_menu_navigation_night_mode_night);
                    break;
                case 2:
                    item.setTitle(R.string.menu_map_auto);
                    item.setIcon(R.drawable.ic_menu_navigation_night_mode_auto);
                    break;
            }
            // The drawer stays open after switching the day/night mode.
            return;

        } else if (id == R.id.menu_traffic_layer) {

            if (googleMap != null) {

                // The new state is derived from the stored preference, not from the item's checked
                // state, so the preference is the single source of truth for this toggle.
                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                boolean visible = !old;

                boolean traffic_enabled = visible;
                googleMap.setTrafficEnabled(traffic_enabled);

                item.setChecked(traffic_enabled);
                // Reassigns the current item text colour so the navigation view re-applies it
                // after the checked state changes.
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", traffic_enabled).apply();

                // Entering: show help message.
                if (visible) {
                    mapFragment.onTrafficEnabled();
                    GpsUtils.showToast(this, R.string.dont_use_mobile_while_driving, Toast.LENGTH_LONG);
                } else { // exiting: redraw
                    MapShapesLayerFragment fragment = mapFragment;
                    // Removing before posting collapses repeated toggles within 200 ms into a
                    // single refresh.
                    fragment.shapeHandler.removeCallbacks(fragment.shapeRefreshTask);
                    fragment.shapeHandler.postDelayed(fragment.shapeRefreshTask, 200);
                }

                RouteRepository repository = RouteRepository.getInstance2();
                if (repository.hasRoute()) {
                    RouteLeg leg = navPanelFragment.tripInfo;
                    if(leg!=null){
                        // When trip info exists, the polylines are rebuilt for the new traffic
                        // state. Otherwise the existing route polyline is restyled in place.
                        updateRoutePolylines(leg, true);
                    }else{
                        if (routePolyline != null) {
                            routePolyline.setWidth(getLineWidthForZoom(lastZoom));
                            routePolyline.setPattern(getDashPattern(lastZoom, false));
                            if (SettingsPrefs.isUseLatestMapRenderer(this)) {
                                if (visible) {
                                    // The decoded resource is copied as a mutable ARGB_8888 bitmap
                                    // so its pixels can be rewritten. The white pixels are then
                                    // recoloured to the route colour before the bitmap is used as
                                    // a stamp texture.
                                    Bitmap strokeBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.line_solid_dash_black).copy(Bitmap.Config.ARGB_8888, true);
                                    GpsUtils.replaceColor(strokeBitMap, Color.WHITE, routeColor);
                                    BitmapDescriptor routePattern = BitmapDescriptorFactory.fromBitmap(strokeBitMap);
                                    TextureStyle blackAndWhiteStampedTextStyle = TextureStyle.newBuilder(routePattern).build();
                                    StrokeStyle stamp = StrokeStyle.colorBuilder(routeColor).stamp(blackAndWhiteStampedTextStyle).build();
                                    StyleSpan spanStamped = new StyleSpan(stamp);
                                    ArrayList<StyleSpan> styleSpanList = new ArrayList<>(1);
                                    styleSpanList.add(spanStamped);
                                    routePolyline.setSpans(styleSpanList);
                                } else {
                                    // An empty span list clears any stamped texture set while
                                    // traffic was on.
                                    ArrayList<StyleSpan> styleSpanList = new ArrayList<>(0);
                                    routePolyline.setSpans(styleSpanList);
                                }
                            }

                            ArrayList<LatLng> placeLatLons = GpsUtils.toLatLngList(repository.loadRouteLatLons());
                            Integer idx = repository.findFlaggedRouteShapeId();
                            if (idx != null) {
                                // Both sublists include the point at idx, so the solid part and
                                // the dotted part meet at the stopline. For 10 points and idx 4,
                                // the solid line gets points 0..4 and the dotted line gets points
                                // 4..9. idx must be below the list size, otherwise subList throws.
                                routePolyline.setPoints(placeLatLons.subList(0, idx + 1)); // make solid up to the stopline
                                Polyline polyline = null;
                                for (Object pollyline1 : polylines) {
                                    if ("stopline".equals(((Polyline) pollyline1).getTag())) {
                                        polyline = (Polyline) pollyline1;
                                        break;
                                    }
                                }
                                if (polyline != null) {
                                    polyline.setWidth(getLineWidthForZoom(lastZoom));
                                    polyline.setPattern(getDashPattern(lastZoom, true));
                                    polyline.setPoints(placeLatLons.subList(idx, placeLatLons.size())); // make dotted from the stopline to the end
                                }
                            } else {
                                routePolyline.setPoints(placeLatLons);
                            }
                        }
                    }
                }
            }
        } else if (id == R.id.menu_three_d_buildings) {
            if (googleMap != null) {
                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false);
                boolean visible = !old;
                boolean three_d_buildings_enabled = visible;
                googleMap.setBuildingsEnabled(three_d_buildings_enabled);

                item.setChecked(three_d_buildings_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_BUILDINGS", three_d_buildings_enabled).apply();
            }

        } else if (id == R.id.menu_radar_layer) {
            if (googleMap != null) {
                // Weather defaults to on, so the first toggle turns it off.
                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_WEATHER", true);
                boolean enabled = !old;
                boolean weather_enabled = enabled;
                item.setChecked(weather_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_WEATHER", weather_enabled).apply();

                if (enabled) {
                    //turn off snow fall if it is on.
                    boolean old_snow = prefs.getBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false);
                    if (old_snow == true) {
                        MenuItem menuItem = navigationView.getMenu().findItem(R.id.menu_snowfall_layer);
                        // Recursing here toggles snowfall off through its own menu branch. This
                        // cannot loop, because the disabling path of the snowfall branch never
                        // calls back into the weather branch. The nested call also closes the
                        // drawer, which is harmless since this call closes it again.
                        this.handleMenuItem(menuItem);
                    }

                    this.mapFragment.setWeatherLayerVisible(true);
                    CameraPosition posWeather = googleMap.getCameraPosition();
                    // Above zoom 11 the camera animates out to zoom 10, for example from 14 to 10.
                    // At zoom 11 or below it is left as it is.
                    if (posWeather.zoom > 11) {
                        CameraPosition posNew = new CameraPosition.Builder(posWeather).zoom(10).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(posNew));
                    }
                } else {
                    this.mapFragment.setWeatherLayerVisible(false);
                }
            }

        } else if (id == R.id.menu_snowfall_layer) {
            if (googleMap != null) {
                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false);
                boolean enabled = !old;
                boolean snowfall_enabled = enabled;
                item.setChecked(snowfall_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_SNOWFALL", snowfall_enabled).apply();

                if (enabled) {
                    //turn off weather if on
                    boolean weatherOn = prefs.getBoolean("PREFS_MAP_OPTIONS_WEATHER", true);
                    if (weatherOn == true) {
                        MenuItem menuItem = navigationView.getMenu().findItem(R.id.menu_radar_layer);
                        // Mirror of the weather branch: recursing toggles weather off, and the
                        // disabling path of the weather branch never recurses, so weather and
                        // snowfall are never both on after this call.
                        this.handleMenuItem(menuItem);
                    }

                    this.mapFragment.setSnowfallLayerVisible(true);
                    CameraPosition posSnowFall = googleMap.getCameraPosition();
                    if (posSnowFall.zoom > 11) {
                        CameraPosition posNew = new CameraPosition.Builder(posSnowFall).zoom(10).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(posNew));
                    }
                } else {
                    this.mapFragment.setSnowfallLayerVisible(false);
                }
            }

        } else if (id == R.id.menu_pois) {
            if (googleMap != null) {
                // POIs default to on, so the first toggle hides them.
                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_POIS", true);
                boolean visible = !old;

                boolean pois_enabled = visible;
                item.setChecked(pois_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_POIS", pois_enabled).apply();

                GeoPlacesLayerFragment fragment;
                Handler handler;
                // Re-post the layer refreshes in 200 ms.
                fragment = mapFragment;
                handler = fragment.placesHandler;
                handler.removeCallbacks(fragment.refreshTask);
                handler.postDelayed(fragment.refreshTask, 200);

                PoiLayerFragment fragment2 = mapFragment;
                Handler handler2 = fragment2.poiHandler;
                handler2.removeCallbacks(fragment2.poiRefreshTask);
                handler2.postDelayed(fragment2.poiRefreshTask, 200);

                TrafficPointLayerFragment fragment3 = mapFragment;
                Handler handler3 = fragment3.closureHandler;
                handler3.removeCallbacks(fragment3.closureRefreshTask);
                handler3.postDelayed(fragment3.closureRefreshTask, 200);

                int style_code = 0;
                // The style depends on both navigation with POIs visible and night mode, giving
                // four possible raw styles.
                if (navigating && visible) {
                    style_code = nightMode ? 2131951620 : 2131951619;
                } else {
                    style_code = nightMode ? 2131951621 : 2131951622;
                }
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, style_code));

                // Entering: show help message.
                if (visible) {
                    GpsUtils.showToast(this, R.string.pois_on, Toast.LENGTH_LONG);
                } else {
                    // The "off" message uses a custom toast view, and it is suppressed entirely
                    // while toasts are muted.
                    if (Application.toastSuppressed == false) {
                        Toast toastDisPlayPOIs = new Toast(this);
                        View view = getLayoutInflater().inflate(R.layout.toast_keyboard, new LinearLayout(this), false);
                        toastDisPlayPOIs.setView(view);
                        TextView txtvMessageBody = (TextView) view.findViewById(android.R.id.message);
                        txtvMessageBody.setText(R.string.pois_off);
                        toastDisPlayPOIs.setDuration(Toast.LENGTH_LONG);
                        toastDisPlayPOIs.show();
                    }

                }

                // Resetting lastZoom to its initial -1 makes the next route callback treat the
                // zoom as not yet applied. The route refresh is posted 500 ms later, and only when
                // a handler exists.
                if (this.needsRouteRefresh) {
                    lastZoom = -1F;
                    handler = this.handler;
                    if (handler != null) {
                        handler.postDelayed(this.refreshTask, 500L);
                    }
                }
            }

        } else if (id == R.id.menu_delete_restrictions) {
            Context ctx = getApplicationContext();
            Class<MapShapesJobIntentService> clazz = MapShapesJobIntentService.class;
            Intent intent = UiHelpers.createIntent(ctx, MapShapesJobIntentService.class,
                    "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.delete_restrictions");
            // The same job id must be used every time this service class is enqueued.
            JobIntentService.enqueueWork(ctx, clazz, 2147473647, intent);

        } else if (id == R.id.menu_satellite_layer) {
            if (googleMap != null) {
                // Terrain and satellite are exclusive: switch terrain off first.
                isTerrainMode = prefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
                if (isTerrainMode) {
                    isTerrainMode = false;
                    MenuItem terrain_menu_item = navigationView.getMenu().findItem(R.id.menu_terrain_layer);
                    terrain_menu_item.setChecked(false);
                    navigationView.setItemTextColor(navigationView.getItemTextColor());
                    prefs.edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", isTerrainMode).apply();
                }

                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);
                boolean visible = !old;

                satellite_enabled = visible;

                // Hybrid shows satellite imagery with roads and labels; turning satellite off
                // returns the map to normal.
                googleMap.setMapType(satellite_enabled ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);

                item.setChecked(satellite_enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satellite_enabled).apply();

                navPanelFragment.setSoundIcon(satellite_enabled);
                // The scale bar is drawn white over dark backgrounds (night or satellite) and
                // black otherwise.
                mapScaleView.setColor((nightMode || satellite_enabled) ? Color.WHITE : Color.BLACK);
                mapScaleView.invalidate();
                if (satellite_enabled) {
                    GpsUtils.showToast(this, R.string.satellite_on, Toast.LENGTH_LONG);
                    iconView.setImageResource(2131820545);
                } else {
                    iconView.setImageResource(2131820546);
                }
            }

        } else if (id == R.id.menu_terrain_layer) {

            if (googleMap != null) {

                // Terrain and satellite are exclusive: switch satellite off first.
                satellite_enabled = prefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);
                if (satellite_enabled) {

                    satellite_enabled = false;
                    MenuItem satellite_menu_item = navigationView.getMenu().findItem(R.id.menu_satellite_layer);
                    satellite_menu_item.setChecked(false);
                    navigationView.setItemTextColor(navigationView.getItemTextColor());
                    prefs.edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satellite_enabled).apply();
                    // The sound icon follows the satellite state, so it is reset when satellite is
                    // forced off.
                    navPanelFragment.setSoundIcon(satellite_enabled);
                }

                boolean old = prefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
                boolean visible = !old;

                isTerrainMode = visible;

                googleMap.setMapType(isTerrainMode ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL);
                item.setChecked(isTerrainMode);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", isTerrainMode).apply();
                // The scale bar turns white for terrain or night mode.
                mapScaleView.setColor((nightMode || isTerrainMode) ? Color.WHITE : Color.BLACK);
                mapScaleView.invalidate();

                boolean show3DBuidings = prefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false);

                // The warning is only shown when terrain is being turned on while the buildings
                // preference is set.
                if (isTerrainMode && show3DBuidings) {
                    GpsUtils.showToastMessage(MainActivity.this, Toast.LENGTH_LONG, "Buldings are not shown while in terrain mode.");
                }
                iconView.setImageResource(2131820546);
            }

        } else if (id == R.id.menu_via_points) {
            if (viaLauncher != null) {
                viaLauncher.launch(new Intent(this, ViaActivity.class));
            }
        } else if (id == R.id.menu_show_route) {
            Route route = RouteRepository.getInstance2().getRoute();
            if (route != null) {
                showPlaceInfo(route.destination);
                fitCameraToPlaces(RouteRepository.getInstance2().loadRouteLatLons());
            }
        } else if (id == R.id.menu_map_my_location) {
            if (googleMap != null) {
                // This flag is toggled in memory and drives the high-winds layer and its
                // preference. The layer is only refreshed when it is being turned on.
                highWindsAlongRoute = !highWindsAlongRoute;
                item.setChecked(highWindsAlongRoute);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                GpsUtils.getAppPreferences(this).edit().putBoolean("PREFS_HIGH_WINDS_ALONG_THE_ROUTE2", highWindsAlongRoute).apply();
                this.mapFragment.setHighWindsLayerVisible(highWindsAlongRoute);
                if(highWindsAlongRoute) {
                    this.mapFragment.refreshHighWinds(true);
                }
            }

        } else if (id == R.id.action_new_route) {
            // The destination search of the route_to shortcut; its result is routed from here.
            new MainActionRunnable(this, 0).run();
        } else if (id == R.id.action_trip_settings) {
            startActivity(new Intent(this, SettingsActivity.class).putExtra(getPackageName() + ".prefs", "pref_header_route"));
        } else if (id == R.id.menu_help_tour) {
            closeInfocard();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.tour_message);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener3(this, 3));
            AlertDialog dialog = builder.create();
            GpsUtils.showDialog(dialog);
        } else if (id == R.id.action_help) {
            toolbar.showOverflowMenu();
        } else if (id == R.id.menu_exit) {
            closeInfocard();

            // If we have a route, show a confirmation dialog. Otherwise, close the activity without dialog.
            RouteRepository repository = RouteRepository.getInstance2();
            // A confirmation dialog is shown only when a route exists. It cannot be dismissed by
            // back or by touching outside it; without a route the activity finishes directly.
            if (repository.hasRoute()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.stop_navigation_title);
                builder.setMessage(R.string.stop_navigation_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.finish, new DialogClickListener3(this, 4));
                builder.setNegativeButton(android.R.string.cancel, null);

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                GpsUtils.showDialog(dialog);
            } else {
                finish();
            }
        }

        // Every branch except the day/night toggle ends by closing the drawer.
        drawerLayout.closeDrawers();
    }

    public final void showBannerIfHidden() {
        // Avoids touching views once the activity is finishing or destroyed.
        if (!GpsUtils.isActivityGone(this)) {
            View bannerView = this.bannerView;
            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Обрабатывает сохранённый результат дочерней активити. Если результат обработан,
     * сохранённый bundle очищается.
     */
    public final void processPendingActivityResult() {
        // The request and result codes come from the saved bundle, not from a live callback. This
        // is what lets processing be deferred and repeated.
        int requestCode;
        int resultCode;
        Intent data;
        // Starts true: a result counts as consumed unless a branch explicitly asks to keep it.
        boolean navigationBundle = true;

        // Nothing is processed, and the saved result is kept, while the activity is finishing or
        // destroyed.
        if(!GpsUtils.isActivityGone(this)) {
            Bundle bundle = activityResultBundle;
            if(bundle != null) {
                requestCode = bundle.getInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE");
                resultCode = activityResultBundle.getInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE");
                data = (Intent)GpsUtils.getParcelableFromBundle(activityResultBundle, "BUNDLE_ACTIVITYRESULT_DATA", Intent.class);

                switch(requestCode){
                    case 243: {
                        // Only the first recognised phrase is searched. Empty results or an empty
                        // first phrase are treated as handled without opening search.
                        if(resultCode == RESULT_OK && data != null) {
                            ArrayList<String> voiceResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                            if(voiceResults != null && !voiceResults.isEmpty()) {
                                String searchHint = voiceResults.get(0);
                                if(!TextUtils.isEmpty(searchHint)) {
                                    // Открываем поисковое активити:
                                    Intent voiceResultIntent = new Intent(this, SearchActivity.class)
                                            .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_HINT", searchHint);
                                    GoogleMap map = googleMap;
                                    if(map != null) {
                                        // The search is launched through this launcher field. If
                                        // it is null, nothing opens, yet the result is still
                                        // cleared.
                                        ActivityResultLauncher searchLauncher = this.searchLauncher;
                                        if(searchLauncher != null) {
                                            // The map camera centre is passed as the search
                                            // origin. This is why a missing map defers the result
                                            // instead of dropping it.
                                            LatLng cameraTarget = map.getCameraPosition().target;
                                            voiceResultIntent.putExtra(
                                                    "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LAT",
                                                    cameraTarget.latitude)
                                                    .putExtra(
                                                            "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LON",
                                                            cameraTarget.longitude);
                                            searchLauncher.launch(voiceResultIntent);
                                        }
                                    } else {
                                        // Карта ещё не готова: результат остаётся до следующей попытки.
                                        navigationBundle = false;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 254: {
                        if(resultCode == RESULT_OK && data != null) {
                            if(data.hasExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_destination")) {
                                GeoPlace destination = (GeoPlace)GpsUtils.getParcelableExtraTyped(data,
                                        "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_destination",
                                        GeoPlace.class);
                                if(destination != null) {
                                    // Проверяем наличие начальной точки маршрута:
                                    GeoPlace sourceLocation = (GeoPlace)GpsUtils.getParcelableExtraTyped(data,
                                            "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_start",
                                            GeoPlace.class);
                                    // Проверяем транзитные точки маршрута:
                                    GeoPlace[] transferLocations = null;
                                    if(data.hasExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list")) {
                                        List<GeoPlace> additionalLocationsList = GpsUtils.getParcelableListExtra(data,
                                                "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list",
                                                GeoPlace.class);
                                        if(additionalLocationsList != null) {
                                            // The waypoint array is sized to the list. An absent
                                            // extra or a null list passes null, not an empty
                                            // array.
                                            transferLocations = new GeoPlace[additionalLocationsList.size()];
                                            additionalLocationsList.toArray(transferLocations);
                                        }
                                    }
                                    // A start point from the itinerary is used only when the
                                    // show-start preference is on. Otherwise the route starts at
                                    // the current location and the start is ignored.
                                    if(sourceLocation != null && SettingsPrefs.isRouteShowStart(this)) {
                                        // Строим маршрут из заданной начальной точки.
                                        startRouteWithTolls(sourceLocation, destination, transferLocations, null);
                                    } else {
                                        // Строим маршрут из текущего местоположения.
                                        startRouteFromCurrentLocation(destination, transferLocations, null);
                                    }
                                }
                            } else if(data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                                // Обработано дополнительное поисковое активити:
                                navigationBundle = handleSearchResult(data);
                            }
                        }
                        break;
                    }
                    case 272: {
                        if(resultCode == RESULT_OK && data != null
                                && data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                            // The extra is written into the result data before handing it on, so
                            // handleSearchResult can tell this request apart from the plain search
                            // requests that share the same extra.
                            data.putExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", 272);
                            navigationBundle = handleSearchResult(data);
                            // The break sits inside the if on purpose. When the result is not OK,
                            // the data is null, or the search extra is absent, control falls
                            // through into the next case and that case's checks run on the same
                            // data.
                            break;
                        }
                        // Иначе обрабатывается так же, как результат поиска:
                    }
                    // This case also receives fall-through from the previous case. Both the
                    // single-result and the from/to branches must tolerate data that was
                    // originally returned for that other request.
                    case 244: {
                        if(resultCode == RESULT_OK && data != null) {
                            if(data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                                // Обработано базовое поисковое активити:
                                navigationBundle = handleSearchResult(data);
                            } else if(data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FROM_TO_RESULT")) {
                                // SearchActivity требует маршрут от начальной позиции до конечной позиции.
                                Bundle r = data.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FROM_TO_RESULT");
                                GeoPlace startLocation;
                                GeoPlace targetLocation;
                                if(r != null) {
                                    startLocation = (GeoPlace)GpsUtils.getParcelableFromBundle(r, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_FROM_RESULT", GeoPlace.class);
                                    targetLocation = (GeoPlace)GpsUtils.getParcelableFromBundle(r, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_TO_RESULT", GeoPlace.class);
                                } else {
                                    targetLocation = null;
                                    startLocation = null;
                                }
                                // All four view objects must exist before a route is started. If
                                // any is missing, the parsed places are not used now and the whole
                                // saved result is kept for a later call.
                                if(screenSize != null && googleMap != null && startMarker != null && destinationMarker != null) {
                                    if(startLocation != null && targetLocation != null) {
                                        // Строительство маршрута:
                                        Route.Builder builder = new Route.Builder();
                                        builder.startPosition = startLocation;
                                        builder.endPosition = targetLocation;
                                        // The start point is a place picked in search, not the
                                        // device position, so it is marked to be kept as given.
                                        builder.preserveStart = true;
                                        builder.setType(RoutePreferencesFragment.getRouteType(this));
                                        builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
                                        builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                                        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                                        builder.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
                                        builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
                                        builder.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
                                        builder.dropAvoidPoints = SettingsPrefs.isDropAvoid(this);
                                        builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                        builder.maxSpeed = GpsUtils.getClockOffset(this);
                                        Route newRoute = builder.build();
                                        // Строительство транспортного средства для планирования маршрута:
                                        Vehicle vehicle;
                                        // Route types 1, 2 and 21 use the default vehicle of type
                                        // 0. Every other type uses the vehicle stored in
                                        // preferences.
                                        if((newRoute.type == 1) || (newRoute.type == 2) || (newRoute.type == 21)) {
                                            vehicle = Vehicle.forDefaultType(0);
                                        } else {
                                            vehicle = VehiclePrefsFragment.readVehicle(this);
                                        }
                                        // Закрываем инфокарточку:
                                        closeInfocard();
                                        // This order clears the old route's UI and data before the
                                        // progress dialog and the service request. The new route's
                                        // callbacks then start from an empty repository and a
                                        // reset panel.
                                        applyNavigationMode(false, false);
                                        // Очищаем данные предыдущего маршрута:
                                        RouteRepository.getInstance2().clearRouteData();
                                        drawMainRoute(null, null, true);
                                        // Возвращаем панель маршрута в начальное состояние:
                                        navPanelFragment.resetViews();
                                        updateMenuVisibility();
                                        clearInfoCard();
                                        scheduleEntranceSurvey(null);
                                        // The dialog is set up as non-cancelable by touch outside.
                                        // Cancelling then goes only through the listener, whose
                                        // mode argument differs per request (2 here, 0 and 1 in
                                        // the other cases).
                                        progressDialog = InfoDialog.showInfoDialog(this,
                                                getString(2132018897),
                                                new MainCancelListener(this, 2));
                                        if(progressDialog != null) {
                                            progressDialog.setCanceledOnTouchOutside(false);
                                        }
                                        // Запуск службы для создания маршрута:
                                        RouteJobIntentService.enqueueRoute(this,
                                                newRoute,
                                                vehicle,
                                                null,
                                                null,
                                                0,
                                                null);
                                    }
                                } else {
                                    // Карта ещё не готова: результат остаётся до следующей попытки.
                                    navigationBundle = false;
                                }
                            }
                        }
                        break;
                    }
                    case 248: {
                        if(resultCode == RESULT_OK && data != null) {
                            // The flag starts false for this request and each exit path sets it
                            // back to true. The one path that leaves it false is a non-empty field
                            // while the map is still null, so that result is retried later.
                            navigationBundle = false;
                            try {
                                Uri contactData = data.getData();
                                if(contactData != null) {
                                    Cursor cursor = null;
                                    try {
                                        String[] fields = new String[]{"data1"};
                                        cursor = getContentResolver().query(contactData, fields, null, null, null);
                                        if(cursor != null) {
                                            String number;
                                            if(GpsUtils.moveToFirstSafely(cursor)) {
                                                // Only the first row of the "data1" column is read.
                                                // Extra rows are ignored, and an empty cursor is
                                                // treated the same as an empty value.
                                                number = cursor.getString(cursor.getColumnIndex("data1"));
                                            } else {
                                                number = null;
                                            }
                                            if(!TextUtils.isEmpty(number)) {
                                                GoogleMap map = googleMap;
                                                if(map != null) {
                                                    // Пытаемся разобрать координаты перед тем, как искать в GeoCoder:
                                                    Pattern coordinatesRegex = Pattern.compile("^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))\\s*$", Pattern.DOTALL);
                                                    Matcher matcher = coordinatesRegex.matcher(number);
                                                    if(matcher.matches()) {
                                                        // Нашли строку с координатами:
                                                        try {
                                                            String latitudeString = matcher.group(1);
                                                            // The regex always captures both groups on a match.
                                                            // These checks only turn an unexpected null into the
                                                            // NullPointerException caught below, which drops the
                                                            // input without geocoding it.
                                                            Objects.requireNonNull(latitudeString);
                                                            double latitude = Double.parseDouble(latitudeString);

                                                            String longitudeString = matcher.group(2);
                                                            Objects.requireNonNull(longitudeString);
                                                            double longitude = Double.parseDouble(longitudeString);

                                                            onMapPicked(new LatLng(latitude, longitude));
                                                        } catch(NumberFormatException | NullPointerException x) {
                                                            // Некорректные координаты игнорируются.
                                                        }
                                                    } else {
                                                        // Обычная поисковая строка:
                                                        GeocoderJobIntentService.startGeocode(this, number, 10, 248L, false, false);
                                                    }
                                                    // This is reached after either a coordinate pick or
                                                    // a geocode request, so the contact result is
                                                    // consumed whichever way the text was read.
                                                    navigationBundle = true;
                                                }
                                            } else {
                                                // Строка не найдена:
                                                navigationBundle = true;
                                            }
                                        } else {
                                            // В содержимом не нашли указанные поля:
                                            navigationBundle = true;
                                        }
                                    } finally {
                                        // The cursor is closed on every path out of the query,
                                        // including a failed parse and the
                                        // IllegalArgumentException caught below.
                                        if(cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                } else {
                                    // URI отсутствует:
                                    navigationBundle = true;
                                }
                            } catch(IllegalArgumentException x) {
                                // Ошибка запроса к контенту: результат считается обработанным.
                                navigationBundle = true;
                            }
                        }
                        break;
                    }
                    case 251: {
                        if(resultCode == RESULT_OK && data != null) {
                            // Закрываем инфокарточку в любом случае:
                            closeInfocard();
                            if(data.hasExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination")) {
                                // Указан новый пункт назначения.
                                GeoPlace destination = (GeoPlace)GpsUtils.getParcelableExtraTyped(data, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", GeoPlace.class);
                                if(destination != null) {
                                    GeoPlace sourceLocation = (GeoPlace)GpsUtils.getParcelableExtraTyped(data, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_start", GeoPlace.class);

                                    // Транзитные точки маршрута:
                                    GeoPlace[] waypoints = null;
                                    if(data.hasExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_list")) {
                                        List<GeoPlace> waypointsList = GpsUtils.getParcelableListExtra(data, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_list", GeoPlace.class);
                                        if(waypointsList != null) {
                                            waypoints = new GeoPlace[waypointsList.size()];
                                            waypointsList.toArray(waypoints);
                                        }
                                    }

                                    Route currentRoute = RouteRepository.getInstance2().getRoute();
                                    if(currentRoute != null) {
                                        // Переносим список из текущего маршрута:
                                        int avoidCount = currentRoute.avoid.size();
                                        GeoPlace[] avoidAreas = null;
                                        if(avoidCount > 0) {
                                            List<GeoPlace> tmp = Collections.unmodifiableList(currentRoute.avoid);
                                            avoidAreas = new GeoPlace[tmp.size()];
                                            tmp.toArray(avoidAreas);
                                        }

                                        if(sourceLocation != null) {
                                            // A start whose name equals this marker string goes to
                                            // the no-tolls start path. Any other named start goes
                                            // to the tolls path.
                                            if("!@YOUR_PREVIOUS_START_LOCATION@!".equals(sourceLocation.tag)) {
                                                // Начальная точка - предыдущее начало маршрута.
                                                startRouteWithoutTolls(sourceLocation, destination, waypoints, avoidAreas);
                                            } else {
                                                // Строим маршрут из заданной точки.
                                                startRouteWithTolls(sourceLocation, destination, waypoints, avoidAreas);
                                            }
                                        } else {
                                            // Строим маршрут из текущего местоположения.
                                            startRouteFromCurrentLocation(destination, waypoints, avoidAreas);
                                        }
                                    } else {
                                        // Текущего маршрута нет.
                                        if(sourceLocation != null) {
                                            if("!@YOUR_PREVIOUS_START_LOCATION@!".equals(sourceLocation.tag)) {
                                                // Начальная точка - предыдущее начало маршрута.
                                                startRouteWithoutTolls(sourceLocation, destination, waypoints, null);
                                            } else {
                                                // Строим маршрут из заданной точки.
                                                startRouteWithTolls(sourceLocation, destination, waypoints, null);
                                            }
                                        } else {
                                            // Строим маршрут из текущего местоположения.
                                            startRouteFromCurrentLocation(destination, waypoints, null);
                                        }
                                    }
                                }
                            } else if(data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                                // Обработано дополнительное поисковое активити:
                                navigationBundle = handleSearchResult(data);
                            }
                        }
                        break;
                    }
                    case 246: {
                        if(resultCode == RESULT_OK && data != null) {
                            if(data.hasExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_route_details_result")) {
                                int pointIndex = data.getIntExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_route_details_result", -1);
                                // A missing extra value gives -1. A point that cannot be found is
                                // ignored, and the result is still treated as handled.
                                Placemark routePoint = RouteRepository.getInstance2().findPoint(pointIndex, false);
                                if(routePoint != null) {
                                    MapItem mapItem = markerCacheHelper.findMapItem(routePoint);
                                    if(mapItem != null) {
                                        handleMarkerClick(mapItem.marker);
                                    }
                                }
                            } else if(data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                                // Navigation mode is switched off before the search result is
                                // applied.
                                applyNavigationMode(false, false);
                                navigationBundle = handleSearchResult(data);
                            }
                        }
                        break;
                    }
                    case 250: {
                        if(resultCode == RESULT_OK && data != null
                                && data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                            Bundle r = data.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
                            GeoPlace targetLocation;
                            if(r != null) {
                                targetLocation = (GeoPlace)GpsUtils.getParcelableFromBundle(r, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
                            } else {
                                targetLocation = null;
                            }
                            Location location = Application.getLastLocation();
                            // Unlike the from/to case, this one also needs a last known location,
                            // because the route starts from it. Without one, the result stays
                            // pending.
                            if(screenSize != null && googleMap != null && startMarker != null && destinationMarker != null && location != null) {
                                if(targetLocation != null) {
                                    // Строительство маршрута из текущего местоположения:
                                    Route.Builder builder = new Route.Builder();
                                    builder.startPosition = new GeoPlace.Builder(location).build();
                                    builder.endPosition = targetLocation;
                                    builder.setType(RoutePreferencesFragment.getRouteType(this));
                                    builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
                                    builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                                    builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                                    builder.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
                                    builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
                                    builder.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
                                    builder.dropAvoidPoints = SettingsPrefs.isDropAvoid(this);
                                    builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                    builder.maxSpeed = GpsUtils.getClockOffset(this);
                                    Route newRoute = builder.build();
                                    // Строительство транспортного средства для планирования маршрута:
                                    Vehicle vehicle;
                                    if((newRoute.type == 1) || (newRoute.type == 2) || (newRoute.type == 21)) {
                                        vehicle = Vehicle.forDefaultType(0);
                                    } else {
                                        vehicle = VehiclePrefsFragment.readVehicle(this);
                                    }
                                    // Закрываем инфокарточку:
                                    closeInfocard();
                                    applyNavigationMode(false, false);
                                    // Очищаем данные предыдущего маршрута:
                                    RouteRepository.getInstance2().clearRouteData();
                                    drawMainRoute(null, null, true);
                                    // Возвращаем панель маршрута в начальное состояние:
                                    navPanelFragment.resetViews();
                                    updateMenuVisibility();
                                    clearInfoCard();
                                    scheduleEntranceSurvey(null);
                                    progressDialog = InfoDialog.showInfoDialog(this,
                                            getString(2132018897),
                                            new MainCancelListener(this, 0));
                                    if(progressDialog != null) {
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }
                                    // Запуск службы для создания маршрута:
                                    RouteJobIntentService.enqueueRoute(this,
                                            newRoute,
                                            vehicle,
                                            location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
                                            location.hasBearing() ? Float.valueOf(location.getBearing()) : null,
                                            0,
                                            null);
                                }
                            } else {
                                // Карта или местоположение ещё не готовы: результат остаётся до следующей попытки.
                                navigationBundle = false;
                            }
                        }
                        break;
                    }
                    case 273: {
                        if(resultCode == RESULT_OK && data != null
                                && data.hasExtra("com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle")) {
                            Bundle entrancesBundle = data.getBundleExtra("com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle");
                            Location location = Application.getLastLocation();
                            if(screenSize != null && googleMap != null && startMarker != null && destinationMarker != null && location != null) {
                                if(entrancesBundle != null) {
                                    Route origRoute = (Route)GpsUtils.getParcelableFromBundle(entrancesBundle,
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                                            Route.class);
                                    Vehicle origVehicle = (Vehicle)GpsUtils.getParcelableFromBundle(entrancesBundle,
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_vehicle",
                                            Vehicle.class);
                                    // The route and vehicle are rebuilt from the values saved in
                                    // the bundle. Only the start moves to the current location;
                                    // all other options keep their original values.
                                    if(origRoute != null && origVehicle != null) {
                                        // Повторяем исходный маршрут из текущего местоположения:
                                        Route.Builder builder = new Route.Builder(origRoute);
                                        builder.startPosition = new GeoPlace.Builder(location).build();
                                        Route newRoute = builder.build();
                                        // Закрываем инфокарточку:
                                        closeInfocard();
                                        applyNavigationMode(false, false);
                                        // Очищаем данные предыдущего маршрута:
                                        RouteRepository.getInstance2().clearRouteData();
                                        drawMainRoute(null, null, true);
                                        // Возвращаем панель маршрута в начальное состояние:
                                        navPanelFragment.resetViews();
                                        updateMenuVisibility();
                                        clearInfoCard();
                                        scheduleEntranceSurvey(null);
                                        progressDialog = InfoDialog.showInfoDialog(this,
                                                getString(2132018897),
                                                new MainCancelListener(this, 1));
                                        if(progressDialog != null) {
                                            progressDialog.setCanceledOnTouchOutside(false);
                                        }
                                        Float speed = location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null;
                                        Float bearing = location.hasBearing() ? Float.valueOf(location.getBearing())
                                                : null;
                                        int routeMode = 0;
                                        if(SettingsPrefs.isUseEntrances(this)) {
                                            // Routing mode 9 is used only when the entrance
                                            // routing preference is on. Otherwise the default mode
                                            // 0 is sent, as in the other cases.
                                            routeMode = 9;
                                        }
                                        // Запуск службы для создания маршрута:
                                        RouteJobIntentService.enqueueRoute(this, newRoute, origVehicle, speed, bearing, routeMode, null);
                                    }
                                }
                            } else {
                                // Карта или местоположение ещё не готовы: результат остаётся до следующей попытки.
                                navigationBundle = false;
                            }
                        }
                        break;
                    }
                    // An unknown request code still clears the saved result, so it is never
                    // retried.
                    default: {
                        // Другие запросы: результат считается обработанным.
                        break;
                    }
                }

                // Очищение обработанного результата:
                if(navigationBundle) {
                    // Clearing only when the flag is true is what keeps a result pending. Any
                    // branch that sets the flag to false leaves the saved bundle in place so a
                    // later call can retry it once the map, markers or last location exist. A
                    // branch that never touches the flag counts as handled, even if it did
                    // nothing.
                    activityResultBundle.clear();
                    activityResultBundle = null;
                }
            }
        }
    }

    /**
     * Обрабатывает действие входящего intent. Для известных действий планирует их выполнение,
     * сбрасывает действие и данные intent и возвращает null; иначе возвращает данные intent.
     */
    public final Uri handleDeepLinkAction(Intent intent) {
        // A null or empty action skips the switch and returns the intent data unchanged.
        String dataAction = intent.getAction();
        if(dataAction != null && !TextUtils.isEmpty(dataAction)) {
            switch(dataAction) {
                case "com.albetia.smarttruckroute4.au.route_to": {
                    // The delays are 1500 ms for route_to and 3500 ms for help and support.
                    // Without a handler nothing is scheduled, but the action is still cleared and
                    // null is returned.
                    long delay = 1500;
                    if(handler != null) {
                        Runnable routeToRunnable = new MainActionRunnable(this, 0);
                        handler.postDelayed(routeToRunnable, delay);
                    }
                    // Чтобы избежать повторения, действие должно быть сброшено:
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                }
                case "com.albetia.smarttruckroute4.au.help": {
                    long delay = 3500;
                    if(handler != null) {
                        Runnable routeToRunnable = new MainActionRunnable(this, 2);
                        handler.postDelayed(routeToRunnable, delay);
                    }
                    // Для предотвращения повторения действие должно быть сброшено:
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                }
                case "com.albetia.smarttruckroute4.au.support": {
                    long delay = 3500;
                    if(handler != null) {
                        Runnable routeToRunnable = new MainActionRunnable(this, 1);
                        handler.postDelayed(routeToRunnable, delay);
                    }
                    // Для предотвращения повторения действие должно быть сброшено:
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                }
                default:
                    // Прочие действия обрабатываются по данным intent.
                    break;
            }
        }

        // Unknown actions leave the intent untouched and hand its data to the caller.
        return intent.getData();
    }

    public final boolean handleSearchResult(Intent intent) {

        // Result code 272 marks the infocard as opened from the route tab, not from plain search.
        boolean switchToRouteTab = intent.getIntExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", -1) == 272;

        Bundle searchBundle = intent.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
        GeoPlace searchPlace = null;
        PlaceRecord place = null;
        PoiAmenities details = null;
        if (searchBundle != null) {
            searchPlace = GpsUtils.getParcelableFromBundle(searchBundle, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
            place = GpsUtils.getParcelableFromBundle(searchBundle, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT", PlaceRecord.class);
            details = GpsUtils.getParcelableFromBundle(searchBundle, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT", PoiAmenities.class);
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

        // Marker placement and camera moves happen only when not navigating. Otherwise
        // the method returns true without touching the map.
        if (!Application.isNavigating()) {
            setMapPanelHidden(false);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            // Padding goes on the longer side. In landscape the left edge is padded by the full
            // screen width; in portrait the top edge is padded by the full screen height.
            if (screenSize.x > screenSize.y) {
                setMapPadding(screenSize.x, 0, 0, 0);
            } else {
                setMapPadding(0, screenSize.y, 0, 0);
            }

            GpsUtils.fadeOut(mapOverlayView);

            infoCardView.setVisibility(View.GONE);

            if (searchPlace != null) {

                LatLon searchLatLon = searchPlace.coordinates;

                LatLng position = GpsUtils.toLatLng(searchLatLon);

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
                        int markerSize = mapFragment.iconSizeForZoom((googleMap.getCameraPosition()).zoom);

                        if ((iconRes == 2131231208)
                                || (iconRes == 2131231207)) {
                            // Survey-status icons are drawn half again as large. For example, a
                            // zoom size of 40 becomes Math.round(60.0) = 60.
                            markerSize = Math.round(markerSize * 1.5f);
                        }

                        destinationMarker.setIcon(GpsUtils.getMarkerIcon(this, iconRes, markerSize, markerSize, null));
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

                GpsUtils.moveCamera(googleMap, searchLatLon.latitude, searchLatLon.longitude, 0.0f, 0.0f, -2.00f, true, true);
                if (!infocardFragment.isVisible()) {
                    // Committing can throw IllegalStateException once the activity state is saved.
                    // The exception is swallowed, so the infocard is simply not shown and the
                    // method still returns true.
                    try {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                        fragmentTransaction.show(infocardFragment);
                        fragmentTransaction.commit();
                    } catch (IllegalStateException e) {
                    }
                }
                return true;
            }
        }
        // True is returned even when the search bundle held no GeoPlace, so nothing was placed.
        return true;
    }

    public final void requestLocationPermission2() {


        // The permission is requested at most once per activity instance. The flag is set before
        // the request, so a denial does not trigger a second prompt.
        if (!locationPermissionRequested
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {

            locationPermissionRequested = true;
            ActivityCompat.requestPermissions(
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
        GpsUtils.setOrientationLock(this, true);

        Route.Builder builder = new Route.Builder();
        builder.origin = startPlace;
        builder.destination = destinationPlace;
        builder.type(RoutePreferencesFragment.getRouteType(this));
        builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
        builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
        builder.avoidWeightStations = SettingsPrefs.isAvoidWeighStations(this);
        builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
        builder.hideExtraInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
        builder.dropAvoidances = SettingsPrefs.isDropAvoid(this);
        builder.calcAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
        builder.timezoneOffset = GpsUtils.getClockOffset(this);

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

        GpsUtils.setOrientationLock(this, true);


        Route.Builder builder = new Route.Builder();
        builder.origin = startPlace;
        builder.destination = destinationPlace;
        builder.type(RoutePreferencesFragment.getRouteType(this));
        builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
        builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
        builder.avoidWeightStations = SettingsPrefs.isAvoidWeighStations(this);
        builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
        builder.hideExtraInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
        builder.dropAvoidances = SettingsPrefs.isDropAvoid(this);
        builder.calcAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
        builder.timezoneOffset = GpsUtils.getClockOffset(this);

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
        if (AppCompatDelegate.getDefaultNightMode() != (isNightMode ? 2 : 1)) {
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
            if ((navigating)
                    && GpsUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_POIS", true)) {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, isNightMode ? R.raw.map_style_night_poi : R.raw.map_style_day_poi));
            } else {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, isNightMode ? R.raw.map_style_night_base : R.raw.map_style_day_base));
            }
        }

        // While navigating, the status bar color is the same in day and night.
        if (Application.isNavigating()) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.TextColorWhite));
        } else {
            getWindow().setStatusBarColor(isNightMode ? ContextCompat.getColor(this, R.color.TextColorWhite) : this.defaultStatusBarColor);
        }

        // -1 is opaque white (0xFFFFFFFF) and -16777216 is opaque black (0xFF000000). The scale
        // bar is white at night or while the camera moves.
        this.mapScaleView.setColor((isNightMode || this.satellite_enabled) ? -1 : -16777216);
        this.mapScaleView.invalidate();
    }

    public final void setMapPanelHidden(boolean hidden) {
        // This does nothing until the map exists, and nothing while a map-picking mode other than
        // 0 is active.
        if (googleMap != null && mapPickingMode == 0) {
            isInFollowMode = hidden;
            // The bottom sheet also stays hidden whenever location is disabled, even when hidden
            // is false.
            bottomSheetView.setVisibility((hidden || GpsUtils.isLocationDisabled(this)) ? View.GONE : View.VISIBLE);
            if (isInFollowMode) {
                closeInfocard();
                if (trackingLocation) {
                    Location location = Application.getLastLocation();
                    if (location != null) {
                        GpsUtils.moveCamera(googleMap, location.getLatitude(), location.getLongitude(), 0.0f, 0.0f, autoZoomEnabled ? Float.valueOf(-2.0f) : null, true, true);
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
            isInFollowMode = true;
            bottomSheetView.setVisibility(View.GONE);
            closeInfocard();
            if (trackingLocation) {
                Location location = Application.getLastLocation();
                if (location != null) {
                    boolean autoZoom = autoZoomEnabled;
                    Float zoom = autoZoom ? Float.valueOf(-2.0f) : null;
                    GpsUtils.moveCamera(googleMap, location.getLatitude(), location.getLongitude(), null, null, zoom, true, true);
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
            if (supportActionBar != null && supportActionBar.isShowing()) {
                // The height of a showing action bar is added to the top padding, so the map is
                // never covered by it.
                top += supportActionBar.getHeight();
            }
            this.googleMap.setPadding(left, top, right, bottom);
            if (!(cameraPosition == null)) {
                GpsUtils.moveCamera(this.googleMap, cameraPosition.target.latitude, cameraPosition.target.longitude, cameraPosition.bearing, cameraPosition.tilt, cameraPosition.zoom, true, true);
            }
        }
    }

    public final void startRouteFromCurrentLocation(GeoPlace destinationPlace, GeoPlace[] viaPoints, GeoPlace[] avoidPoints) {

        viaBundle = null;
        itineraryBundle = null;

        Location location = Application.getLastLocation();
        // With no location fix while tracking, the selected marker's position and rotation stand
        // in, with zero speed and the current time.
        if (location == null && trackingLocation && locationMarker != null) {
            location = new Location("gps");
            location.setLatitude(locationMarker.getPosition().latitude);
            location.setLongitude(locationMarker.getPosition().longitude);
            location.setBearing(locationMarker.getRotation());
            location.setSpeed(0.0f);
            location.setTime(System.currentTimeMillis());
        }


        GpsUtils.setOrientationLock(this, true);

        Route.Builder builder = new Route.Builder();
        builder.destination = destinationPlace;
        builder.type(RoutePreferencesFragment.getRouteType(this));
        builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
        builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
        builder.avoidWeightStations = SettingsPrefs.isAvoidWeighStations(this);
        builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
        builder.hideExtraInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
        builder.dropAvoidances = SettingsPrefs.isDropAvoid(this);
        builder.calcAlternateRoute = SettingsPrefs.isShowAlternateRoute(this);
        builder.timezoneOffset = GpsUtils.getClockOffset(this);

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

    public final void applyNavigationMode(boolean navigate, boolean force) {
        // A non-zero map picking mode blocks all mode changes, including forced ones, so the map
        // stays interactive while a point is picked.
        if (this.mapPickingMode != 0) {
            return;
        }
        // On API 33 and later, turning navigation on first asks for the notification permission if
        // it is not granted (0 means granted) and can still be requested. The method then returns
        // without changing mode, so navigation does not start in this call.
        if (Build.VERSION.SDK_INT >= 33 && navigate && !Application.isNavigating() && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS")) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 263);
            return;
        }
        // The mode is applied only when forced or when it actually changes. The visibility updates
        // below still run every time.
        if (force || Application.isNavigating() != navigate) {
            Application.setNavigating(navigate);
            // Clearing the saved zoom and the last event time lets the next camera update start
            // fresh in the new mode.
            GpsUtils.savedZoom = null;
            this.lastEventTime = 0L;
            if (Application.isNavigating()) {
                // Values 8 and 0 are View.GONE and View.VISIBLE. Navigation hides the info card,
                // distance readout and scale bar, and shows the navigation panel instead.
                this.infoCardView.setVisibility(View.GONE);
                this.distanceLabel.setVisibility(View.GONE);
                this.distanceValue.setVisibility(View.GONE);
                this.mapScaleView.setVisibility(View.GONE);
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.hide();
                }
                showNavigationPanel();
            } else {
                this.distanceLabel.setVisibility(View.VISIBLE);
                this.distanceValue.setVisibility(View.VISIBLE);
                ActionBar supportActionBar2 = getSupportActionBar();
                if (supportActionBar2 != null) {
                    supportActionBar2.show();
                }
                setMapPadding(0, 0, 0, 0);
                boolean dimDisplay = GpsUtils.getAppPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
                getWindow().setStatusBarColor(dimDisplay ? ContextCompat.getColor(this, R.color.gray_dark) : this.defaultStatusBarColor);
                this.navigationView.getHeaderView(0).setBackgroundResource(R.drawable.shape_drivedrawer);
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
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                    transaction.hide(this.navPanelFragment);
                    transaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                }
                // Speaking null text is the call made on leaving navigation.
                TextToSpeechService.speakText(this, 0, null);
            }
        }
        LayerConstants messages;
        // The messages panel shows only outside navigation and only with at least one unread
        // message. A missing helper hides it.
        this.bottomPanel.setVisibility((!Application.isNavigating() && (messages = this.mapFragment) != null && messages.getUnreadCount() >= 1) ? View.VISIBLE : View.GONE);
        updateReportBanner();
        this.bottomPanelView.setVisibility((Application.isNavigating() || !this.useZoomControls) ? View.GONE : View.VISIBLE);
        View view = this.alertView;
        // The alert shows only outside navigation, with location enabled and a stored route.
        boolean alertVisible = !Application.isNavigating() && !GpsUtils.isLocationDisabled(this) && RouteRepository.getInstance2().hasRoute();
        view.setVisibility(alertVisible ? View.VISIBLE : View.GONE);
        GpsUtils.updateMarkerIcon(this, this.locationMarker, Application.isNavigating());
        MainServiceConnection mainServiceConnection = this.routeConnection;
        // Outside navigation, a bound route service is taken out of the foreground and its
        // receiver and overlay are removed. The binding itself is kept.
        if (!Application.isNavigating()) {
            if (mainServiceConnection.bound) {
                RouteUpdateBinder routeUpdateBinder = this.routeUpdateBinder;
                int state = RouteUpdateService.DEFAULT_STATE;
                RouteUpdateService routeUpdateService = routeUpdateBinder.service;
                LocalBroadcastManager.getInstance(routeUpdateService).unregisterReceiver(routeUpdateService.updateReceiver);
                if (routeUpdateService.foregroundStarted) {
                    routeUpdateService.stopForeground(true);
                    routeUpdateService.foregroundStarted = false;
                }
                routeUpdateService.removeOverlayView();
            }
            return;
        }
        MainServiceConnection mainServiceConnection2 = this.locationConnection;
        // Camera tracking and the service start need the camera connection to be bound.
        if (mainServiceConnection2.bound) {
            Location location = Application.getLastLocation();
            if (location != null) {
                // A fix without a bearing borrows the marker's rotation, so the camera does not
                // swing to north.
                if (!location.hasBearing() && this.locationMarker != null) {
                    location.setBearing(this.locationMarker.getRotation());
                }
                this.lastUpdateTime = 0L;
                RouteLeg routeLeg = this.navPanelFragment.tripInfo;
                // Near the destination means the current leg has route id 0 and less than 1000
                // remaining in its time units. A missing leg is never near.
                this.nearDestination = routeLeg != null && routeLeg.routeId == 0 && routeLeg.time < 1000.0d;
                if (this.googleMap != null && this.mapFragment != null) {
                    if (routeLeg != null && this.nearDestination) {
                        if (SettingsPrefs.isUseEnhancedAutozoom(this)) {
                            GoogleMap googleMap = this.googleMap;
                            Point point = this.screenSize;
                            if (point != null) {
                                point.x = point.x;
                                point.y = point.y;
                            }
                            // Target framing chooses the second placemark when the leg is within
                            // range, and the first one otherwise.
                            GpsUtils.updateCameraToLocation(googleMap, location, true, this.lastUpdateTime, this.autoZoomEnabled, this.northUpEnabled, AnalyzeJobIntentService.isWithinRange(routeLeg, SettingsPrefs.isUseMetric(this)) ? routeLeg.secondPlacemark : routeLeg.firstPlacemark, this.mapFragment.getScreenOffset().x, this.mapFragment.getScreenOffset().y, isAutoDimAllowed());
                        } else {
                            Point point = this.screenSize;
                            // A screen wider than tall counts as landscape. A null screen size
                            // counts as portrait.
                            GpsUtils.updateCameraForSpeed(this.googleMap, location, true, point != null && point.x > point.y, this.lastUpdateTime, this.autoZoomEnabled, this.autoZoomMoreEnabled, this.autoZoomLessEnabled, this.northUpEnabled, true, isAutoDimAllowed());
                        }
                    } else {
                        Point point = this.screenSize;
                        GpsUtils.updateCameraForSpeed(this.googleMap, location, true, point != null && point.x > point.y, 0L, this.autoZoomEnabled, this.autoZoomMoreEnabled, this.autoZoomLessEnabled, this.northUpEnabled, false, isAutoDimAllowed());
                    }
                }
            }
            // When the route service is already bound, it is put in the foreground and an analysis
            // is queued with the fix, if there is one, before the loader starts.
            if (mainServiceConnection.bound) {
                if (location != null) {
                    RouteUpdateService routeUpdateService2 = this.routeUpdateBinder.service;
                    int state2 = RouteUpdateService.DEFAULT_STATE;
                    routeUpdateService2.startForegroundNotification();
                    AnalyzeJobIntentService.enqueueAnalyze(routeUpdateService2, location);
                }
                this.routeUpdateBinder.start();
                return;
            }
            // Flag 1 is BIND_AUTO_CREATE. The service is created on first bind.
            bindService(new Intent(getApplicationContext(), RouteUpdateService.class), mainServiceConnection, 1);
        }
    }

    public final void clearInfoCard() {
        // Views are not touched once the activity is finishing or destroyed.
        if (GpsUtils.isActivityGone(this)) {
            return;
        }
        this.infoCardView.setVisibility(View.GONE);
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
                color = GpsUtils.getAppPreferences(this).getInt("PREFS_COLOR_ROUTE1_NIGHT_A", ContextCompat.getColor(this, R.color.route_main_night_color_a));
            } catch (ClassCastException e) {
                color = ContextCompat.getColor(this, R.color.route_main_color);
            }
        } else {
            RelativeSizeSpan span = SettingsPrefs.LARGE_SIZE_SPAN;
            try {
                color = GpsUtils.getAppPreferences(this).getInt("PREFS_COLOR_ROUTE1", ContextCompat.getColor(this, R.color.route_main_color));
            } catch (ClassCastException e) {
                color = ContextCompat.getColor(this, R.color.route_main_color);
            }
        }
        this.routeColor = color;
        int altColor;
        if (this.nightMode) {
            RelativeSizeSpan span = SettingsPrefs.LARGE_SIZE_SPAN;
            try {
                altColor = GpsUtils.getAppPreferences(this).getInt("PREFS_COLOR_ALT_ROUTE1_NIGHT", ContextCompat.getColor(this, 2131099784));
            } catch (ClassCastException e) {
                altColor = ContextCompat.getColor(this, 2131099784);
            }
        } else {
            RelativeSizeSpan span = SettingsPrefs.LARGE_SIZE_SPAN;
            try {
                altColor = GpsUtils.getAppPreferences(this).getInt("PREFS_COLOR_ALT_ROUTE1", ContextCompat.getColor(this, 2131099784));
            } catch (ClassCastException e) {
                altColor = ContextCompat.getColor(this, 2131099784);
            }
        }
        this.altRouteColor = altColor;
        boolean spansSupported = SettingsPrefs.isUseLatestMapRenderer(this);
        boolean trafficEnabled = GpsUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
        float scaledWidth = getScaledWidth(this.lastZoom);
        Polyline polyline = this.routePolyline;
        if (polyline != null) {
            int lineColor;
            // While an alternative route is drawn, the main line is shown in the disabled colour.
            if (this.altRoutePolyline == null) {
                lineColor = this.routeColor;
            } else {
                lineColor = ContextCompat.getColor(this, R.color.route_main_disabled);
            }
            polyline.setColor(lineColor);
            this.routePolyline.setPattern(getDashPattern(this.lastZoom, false));
            if (spansSupported) {
                if (trafficEnabled) {
                    // Stamp direction arrows in the route color over the line
                    Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow).copy(Bitmap.Config.ARGB_8888, true);
                    // White pixels (-1) in the arrow are recoloured to the line colour. The copy
                    // is mutable because the decoded resource may not be.
                    GpsUtils.replaceColor(arrowBitmap, -1, lineColor);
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
        if (GpsUtils.isActivityGone(this)) {
            return;
        }
        this.destinationView2.setText(geoPlace.getDisplayName());
        boolean isUseMetric = SettingsPrefs.isUseMetric(this);
        RouteRepository routeRepository = RouteRepository.getInstance2();
        // Placemark 0 of the main route (false) and of the alternative (true). Either may be null.
        Placemark loadPlacemark = routeRepository.loadPlacemark(0, false);
        if (loadPlacemark == null) {
            this.distanceView.setText(null);
            this.distanceView.setVisibility(View.GONE);
            this.destinationView.setText(R.string.label_destination);
        } else {
            // Time includes layover, so 50 min driving plus a 30 min layover shows as 80 min.
            this.distanceView.setText(GpsUtils.formatDurationMinutes(this, loadPlacemark.timeToDest + loadPlacemark.layoverTime, false).toString() + "\n" + GpsUtils.formatDistance(this, loadPlacemark.distToDest, isUseMetric, true, false, new CharacterStyle[0]).toString());
            this.distanceView.setVisibility(View.VISIBLE);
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
            this.previewButton.setVisibility(View.GONE);
        } else {
            String timeText;
            String distanceText;
            // With no main route, the alternative shows its own totals, including layover.
            if (loadPlacemark == null) {
                timeText = GpsUtils.formatDurationMinutes(this, loadPlacemark2.timeToDest + loadPlacemark2.layoverTime, false).toString();
                distanceText = GpsUtils.formatDistance(this, loadPlacemark2.distToDest, isUseMetric, true, false, new CharacterStyle[0]).toString();
            } else {
                // Show the alternative as a signed difference against the main route
                double timeDiff = loadPlacemark2.timeToDest - loadPlacemark.timeToDest;
                double distanceDiff = loadPlacemark2.distToDest - loadPlacemark.distToDest;
                timeText = timeDiff == 0.0d ? GpsUtils.formatDurationMinutes(this, loadPlacemark2.timeToDest, false).toString() : "( " + (timeDiff < 0.0d ? "-" : "+") + ((Object) GpsUtils.formatDurationMinutes(this, Math.abs(timeDiff), false)) + " )";
                if (distanceDiff == 0.0d) {
                    distanceText = GpsUtils.formatDistance(this, loadPlacemark2.distToDest, isUseMetric, true, false, new CharacterStyle[0]).toString();
                } else {
                    distanceText = "( " + (distanceDiff < 0.0d ? "-" : "+") + ((Object) GpsUtils.formatDistance(this, Math.abs(distanceDiff), isUseMetric, true, false)) + " )";
                }
            }
            this.navigationLabel.setText(timeText + "\n" + distanceText);
            this.previewButton.setVisibility(View.VISIBLE);
        }
        // The card stays hidden in navigation and while the info card fragment is showing.
        this.infoCardView.setVisibility((Application.isNavigating() || this.infocardFragment.isVisible()) ? View.GONE : View.VISIBLE);
    }

    // Adds a sign marker for the placemark to the map; returns null when the type has no sign
    public final Marker addSignMarker(MainActivity activity, Placemark placemark) {
        HashMap<String, BitmapDescriptor> cache = markerIconCache;
        int type = placemark.type;
        LatLon location = placemark.location;

        // traffic circles
        if (type == 100 || type == 101) {
            // Without a map there is nowhere to place the marker, so nothing is built.
            if (this.googleMap == null) {
                return null;
            }
            Integer exitDirection = placemark.exitDirection;
            String label;
            if (exitDirection == null) {
                label = null;
            } else {
                try {
                    // The exit direction is used directly as an index into the string array; a
                    // negative value also lands in the catch.
                    label = activity.getResources().getStringArray(2130903056)[exitDirection.intValue()]
                            .toUpperCase(Locale.getDefault());
                } catch (IndexOutOfBoundsException e) {
                    // An exit direction outside the string array falls back to a single generic
                    // label rather than failing the marker.
                    label = activity.getString(2132017812).toUpperCase(Locale.getDefault());
                }
            }
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If the inflater service is unavailable no view can be drawn and the sign is skipped.
            if (layoutInflater == null) {
                return null;
            }
            View view = layoutInflater.inflate(2131624171, new LinearLayout(activity), false);
            ImageView imageView = (ImageView) view.findViewById(2131427858);
            TextView textView = (TextView) view.findViewById(2131427859);
            textView.setText(label);
            // An empty label keys on the bare suffix, so every traffic circle with no exit
            // direction shares one icon per side.
            String key = "";
            if (label == null) {
                // Without a label the gap beside the arrow drawable is removed so the icon does
                // not carry empty padding.
                textView.setCompoundDrawablePadding(0);
            } else {
                key = label;
            }
            // Type 100 puts its arrow to the left of the label and 101 to the right; the key
            // suffix keeps the two sides apart in the cache.
            if (type == 100) {
                key = UiHelpers.concatStrings(key, "_traffic_circle_left_marker");
                imageView.setImageDrawable(GpsUtils.getTintedDrawable(this, 2131231297, null, PorterDuff.Mode.SRC_IN));
                Drawable drawable = GpsUtils.getTintedDrawable(this, 2131231286, null, PorterDuff.Mode.SRC_IN);
                if (drawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            } else {
                key = UiHelpers.concatStrings(key, "_traffic_circle_right_marker");
                imageView.setImageDrawable(GpsUtils.getTintedDrawable(this, 2131231298, null, PorterDuff.Mode.SRC_IN));
                Drawable drawable = GpsUtils.getTintedDrawable(this, 2131231287, null, PorterDuff.Mode.SRC_IN);
                if (drawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
            }
            IconGenerator iconBuilder = new IconGenerator(activity);
            iconBuilder.setBackground(new ColorDrawable(0));
            iconBuilder.setContentView(view);
            // The key is only looked up after the view is built, so a cache hit still pays for
            // inflating and filling the view; only the bitmap rendering is skipped.
            BitmapDescriptor bitmapDescriptor = cache.get(key);
            if (bitmapDescriptor == null) {
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(iconBuilder.makeIcon());
                cache.put(key, bitmapDescriptor);
            }
            // Every sign uses the same options: anchored at bottom centre so the sign's base sits
            // on the point, upright, slightly transparent, fixed in place, and drawn above the
            // lower z layers.
            return this.googleMap.addMarker(new MarkerOptions().position(GpsUtils.toLatLng(location)).icon(bitmapDescriptor).anchor(0.5f, 1.0f).flat(false).alpha(0.9f).draggable(false).zIndex(25.0f).visible(true));
        }

        // exits
        if (type == 5 || type == 32 || type == 33) {
            if (this.googleMap == null) {
                return null;
            }
            String exitName = placemark.exitName;
            // An exit without a name yields no marker, so no empty sign is drawn.
            if (TextUtils.isEmpty(exitName)) {
                return null;
            }
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater == null) {
                return null;
            }
            // The cache key is the exit text with "EXIT" removed and trimmed, plus a kind suffix,
            // so "EXIT 12A" and "12A" share one icon for the same kind.
            String key = exitName.replace("EXIT", "").trim();
            View view = layoutInflater.inflate(2131624170, new LinearLayout(activity), false);
            TextView textView = (TextView) view.findViewById(2131427859);
            textView.setText(key);
            // Only type 32 draws the ramp arrow on the left; types 5 and 33 share the right-hand
            // version and its key.
            if (type == 32) {
                key = UiHelpers.concatStrings(key, "_exit_marker_l");
                Drawable drawable = GpsUtils.getTintedDrawable(this, 2131231286, null, PorterDuff.Mode.SRC_IN);
                if (drawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            } else {
                key = UiHelpers.concatStrings(key, "_exit_marker");
                Drawable drawable = GpsUtils.getTintedDrawable(this, 2131231287, null, PorterDuff.Mode.SRC_IN);
                if (drawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
            }
            IconGenerator iconBuilder = new IconGenerator(activity);
            iconBuilder.setBackground(new ColorDrawable(0));
            iconBuilder.setContentView(view);
            BitmapDescriptor bitmapDescriptor = cache.get(key);
            if (bitmapDescriptor == null) {
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(iconBuilder.makeIcon());
                cache.put(key, bitmapDescriptor);
            }
            return this.googleMap.addMarker(new MarkerOptions().position(GpsUtils.toLatLng(location)).icon(bitmapDescriptor).anchor(0.5f, 1.0f).flat(false).alpha(0.9f).draggable(false).zIndex(25.0f).visible(true));
        }

        // road signs: only some of the kinds carry a road name
        boolean showsName;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 15:
            case 16:
            case 17:
            case 24:
            case 25:
            case 26:
            case 27:
            case 36:
            case 37:
            case 104:
            case 105:
            case 106:
            case 107:
            case 120:
            case 121:
            case 10000:
            case 30000:
            case 240000:
            case 260000:
                showsName = true;
                break;
            case 18:
            case 23:
            case 28:
            case 29:
            case 30:
            case 31:
            case 500:
            case 501:
            case 1000:
            case 280000:
            case 300000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
                showsName = false;
                break;
            // Any type not listed in either group gets no marker at all, before the map or
            // inflater is touched.
            default:
                return null;
        }
        if (this.googleMap == null) {
            return null;
        }
        // Only the kinds in the first group of the switch above look up a road name; the rest
        // always render without text.
        String primary = showsName ? GpsUtils.getPrimaryPart(placemark.roadInfo) : null;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return null;
        }
        View view = layoutInflater.inflate(2131624169, new LinearLayout(activity), false);
        TextView textView = (TextView) view.findViewById(2131427859);
        if (primary != null) {
            // The road shield is scaled to twice the text line height so it fits the label row.
            textView.setText(GpsUtils.buildRoadSigns(this, primary, new CharSequence[]{primary}, placemark, false, Integer.valueOf(textView.getLineHeight() * 2)));
        } else {
            textView.setText(null);
        }
        String key;
        if (primary == null) {
            // A sign without a road name keeps only its arrow, so the padding next to it is
            // dropped.
            textView.setCompoundDrawablePadding(0);
            key = "";
        } else {
            key = primary;
        }

        String suffix;
        int iconRes;
        boolean iconOnRight = false;
        switch (type) {
            case 1:
            case 24:
            case 28:
            case 105:
            case 240000:
                suffix = "_turn_left_marker";
                iconRes = 2131231300;
                break;
            case 2:
            case 25:
            case 29:
            case 120:
                suffix = "_slight_left_marker";
                iconRes = 2131231294;
                break;
            case 3:
            case 26:
            case 30:
            case 104:
            case 260000:
                suffix = "_turn_right_marker";
                iconRes = 2131231302;
                iconOnRight = true;
                break;
            case 4:
            case 27:
            case 31:
            case 121:
                suffix = "_slight_right_marker";
                iconRes = 2131231295;
                iconOnRight = true;
                break;
            case 6:
                suffix = "_merge_marker";
                iconRes = 2131231291;
                break;
            case 36:
                suffix = "_merge_left_marker";
                iconRes = 2131231290;
                break;
            case 37:
                suffix = "_merge_right_marker";
                // Merge right reuses the merge drawable and only moves it to the right side of the
                // text.
                iconRes = 2131231291;
                iconOnRight = true;
                break;
            case 500:
                suffix = "_tunnel_marker";
                iconRes = 2131231299;
                break;
            case 501:
                suffix = "_toll_marker";
                iconRes = 2131231296;
                break;
            case 16:
                suffix = "_ramp_left_marker";
                iconRes = 2131231286;
                break;
            case 17:
                suffix = "_ramp_right_marker";
                iconRes = 2131231287;
                iconOnRight = true;
                break;
            case 1000:
                suffix = "_continue_low_height_marker";
                iconRes = 2131231289;
                break;
            case 10000:
            // Sharp turns keep the arrow on the left whichever way they turn, since iconOnRight
            // stays false here.
            case 280000:
                suffix = "_turn_left_sharp_marker";
                iconRes = 2131231301;
                break;
            case 30000:
            case 300000:
                suffix = "_turn_right_sharp_marker";
                iconRes = 2131231303;
                break;
            case 1003:
                suffix = "_continue_rr_xing_marker";
                iconRes = 2131231293;
                break;
            case 1004:
                suffix = "_continue_narrow_marker";
                iconRes = 2131231292;
                break;
            case 1005:
            case 1007:
                suffix = "_continue_incline_marker";
                iconRes = 2131231288;
                break;
            case 1006:
            case 1008:
                suffix = "_continue_decline_marker";
                iconRes = 2131231285;
                break;
            // Reached only by types that passed the first switch yet have no case here: 7, 15, 18,
            // 23, 106 and 107.
            default:
                // 7, 15, 18, 23, 106 and 107
                suffix = "_continue_marker";
                iconRes = 2131231284;
                break;
        }
        // The key is the road name, or "" when there is none, plus the kind suffix, so e.g.
        // "I-80_turn_left_marker" is rendered once and reused for every later sign with the same
        // name and turn.
        key = UiHelpers.concatStrings(key, suffix);
        Drawable drawable = GpsUtils.getTintedDrawable(this, iconRes, null, PorterDuff.Mode.SRC_IN);
        if (drawable != null) {
            if (iconOnRight) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }
        IconGenerator iconBuilder = new IconGenerator(activity);
        iconBuilder.setBackground(new ColorDrawable(0));
        iconBuilder.setContentView(view);
        BitmapDescriptor bitmapDescriptor = cache.get(key);
        if (bitmapDescriptor == null) {
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(iconBuilder.makeIcon());
            cache.put(key, bitmapDescriptor);
        }
        return this.googleMap.addMarker(new MarkerOptions().position(GpsUtils.toLatLng(location)).icon(bitmapDescriptor).anchor(0.5f, 1.0f).flat(false).alpha(0.9f).draggable(false).zIndex(25.0f).visible(true));
    }

    /**
     * Fits the camera to the route places plus every waypoint marker in the cache, and hides or
     * shows each waypoint's marker on the way. It does nothing unless there are at least two
     * places and the map exists, so a single point never produces a zero-size bounds.
     */
    public final void fitCameraToPlaces(List places) {
        if (places != null && places.size() > 1 && this.googleMap != null) {
            setMapPanelHidden(false);

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            ArrayList latLngs = GpsUtils.toLatLngList(places);
            for (Object latLng : latLngs)
                boundsBuilder.include((LatLng) latLng);

            // Waypoint markers and their linked places are added to the bounds even when their
            // marker ends up hidden, so the framed area always covers them.
            for (MapItem mapItem : this.markerCacheHelper.markers.values()) {
                Placemark placemark = mapItem.asWaypoint();
                if (placemark != null) {
                    boundsBuilder.include(GpsUtils.toLatLng(placemark.position));
                    GeoPlace geoPlace = placemark.geoPlace;
                    if (geoPlace != null)
                        boundsBuilder.include(GpsUtils.toLatLng(geoPlace.position));

                    Marker marker = mapItem.marker;
                    boolean mayShow;

                    // The switch only decides mayShow. A "continue" leaves the marker's visibility
                    // untouched, while a break reaches the show or hide step below.
                    switch (placemark.type) {
                        // left as they are
                        case 9:
                        case 12:
                        case 90000:
                        case 90001:
                            continue;
                        // a non-flat marker is left as it is, a flat one is handled like 500/501
                        case 90002:
                        case 90003:
                        case 90004:
                        case 90005:
                        case 90006:
                        case 90007:
                        case 90008:
                        case 90009:
                        case 90010:
                            // Only a null or non-flat marker skips to the next item here. A flat
                            // marker falls into the 500/501 branch and may end up hidden.
                            if (marker != null && !marker.isFlat())
                                continue;
                            // fall through
                        case 500:
                        case 501:
                            // Items with this icon are left as they are. Any other icon in this
                            // group is hidden.
                            if (mapItem.iconRes == 2131230912)
                                continue;
                            mayShow = false;
                            break;
                        // shown only with compassEnabled and icon 2131230912, else hidden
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
                            mayShow = true;
                            break;
                        // hidden
                        default:
                            mayShow = false;
                    }

                    // A marker is shown only if its type allows it, the compass is enabled, and it
                    // carries this specific icon. Every other item that gets here is hidden.
                    if (mayShow && this.audioEnabled && mapItem.iconRes == 2131230912 && marker != null) {
                        marker.setVisible(true);
                    } else if (marker != null) {
                        marker.setVisible(false);
                    }
                }
            }

            CameraUpdate cameraUpdate;
            // Resetting lastZoom to -1 marks the zoom as unknown before the camera jumps to the
            // new bounds.
            this.lastZoom = -1.0f;
            LatLngBounds build = boundsBuilder.build();
            // The padding is 48 dp turned into pixels, so it looks the same on every screen. For
            // example, a density of 2.75 gives round(132.0) = 132 px.
            int padding = Math.round(getResources().getDisplayMetrics().density * 48.0f);

            // The bounds update without a size throws IllegalStateException when the map has no
            // layout size yet. The fallback passes the display's full width and height instead.
            try {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(build, padding);
            } catch (IllegalStateException unused) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(build, displayMetrics.widthPixels, displayMetrics.heightPixels, padding);
            }
            // If animateCamera fails with IllegalStateException, a follow-up action is posted for
            // one second later. Nothing happens when there is no handler.
            try {
                this.googleMap.animateCamera(cameraUpdate);
            } catch (IllegalStateException unused2) {
                Handler handler = this.handler;
                if (handler != null) {
                    handler.postDelayed(new MainActionRunnable(this, 5), 1000L);
                }
            }
        }
    }

    /**
     * Adds a non-draggable point marker for the given placemark and stores it in the marker cache
     * under the marker's id. It uses googleMap without a null check, so it must only run once the
     * map exists. The marker starts visible only when the street-view destination setting is on.
     */
    public final void addPlaceMarker(Placemark placemark) {
        Marker pointMarker = this.googleMap.addMarker(new MarkerOptions()
                .position(GpsUtils.toLatLng(placemark.position))
                .draggable(false)
                .alpha(0.9f)
                .visible(SettingsPrefs.isStreetViewDestinationEnabled(this))
                .icon(GpsUtils.getMarkerIcon(this, 2131231224, 32, 32, null))
                .anchor(0.5f, -0.1f)
                .zIndex(100.0f)
                .flat(false));
        if (pointMarker != null) {
            MarkerCacheHelper markerCacheHelper = this.markerCacheHelper;
            String id = pointMarker.getId();
            // The cache keeps its own Placemark built from the source's fields, with distToDest
            // passed twice and true as the last argument. Changing the source placemark later does
            // not change this item's fields.
            MapItem mapItem = new MapItem(pointMarker, 2131231224,
                        new Placemark(placemark.targetName, placemark.exitName, placemark.exitOrdinal,
                        placemark.dayMask, placemark.monthMask, placemark.slope, placemark.elevation,
                        placemark.type, placemark.laneInfo, placemark.distToDest, placemark.distToDest,
                        placemark.position, placemark.routeShapeId, placemark.initialHeading, placemark.finalHeading,
                        placemark.geoPlace, placemark.index, placemark.distToNext, placemark.timeToNext,
                        placemark.nextVia, placemark.distToNextVia, placemark.timeToNextVia, placemark.prevVia,
                        placemark.timeZoneId, new Integer[]{placemark.hwyShieldType1, placemark.hwyShieldType2, placemark.hwyShieldType3},
                        new String[]{placemark.hwyShieldRtNum1, placemark.hwyShieldRtNum2, placemark.hwyShieldRtNum3},
                        new String[]{placemark.hwyShieldHeading1, placemark.hwyShieldHeading2, placemark.hwyShieldHeading3},
                        new String[]{placemark.hwyShieldAux1, placemark.hwyShieldAux2, placemark.hwyShieldAux3},
                        placemark.country, placemark.region, placemark.layoverTime, placemark.sharpTurn, true));
            markerCacheHelper.putMarker(id, mapItem);
        }
    }

    /**
     * Sets the side menu items for the current mode. It returns early when the activity is gone.
     * Map-picking mode hides the shortcuts, the fixed items and the route group. Otherwise the
     * visibility follows the shortcut labels, the settings and whether a route exists.
     */
    public final void updateMenuVisibility2() {
        if (!GpsUtils.isActivityGone(this)) {
            Menu menu = this.navigationView.getMenu();
            int[] menuIds2 = {2131427449, 2131427450, 2131427451};
            if (this.mapPickingMode != 0) {
                // In map-picking mode all three shortcut slots are hidden, whatever their labels
                // say.
                for (int i = 0; i < 3; i++) {
                    menu.findItem(menuIds2[i]).setVisible(false);
                }
                showSideMenuItem(this, 2131427434,
                showSideMenuItem(this, 2131427454,
                showSideMenuItem(this, 2131427453,
                showSideMenuItem(this, 2131427448,
                showSideMenuItem(this, 2131427444,
                showSideMenuItem(this, 2131427435,
                        menu.findItem(2131427435),
                        menu, 2131427444), menu, 2131427448), menu, 2131427453), menu, 2131427454), menu, 2131427434),
                        menu, 2131427442).setVisible(false);
                menu.findItem(2131427437).setVisible(false);
                menu.findItem(2131427441).setVisible(false);
                menu.findItem(2131427443).setVisible(false);
                menu.findItem(2131427438).setVisible(false);
                menu.setGroupVisible(2131427439, false);
                return;
            }
            // A shortcut slot is shown only when it has a saved label, and that label becomes its
            // title. An empty or null label hides the slot.
            for (int i = 0; i < 3; i++) {
                int itemId = menuIds2[i];
                String shortcutLabel = SettingsPrefs.getShortcutLabel(this, itemId);
                if (TextUtils.isEmpty(shortcutLabel)) {
                    menu.findItem(itemId).setVisible(false);
                } else {
                    menu.findItem(itemId).setTitle(shortcutLabel).setVisible(true);
                }
            }

            MenuItem findItem = showSideMenuItem(this, 2131427442,
                    showSideMenuItem(this, 2131427434,
                    showSideMenuItem(this, 2131427454,
                    showSideMenuItem(this, 2131427453,
                    showSideMenuItem(this, 2131427448,
                    showSideMenuItem(this, 2131427444,
                    showSideMenuItem(this, 2131427435,
                            menu.findItem(2131427435),
                    menu, 2131427444), menu, 2131427448), menu, 2131427453), menu, 2131427454), menu, 2131427434), menu,
                    2131427442), menu, 2131427437);
            String prefKey = NavigationPreferencesFragment.DEFAULT_SPEED_INTERVAL;
            findItem.setVisible(false);
            showSideMenuItem(this, 2131427443,
                    showSideMenuItem(this, 2131427441,
                            menu.findItem(2131427441),
                    menu, 2131427443), menu, 2131427438).setVisible(SettingsPrefs.isSideMenuItemVisible(this, 2131427438));
            // The route group is shown only while the repository holds a route, and the route-only
            // items are handled only in that case.
            if (!RouteRepository.getInstance2().hasRoute()) {
                menu.setGroupVisible(2131427439, false);
                return;
            }
            menu.setGroupVisible(2131427439, true);
            showSideMenuItem(this, 2131427440,
            showSideMenuItem(this, 2131427456,
            showSideMenuItem(this, 2131427447,
            showSideMenuItem(this, 2131427446,
                    menu.findItem(2131427446),
            menu, 2131427447), menu, 2131427456), menu, 2131427440), menu, 2131427436).setVisible(
                    SettingsPrefs.isSideMenuItemVisible(this, 2131427436));
            // When auto-dim is not allowed and either destination line is empty, the info card is
            // filled from the route's last placemark. Nothing happens if that placemark or its
            // place is null.
            if (!isAutoDimAllowed()) {
                if (!TextUtils.isEmpty(this.destinationView.getText())) {
                    if (!TextUtils.isEmpty(this.destinationView2.getText())) {
                        return;
                    }
                }
                Placemark lastPlacemark = RouteRepository.getInstance2().getLastPlacemark();
                if (lastPlacemark == null || lastPlacemark.geoPlace == null) {
                    return;
                }
                showPlaceInfo(lastPlacemark.geoPlace);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 264 is passed on here. Other results are left to the superclass.
        if (requestCode == 264) {
            handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back is handled in priority order, and each step consumes the press: an open start-side
     * drawer is closed first, then map picking is left, then the navigation panel, compose mode or
     * info card gets it. Only after that does it finally exit, confirming first when a route is
     * loaded.
     */
    @Override
    public final void onBackPressed() {
        // 8388611 is Gravity.START, so this finds the drawer on the start side.
        boolean drawerOpen = this.drawerLayout.isDrawerOpen(8388611);
        if (drawerOpen) {
            this.drawerLayout.closeDrawers();
            return;
        }
        // Leaving map-picking mode clears the picked place and the search text, hides the bottom
        // bar, and restores the menu and map panel. The mode is reset before the menu refresh so
        // that updateMenuVisibility2 shows the normal items.
        if (this.mapPickingMode != 0) {
            this.mapPickedPlace = null;
            this.mapPickingMode = 0;
            this.bottomBarView.setVisibility(View.GONE);
            this.searchField.setText((CharSequence) null);
            updateMenuVisibility2();
            setMapPanelHidden(false);
            applyNavigationMode(false, true);
            return;
        }
        if (Application.isNavigating()) {
            // The navigation panel gets the first chance to use the press. Only if it declines
            // does the activity leave navigation mode.
            if (!this.navPanelFragment.consumeBackPress()) {
                applyNavigationMode(false, false);
            }
        } else if (this.infocardFragment.inComposeMode) {
            this.infocardFragment.confirmDiscardCompose(true);
        } else if (!closeInfocard()) {
            final RelativeSizeSpan largeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
            String prefKey = NavigationPreferencesFragment.DEFAULT_SPEED_INTERVAL;

            // With no route loaded, back exits normally. With a route, a confirmation dialog is
            // shown that can't be dismissed by touching outside it.
            if (!RouteRepository.getInstance2().hasRoute()) {
                super.onBackPressed();
            } else {
                final MaterialAlertDialogBuilder meerkatteBuilder = new MaterialAlertDialogBuilder(this);
                meerkatteBuilder.setTitle(2132018968);
                meerkatteBuilder.setMessage(2132018967);
                meerkatteBuilder.setCancelable(false);
                meerkatteBuilder.setPositiveButton(2132017321, new DialogClickListener3(this, 12));
                meerkatteBuilder.setNegativeButton(android.R.string.cancel, null);

                AlertDialog create = meerkatteBuilder.create();
                create.setCanceledOnTouchOutside(false);
                GpsUtils.showDialog(create);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle is synced again after a configuration change so its state matches the
        // new layout.
        ActionBarDrawerToggle toggle = this.drawerToggle;
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Every Throwable, checked ones included, is passed to rethrow$ and thrown from onCreate
        // unchanged in kind.
        try {
            SplashScreen.installSplashScreen(this);
            super.onCreate(bundle);
            Float savedZoom = GpsUtils.savedZoom;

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
                    builder.append(GpsUtils.getAppVersion(this) + ", " + Build.VERSION.RELEASE + "\n"
                            + GpsUtils.getGmsVersionCode(this) + "\n");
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
                            SharedPreferences preferences = GpsUtils.getAppPreferences(this);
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
                            Executors.newSingleThreadExecutor().execute(new BackgroundTask(this, report, null, 9));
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
            locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityCallback(this, 16));
            cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityCallback(this, 5));
            ttsCheckLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 6));
            speechLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 8));
            searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 9));
            routeDetailsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 10));
            contactPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 11));
            favoritesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 12));
            viaLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 13));
            itinerariesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 14));
            locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityCallback(this, 17));
            cameraLauncher2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 0));
            dialogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 1));
            alertLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 2));
            activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 3));
            settingsLauncher3 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 4));
            favoriteLauncher = favoritesLauncher;
            entrancesLauncher = activityLauncher;
            setContentView(2131623972);
            Handler handler = this.handler;
            // Drops posted work from a handler left over from an earlier onCreate on this instance
            // before replacing it.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            this.handler = new Handler(Looper.getMainLooper());

            // Lazy, locked creation of the shared update component, so concurrent callers get a
            // single instance. The application context is preferred so the component does not hold
            // this activity.
            updateManager = AppUpdateManagerFactory.create(this);
            locationClient = LocationServices.getFusedLocationProviderClient(this);

            Intent intent = getIntent();
            // A crash flag from StreetViewActivity shows a message instead of crash recovery; the
            // two branches never both run.
            if (intent.getBooleanExtra("com.albetia.smarttruckroute4.au.StreetViewActivity.extra.crash", false)) {
                GpsUtils.showToastMessage(this, 0, getString(2132019037));
            } else if (hadCrashTrace) {
                RouteRepository.getInstance().handleCrashRecovery();
            }
            if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.result_open")) {
                pendingResultOpen = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.result_open",
                        false);
                // The extra is removed after being read, so recreating from the same intent does
                // not set the pending search again.
                intent.removeExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.result_open");
            } else {
                pendingResultOpen = false;
            }
            Application application = Application.instance;
            // The repository singleton is created here if absent, using the application instance.
            if (RouteRepository.instance == null) {
                RouteRepository.instance = new RouteRepository(application);
            }
            RelativeSizeSpan smallTextSpan = SettingsPrefs.LARGE_SIZE_SPAN;

            // Each preference falls back to its default when the stored value has another type
            boolean warnPoiEarlier = false;
            try {
                warnPoiEarlier = GpsUtils.getAppPreferences(this).getBoolean("PREFS_WARN_POI_EARLIER", false);
            } catch (ClassCastException e) {}
            // 16093.0 m is used when the user asked to be warned earlier, otherwise 11265.0 m.
            alertRadiusMeters = warnPoiEarlier ? 16093.0 : 11265.0;
            boolean maxVolume = false;
            try {
                maxVolume = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_MAX_VOL", false);
            } catch (ClassCastException e) {}
            this.useMaxVolume = maxVolume;
            fullScreenMode = NavigationPreferencesFragment.isFullscreenNav(this);
            useZoomControls = SettingsPrefs.isUseZoomControls(this);
            boolean autoZoom = true;
            try {
                autoZoom = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM", true);
            } catch (ClassCastException e) {}
            autoZoomEnabled = autoZoom;
            boolean autoZoomMore = false;
            try {
                autoZoomMore = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_MORE", false);
            } catch (ClassCastException e) {}
            autoZoomMoreEnabled = autoZoomMore;
            boolean autoZoomLess = false;
            try {
                autoZoomLess = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_LESS", false);
            } catch (ClassCastException e) {}
            autoZoomLessEnabled = autoZoomLess;
            boolean northUp = false;
            try {
                northUp = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_NORTH_UP", false);
            } catch (ClassCastException e) {}
            northUpEnabled = northUp;
            alertOnDailyBan = SettingsPrefs.isHighWindsAlongRoute(this);
            overnightBanStart = SettingsPrefs.getHighWindsMinSpeedMph(this);
            overnightBanEnd = SettingsPrefs.getWindGustsMinSpeedMph(this);
            boolean googleMapPois = true;
            try {
                googleMapPois = GpsUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS", true);
            } catch (ClassCastException e) {}
            showGoogleMapPois = googleMapPois;
            streetViewAtDestination = SettingsPrefs.isStreetViewDestinationEnabled(this);
            dayNightMode = SettingsPrefs.getDayNightMode(this);
            showHourMarkers = SettingsPrefs.isHourMarkersEnabled(this);
            showDestinationLabel = SettingsPrefs.isShowDestLabel(this);
            showTurnMarkers = SettingsPrefs.isTurnMarkers(this);
            activityReady = true;
            // On the first run of a fresh launch, with no saved state, Google map POIs in map
            // options are switched on.
            if (Application.claimFirstRun() && bundle == null) {
                GpsUtils.getAppPreferences(this).edit().putBoolean("PREFS_MAP_OPTIONS_POIS", true).apply();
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
            defaultStatusBarColor = getWindow().getStatusBarColor();
            markerCacheHelper = new MarkerCacheHelper();
            markerManager = markerCacheHelper;
            // The saved state is ignored after a crash
            if (!hadCrashTrace && bundle != null) {
                this.restoredState = true;
                activityResultBundle = bundle.getBundle("SAVED_STATE_ACTIVITYRESULT_BUNDLE");
                isUserLocated = bundle.getBoolean("SAVED_STATE_ISUSERLOCATED", false);
                viaBundle = bundle.getBundle("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle");
                itineraryBundle = bundle.getBundle("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle");
                hasPendingReports = bundle.getBoolean("SAVED_STATE_HASPENDINGREPORTS", false);
                // When location is disabled, follow mode is forced off and the app-wide navigating
                // flag is cleared, whatever was saved.
                if (GpsUtils.isLocationDisabled(this)) {
                    Application.setNavigating(false);
                    isInFollowMode = false;
                } else {
                    isInFollowMode = bundle.getBoolean("SAVED_STATE_ISINFOLLOWMODE", false);
                }
                mapPickingMode = bundle.getInt("SAVED_STATE_MAPPICKINGMODE", 0);
                mapPickedPlace = (GeoPlace) GpsUtils.getParcelableFromBundle(bundle, "SAVED_STATE_MAPPICKINGGEOPLACE", GeoPlace.class);
                // An open info card and a shown nav panel are exclusive. With the card open, the
                // panel is hidden; otherwise the panel shows only while navigating.
                if (bundle.getBoolean("SAVED_STATE_ISINFOCARDOPENED", false)) {
                    FragmentTransaction infocardTransaction = supportFragmentManager.beginTransaction();
                    infocardTransaction.show(infocardFragment);
                    infocardTransaction.commit();
                    FragmentTransaction navPanelTransaction = supportFragmentManager.beginTransaction();
                    navPanelTransaction.hide(navPanelFragment);
                    navPanelTransaction.commit();
                } else {
                    FragmentTransaction infocardTransaction = supportFragmentManager.beginTransaction();
                    infocardTransaction.hide(infocardFragment);
                    infocardTransaction.commit();
                    if (Application.isNavigating()) {
                        FragmentTransaction navPanelTransaction = supportFragmentManager.beginTransaction();
                        navPanelTransaction.show(navPanelFragment);
                        navPanelTransaction.commit();
                    } else {
                        FragmentTransaction navPanelTransaction = supportFragmentManager.beginTransaction();
                        navPanelTransaction.hide(navPanelFragment);
                        navPanelTransaction.commit();
                    }
                }
            } else {
                this.restoredState = false;
                FragmentTransaction infocardTransaction = supportFragmentManager.beginTransaction();
                infocardTransaction.hide(infocardFragment);
                infocardTransaction.commit();
                FragmentTransaction navPanelTransaction = supportFragmentManager.beginTransaction();
                navPanelTransaction.hide(navPanelFragment);
                navPanelTransaction.commit();
            }

            setSupportActionBar(toolbar = (Toolbar) findViewById(2131428706));
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowTitleEnabled(false);
            }
            toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this, 0));
            TextView titleView = (TextView) toolbar.findViewById(2131428707);
            Integer color = ContextCompat.getColor(this, 2131099761);
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            Drawable drawable = GpsUtils.getTintedDrawable(this, 2131231507, color, mode);
            if (drawable != null) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
            titleView.setOnClickListener(new MainActivityClickListener(this, 0));
            DrawerLayout layout = drawerLayout = (DrawerLayout) findViewById(2131427688);
            ActionBarDrawerToggle toggle = drawerToggle = new ActionBarDrawerToggle(this, layout, toolbar, R.string.menu, R.string.menu);
            drawerLayout.addDrawerListener(toggle);
            drawerToggle.syncState();
            (navigationView = (NavigationView) findViewById(2131428234)).setNavigationItemSelectedListener(this);
            compassView = findViewById(2131428085);
            poiLabel = (TextView) findViewById(2131428084);
            Drawable poiDrawable = GpsUtils.getTintedDrawable(this, 2131231500, ContextCompat.getColor(this, 2131099713), mode);
            if (poiDrawable != null) {
                poiLabel.setCompoundDrawablesWithIntrinsicBounds(poiDrawable, null, null, null);
            }
            bottomPanel = findViewById(2131428080);
            distanceView2 = (TextView) findViewById(2131428079);
            Drawable distanceDrawable = GpsUtils.getTintedDrawable(this, 2131231479, ContextCompat.getColor(this, 2131099775), mode);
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
                    .setCompoundDrawablesWithIntrinsicBounds(GpsUtils.getTintedDrawable(this, 2131231510, null, mode), null, null, null);
            findViewById(2131427496).setOnClickListener(new MainActivityClickListener(this, 2));
            (destinationView2 = (TextView) findViewById(2131427501))
                    .setCompoundDrawablesWithIntrinsicBounds(GpsUtils.getTintedDrawable(this, 2131231442, null, mode), null, null, null);
            findViewById(2131427499).setOnClickListener(new MainActivityClickListener(this, 3));
            distanceView = (TextView) findViewById(2131427500);
            (previewButton = findViewById(2131427497)).setOnClickListener(new MainActivityClickListener(this, 4));
            navigationLabel = (TextView) findViewById(2131427498);
            (infoPanelView = findViewById(2131428639)).setOnClickListener(new MainActivityClickListener(this, 5));
            // 8 is View.GONE and 0 is View.VISIBLE; these panels start hidden.
            infoPanelView.setVisibility(View.GONE);
            streetViewImage = (ImageView) findViewById(2131428640);
            iconImage = streetViewImage;
            (this.bottomSheetView = findViewById(2131428403)).setOnClickListener(new MainActivityClickListener(this, 6));
            this.bottomSheetView.setVisibility(View.GONE);
            (bottomBarView = findViewById(2131428092)).setVisibility(mapPickingMode != 0 ? View.VISIBLE : View.GONE);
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
            if (GpsUtils.isLocationDisabled(this)) {
                alertView.setVisibility(View.GONE);
                bottomSheetView3.setVisibility(View.GONE);
                bottomBarView2.setVisibility(View.VISIBLE);
            }
            if (GpsUtils.isOffline(this) && !Application.isNavigating()) {
                bannerView.setVisibility(View.VISIBLE);
            } else {
                bannerView.setVisibility(View.GONE);
            }
            // Runs after followMode is restored and after all views are looked up, because both
            // calls touch those fields.
            setMapPanelHidden(isInFollowMode);
            applyNavigationMode(Application.isNavigating(), false);

            ActivityResultLauncher launcher = locationPermissionLauncher;
            // Services, the map and background jobs are set up only when not skipped and the
            // permission launcher exists.
            if (!GpsUtils.isActivityGone(this) && launcher != null) {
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
                        int instanceCount = LayerConstants.DEFAULT_VALUE;
                        Bundle arguments = new Bundle();
                        // The built-in compass and zoom buttons are off because the layout
                        // provides its own compass view and zoom handling.
                        arguments.putParcelable("MapOptions",
                                new GoogleMapOptions().compassEnabled(false).rotateGesturesEnabled(true)
                                .scrollGesturesEnabled(true).tiltGesturesEnabled(true).useViewLifecycleInFragment(false)
                                .zOrderOnTop(false).zoomControlsEnabled(false).zoomGesturesEnabled(true));
                        SupportMapFragment newMapFragment = new LayerConstants();
                        newMapFragment.setArguments(arguments);
                        FragmentTransaction mapTransaction = supportFragmentManager.beginTransaction();
                        mapTransaction.replace(2131428078, newMapFragment, null);
                        mapTransaction.commit();
                        existingMapFragment = newMapFragment;
                    }
                    this.mapFragment = (LayerConstants) existingMapFragment;
                    // The bottom panel shows only while not navigating and the map
                    // holds at least one item.
                    bottomPanel.setVisibility(!Application.isNavigating() && this.mapFragment.getItemCount() >= 1 ? View.VISIBLE : View.GONE);
                    updateManager.getAppUpdateInfo().addOnSuccessListener(new ActivityCallback(this, 7));
                    Object poiLock = PoiJobIntentService.cacheLock;
                    Class<PoiJobIntentService> poiService = PoiJobIntentService.class;
                    Context applicationContext = getApplicationContext();
                    // Each service is enqueued with its own fixed job id; reusing an id for
                    // another service would mix their work.
                    JobIntentService.enqueueWork(applicationContext, poiService, 2147472647,
                            UiHelpers.createIntent(applicationContext, PoiJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_categories"));
                    Object trafficLock = TrafficPointJobIntentService.lock;
                    Class<TrafficPointJobIntentService> trafficService = TrafficPointJobIntentService.class;
                    Context applicationContext1 = getApplicationContext();
                    JobIntentService.enqueueWork(applicationContext1, trafficService, 2147480647,
                            UiHelpers.createIntent(applicationContext1, TrafficPointJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.action.query_new_trafficpoints_on_server"));
                    int pendingCount = ReportJobIntentService.successCode;
                    Class<ReportJobIntentService> reportService = ReportJobIntentService.class;
                    Context applicationContext2 = getApplicationContext();
                    JobIntentService.enqueueWork(applicationContext2, reportService, 2147471647,
                            UiHelpers.createIntent(applicationContext2, ReportJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.upload_voice_recording"));
                }
            }
            // Cleared before loaders 8 and 9 start, so no earlier cursor is used until the loaders
            // deliver new results.
            activeCursor = null;
            cursorReady = false;
            // forceLoad starts each load at once instead of waiting for the loader to start on its
            // own.
            LoaderManager.getInstance(this).initLoader(8, null, new StartupHelper(this, 1)).forceLoad();
            LoaderManager.getInstance(this).initLoader(9, null, new StartupHelper(this, 2)).forceLoad();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }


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
        viaLauncher = null;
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

        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(accountReceiver);

        // Location updates are stopped before unbinding, while the service reference is still
        // usable.
        if (locationConnection.bound) {
            if (overlayBinder != null) {
                overlayBinder.service.stopLocationUpdates();
            }
            unbindService(locationConnection);
        }
        if (routeConnection.bound) {
            unbindService(routeConnection);
        }

        TextToSpeechService.stopRecording(this, true);

        LoaderManager.getInstance(this).destroyLoader(8);
        LoaderManager.getInstance(this).destroyLoader(9);
        LoaderManager.getInstance(this).destroyLoader(11);

        // Only when the activity is finishing are shared state, the saved navigate state and the
        // background services cleared; on a configuration change they survive for the new
        // instance.
        if (isFinishing()) {
            // Forget "last navigate state" when activity is destroyed for good:
            SharedPreferences prefs = GpsUtils.getAppPreferences(this);
            prefs.edit().remove("PREFS_LAST_NAVIGATE_STATE").apply();

            Context appContext = getApplicationContext();
            stopService(new Intent(appContext, TextToSpeechService.class));
            stopService(new Intent(appContext, LocationUpdateService.class));
            stopService(new Intent(appContext, RouteUpdateService.class));

            drawMainRoute(null, null, true);
            Application.setCurrentGeoPlace(null, 0L);
            Application.setPlaceTimestamp(0L);
            Application.setNavigating(false);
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

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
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
        googleMap = null;

        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }

        if (destinationMarker != null) {
            destinationMarker.remove();
            destinationMarker = null;
        }

        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }

        if (accuracyCircle != null) {
            accuracyCircle.remove();
            accuracyCircle = null;
        }

        drawerLayout.removeDrawerListener(drawerToggle);

        // clear dialog show-backstack
        for (AlertDialog shownDialog : (List<AlertDialog>) GpsUtils.shownDialogs) {
            try {
                if (shownDialog.isShowing()) {
                    shownDialog.dismiss();
                }
            } catch (Exception ex) {
                // ignored
            }
        }
        GpsUtils.shownDialogs.clear();

        // The superclass is called last, after all references held by this activity are released.
        super.onDestroy();
    }

    @Override
    public void onNavPanelClick(View v) {
        RouteLeg nav = navPanelFragment.tripInfo;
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
            if (googleMap != null){
                // Clearing the dispatch timestamp and stamping the zoom time lets a manual zoom
                // take effect before the next location-driven camera move.
                lastEventTime = 0;
                lastZoomChangeTime = SystemClock.elapsedRealtime();
                // The new zoom is saved only while navigating, so the followed camera
                // keeps it; otherwise any saved zoom is cleared.
                if (Application.isNavigating()){ // keep the zoom level only while navigating
                    GpsUtils.savedZoom = googleMap.getCameraPosition().zoom + 1;
                    GpsUtils.moveCamera(googleMap, null, null, null, null, GpsUtils.savedZoom, false, true);
                } else {
                    GpsUtils.savedZoom = null;
                    GpsUtils.moveCamera(googleMap, null, null, null, null, googleMap.getCameraPosition().zoom + 1, true, true);
                }
            }
        }else if (id == R.id.map_info_zoom_out){
            if (googleMap != null){
                lastEventTime = 0;
                lastZoomChangeTime = SystemClock.elapsedRealtime();
                if (Application.isNavigating()){ // keep the zoom level only while navigating
                    GpsUtils.savedZoom = googleMap.getCameraPosition().zoom - 1;
                    GpsUtils.moveCamera(googleMap, null, null, null, null, GpsUtils.savedZoom, false, true);
                } else {
                    GpsUtils.savedZoom = null;
                    GpsUtils.moveCamera(googleMap, null, null, null, null, googleMap.getCameraPosition().zoom - 1, true, true);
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
                GpsUtils.setOrientationLock(this, true);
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

                RouteJobIntentService.enqueueRoute(this,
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
                if (locationMarker != null) {
                    location = GpsUtils.toLatLon(locationMarker.getPosition());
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
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 262);
                    } else {
                        final String instructions = getString(2132018605);
                        GpsUtils.showToastMessage(this, 1, instructions);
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
                        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
                        dialogBuilder.setMessage(GpsUtils.highlightText(message, name, new android.text.style.StyleSpan(Typeface.BOLD)));
                        dialogBuilder.setPositiveButton(android.R.string.ok, new MultiClickListener(6, this, nextPlacemark));
                        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                        GpsUtils.showDialog(dialogBuilder.create());
                    }
                }
            }
        } else if (id == R.id.map_info_alert_dismiss || id == R.id.map_info_alert_dismiss2){
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(2132019021);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener3(this, 13));

            GpsUtils.showDialog(builder.create());

        } else if (id == R.id.first_message_tip_close) {
            SharedPreferences prefs = GpsUtils.getAppPreferences(v.getContext());
            // Once closed, the first message tip stays hidden on later starts.
            prefs.edit().putBoolean("PREFS_FIRST_MESSAGE", false).apply();

            mapFragment.hideFirstMessage();
        } else if (id == 2131428236) {
            // Show the shortcut menu items that have a title, hide the others
            Menu menu = navigationView.getMenu();
            // Each shortcut item is shown with its saved title, or hidden when no title is stored.
            int[] itemIds = {2131427449, 2131427450, 2131427451};
            for (int itemId : itemIds) {
                String title = SettingsPrefs.getShortcutLabel(this, itemId);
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

                if (routeLatLons != null && routeLatLons.size() > 1 && googleMap != null) {
                    // Show map if hidden
                    setMapPanelHidden(false);

                    // Bound the remaining part of the route
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    List<LatLng> latLngs = GpsUtils.toLatLngList(routeLatLons);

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
                    for (MapItem entry : markerCacheHelper.markers.values()) {
                        Placemark poi = entry.asWaypoint();
                        if (poi != null && poi.index >= traveled) {
                            builder.include(GpsUtils.toLatLng(poi.position));
                            if (poi.geoPlace != null) {
                                builder.include(GpsUtils.toLatLng(poi.geoPlace.latLon));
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
                                    if (audioEnabled && entry.iconRes == 2131230912 && marker != null) {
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
                        googleMap.animateCamera(cameraUpdate, 100, new CameraFinishCallback(this, nav));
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
            LayerConstants overlay = this.mapFragment;
            // The unread query only starts once the overlay exists and reports unread items;
            // otherwise the flag stays set and onResume tries again.
            if (overlay != null && overlay.getUnreadCount() > 0) {
                pendingResultOpen = false;
                this.mapFragment.startUnreadQuery();
            }
        }

        // The same result codes are used here as in onResume. The data is cleared for every result
        // except -1, so onResume does not handle the link a second time.
        Uri uri = handleDeepLinkAction(intent);
        if (uri != null) {
            int result = handleMapUri(uri);
            if (result != -1) {
                if (result == 0) {
                    locationUpdatesPaused = true;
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
            drawerToggle.onOptionsItemSelected(menuItem);
            return true;
        }
        closeInfocard();
        int itemId = menuItem.getItemId();
        if (itemId == R.id.main_menu_search) {
            try {
                // The voice-feature notice appears while the preference still holds -1, and that
                // press does not start speech input.
                if (GpsUtils.getAppPreferences(this).getInt("PREFS_WARN_NEW_VOICE_FEATURE", -1) == -1) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    CharSequence message = GpsUtils.highlightText(
                            "You can now search for nearby truck stops by simply saying:\n\n\u00a0\u00a0\"NEARBY TRUCK STOPS\"",
                            "\"NEARBY TRUCK STOPS\"", new android.text.style.StyleSpan(3));
                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new MainDialogClickListener(this, 10));
                    AlertDialog alertDialogCreate = alertDialogBuilder.create();
                    SingleViewDialogWrapper titleWrapper = new SingleViewDialogWrapper(alertDialogCreate);
                    alertDialogCreate.setOnDismissListener(new WarnVoiceDismissListener(this, titleWrapper, 0));
                    titleWrapper.container.setText(2132018957);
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
                    if (!GpsUtils.isActivityGone(this)) {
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
                if (!GpsUtils.isActivityGone(this)) {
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
            AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
            alertDialogBuilder2.setTitle("Support Options");
            alertDialogBuilder2.setItems(2130903061, new MainDialogClickListener(this, 11));
            alertDialogBuilder2.show();
            return true;
        } else if (itemId == R.id.main_menu_help) {
            GpsUtils.openUrl(this, getString(2132017421));
            return true;
        } else if (itemId == R.id.main_menu_whatsnew) {
            GpsUtils.openUrl(this, getString(2132017639));
            return true;
        } else if (itemId == R.id.main_menu_end) {
            drawerLayout.openDrawer(8388611);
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
        } else if (locationPermissionPending) {
            locationPermissionPending = false;
        }
        // Off the main screen the duty-status panel floats over other apps; onResume takes it away.
        if (!isFinishing() && overlayBinder != null && SettingsPrefs.isActionPanel(this) && GpsUtils.canDrawOverlays(this)) {
            overlayBinder.setOverlayVisible(true);
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (navPanelFragment == null) return;
        // Picture-in-picture layout is only applied when the nav panel exists, navigation is
        // on, the activity is alive and the preference is on. A preference stored with the
        // wrong type counts as off.
        if (!Application.isNavigating() || GpsUtils.isActivityGone(this)) return;

        RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
        boolean pipEnabled = false;
        try {
            pipEnabled = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_PICTURE_IN_PICTURE_MODE", false);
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
                locationPermissionPending = false;
                if (overlayBinder != null) {
                    overlayBinder.requestImmediateLocation();
                    return;
                }
                if (!locationConnection.bound) {
                    bindService(new Intent(getApplicationContext(), LocationUpdateService.class),
                            locationConnection, BIND_AUTO_CREATE);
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
                fragment.lastClickTime = 0L;
                if (!GpsUtils.isActivityGone(fragment.getActivity())) {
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

        locationClient.getLastLocation().addOnSuccessListener(new LastLocationListener(this, 15));

        // This finishes a result-open request from onNewIntent that could not be served then
        // because the overlay was missing or had nothing unread.
        if (pendingResultOpen) {
            LayerConstants overlay = this.mapFragment;
            if (overlay != null && overlay.getUnreadCount() > 0) {
                pendingResultOpen = false;
                this.mapFragment.startUnreadQuery();
            }
        }

        Float savedZoom = GpsUtils.savedZoom;

        boolean areNotificationsEnabled;
        // From API 26 on, notifications count as disabled only when the app's channel exists and
        // its importance is 0. A missing manager or a missing channel counts as enabled.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                NotificationChannel notificationChannel = PlatformAudioHelper.getNotificationChannel(mNotificationManager);
                areNotificationsEnabled = (notificationChannel == null || notificationChannel.getImportance() != 0);
            } else {
                areNotificationsEnabled = true;
            }
        } else {
            NotificationManagerCompat notificationChecker = NotificationManagerCompat.from(this);
            areNotificationsEnabled = notificationChecker.areNotificationsEnabled();
        }
        // While notifications are off, resume stops here, so every later step, including the
        // pending activity result, waits until they are enabled. Only one dialog is created
        // because the field is checked first.
        if (!areNotificationsEnabled) {
            if (alertDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(2132018950);
                builder.setPositiveButton(2132017357, new MainDialogClickListener(this, 5));
                builder.setNegativeButton(2132017361, new MainDialogClickListener(this, 6));
                alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                GpsUtils.showDialog(alertDialog);
            }
            return;
        }
        // Once notifications are enabled again, a dialog left open from an earlier resume is
        // closed and cleared so it can be created again later.
        AlertDialog dialog = this.alertDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.alertDialog = null;
        }

        RelativeSizeSpan sizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
        String speedInterval = NavigationPreferencesFragment.DEFAULT_SPEED_INTERVAL;

        if (overlayBinder != null) {
            overlayBinder.setOverlayVisible(false);
        }

        // The overlay-permission prompt is shown at most once per activity instance, because the
        // flag is never reset here.
        if (SettingsPrefs.isActionPanel(this) && !GpsUtils.canDrawOverlays(this) && !overlayPermissionPrompted) {
            overlayPermissionPrompted = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(2132018053);
            builder.setPositiveButton(2132017360, new MainDialogClickListener(this, 7));
            AlertDialog dialog2 = builder.create();
            dialog2.setCanceledOnTouchOutside(false);
            GpsUtils.showDialog(dialog2);
        }

        boolean warnPoiEarlier = false;
        try {
            warnPoiEarlier = GpsUtils.getAppPreferences(this).getBoolean("PREFS_WARN_POI_EARLIER", false);
        } catch (ClassCastException ignored) {}
        // Two fixed alert radii in meters are used, and the larger one applies only when the
        // earlier-warning preference is set. lastRefreshMillis is reset to 0 so the next refresh
        // is not held back by an old timestamp.
        this.alertRadiusMeters = warnPoiEarlier ? 16093.0 : 11265.0;
        this.lastRefreshTime = 0L;

        this.fullScreenMode = NavigationPreferencesFragment.isFullscreenNav(this);

        this.useZoomControls = SettingsPrefs.isUseZoomControls(this);
        this.bottomPanel.setVisibility(!Application.isNavigating() && this.mapFragment != null
                && this.mapFragment.getUnreadCount() >= 1
                ? View.VISIBLE : View.GONE);

        updateReportBanner();

        this.bottomPanelView.setVisibility(!Application.isNavigating() && this.useZoomControls
                ? View.VISIBLE : View.GONE);

        boolean autoZoomEnabled = true;
        try {
            autoZoomEnabled = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM", true);
        } catch (ClassCastException ignored) {}
        this.autoZoomEnabled = autoZoomEnabled;

        boolean autoZoomMoreEnabled = false;
        try {
            autoZoomMoreEnabled = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_MORE", false);
        } catch (ClassCastException ignored) {}
        this.autoZoomMoreEnabled = autoZoomMoreEnabled;

        boolean autoZoomLessEnabled = false;
        try {
            autoZoomLessEnabled = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_LESS", false);
        } catch (ClassCastException ignored) {}
        this.autoZoomLessEnabled = autoZoomLessEnabled;

        boolean northUp = false;
        try {
            northUp = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_NORTH_UP", false);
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
            WeatherOverlay helper = this.mapFragment;
            if (helper == null) {
                if (handler != null) {
                    handler.postDelayed(new MainActivityTask(this, 3), 1000L);
                }
            } else {
                helper.windMarkers.clear();
                helper.refresh(true);
            }
        } else if (this.highWindsAlongRoute != highWindsAlongRoute) {
            WeatherOverlay helper2 = this.mapFragment;
            if (helper2 == null) {
                if (handler != null) {
                    handler.postDelayed(new DelayedMapAction(this, highWindsAlongRoute), 1000L);
                }
            } else {
                helper2.setHighWindsAlongRoute(highWindsAlongRoute);
                if (highWindsAlongRoute) this.mapFragment.refresh(false);
            }
        }
        // The new values are stored after the comparison above, so the next resume compares
        // against what is applied now.
        this.highWindsMinSpeed = highWindsMinSpeedMph;
        this.windGustsMinSpeed = windGustsMinSpeedMph;
        this.highWindsAlongRoute = highWindsAlongRoute;

        boolean useMaxVolume = false;
        try {
            useMaxVolume = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_MAX_VOL", false);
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
                    if (!GpsUtils.isActivityGone(this)) {
                        Toast.makeText(this, e.getMessage(), 0).show();
                    }
                    ttsCheckStarted = false;
                }
            }
        }

        boolean previousShowSpeedLimitChanges = this.showSpeedLimitChanges;
        boolean showSpeedLimitChanges = false;
        try {
            showSpeedLimitChanges = GpsUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_SPEED_LIMIT_CHANGES2", false);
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
                nv = GpsUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_SPEED_LIMIT_CHANGES2", false);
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
            for (MapItem item : this.markerCacheHelper.markers.values()) {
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
                                icon = GpsUtils.getMarkerIcon(this, res, 32, 32, null);
                            }
                            item.marker.setIcon(icon);
                            item.marker.setAnchor(fArr[0], fArr[1]);
                        }
                    } else if (res == 2131231552) {
                        Placemark waypoint = item.asWaypoint();
                        if (waypoint != null) {
                            BitmapDescriptor icon = buildPlacemarkIcon(waypoint);
                            if (icon == null) {
                                // The fallback stop icon keeps the marker's existing anchor, since
                                // no anchor is set on this path.
                                icon = GpsUtils.getMarkerIcon(this, res, 40, 40, null);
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
            handler.postDelayed(this.refreshTask, 500L);
        }

        updateRouteColors();
        updateMenuVisibility();

        // With the overlay service bound, a fresh fix is requested. While navigating,
        // the route service is bound if it is not yet bound. If it is already bound, its
        // foreground notification starts, an analysis runs for the last fix when one exists, and
        // updates resume.
        if (overlayBinder != null) {
            overlayBinder.requestImmediateLocation();
            if (Application.isNavigating()) {
                if (routeUpdateBinder == null) {
                    bindService(new Intent(getApplicationContext(), RouteUpdateService.class), routeConnection, BIND_AUTO_CREATE);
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

        GpsUtils.updateMarkerIcon(this, this.locationMarker, Application.isNavigating());

        boolean showGooglePois = true;
        try {
            showGooglePois = GpsUtils.getAppPreferences(this).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS", true);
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
                    this.locationUpdatesPaused = true;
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
                boolean disablePointAvoidance = SettingsPrefs.isDropAvoid(this);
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

                int desiredMaxSpeed = GpsUtils.getClockOffset(this);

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
                    scheduleEntranceSurvey(null);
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

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // When the activity is finishing or rotating, the distance text and its movement method
        // are cleared before state is saved, so that view holds no text or link handling across
        // the save.
        if (GpsUtils.isActivityGone(this) || isChangingConfigurations()) {
            if (distanceValue != null) {
                distanceValue.setText(null);
                distanceValue.setMovementMethod(null);
            }
        }
        outState.putBundle("SAVED_STATE_ACTIVITYRESULT_BUNDLE", activityResultBundle);
        outState.putBoolean("SAVED_STATE_ISUSERLOCATED", isUserLocated);
        outState.putBoolean("SAVED_STATE_ISINFOLLOWMODE", isInFollowMode);
        // infocardFragment must be non-null here, because its visibility is read unconditionally.
        outState.putBoolean("SAVED_STATE_ISINFOCARDOPENED", infocardFragment.isVisible());
        // Pending reports are saved as set only when no loading dialog exists; if a dialog is
        // showing, false is stored.
        outState.putBoolean("SAVED_STATE_HASPENDINGREPORTS", (loadingDialog == null) && hasPendingReports);
        outState.putInt("SAVED_STATE_MAPPICKINGMODE", mapPickingMode);
        outState.putParcelable("SAVED_STATE_MAPPICKINGGEOPLACE", mapPickedPlace);
        if (viaBundle != null) {
            outState.putBundle("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle", viaBundle);
        }
        if (itineraryBundle != null) {
            outState.putBundle("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle", itineraryBundle);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onUserLeaveHint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Picture-in-picture is attempted only on API 26 and up, while the activity is alive
            // and location access is available.
            if (!GpsUtils.isActivityGone(this) && Application.isNavigating()) {
                //get user preference
                boolean usePictureInPicture = false;
                // A preference stored under this key with a non-boolean type raises
                // ClassCastException; it is treated as disabled.
                try {
                    usePictureInPicture = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_PICTURE_IN_PICTURE_MODE", false);
                } catch (ClassCastException ignored) {
                }
                // Picture-in-picture is entered only when auto-dim is not allowed.
                if (usePictureInPicture && (!isAutoDimAllowed())) {
                    try {
                        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // On API 31 and up, the map fragment's visible bounds are passed as
                            // the source rect so the transition animates from the map. If the
                            // fragment or its view is absent, no hint is set.
                            Rect sourceRectHint = null;
                            final TruckMapFragment fragment = mapFragment;
                            if (fragment != null) {
                                final View fragmentView = fragment.view;
                                if (fragmentView != null) {
                                    sourceRectHint = new Rect();
                                    fragmentView.getGlobalVisibleRect(sourceRectHint);
                                }
                            }
                            if (sourceRectHint != null) {
                                GpsUtils.logDebug("rect:" + sourceRectHint);
                                builder.setSourceRectHint(sourceRectHint);
                            }
                            builder.setSeamlessResizeEnabled(true);
                        }
                        // Aspect ratio 10:16 gives a portrait window. The platform rejects ratios
                        // outside its allowed range with IllegalStateException, which is caught
                        // below.
                        Rational defaultRatio = new Rational(10, 16);
                        boolean enteredPictureInPictureMode = enterPictureInPictureMode(builder.setAspectRatio(defaultRatio).build());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // The recorded PiP state is updated only on API 31 and up, so on older
                            // versions Application.pipMode keeps its previous value.
                            Application.pipMode = enteredPictureInPictureMode;
                        }
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied every time focus returns, because the system can clear
        // them when the window loses focus.
        if (hasFocus && Application.isNavigating() && fullScreenMode) {
            // immersive full screen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public final void showPlaceMarkers(List<GeoPlace> geoPlaceList) {
        // Nothing is drawn without a map or with a null or empty list.
        if (googleMap != null && geoPlaceList != null && !geoPlaceList.isEmpty()) {
            int primaryColor = ContextCompat.getColor(this, R.color.primaryColor600);
            int secondaryColor = ContextCompat.getColor(this, R.color.secondaryColor600);
            Circle circle;
            for (GeoPlace geoPlace : geoPlaceList) {
                Marker placeMarker = googleMap.addMarker(new MarkerOptions()
                        .position(GpsUtils.toLatLng(geoPlace.latLon))
                        .icon(GpsUtils.getMarkerIcon(this, R.drawable.ic_maps_and_flags_124, 24, 24, null))
                        .anchor(0.5f, 0.5f)
                        .alpha(0.9f)
                        .flat(false)
                        .draggable(false)
                        .zIndex(22f)
                        .visible(true));
                if (placeMarker != null) {
                    // Each place gets a 70 m circle just below its marker (z 21.5 vs 22). It is
                    // registered with the marker in markerManager, keyed by marker id, so both can
                    // be managed together.
                    circle = googleMap.addCircle(new CircleOptions().center(placeMarker.getPosition())
                            .radius(70d)
                            .fillColor(primaryColor)
                            .strokeColor(secondaryColor)
                            .strokeWidth(getResources().getDisplayMetrics().density)
                            .zIndex(0.5f + 21f)
                            .visible(true));
                    // Markers that the map failed to create (null) are skipped and not registered.
                    markerCacheHelper.putMarker(placeMarker.getId(), new MapItem(placeMarker, R.drawable.ic_maps_and_flags_124, null, circle, geoPlace));
                }
            }
        }
    }

    public final void onMapPicked(LatLng latLng) {
        if (GpsUtils.isActivityGone(this)) {
            return;
        }
        if (googleMap != null) {
            // Both markers are moved to the picked point further down, so nothing is done unless
            // both exist.
            if ((destinationMarker == null) || (startMarker == null)) {
                return;
            }
            final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
            placeBuilder.setLatLon(latLng.latitude, latLng.longitude);
            // The picked place has no real name, so its coordinates as text are used as the name.
            placeBuilder.name = new LatLon(latLng.latitude, latLng.longitude).toString();
            final GeoPlace picked = placeBuilder.build();
            GeoPlacesJobIntentService.enqueueUpdateHistory(this, picked, null);
            infocardFragment.clearViews();
            if ((infocardFragment.showFavoritePlace(picked, null))) {
                destinationMarker.setVisible(false);
                startMarker.setVisible(true);
                startMarker.showInfoWindow();
            }
            setMapPanelHidden(false);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // In landscape the whole screen width is used as left padding and in portrait the
            // whole height as top padding, so the map's usable area shrinks while the infocard is
            // shown.
            if (screenSize.x > screenSize.y) {
                setMapPadding(screenSize.x, 0, 0, 0);
            } else {
                setMapPadding(0, screenSize.y, 0, 0);
            }
            GpsUtils.fadeOut(mapOverlayView);
            startMarker.setPosition(latLng);
            destinationMarker.setPosition(latLng);
            GpsUtils.moveCamera(googleMap, latLng.latitude, latLng.longitude, 0.0f, 0.0f, -2.0f, true, true);
            if (!infocardFragment.isVisible()) {
                try {
                    final FragmentTransaction btransaction = getSupportFragmentManager().beginTransaction();
                    btransaction.setCustomAnimations(
                            android.R.anim.fade_in, // animation when enter
                            android.R.anim.fade_in, // animation when exit
                            0,
                            0);
                    // The infocard is only added when it is not already visible, so repeated picks
                    // reuse it.
                    btransaction.show(infocardFragment);
                    btransaction.commit();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    public final void showHourMarkers(List<LatLon> latLons) {
        if (googleMap != null && latLons != null && !latLons.isEmpty()) {
            int primaryColor = ContextCompat.getColor(this, R.color.primaryTrasparentColor600);
            int secondaryColor = ContextCompat.getColor(this, R.color.secondaryColor300);
            String key;
            final LayoutInflater layoutInflater = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
            // A single inflated view is reused for every hour icon; only its text changes before
            // each bitmap is rendered.
            if (layoutInflater != null) {
                final View frameView = layoutInflater.inflate(R.layout.marker_layout_hour, new FrameLayout(this), false);
                TextView hourTextView = frameView.findViewById(R.id.spanTextView);
                final IconGenerator builder = new IconGenerator(this);
                builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                builder.setContentView(frameView);
                String hourTitle;
                Circle circle;
                BitmapDescriptor descriptor;
                // Zoom is read once, before the loop, so all markers added in one call share the
                // same label visibility.
                boolean showHourLabel = (googleMap.getCameraPosition().zoom >= 5.4f);
                int i = 0;
                for (LatLon latLon : latLons) {
                    // The counter is incremented before formatting, so hour labels run from 1 to n
                    // in list order.
                    hourTitle = getString(R.string.format_hour, String.format(Locale.getDefault(), "%d", ++i));
                    hourTextView.setText(hourTitle);
                    // Icons are cached per label text, so each hour number is rendered into a
                    // bitmap only once and reused on later calls.
                    key = hourTitle + "_hourmarker";
                    descriptor = markerIconCache.get(key);
                    if (descriptor == null) {
                        descriptor = BitmapDescriptorFactory.fromBitmap(builder.makeIcon());
                        markerIconCache.put(key, descriptor);
                    }
                    Marker hourMarker = googleMap.addMarker(new MarkerOptions()
                            .position(GpsUtils.toLatLng(latLon))
                            .icon(descriptor)
                            .anchor(0.5f, 0.5f)
                            .alpha((i % 2 == 0) ? 0.90f : 0.91f)
                            .flat(false)
                            .draggable(false)
                            .zIndex(24f)
                            .visible(audioEnabled && (showHourLabel || (i % 2 == 0))));
                    if (hourMarker != null) {
                        circle = googleMap.addCircle(new CircleOptions().center(hourMarker.getPosition())
                                .radius(0.0d)
                                .fillColor(primaryColor)
                                .strokeColor(secondaryColor)
                                .strokeWidth(getResources().getDisplayMetrics().density)
                                .zIndex(9.0f)
                                .visible(audioEnabled && showHourLabel));
                        markerCacheHelper.putMarker(hourMarker.getId(), new MapItem(hourMarker, circle, latLon));
                    }
                }
            }
        }
    }

    public final void showNavigationPanel() {
        if (northUpEnabled) {
            setMapPadding(0, 0, 0, 0);
        } else {
            // The top padding is 4/3 of the screen height, for example 1600 + 533 = 2133 on a
            // 1600-pixel-tall screen, which pushes the map's focal area below the panel. Bottom
            // padding comes from lastSpeedColor only while the odometer panel is visible.
            setMapPadding(0, screenSize.y + (screenSize.y / 3), 0, (navPanelFragment.bottomPanel.getVisibility() == View.VISIBLE) ? navPanelFragment.lastSpeedColor : 0);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary500));
        navigationView.getHeaderView(0).setBackgroundResource(R.drawable.rect_rounded_white_top);
        navPanelFragment.resetViews();
        // An analysis is queued only when a route exists and a last location is known; otherwise
        // the panel opens without one.
        if (RouteRepository.getInstance().hasRoute()) {
            final Location location = Application.getLastLocation();
            if (location != null) {
                AnalyzeJobIntentService.enqueueAnalyze(this, location);
            }
        }
        try {
            if (fullScreenMode) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            final FragmentTransaction btransaction = getSupportFragmentManager().beginTransaction();
            btransaction.setCustomAnimations(
                    android.R.anim.fade_in, // animation when enter
                    android.R.anim.fade_in, // animation when exit
                    0,
                    0);
            btransaction.show(navPanelFragment);
            // Unlike onMapPicked, this commit passes true.
            btransaction.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
        }
    }

    public final void showRouteMarkers(GeoPlace poi, List placemarks) {
        if (this.googleMap == null) {
            return;
        }
        if (this.overlayBinder != null) {
            showPlaceInfo(poi);
        }
        Placemark previous = null;

        // Each placemark is compared with the one before it: when the preceding point lies within
        // 400 of this one, the preceding point also gets a place marker. So the order of the list
        // matters, and previous must always be the last item that was processed.
        for (Placemark value : (List<Placemark>) placemarks) {
            int placemarkType = value.type;
            LatLon position = value.position;
            Marker marker = null;
            int icon_id;

            switch (placemarkType) {
                // These types get a hidden marker with zIndex 100. It stays invisible until the
                // zoom handling at the end of the method shows it.
                case 8:
                case 130000:
                case 130001:
                case 130002:
                case 130003:
                case 130004:
                case 130005:
                case 130006:
                case 130007:
                case 140000:
                case 140001:
                case 140002:
                case 140003:
                case 140004:
                case 140005:
                case 140006:
                case 140007:
                    marker = this.googleMap.addMarker(
                            new MarkerOptions().position(GpsUtils.toLatLng(position))
                                    .draggable(false)
                                    .alpha(0.9f)
                                    .visible(false)
                                    .icon(GpsUtils.getMarkerIcon(this, 2131231547, 32, 32, null))
                                    .anchor(0.5f, 1.0f)
                                    .zIndex(100.0f)
                                    .flat(false));
                    icon_id = 2131231547;
                    break;
                case 9:
                case 90000:
                case 90001:
                    // This path is taken only when the via point sits at the place's own position.
                    // A via point anywhere else falls through to the shared via-point branch
                    // below.
                    if (poi.position.equals(position)) {
                        if (previous != null && previous.distance <= 400.0) {
                            addPlaceMarker(previous);
                        }
                        addPlaceMarker(value);
                        // The anchor starts at 0,0 so that createViaMarkerIcon can write its own
                        // anchor into the array. If no custom icon comes back, the fixed anchor
                        // for the stock pin is used instead.
                        float[] anchor = new float[]{0.0f, 0.0f};
                        BitmapDescriptor marker_icon = createViaMarkerIcon(value, anchor);
                        if (marker_icon == null) {
                            anchor[0] = 0.109375f;
                            anchor[1] = 0.96857f;
                            marker_icon = GpsUtils.getMarkerIcon(this, 2131231541, 32, 32, null);
                        }

                        // This marker is anchored at the placemark's own position, unlike the
                        // fall-through branch, which places its marker at poi.position.
                        marker = this.googleMap.addMarker(new MarkerOptions().position(GpsUtils.toLatLng(position))
                                .draggable(false)
                                .alpha(0.9f)
                                .visible(true)
                                .icon(marker_icon)
                                .anchor(anchor[0], anchor[1])
                                .zIndex(100.0f)
                                .flat(false));
                        icon_id = 2131231541;
                        break;
                    }
                    // Away from the place, the point is drawn like the other via points
                case 90002:
                case 90003:
                case 90004:
                case 90005:
                case 90006:
                case 90007:
                case 90008:
                case 90009:
                case 90010: {
                    // The 400 threshold here is checked against distance. The case-12 branch
                    // checks matchedDistance instead, so the two branches can disagree about the
                    // same neighbour.
                    if (previous != null && previous.distance <= 400.0) {
                        addPlaceMarker(previous);
                    }

                    addPlaceMarker(value);
                    float[] anchor = new float[]{0.0f, 0.0f};
                    BitmapDescriptor marker_icon = createViaMarkerIcon(value, anchor);
                    if (marker_icon == null) {
                        anchor[0] = 0.109375F;
                        anchor[1] = 0.96857F;
                        icon_id = 2131231541;
                        marker_icon = GpsUtils.getMarkerIcon(this, 2131231541, 32, 32, null);
                    } else {
                        icon_id = 2131231541;
                    }

                    // This marker is drawn at the place's position rather than at the via point's
                    // position. The dotted connector added below joins the via point to its next
                    // place.
                    marker = this.googleMap.addMarker(new MarkerOptions().position(GpsUtils.toLatLng(poi.position))
                            .draggable(false)
                            .alpha(0.9f)
                            .visible(true)
                            .icon(marker_icon)
                            .anchor(anchor[0], anchor[1])
                            .zIndex(100.0f)
                            .flat(false));
                    GeoPlace nextPlace = value.nextPlace;
                    if (nextPlace != null) {
                        LatLon nextPosition = nextPlace.position;
                        // No dotted connector is drawn when the next place sits at the same
                        // coordinates, because that would produce a zero-length line.
                        if (!nextPosition.equals(position)) {
                            // Connector polylines go into polylines so that drawMainRoute can
                            // remove them on the next redraw. Width and dot pattern follow
                            // lastZoom as it stands at this moment.
                            PolylineOptions circle_site_1 = (new PolylineOptions()).color(ContextCompat.getColor(this, 2131099697)).width(this.getLineWidthForZoom(this.lastZoom)).geodesic(true).zIndex(0.7f).add(GpsUtils.toLatLng(position)).add(GpsUtils.toLatLng(nextPosition)).pattern(this.getDotPattern(this.lastZoom));
                            Polyline pl_circle_1 = this.googleMap.addPolyline(circle_site_1);
                            this.polylines.add(pl_circle_1);
                        }
                    }
                    break;
                }
                case 12: {
                    BitmapDescriptor marker_icon = buildPlacemarkIcon(value);
                    if (marker_icon == null) {
                        marker_icon = GpsUtils.getMarkerIcon(this, 2131231552, 40, 40, null);
                    }

                    // This branch uses matchedDistance rather than distance for the 400 proximity
                    // test.
                    if (previous != null && previous.matchedDistance <= 400.0) {
                        addPlaceMarker(previous);
                    }

                    addPlaceMarker(value);
                    GeoPlace nextPlace = value.nextPlace;
                    // When a next place exists, the marker is placed there instead of at the route
                    // point, and a dotted line is drawn back to the route point. Its zIndex of 50
                    // keeps it beneath the via markers.
                    marker = this.googleMap.addMarker(new MarkerOptions().position(nextPlace == null ? GpsUtils.toLatLng(position) : GpsUtils.toLatLng(nextPlace.position))
                            .draggable(false)
                            .alpha(0.9F)
                            .visible(true)
                            .icon(marker_icon)
                            .anchor(0.5f, 1.0f)
                            .zIndex(50.0f)
                            .flat(false));
                    if (nextPlace != null) {
                        PolylineOptions circle_site = (new PolylineOptions()).color(ContextCompat.getColor(this, 2131099697)).width(this.getLineWidthForZoom(this.lastZoom)).geodesic(true).zIndex(0.7f).add(GpsUtils.toLatLng(position)).add(GpsUtils.toLatLng(nextPlace.position)).pattern(this.getDotPattern(this.lastZoom));
                        Polyline pl_circle = this.googleMap.addPolyline(circle_site);
                        this.polylines.add(pl_circle);
                    }
                    icon_id = 2131231552;
                    break;
                }
                case 1000:
                case 500:
                case 501:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                    marker = addSignMarker(this, value);
                    icon_id = 2131230912;
                    break;
                default: {
                    // Other points get a route marker plus a flat icon showing both headings
                    Marker route_marker = addSignMarker(this, value);
                    if (route_marker != null) {
                        this.markerCacheHelper.putMarker(route_marker.getId(),
                                new MapItem(route_marker, 2131230912, value));
                    }
                    float angle1 = value.initialHeading;
                    // The cache key is built by concatenating the raw int bits of both headings.
                    // For example, headings 0.0 and 90.0 give "0" followed by the bits of 90.0f.
                    // Without a separator, two different heading pairs could in principle produce
                    // the same string.
                    String initialKey = Integer.toString(Float.floatToIntBits(angle1));
                    float angle2 = value.finalHeading;
                    String key = initialKey + Float.floatToIntBits(angle2);
                    BitmapDescriptor marker_tmp = (BitmapDescriptor) markerIconCache.get(key);
                    if (marker_tmp == null) {
                        int left;
                        int right;
                        // Headings in the east or west quadrants (45–135 and 225–315) are turned
                        // back 90 degrees and drawn with the horizontal artwork. This keeps the
                        // rotation applied to the bitmap within about ±45 degrees. For example, a
                        // heading of 100 becomes 10 with the side icons.
                        if (45.0f < angle1 && angle1 <= 135.0f || 225.0f < angle1 && angle1 <= 315.0f) {
                            angle1 = GeoUtils.normalizeBearing(angle1 - 90.0f);
                            left = 2131231551;
                            right = 2131231550;
                        } else {
                            left = 2131231549;
                            right = 2131231548;
                        }

                        int finalLeft;
                        int finalRight;
                        if (45.0f < angle2 && angle2 <= 135.0f || 225.0f < angle2 && angle2 <= 315.0f) {
                            angle2 = GeoUtils.normalizeBearing(angle2 - 90.0f);
                            finalLeft = 2131231545;
                            finalRight = 2131231544;
                        } else {
                            finalLeft = 2131231543;
                            finalRight = 2131231542;
                        }

                        // The saved zoom value is read here but never used in this method.
                        Float savedZoom = GpsUtils.savedZoom;
                        Drawable drawable1 = GpsUtils.getTintedDrawable(this, left, null, PorterDuff.Mode.SRC_IN);
                        // If any one of the four drawables fails to load, no icon is built and
                        // nothing is cached. In that case marker_tmp stays null and no heading
                        // marker gets added.
                        if (drawable1 != null) {
                            Drawable drawable2 = GpsUtils.getTintedDrawable(this, finalLeft, null, PorterDuff.Mode.SRC_IN);
                            if (drawable2 != null) {
                                Drawable drawable3 = GpsUtils.getTintedDrawable(this, right, null, PorterDuff.Mode.SRC_IN);
                                if (drawable3 != null) {
                                    Drawable drawable4 = GpsUtils.getTintedDrawable(this, finalRight, null, PorterDuff.Mode.SRC_IN);
                                    if (drawable4 != null) {
                                        // The icon is 56dp converted to pixels and then truncated.
                                        // For example, at a density of 2.75 this gives 154 px,
                                        // with the rotation centre at 77.
                                        int icon_size = Float.valueOf(this.getResources().getDisplayMetrics().density * 56.0f).intValue();
                                        float size = (float) icon_size * 0.5f;
                                        drawable1.setBounds(0, 0, icon_size, icon_size);
                                        drawable2.setBounds(0, 0, icon_size, icon_size);
                                        drawable3.setBounds(0, 0, icon_size, icon_size);
                                        drawable4.setBounds(0, 0, icon_size, icon_size);
                                        Bitmap b = Bitmap.createBitmap(icon_size, icon_size, Bitmap.Config.ARGB_8888);
                                        Canvas c = new Canvas(b);
                                        // Each layer is rotated about the centre and then
                                        // restored. This way the second heading's rotation does
                                        // not stack on top of the first.
                                        int checkpoint1 = c.save();
                                        c.rotate(angle1, size, size);
                                        drawable1.draw(c);
                                        c.restoreToCount(checkpoint1);
                                        checkpoint1 = c.save();
                                        c.rotate(angle2, size, size);
                                        drawable2.draw(c);
                                        c.restoreToCount(checkpoint1);
                                        checkpoint1 = c.save();
                                        c.rotate(angle1, size, size);
                                        drawable3.draw(c);
                                        c.restoreToCount(checkpoint1);
                                        checkpoint1 = c.save();
                                        c.rotate(angle2, size, size);
                                        drawable4.draw(c);
                                        c.restoreToCount(checkpoint1);
                                        // Icons are cached for the lifetime of the activity. The
                                        // cache is cleared only when drawMainRoute is called with
                                        // clearMarkersAndPoly set.
                                        marker_tmp = BitmapDescriptorFactory.fromBitmap(b);
                                        this.markerIconCache.put(key, marker_tmp);
                                    }
                                }
                            }
                        }
                    }

                    if (marker_tmp != null) {
                        // The flat heading marker starts out hidden and is centre-anchored, so it
                        // rotates with the map around the point itself.
                        marker = this.googleMap.addMarker(new MarkerOptions().position(GpsUtils.toLatLng(position))
                                .draggable(false)
                                .alpha(0.8f)
                                .visible(false)
                                .icon(marker_tmp)
                                .anchor(0.5f, 0.5f)
                                .flat(true));
                    }
                    // An icon_id of 0 marks a heading-only marker that has no icon resource.
                    icon_id = 0;
                    break;
                }
            }

            if (marker != null) {
                this.markerCacheHelper.putMarker(marker.getId(), new MapItem(marker, icon_id, value));
            }

            previous = value;
        }

        // lastZoom is reset to -1 so that onCameraZoomChanged treats the zoom as new. That call
        // then reapplies visibility and line widths to the markers and lines just added.
        this.lastZoom = -1F;
        this.onCameraZoomChanged(this.googleMap.getCameraPosition());
    }

    public final void updateReportBanner() {
        if (this.reportBannerEnabled) {
            // With no cursor there can be no pending reports, so the flag is cleared before the UI
            // update.
            if (this.activeCursor == null) {
                this.hasPendingReports = false;
            }

            if (!GpsUtils.isActivityGone(this)) {
                int result_count = 0;
                if (this.activeCursor == null) {
                    this.poiLabel.setText(null);
                } else {
                    result_count = this.activeCursor.getCount();
                    if (result_count == 0) {
                        this.hasPendingReports = false;
                    } else if (!this.hasPendingReports && !Application.isNavigating()) {
                        this.hasPendingReports = true;
                        RelativeSizeSpan relativeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                        SpannableString span;
                        if (!GpsUtils.getAppPreferences(this).getBoolean("DoNotShowWarningHavePendingReport", false)) {
                            String pluralsText = this.getResources()
                                    .getQuantityString(2131886105, result_count, "!@PLACEHOLDER@!");
                            int pb_index = TextUtils.indexOf(pluralsText, "!@PLACEHOLDER@!");
                            span = new SpannableString(pluralsText);
                            Drawable icon = GpsUtils.getTintedDrawable(this, 2131231500,
                                    ContextCompat.getColor(this, 2131099713),
                                    PorterDuff.Mode.SRC_IN);
                            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                            // The flag value 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
                            span.setSpan(new ImageSpan(icon, 0), pb_index, pb_index + 15, 33);
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                            builder2.setMessage(span);
                            builder2.setPositiveButton("Open first location", new DialogClickListener3(this, 8));
                            builder2.setNegativeButton(2132017356, null);
                            builder2.setOnDismissListener(new MainDismissListener(this));
                            AlertDialog dialog_pending_report = builder2.create();
                            this.loadingDialog = new SingleViewDialogWrapper(dialog_pending_report);
                            this.loadingDialog.container.setText(2132018957);
                            this.loadingDialog.builder.show();
                        }
                    }

                    TextView poi_label = this.poiLabel;
                    String formatted_string = this.getString(2132017923, Integer.valueOf(result_count));
                    poi_label.setText(formatted_string);
                }

                View instance_view = this.compassView;
                // The view is shown only when there are results and the app is not navigating.
                int instance_visibility = View.GONE;
                if (!Application.isNavigating() && result_count != 0) {
                    instance_visibility = View.VISIBLE;
                }

                instance_view.setVisibility(instance_visibility);
            }
        }
    }

    /**
     * Every redraw first removes the main route, alternative route, connector and all tracked
     * polylines, and clears the markers. This ensures nothing from an earlier route is left
     * behind.
     */
    public final void drawMainRoute(List polylinePoints, Integer transitionPointIndex, boolean clearMarkersAndPoly) {
        if (this.googleMap != null) {
            if (this.routePolyline != null) {
                this.routePolyline.remove();
                this.routePolyline = null;
            }

            if (this.altRoutePolyline != null) {
                this.altRoutePolyline.remove();
                this.altRoutePolyline = null;
            }

            if (this.connectorPolyline != null) {
                this.connectorPolyline.remove();
                this.connectorPolyline = null;
            }

            for (Object p : this.polylines) {
                ((Polyline) p).remove();
            }

            this.polylines.clear();
            this.markerCacheHelper.clear();
            // The heading icon cache is kept across redraws unless the caller asks for a full
            // clear. Keeping it avoids rebuilding the bitmaps for headings that are unchanged.
            if (clearMarkersAndPoly) {
                this.markerIconCache.clear();
            }

            this.currentSnapshot = null;

            if (polylinePoints != null) {
                boolean traffic = SettingsPrefs.isUseLatestMapRenderer(this);
                SharedPreferences prefs = GpsUtils.getAppPreferences(this);
                boolean account_enabled = prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                ArrayList leg_points = GpsUtils.toLatLngList(polylinePoints);
                PolylineOptions pl_options = (new PolylineOptions()).color(this.routeColor).width(this.getLineWidthForZoom(this.lastZoom)).geodesic(true).pattern(this.getDashPattern(this.lastZoom, false)).zIndex(0.5f);
                // Arrow textures are used only when the device supports textured strokes and the
                // traffic option is enabled. The white pixels (-1) in the arrow bitmap are
                // recoloured to match the route colour.
                if (traffic && account_enabled) {
                    Bitmap bitmap_arrow = BitmapFactory.decodeResource(this.getResources(), 2131231270).copy(Bitmap.Config.ARGB_8888, true);
                    GpsUtils.replaceColor(bitmap_arrow, -1, this.routeColor);
                    TextureStyle style_texture = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(bitmap_arrow)).build();
                    StrokeStyle style_arrows = StrokeStyle.colorBuilder(this.routeColor).stamp(style_texture).build();
                    pl_options.addSpan(new StyleSpan(style_arrows));
                }

                if (transitionPointIndex != null) {
                    try {
                        // The route is split at the transition index, and the point at that index
                        // is included in both parts so the two lines meet. For example, with 10
                        // points and index 4, points 0–4 are drawn solid and points 4–9 dashed.
                        pl_options.addAll(leg_points.subList(0, transitionPointIndex + 1));
                        PolylineOptions circle_site = (new PolylineOptions()).color(pl_options.getColor()).width(this.getLineWidthForZoom(this.lastZoom)).geodesic(pl_options.isGeodesic()).zIndex(0.7f).addAll(leg_points.subList(transitionPointIndex, leg_points.size())).pattern(this.getDashPattern(this.lastZoom, true));
                        Polyline pl_circle = this.googleMap.addPolyline(circle_site);
                        pl_circle.setTag("stopline");
                        this.polylines.add(pl_circle);
                    } catch (IndexOutOfBoundsException e) {
                        pl_options.addAll(leg_points);
                    }
                } else {
                    pl_options.addAll(leg_points);
                }

                this.routePolyline = this.googleMap.addPolyline(pl_options);
            } else if (this.trafficPolyline != null) {
                this.trafficPolyline.remove();
                this.trafficPolyline = null;
            }
        }

    }

    public final void scheduleEntranceSurvey(GeoPlace poi) {
        EntranceSurveyTask entranceSurvey = this.entranceSurveyTask;
        GeoPlace pendingPlace = entranceSurvey.pendingPlace;
        // The same place is not scheduled twice. A different place cancels the pending survey
        // before a new one is scheduled.
        if (pendingPlace == null || !pendingPlace.equals(poi)) {
            MainActivity activity = entranceSurvey.activity;
            // Cancel any pending survey before scheduling one for the new place
            Handler pendingHandler = activity.handler;
            if (pendingHandler != null) {
                pendingHandler.removeCallbacks(entranceSurvey);
            }

            entranceSurvey.pendingPlace = poi;
            RelativeSizeSpan relativeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
            boolean entranceSurveyEnabled = true;
            // If the preference was stored with a different type, the survey is treated as
            // enabled.
            try {
                entranceSurveyEnabled = GpsUtils.getAppPreferences(activity).getBoolean("PREFS_SURVEY_PARTICIPATION_ENTRANCE", true);
            } catch (ClassCastException ignored) {
            }

            if (entranceSurveyEnabled && poi != null) {
                long lastEntranceSurveyMillis = GpsUtils.getAppPreferences(activity).getLong("PREFS_LAST_ENTRANCE_SURVEY", 0L);
                // A survey is posted at most once every 12 hours, measured from the stored time of
                // the last survey. A stored value of 0 means the survey is always due.
                if (System.currentTimeMillis() >= TimeUnit.HOURS.toMillis(12L) + lastEntranceSurveyMillis) {
                    Handler surveyHandler = activity.handler;
                    if (surveyHandler != null) {
                        surveyHandler.postDelayed(entranceSurvey, entranceSurvey.delayMillis);
                    }
                }
            }
        }
    }

    public final void drawAlternativeRoute(Integer transitionPointIndex, List polylinePoints) {
        if (this.googleMap != null) {
            if (this.trafficPolyline != null) {
                this.trafficPolyline.remove();
                this.trafficPolyline = null;
            }
            // An alternative route needs at least two points. The old alternative route has
            // already been removed, so passing null or a single point simply clears it.
            if (polylinePoints != null && polylinePoints.size() > 1) {
                boolean traffic = SettingsPrefs.isUseLatestMapRenderer(this);
                SharedPreferences prefs = GpsUtils.getAppPreferences(this);
                boolean account_enabled = prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                ArrayList leg_points = GpsUtils.toLatLngList(polylinePoints);
                // This line is clickable and sits at zIndex 0.4, below the main route at 0.5, so
                // the main route is drawn on top wherever the two overlap.
                PolylineOptions pl_options = new PolylineOptions().color(altRouteColor).width(this.getLineWidthForZoom(this.lastZoom)).geodesic(true).zIndex(0.4f).pattern(this.getDashPattern(this.lastZoom, false)).clickable(true);
                if (traffic && account_enabled) {
                    Bitmap bitmap_arrow = BitmapFactory.decodeResource(this.getResources(), 2131231270).copy(Bitmap.Config.ARGB_8888, true);
                    GpsUtils.replaceColor(bitmap_arrow, -1, this.altRouteColor);
                    TextureStyle style_texture = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(bitmap_arrow)).build();
                    StrokeStyle style_arrows = StrokeStyle.colorBuilder(this.altRouteColor).stamp(style_texture).build();
                    pl_options.addSpan(new com.google.android.gms.maps.model.StyleSpan(style_arrows));
                }
                if (transitionPointIndex != null) {
                    try {
                        // Only the part up to the transition index is drawn. Unlike the main
                        // route, the remaining part gets no dashed line.
                        pl_options.addAll(leg_points.subList(0, transitionPointIndex + 1));
                    } catch (IndexOutOfBoundsException e) {
                        pl_options.addAll(leg_points);
                    }
                } else {
                    pl_options.addAll(leg_points);
                }
                this.trafficPolyline = this.googleMap.addPolyline(pl_options);
            }
        }
    }

    public final void updateRoutePolylines(app.route.RouteLeg leg, boolean force) {
        // Only routeId 0 is drawn here; without a map or a main route polyline the whole update,
        // including storing the snapshot, is skipped.
        if (googleMap != null && routePolyline != null && leg.routeId == 0) {
            app.route.Placemark lastTail = leg.tailPlacemark;
            // The connector is hidden unless the tail placemark is the first placemark, the leg
            // duration has reached the tail's shape index minus one, and the leg length exceeds
            // the off-route distance.
            if (!lastTail.equals(leg.firstPlacemark) || leg.duration < lastTail.routeShapeId - 1 || leg.length <= SettingsPrefs.getRerouteDistanceThreshold(this)) {
                //hide connector
                if (this.connectorPolyline != null) {
                    this.connectorPolyline.remove();
                    this.connectorPolyline = null;
                }
            } else {
                //show connector
                LatLon tailStart = lastTail.position;
                LatLon userPoint = leg.startPoint;
                // The connector is created once with its first pair of points; later calls only
                // move its ends.
                if (this.connectorPolyline == null) {
                    this.connectorPolyline = this.googleMap.addPolyline(
                            new PolylineOptions()
                                    .color(this.routeColor)
                                    .width(getScaledWidth(this.lastZoom))
                                    .geodesic(true)
                                    .zIndex(0.8f)
                                    .add(GpsUtils.toLatLng(userPoint), GpsUtils.toLatLng(tailStart))
                                    .pattern(getDashedPattern())
                    );
                }
                app.route.RouteLeg lastSnapshot = this.currentSnapshot;
                // The connector's points are refreshed at most once per 5000 ms of leg timestamp,
                // and only when the start point is a different object from the last snapshot's, so
                // an unchanged point is not pushed to the map again.
                if (lastSnapshot != null && lastSnapshot.startPoint != userPoint && leg.timestamp - lastSnapshot.timestamp >= 5000L) {
                    ArrayList<LatLng> points = new ArrayList<>(2);
                    points.add(GpsUtils.toLatLng(userPoint));
                    points.add(GpsUtils.toLatLng(tailStart));
                    this.connectorPolyline.setPoints(points);
                }
            }
            boolean isTrafficEnabled = GpsUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
            boolean isLightMode = SettingsPrefs.isUseLatestMapRenderer(this);
            ArrayList<Polyline> fullList = this.polylines;
            app.route.Placemark leadPoint = leg.leadPlacemark;
            // The path is rebuilt only when forced, on the first snapshot, or when the lead
            // placemark changed; otherwise the polylines keep their last points.
            if (leadPoint != null && (force || this.currentSnapshot == null || !leadPoint.equals(this.currentSnapshot.leadPlacemark))) {
                RouteRepository db = RouteRepository.getInstance2();
                ArrayList<LatLng> mapPoints = GpsUtils.toLatLngList(db.loadRouteLatLons());
                int lastShapeId = leadPoint.routeShapeId;
                // With traffic and light mode both on, the point at the lead index is moved to the
                // lead position and copied to the next index, so the traveled and remaining lines
                // meet exactly at the user. The size check keeps lastShapeId + 1 in range.
                if (isTrafficEnabled && isLightMode && lastShapeId + 1 < mapPoints.size()) {
                    mapPoints.set(lastShapeId, GpsUtils.toLatLng(leadPoint.position));
                    mapPoints.set(lastShapeId + 1, mapPoints.get(lastShapeId));
                }
                try {
                    // The traveled segment is points 0 to lastShapeId inclusive; an index past the
                    // list end raises IndexOutOfBoundsException, which is swallowed and leaves the
                    // traveled line as it was.
                    List<LatLng> segment = mapPoints.subList(0, lastShapeId + 1);
                    Polyline altLine = this.traveledPolyline;
                    if (altLine == null) {
                        PolylineOptions highlightOpts = new PolylineOptions()
                                .color(this.routeColor)
                                .width(getScaledWidth(this.lastZoom))
                                .geodesic(true)
                                .zIndex(0.6f)
                                .pattern(getDashPattern(this.lastZoom, false))
                                .addAll(segment);
                        // The texture stamp is added only in light mode with traffic on; the
                        // bitmap copy is mutable so its white pixels can be recolored to the route
                        // color.
                        if (isLightMode && isTrafficEnabled) {
                            Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.ty)
                                    .copy(Bitmap.Config.ARGB_8888, true);
                            GpsUtils.replaceColor(texture, Color.WHITE, this.routeColor);
                            TextureStyle style = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(texture)).build();
                            StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(this.routeColor).stamp(style).build());
                            highlightOpts.addSpan(span);
                        }
                        this.traveledPolyline = this.googleMap.addPolyline(highlightOpts);
                    } else {
                        // Width, pattern and spans are reapplied only when forced, for example
                        // after a zoom or style change; otherwise only the points move.
                        if (force) {
                            altLine.setWidth(getScaledWidth(this.lastZoom));
                            this.traveledPolyline.setPattern(getDashPattern(this.lastZoom, false));
                            // Spans are reset only in light mode, so outside light mode the spans
                            // set earlier stay as they are.
                            if (isLightMode) {
                                if (isTrafficEnabled) {
                                    Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.ty)
                                            .copy(Bitmap.Config.ARGB_8888, true);
                                    GpsUtils.replaceColor(texture, Color.WHITE, this.routeColor);
                                    TextureStyle style = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(texture)).build();
                                    StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(this.routeColor).stamp(style).build());
                                    ArrayList<StyleSpan> spans = new ArrayList<>(1);
                                    spans.add(span);
                                    this.traveledPolyline.setSpans(spans);
                                } else {
                                    this.traveledPolyline.setSpans(new ArrayList<>(0));
                                }
                            }
                        }
                        this.traveledPolyline.setPoints(segment);
                    }
                } catch (IndexOutOfBoundsException ignored) {}

                try {
                    GpsUtils.logDebug("updating RouteVia polyline");
                    Integer viaIndex = db.findFlaggedRouteShapeId();
                    // A flagged index behind the lead point or past the last point is treated as
                    // absent, so the remaining line then runs to the end of the route.
                    if (viaIndex != null && (viaIndex < lastShapeId || viaIndex >= mapPoints.size())) {
                        viaIndex = null;
                    }
                    List<LatLng> fullLine = mapPoints;
                    List<LatLng> flaggedLine;
                    try {
                        // subList's end is exclusive, so viaIndex + 1 keeps the flagged point on
                        // the remaining line. Example: lead 10, via 25 gives points 10 to 25.
                        int lastIndex = viaIndex != null ? viaIndex + 1 : fullLine.size();
                        flaggedLine = fullLine.subList(lastShapeId, lastIndex);
                    } catch (IllegalArgumentException iex) {
                        // subList throws IllegalArgumentException when start exceeds end; it is
                        // rethrown as IndexOutOfBoundsException so the one catch below covers both
                        // cases.
                        throw new IndexOutOfBoundsException(iex.getMessage());
                    }

                    int mainColor = ContextCompat.getColor(this, R.color.routeVia);
                    // While a lead placemark exists, the remaining line is always colored with the
                    // route-via color, not routeColor.
                    this.routePolyline.setColor(mainColor);
                    if (force) {
                        this.routePolyline.setWidth(getScaledWidth(this.lastZoom));
                        this.routePolyline.setPattern(getDashPattern(this.lastZoom, false));
                        if (isLightMode) {
                            if (isTrafficEnabled) {
                                Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.ty)
                                        .copy(Bitmap.Config.ARGB_8888, true);
                                GpsUtils.replaceColor(texture, Color.WHITE, mainColor);
                                TextureStyle style = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(texture)).build();
                                StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(mainColor).stamp(style).build());
                                ArrayList<StyleSpan> spans = new ArrayList<>(1);
                                spans.add(span);
                                this.routePolyline.setSpans(spans);
                            } else {
                                this.routePolyline.setSpans(new ArrayList<>(0));
                            }
                        }
                    }
                    this.routePolyline.setPoints(flaggedLine);
                    if (viaIndex != null) {
                        // The line tagged "stopline" starts at the flagged point, sharing that
                        // point with the remaining line so the two join. Only the first such line
                        // is updated.
                        for (Polyline line : fullList) {
                            if ("stopline".equals(line.getTag())) {
                                line.setPoints(mapPoints.subList(viaIndex, mapPoints.size()));
                                if (force) {
                                    line.setWidth(getScaledWidth(this.lastZoom));
                                    line.setPattern(getDashPattern(this.lastZoom, true));
                                }
                                break;
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException ignored) {}
            } else if (force || (this.currentSnapshot != null && this.currentSnapshot.leadPlacemark != null && leadPoint == null)) {
                RouteRepository db = RouteRepository.getInstance2();
                ArrayList<LatLng> mapPoints = GpsUtils.toLatLngList(db.loadRouteLatLons());
                this.routePolyline.setColor(this.routeColor);
                if (force) {
                    this.routePolyline.setWidth(getScaledWidth(this.lastZoom));
                    this.routePolyline.setPattern(getDashPattern(this.lastZoom, false));
                    if (isLightMode) {
                        if (isTrafficEnabled) {
                            Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.ty)
                                    .copy(Bitmap.Config.ARGB_8888, true);
                            GpsUtils.replaceColor(texture, Color.WHITE, this.routeColor);
                            TextureStyle style = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(texture)).build();
                            StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(this.routeColor).stamp(style).build());
                            ArrayList<StyleSpan> spans = new ArrayList<>(1);
                            spans.add(span);
                            this.routePolyline.setSpans(spans);
                        } else {
                            this.routePolyline.setSpans(new ArrayList<>(0));
                        }
                    }
                }
                Integer flagIndex = db.findFlaggedRouteShapeId();
                if (flagIndex != null) {
                    this.routePolyline.setPoints(mapPoints.subList(0, flagIndex + 1));
                    for (Polyline line : fullList) {
                        if ("stopline".equals(line.getTag())) {
                            line.setPoints(mapPoints.subList(flagIndex, mapPoints.size()));
                            if (force) {
                                line.setWidth(getScaledWidth(this.lastZoom));
                                line.setPattern(getDashPattern(this.lastZoom, true));
                            }
                            break;
                        }
                    }
                } else {
                    this.routePolyline.setPoints(mapPoints);
                }
            }

            // The preview route is restyled and reloaded only on a forced update.
            if (force && this.previewPolyline != null) {
                RouteRepository db = RouteRepository.getInstance2();
                ArrayList<LatLng> previewPoints = GpsUtils.toLatLngList(db.loadSecondRouteLatLons());
                this.previewPolyline.setColor(this.altRouteColor);
                this.previewPolyline.setWidth(getScaledWidth(this.lastZoom));
                this.previewPolyline.setPattern(getDashPattern(this.lastZoom, false));
                if (isLightMode) {
                    if (isTrafficEnabled) {
                        Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.ty)
                                .copy(Bitmap.Config.ARGB_8888, true);
                        GpsUtils.replaceColor(texture, Color.WHITE, this.altRouteColor);
                        TextureStyle style = TextureStyle.newBuilder(BitmapDescriptorFactory.fromBitmap(texture)).build();
                        StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(this.altRouteColor).stamp(style).build());
                        ArrayList<StyleSpan> spans = new ArrayList<>(1);
                        spans.add(span);
                        this.previewPolyline.setSpans(spans);
                    } else {
                        this.previewPolyline.setSpans(new ArrayList<>(0));
                    }
                }
                Integer previewFlag = db.findFlaggedPreviewShapeId();
                if (previewFlag == null) {
                    this.previewPolyline.setPoints(previewPoints);
                } else {
                    // The preview is cut after its flagged point, inclusive.
                    this.previewPolyline.setPoints(previewPoints.subList(0, previewFlag + 1));
                }
            }

            // Stored even when nothing was redrawn; later calls compare their lead placemark and
            // timestamp against it.
            this.currentSnapshot = leg; //store snapshot
        }
    }

    /**
     * Adds hidden markers for places whose timeOffsets holds two integers split by '|', the route
     * difference and the stop difference. A single marker view is reused, so each place's text is
     * written into it before its icon is made.
     */
    public final void addPlaceMarkers(ArrayList<GeoPlace> places) {
        if (this.googleMap != null && !places.isEmpty()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                LinearLayout layout = new LinearLayout(this);
                View markerView = inflater.inflate(R.layout.marker_layout, layout, false);
                ImageView imageView = markerView.findViewById(R.id.marker_image);
                TextView routeText = markerView.findViewById(R.id.marker_route);
                TextView stopText = markerView.findViewById(R.id.marker_stop);
                IconGenerator iconBuilder = new IconGenerator(this);
                iconBuilder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                iconBuilder.setContentView(markerView);
                RelativeSizeSpan largeSpan = new RelativeSizeSpan(2.0f);

                for (GeoPlace place : places) {
                    String info = place.timeOffsets;
                    // TextUtils.isEmpty already covers null, so the null check is redundant but
                    // harmless.
                    if (info != null && !TextUtils.isEmpty(info)) {
                        String delimiter = place.timeOffsets;
                        String[] parts = delimiter.split("\\|");
                        if (parts.length > 1) {
                            try {
                                int routeDiff = Integer.parseInt(parts[0]);
                                if (routeDiff == 0) {
                                    imageView.setVisibility(View.GONE);  //don't show markerImage
                                    routeText.setVisibility(View.GONE);
                                } else {
                                    String routeString = routeDiff > 0
                                            ? this.getString(R.string.marker_late, parts[0])
                                            : this.getString(R.string.marker_early, parts[0] = Integer.toString(Math.abs(routeDiff)));
                                    routeText.setText(GpsUtils.highlightText(routeString, parts[0], largeSpan));
                                    imageView.setVisibility(View.VISIBLE); //show markerImage
                                    routeText.setVisibility(View.VISIBLE);
                                }
                                int stopDiff = Integer.parseInt(parts[1]);
                                if (stopDiff == 0) {
                                    // A zero stop difference means no marker for this place; a
                                    // malformed number skips the place through the
                                    // NumberFormatException catch.
                                    continue;
                                }
                                String stopString = stopDiff > 0
                                        ? this.getString(R.string.marker_late, parts[1])
                                        : this.getString(R.string.marker_early, parts[1] = Integer.toString(Math.abs(stopDiff)));
                                stopText.setText(GpsUtils.highlightText(stopString, parts[1], largeSpan));
                                // Icons are cached by the full timeOffsets string, because equal
                                // strings render the same view.
                                BitmapDescriptor icon = (BitmapDescriptor) this.markerIconCache.get(delimiter);
                                if (icon == null) {
                                    icon = BitmapDescriptorFactory.fromBitmap(iconBuilder.makeIcon());
                                    this.markerIconCache.put(delimiter, icon);
                                }

                                MarkerOptions options = new MarkerOptions()
                                        .position(GpsUtils.toLatLng(place.location))
                                        .icon(icon)
                                        .anchor(0.5f, 1.0f)
                                        .alpha(0.9f)
                                        .flat(false)
                                        .zIndex(24.0f)
                                        .draggable(false)
                                        .visible(false);

                                Marker marker = this.googleMap.addMarker(options);
                                if (marker != null) {
                                    this.markerCacheHelper.putMarker(marker.getId(), new MapItem(marker, place));
                                }
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Light mode returns 4, 8, 14 or 16 depending on zoom, plus 6 with traffic or 3 without.
     * Example: zoom 16 with traffic gives 8 + 6 = 14. Other modes ignore zoom and return 18 or 14.
     */
    public final float getLineWidthForZoom(float zoom) {
        SharedPreferences prefs = GpsUtils.getAppPreferences(this);
        boolean isTrafficEnabled = prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
        if (SettingsPrefs.isUseLatestMapRenderer(this)) {
            float baseWidth = 4f;
            if (zoom >= 20f) {
                baseWidth = 16f;
            } else if (zoom >= 18f) {
                baseWidth = 14f;
            } else if (zoom >= 15f) {
                baseWidth = 8f;
            }
            return baseWidth + (isTrafficEnabled ? 6.0f : 3.0f);
        }
        float lightWidth = isTrafficEnabled ? 18f : 14f;
        return lightWidth;
    }

    /**
     * Returns null (a solid line) for a partial line unless traffic is on and dashing is enabled
     * for the current day or night mode; a full line (isFull) is always dashed.
     */
    public final ArrayList getDashPattern(float zoom, boolean isFull) {
        boolean isTrafficEnabled = GpsUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
        if (!isFull) {
            if (!isTrafficEnabled) {
                return null;
            }
            boolean isDashed = false;
            try {
                isDashed = GpsUtils.getAppPreferences(this).getBoolean(
                        nightMode ? "PREFS_COLOR_DASHED_ROUTE1_NIGHT" : "PREFS_COLOR_DASHED_ROUTE1",
                        false);
            } catch (ClassCastException ignored) {}
            if (!isDashed) {
                return null;
            }
        }
        float lineWidth = getLineWidthForZoom(zoom);
        float dashMultiplier = 1.0f;
        try {
            // Levels are clamped to -3..3; level 0 keeps the dash multiplier at 1.
            int dashLevel = GeoUtils.clamp(
                    GpsUtils.getAppPreferences(this).getInt(
                            nightMode ? "PREFS_COLOR_DASH_LINE_LENGTH_NIGHT" : "PREFS_COLOR_DASH_LINE_LENGTH",
                            0),
                    -3,
                    3);
            if (dashLevel == -3) {
                dashMultiplier = 0.25f;
            } else if (dashLevel == -2) {
                dashMultiplier = 0.5f;
            } else if (dashLevel == -1) {
                dashMultiplier = 0.75f;
            } else if (dashLevel == 1) {
                dashMultiplier = 2.0f;
            } else if (dashLevel == 2) {
                dashMultiplier = 3.0f;
            } else if (dashLevel == 3) {
                dashMultiplier = 4.0f;
            } //else unchanged
        } catch (ClassCastException ignored) {}

        float gapMultiplier = 2.0f;
        try {
            // Levels are clamped to -3..3; level 0 keeps the gap multiplier at 2.
            int gapLevel = GeoUtils.clamp(
                    GpsUtils.getAppPreferences(this).getInt(
                            nightMode ? "PREFS_COLOR_DASH_GAP_LENGTH_NIGHT" : "PREFS_COLOR_DASH_GAP_LENGTH",
                            0),
                    -3,
                    3);
            if (gapLevel == -3) {
                gapMultiplier = 0.5f;
            } else if (gapLevel == -2) {
                gapMultiplier = 0.75f;
            } else if (gapLevel == -1) {
                gapMultiplier = 1.0f;
            } else if (gapLevel == 1) {
                gapMultiplier = 3.0f;
            } else if (gapLevel == 2) {
                gapMultiplier = 4.0f;
            } else if (gapLevel == 3) {
                gapMultiplier = 5.0f;
            } //else unchanged
        } catch (ClassCastException ignored) {}

        float widthScale = SettingsPrefs.getRouteWidth(this, nightMode);
        ArrayList<PatternItem> pattern = new ArrayList<>(2);
        // Lengths are in pixels. Example: width 14, default multipliers, scale 1, density 2 gives
        // a dash of 42 and a gap of 56.
        pattern.add(new Dash(dashMultiplier * 1.5f * lineWidth * widthScale * this.getResources().getDisplayMetrics().density)); //dash length
        pattern.add(new Gap(lineWidth * gapMultiplier * widthScale * this.getResources().getDisplayMetrics().density)); //gap length
        return pattern;
    }

    /**
     * Returns null when destination labels are off, there is no map, the placemark has no place,
     * or there is no inflater. The anchor array must hold at least two elements; it receives the
     * icon anchor.
     */
    public final BitmapDescriptor createViaMarkerIcon(app.route.Placemark placemark, float[] anchor) {
        if (!SettingsPrefs.isShowDestLabel(this) || this.googleMap == null) {
            return null;
        } else {
            GeoPlace geoPlace = placemark.geoPlace;
            if (geoPlace == null) {
                return null;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
                if (inflater == null) {
                    return null;
                } else {
                    View markerView = inflater.inflate(R.layout.via_point_marker, new LinearLayout(this), false);
                    TextView labelView = markerView.findViewById(R.id.via_address);
                    labelView.setText(geoPlace.getDisplayName());
                    String info = geoPlace.extras;
                    // Notes come from the "viaNotes" key in the extras JSON; malformed JSON leaves
                    // the notes view unchanged.
                    if (!TextUtils.isEmpty(info)) {
                        try {
                            int padding = Math.round(this.getResources().getDisplayMetrics().density * 4.0f);
                            JSONObject json = new JSONObject(info);
                            String notes = json.optString("viaNotes", "");
                            int length = notes.length();
                            int codePoint;
                            // show the notes only when they hold a non-whitespace character
                            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                                codePoint = notes.codePointAt(i);
                                if (!Character.isWhitespace(codePoint)) {
                                    TextView noteView = markerView.findViewById(R.id.via_notes);
                                    noteView.setText(notes);
                                    noteView.setCompoundDrawablesWithIntrinsicBounds(
                                            GpsUtils.getTintedDrawable(
                                                    this,
                                                    R.drawable.baseline_location_pin_black_24,
                                                    Integer.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)),
                                                    PorterDuff.Mode.SRC_IN
                                            ),
                                            null,
                                            null,
                                            null
                                    );
                                    noteView.setCompoundDrawablePadding(padding);
                                    noteView.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                        } catch (JSONException ignored) {}
                    }
                    IconGenerator iconBuilder = new IconGenerator(this);
                    iconBuilder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                    iconBuilder.setContentView(markerView);
                    Bitmap bitmap = iconBuilder.makeIcon();
                    float bitmapWidth = bitmap.getWidth();
                    float bitmapHeight = bitmap.getHeight();
                    float iconWidth = this.getResources().getDisplayMetrics().density * 32.0f;
                    float iconHeight = this.getResources().getDisplayMetrics().density * 32.0f;
                    // The pin icon is 32 dp square, centered horizontally and at the bottom of the
                    // bitmap; the anchor targets a point near its left edge and tip, as fractions
                    // of the whole bitmap.
                    anchor[0] = (0.1093750f * iconWidth + (bitmapWidth - iconWidth) * 0.5f) / bitmapWidth;
                    anchor[1] = (0.9685700f * iconHeight + (bitmapHeight - iconHeight)) / bitmapHeight;
                    return BitmapDescriptorFactory.fromBitmap(bitmap);
                }
            }
        }
    }

    public final ArrayList getDashedPattern() {
        // Fixed 24 dp dashes and gaps, independent of zoom, used for the off-route connector.
        float scale = this.getResources().getDisplayMetrics().density * 24.0f;
        ArrayList<PatternItem> pattern = new ArrayList<>(2);
        pattern.add(new Dash(scale));
        pattern.add(new Gap(scale));
        return pattern;
    }

    public final ArrayList getDotPattern(float zoom) {
        ArrayList<PatternItem> pattern = new ArrayList<>(2);
        pattern.add(new Dot());
        // Gap between dots is three quarters of the zoom line width times the route width setting,
        // converted to pixels.
        float lineWidth = 0.75f * this.getLineWidthForZoom(zoom);
        float radius = lineWidth * SettingsPrefs.getRouteWidth(this, this.nightMode);
        pattern.add(new Gap(radius * this.getResources().getDisplayMetrics().density));
        return pattern;
    }

    // The map fragment's map, handed over once it has loaded; placemark icons can be built from
    // then on.
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.mapLoaded = true;
        this.mapReady = true;
    }

    // Drawer items. The check marks are set by handleMenuItem itself, so none is set here.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        handleMenuItem(item);
        return false;
    }

    // Throws the Throwable as it is, checked ones included (onCreate's catch-all).
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Shows a spoken announcement as text too.
    public final void showAnnouncement(String announcement) {
        if (!GpsUtils.isActivityGone(this)) {
            GpsUtils.showToastMessage(this, Toast.LENGTH_LONG, announcement);
        }
    }

    // Toll markers are shown as the route's toll option says; the markers are updated at once.
    public static void applyTollSettings(MainActivity activity, boolean avoidTolls) {
        activity.avoidTolls = avoidTolls;
        if (activity.googleMap != null) {
            activity.lastZoom = -1F;
            activity.onCameraZoomChanged(activity.googleMap.getCameraPosition());
        }
    }

    // Other names of the methods above, as other classes call them.
    public final boolean onMarkerSelected(Marker marker) {
        return handleMarkerClick(marker);
    }

    public final boolean removeStop(Placemark placemark) {
        return removeViaPoint(placemark);
    }

    public final boolean routeFromPlace(GeoPlace origin) {
        return recalculateRouteFrom(origin);
    }

    public final boolean selectPlacemark(Placemark placemark) {
        return showPlacemark(placemark);
    }

    public final boolean showPlaceDetails(GeoPlace place, List photos) {
        return showPlaceChoices(place, photos);
    }

    public final void showRouteStatus(GeoPlace place, int mode) {
        setMapPickingMode(place, mode);
    }

    public final boolean showStreetView(Placemark placemark) {
        return requestStreetView(placemark);
    }

    public final void updatePager(GeoPlace place) {
        scheduleEntranceSurvey(place);
    }

    public final void updateCorrectionViews() {
        updateMenuVisibility2();
    }

    public final void updateMapControls(boolean navigate, boolean force) {
        applyNavigationMode(navigate, force);
    }

    public static void updateLocationMarkers(MainActivity activity, Location location) {
        updateLocationMarker(activity, location);
    }

    public static void loadRoute(MainActivity activity, String errorCode, Route route, Vehicle vehicle, Float speed, Float heading) {
        sendRouteErrorReport(activity, errorCode, route, vehicle, speed, heading);
    }
}
