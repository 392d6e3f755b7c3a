package com.albetia.smarttruckroute4;

import W1.c_2;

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
import app.map.InfoDialog;
import base.MapHost;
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

import g.f_2;

import app.ui2.AccountIntentReceiver;
import main.DialogClickListener;
import app.ui2.EntranceSurveyTask;
import app.ui2.MainActivityTask;
import app.ui2.MainServiceConnection;
import main.MapEventListener;
import app.ui2.NavPanelListener;
import app.ui2.WeighStationPrompt;

import i2.e;

import app.overlay.DistanceFormatter;
import app.overlay.LocationSink;
import map.MapLayerManager;
import app.overlay.MarkerCacheHelper;

import j$.util.DesugarCollections;
import app.settings.SettingsPrefs;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import app.location.service.OverlayBinder;
import overlay.RouteAdapter;
import app.location.service.RouteUpdateBinder;
import app.map.util.LatLngEvaluator;
import app.map.util.MapUtils;

import org.json.JSONException;
import org.json.JSONObject;

// Main map screen.
public class MainActivity extends BaseActivity implements
		c_2, MapHost, DistanceFormatter, LocationSink, NavPanelListener, MapEventListener {
	public static boolean sFirstRun = true;
	public static final long LOCATION_UPDATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5L);
	public boolean activityReady;
	public GoogleMap googleMap;
	public Vehicle vehicle;
	public boolean gpsEnabled;
	public Marker locationMarker;
	public Bundle savedState;
	public boolean audioEnabled;
	public Marker startMarker;
	public Bundle pendingExtras;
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
	public boolean cameraMoving;
	public Polyline connectorPolyline;
	public boolean hasPendingReports;
	public int currentIndex;
	public Polyline altRoutePolyline;
	public boolean nightMode;
	public boolean isBusy;
	public MarkerCacheHelper markerCacheHelper;
	public boolean nearDestination;
	public MapScaleView mapScaleView;
	public boolean isSearchPending;
	public NavPanelFragment navPanelFragment;
	public Bundle activityResultBundle;
	public InfocardFragment infocardFragment;
	public Point screenSize;
	public View mapOverlayView;
	public GeoPlace lastGeoPlace;
	public int mapPaddingTop;
	public TextView distanceView;
	public TextView distanceValue;
	public long lastRefreshTime;
	public TextView destinationView;
	public View previewButton;
	public boolean autoZoom;
	public TextView infoText;
	public boolean mapLoaded;
	public GeoPlace destinationPlace;
	public boolean autoZoomEnabled;
	public View alertView;
	public long lastLocationTime;
	public ImageView iconView;
	public boolean autoReroute;
	public RouteAdapter routeAdapter;
	public GeoPlace selectedPlace;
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
	public g.b_2 drawerToggle;
	public NavigationView navigationView;
	public ActivityResultLauncher searchLauncher;
	public View headerView;
	public ActivityResultLauncher settingsLauncher;
	public View headerBackground;
	public ActivityResultLauncher vehicleLauncher;
	public TextView headerTitle;
	public OverlayBinder overlayBinder;
	public ActivityResultLauncher placesLauncher;
	public TextView headerSubtitle;
	public RouteUpdateBinder routeUpdateBinder;
	public ActivityResultLauncher routeLauncher;
	public View headerAccount;
	public e locationHelper;
	public ActivityResultLauncher accountLauncher;
	public ImageView headerIcon;
	public Handler handler;
	public ActivityResultLauncher permissionLauncher;
	public View mapToolbarView;
	public ActivityResultLauncher locationPermissionLauncher;
	public View searchBoxView;
	public ActivityResultLauncher notificationPermissionLauncher;
	public View compassView;
	public ActivityResultLauncher importLauncher;
	public View bannerView;
	public g.i_2 alertDialog;
	public ActivityResultLauncher exportLauncher;
	public View toggleView;
	public ActivityResultLauncher viaLauncher;
	public InfoDialog progressDialog;
	public ActivityResultLauncher avoidLauncher;
	public TextView navigationLabel;
	public ActivityResultLauncher favoritesLauncher;
	public TextView poiLabel;
	public ActivityResultLauncher historyLauncher;
	public View infoPanelView;
	public ActivityResultLauncher speechLauncher;
	public TextView speedLabel;
	public String pendingRouteName;
	public View bottomPanelView;
	public boolean busy;
	public MapLayerManager layerManager;
	public Route currentRoute;
	public final SparseArray pendingResults = new SparseArray<>();
	public float lastZoom = -1.0F;
	public boolean autoZoomMoreEnabled = false;
	// about 7 miles, in meters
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
	public final MainActivityTask refreshTask = new MainActivityTask(this, 2);
	public boolean serviceBound = false;
	public final Messenger messenger = new Messenger(new ActivityMessageHandler(this, Looper.getMainLooper(), 3));
	public boolean routeServiceBound = false;
	public final MainActivityTask mapReadyTask = new MainActivityTask(this, 0);
	public final MainActivityTask routeTask = new MainActivityTask(this, 1);
	public final MainServiceConnection locationConnection = new MainServiceConnection(this, 0);
	public final MainServiceConnection routeConnection = new MainServiceConnection(this, 1);
	public final AccountIntentReceiver accountReceiver = new AccountIntentReceiver(this);
	public final HashMap markerIconCache = new HashMap<>();
	public boolean surveyShown = false;
	public PendingRequest pendingRequest = null;
	public final EntranceSurveyTask entranceSurveyTask = new EntranceSurveyTask(this);
	public int retryCount = 0;
	public final WeighStationPrompt weighStationPrompt = new WeighStationPrompt(this);
	public RouteLeg currentSnapshot = null;
	public final ArrayList pendingViaMarkers = new ArrayList<>();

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
						z2 = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_MILE_MARKER_DURING_NAV", false);
					} catch (ClassCastException x) {}
					intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.extra.param_find_mile_marker",
							z2);
					// The job is enqueued on the application context so it does not hold a
					// reference to the caller's activity.
					E.v_2.a(appContext, AnalyzeJobIntentService.class, 2147469647, intent);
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
			if (!activity.navigating && !Application.isSimulating() || !SettingsPrefs.isSmoothMarkerMovement(activity)) {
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
		final J1.e builder = new J1.e(activity);
		((f_2) builder.e).f = "A subscription is required to create a route.\nTap 'View Account' to restore/transfer a previously paid subscription or to view available plans for purchase.\nTap 'Trial' to start your 2-day trial when you create a route.";
		builder.n("Trial", null);
		builder.j("View Account", new DialogClickListener(activity, 2));
		MapUtils.showDialog(builder.c());
	}

	/**
	 * Suppressed entirely in quiet mode. The text switches between the trial and the subscribed
	 * message.
	 */
	public static void showStatusToast(final MainActivity context, final boolean isTrial) {
		if (!Application.quietMode) {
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
			builder.append("A: " + i2.b_2.M(start.location.latitude) + ", " + i2.b_2.M(start.location.longitude) + "\n");
			builder.append("B: " + i2.b_2.M(end.entrance.latitude) + ", " + i2.b_2.M(end.entrance.longitude) + "\n");
		} else {
			var10002 = start.location.latitude;
			var10003 = start.location.longitude;
			entrance = end.location;
			builder.append(String.format(US, "%.6f %.6f %.6f %.6f\n", var10002, var10003, entrance.latitude, entrance.longitude));
			builder.append("A: " + i2.b_2.M(start.location.latitude) + ", " + i2.b_2.M(start.location.longitude) + "\n");
			builder.append("B: " + i2.b_2.M(end.location.latitude) + ", " + i2.b_2.M(end.location.longitude) + "\n");
		}

		builder.append("\n");
		if (route.hasVia()) {
			final StringBuilder viaString = new StringBuilder();
			int viaIndex = 0;
			// Null via entries are skipped and do not consume an index, so the labels stay Via0,
			// Via1, ... with no gaps.
			for (final GeoPlace viaStop : DesugarCollections.unmodifiableList(route.via)) {
				if (viaStop != null) {
					if (viaStop.entrance != null) {
						builder.append(String.format(US, "%.6f %.6f ", viaStop.entrance.latitude, viaStop.entrance.longitude));
						viaString.append("Via" + viaIndex + ": " + i2.b_2.M(viaStop.entrance.latitude) + ", " + i2.b_2.M(viaStop.entrance.longitude) + "\n");
					} else {
						builder.append(String.format(US, "%.6f %.6f ", viaStop.location.latitude, viaStop.location.longitude));
						viaString.append("Via" + viaIndex + ": " + i2.b_2.M(viaStop.location.latitude) + ", " + i2.b_2.M(viaStop.location.longitude) + "\n");
					}
					viaIndex++;
				}
			}
			builder.append("\n");
			builder.append(viaString);
			builder.append("\n");
		}

		final List avoid = route.avoid;
		// The avoid list is read without a null check, so route.avoid must be non-null even when
		// it is empty.
		if (!avoid.isEmpty()) {
			final StringBuilder avoidString = new StringBuilder();
			int avoidIndex = 0;
			for (final GeoPlace avoidStop : DesugarCollections.unmodifiableList(avoid)) {
				if (avoidStop != null) {
					builder.append(String.format(US, "%.6f %.6f ", avoidStop.location.latitude, avoidStop.location.longitude));
					avoidString.append("Avoid" + avoidIndex + ": " + i2.b_2.M(avoidStop.location.latitude) + ", " + i2.b_2.M(avoidStop.location.longitude) + "\n");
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
					builder.append("H: " + i2.b_2.L((double) height / 12.0) + ", L: " + i2.b_2.L((double) length / 12.0) + ", W: " + i2.b_2.L((double) width / 12.0) + "\n");
					builder.append("Wt: " + i2.b_2.L((double) grossWeight) + "\n");
				} else if (vehicle.getUnitSystem() == 1) {
					builder.append("H: " + i2.b_2.L((double) height * 0.0328084) + ", L: " + i2.b_2.L((double) length * 0.0328084) + ", W: " + i2.b_2.L((double) width * 0.0328084) + "\n");
					builder.append("Wt: " + i2.b_2.L((double) grossWeight * 2.20462) + "\n");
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
			builder.append("Spd: " + i2.b_2.L(speed.floatValue() * 2.23694) + "\n");
		}

		if (heading == null) {
			builder.append("Dir: n/a\n");
		} else {
			builder.append("Dir: " + Math.round(i2.b_2.k0(heading.floatValue())) + "\n");
		}

		builder.append("\n");
		final String version = MapUtils.getAppVersion(context);
		builder.append(version + ", " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + ", " + Build.MODEL + "\n" + MapUtils.getGmsVersionCode(context));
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
			MapUtils.showToast(context, R.string.err_gmail_not_found, 1);
		}

	}

	/**
	 * The stroke width is the preferred route width times a zoom-dependent fraction times the
	 * screen density. It is halved when the traffic layer preference is on, so the traffic lines
	 * stay visible around the route.
	 */
	public final float getScaledWidth(float zoomLevel) {
		final boolean isTrafficMode = MapUtils.getAppPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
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
								CharSequence layoverText = MapUtils.formatLayover(this, layoverMins);
								TextView textView = (TextView) view.findViewById(R.id.placemarkLayover);
								textView.setText(layoverText);
								textView.setCompoundDrawablesWithIntrinsicBounds(MapUtils.getTintedDrawable(this, R.drawable.ic_layover,
										Integer.valueOf(F.e.getColor(this, R.color.placemarkLayover)), PorterDuff.Mode.SRC_IN), null,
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
									notesView.setCompoundDrawablesWithIntrinsicBounds(MapUtils.getTintedDrawable(this, R.drawable.ic_menu_notes,
											Integer.valueOf(F.e.getColor(this, R.color.placemarkLayover)), PorterDuff.Mode.SRC_IN),
											null, null, null);
									notesView.setCompoundDrawablePadding(pixels);
									notesView.setVisibility(View.VISIBLE);
									break;
								}
							}
						} catch (JSONException ignored) {
						}
					}

					A2.c_2 bitmapBuilder = new A2.c_2(this);
					// A transparent background, so only the inflated view is drawn into the
					// bitmap.
					bitmapBuilder.H(new ColorDrawable(0));
					bitmapBuilder.I(view);
					return BitmapDescriptorFactory.fromBitmap(bitmapBuilder.y());
				}
			}
		}

		return null;
	}

}
