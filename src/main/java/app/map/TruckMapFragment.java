/*
 * Map fragment that sets up the map view from saved preferences, tracks the window's corner points
 * and passes camera changes and marker taps to its host activity. onAttach binds the host and
 * reads the icon preference; onViewCreated stores the view and calls getMapAsync, which leads to
 * onMapReady applying map type, layers, a day or night style and the saved camera spot. Zoom
 * helpers turn zoom levels into icon sizes and buckets.
 */
package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.fragment.app.FragmentActivity;

import layout.LayoutCallback;
import tasks.DelayedAction;
import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLon;
import com.luckycatlabs.sunrisesunset.Zenith;
import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TruckMapFragment extends SupportMapFragment implements OnMapReadyCallback {
	/**
	 * Host activity, bound in onAttach and cleared in onDetach; onMapReady returns early while it
	 * is null.
	 */
	public MapHost listener;
	public final Handler handler  = new Handler(Looper.getMainLooper());
	/**
	 * Posted by notifyCameraChanged on the main-looper handler, only while refreshPending is true.
	 */
	public final DelayedAction cameraIdleRunnable = new DelayedAction(this, 11);
	public boolean refreshPending;
	/**
	 * Read by the zoom, projection and camera helpers, each of which copes with null;
	 * onDestroyView clears it.
	 */
	public GoogleMap map;
	public GoogleMap readyMap;
	public CameraPosition lastCameraPosition;
	public boolean largePoiIcons;
	public View view;
	/**
	 * Corners in order top-left, top-right, bottom-right, bottom-left; until updateScreenCorners
	 * runs, all are at the origin.
	 */
	public final Point[] screenCorners = { new Point(0, 0), new Point(), new Point(), new Point() };

	/**
	 * Computes today's official sunrise and sunset for the spot in the default time zone and
	 * compares the current time to them; timeMillis is read only as a null test, so a null call
	 * may call itself once with a non-null value, which yields the same times and a final answer.
	 */
	public static boolean isNight(final double latitude, final double longitude, final Long timeMillis) {
		final long now = System.currentTimeMillis();
		final Calendar calToday = Calendar.getInstance();
		final Location location = new Location(latitude, longitude);
		final TimeZone timeZone = calToday.getTimeZone();
		final SolarEventCalculator solar = new SolarEventCalculator(location, timeZone);
		final Calendar[] timesToday = {
			solar.computeSunriseCalendar(Zenith.OFFICIAL, calToday),
			solar.computeSunsetCalendar(Zenith.OFFICIAL, calToday)
		};

		final Long times[] = {
			timesToday[0] != null ? timesToday[0].getTimeInMillis() : null,
			timesToday[1] != null ? timesToday[1].getTimeInMillis() : null
		};

		if (times[0] == null)
			return true;

		if (times[1] != null) {
			// Normal order, e.g. sunrise 06:00 and sunset 20:00: 05:00 is night, 12:00 is day,
			// 21:00 is night.
			if (times[0] < times[1]) {
				if (now < times[0]) {
					return true;
				}
				if (now >= times[1]) {
					if (timeMillis == null)
						return isNight(latitude, longitude, now + TimeUnit.DAYS.toMillis(1));
					return true;
				}
			} else if (times[1] < times[0]) {
				if (now >= times[1]) {
					if (now < times[0]) {
						return true;
					}
					if (timeMillis == null)
						return isNight(latitude, longitude, now + TimeUnit.DAYS.toMillis(1));
				}
			}
		}

		// Also reached when sunset is missing or equals sunrise.
		return false;
	}

	/**
	 * Returns the view stored in onViewCreated, so it stays null until then.
	 */
	@Override
	public final View getView() {
		return view;
	}

	/**
	 * A copy of the bottom-right corner, i.e. the usable width and height; changing it leaves
	 * screenCorners intact.
	 */
	public final Point getScreenSize() {
		return new Point(screenCorners[2]);
	}

	/**
	 * Picks from four size tiers, the larger set when largePoiIcons is on; the top tier starts one
	 * level below the map's max zoom, or at 22 with no map. E.g. zoom 15 with max zoom 21 is under
	 * 20, so it returns 32, or 48 with large icons.
	 */
	public final int getIconSizeForZoom(final float zoom) {
		if (zoom < 10) {
			return largePoiIcons ? 32 : 16;
		}
		if (zoom < 14) {
			return largePoiIcons ? 40 : 24;
		}
		if (zoom >= (map == null ? 22f : map.getMaxZoomLevel() - 1f)) {
			return largePoiIcons ? 64 : 48;
		}
		return largePoiIcons ? 48 : 32;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		try {
			this.listener = (MapHost) context;
			boolean usesLarge = false;
			try {
				// The inner catch keeps a mistyped preference from being reported by the outer
				// catch as a bad host.
				usesLarge = GpsUtils.getAppPreferences(context).getBoolean("PREFS_LARGE_POI_ICONS", false);
			} catch (final ClassCastException e) {
				// preference stored with another type; keep the default
			}
			largePoiIcons = usesLarge;
		} catch (final ClassCastException e) {
			throw new ClassCastException(context + " must implement MySupportMapFragment.MySupportMapFragmentListener");
		}
	}

	@Override
	public void onDestroyView() {
		// Unhooks the camera idle listener before dropping the map, so no more idle callbacks
		// reach this fragment.
		if (map != null) {
			map.setOnCameraIdleListener(null);
			map = null;
		}
		lastCameraPosition = null;

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		lastCameraPosition = null;
		listener = null;
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		// A detached fragment skips everything, including storing readyMap.
		if (listener == null)
			return;
		final FragmentActivity context = getActivity();
		// With the activity gone, preferences are skipped but indoor maps are still disabled and
		// the load callback still set.
		if (!GpsUtils.isActivityGone(context)) {
			final SharedPreferences prefs = GpsUtils.getAppPreferences(context);
			googleMap.setBuildingsEnabled(prefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false));

			// Satellite wins over terrain; with neither set the normal type is used.
			if (prefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false)) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} else if (prefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false)) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			} else {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			googleMap.setTrafficEnabled(prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false));

			LatLon lastKnown;
			final String lastLocation = prefs.getString("PREFS_LAST_LOCATION", null);
			// Expects "lat,lng": e.g. "45.5,-73.6" gives 45.5 and -73.6, extra fields are ignored,
			// and a short, single-field or non-numeric value falls back to a default LatLon.
			if (lastLocation != null && lastLocation.length() > 2) {
				final String[] latlng = lastLocation.split(",");
				if (latlng.length > 1) {
					try {
						final double latitude = Double.parseDouble(latlng[0]);
						final double longitude = Double.parseDouble(latlng[1]);
						lastKnown = new LatLon(latitude, longitude);
					} catch (final NumberFormatException e) {
						lastKnown = new LatLon();
					}
				} else {
					lastKnown = new LatLon();
				}
			} else {
				lastKnown = new LatLon();
			}

			// day/night mode setting: 1 forces day, 2 forces night, anything else follows the sun
			final boolean isNight;
			switch (SettingsPrefs.getDayNightMode(context)) {
				case 1: isNight = false; break;
				case 2: isNight = true; break;
				// The sun test runs only for a valid saved spot; otherwise day is used.
				default: isNight = lastKnown.valid && isNight(lastKnown.latitude, lastKnown.longitude, null); break;
			}

			// The first style pair is used only when both this and PREFS_MAP_OPTIONS_POIS are on;
			// within each pair isNight picks the style.
			boolean showGooglePois = true;
			try {
				showGooglePois = GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS", true);
			} catch (final ClassCastException e) {
				// preference stored with another type; keep the default
			}

			// raw map style resources
			if (showGooglePois && prefs.getBoolean("PREFS_MAP_OPTIONS_POIS", true)) {
				googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, isNight ? 2131951620 : 2131951619));
			} else {
				googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, isNight ? 2131951621 : 2131951622));
			}
			if (lastKnown.valid) {
				// The skip flag is removed once used, so only this ready map stays put; later ones
				// move to the saved spot at zoom 16.
				if (prefs.getBoolean("PREFS_DONT_USE_LAST_LOCATION", false)) {
					prefs.edit().remove("PREFS_DONT_USE_LAST_LOCATION").apply();
				} else {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(GpsUtils.toLatLng(lastKnown), 16));
				}
			}
		}
		googleMap.setIndoorEnabled(false);

		readyMap = googleMap;
		googleMap.setOnMapLoadedCallback(new MapEventHandler(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		updateScreenCorners();
		final Context ctx = getContext();
		if (ctx != null) {
			boolean usesLarge = false;
			try {
				usesLarge = GpsUtils.getAppPreferences(ctx).getBoolean("PREFS_LARGE_POI_ICONS", false);
			} catch (final ClassCastException e) {
				// preference stored with another type; keep the default
			}
			// onIconSizeChanged runs only when the setting flipped, e.g. after it was changed
			// while the fragment was paused.
			if (usesLarge != largePoiIcons) {
				largePoiIcons = usesLarge;
				onIconSizeChanged();
			}
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.view = view;
		view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutCallback(this, 2));
		// Leads to onMapReady with this fragment as callback.
		getMapAsync(this);
	}

	/**
	 * Projects all four corners so the bounds cover the whole view even when it is rotated or
	 * tilted; returns null with no map or when projection throws NullPointerException.
	 */
	public final LatLngBounds getVisibleBounds() {
		final Point[] screenCorners = this.screenCorners;
		final GoogleMap map = this.map;
		if (map != null) {
			final Projection projection = map.getProjection();
			try {
				final LatLng ne = projection.fromScreenLocation(screenCorners[0]);
				final LatLng nw = projection.fromScreenLocation(screenCorners[1]);
				final LatLng se = projection.fromScreenLocation(screenCorners[2]);
				final LatLng sw = projection.fromScreenLocation(screenCorners[3]);
				return new LatLngBounds.Builder().include(ne).include(nw).include(se).include(sw).build();
			} catch (final NullPointerException e) {
				return null;
			}
		}
		return null;
	}

	public final void updateScreenCorners() {
		final FragmentActivity context = getActivity();
		if (!GpsUtils.isActivityGone(context)) {
			final Point point = new Point();
			// Below API 30 the display size is used; from 30 on, the window bounds minus
			// navigation-bar and cutout insets, counted even when hidden. E.g. 1080 by 2400 with a
			// 126 bottom bar gives 1080 by 2274.
			if (Build.VERSION.SDK_INT < 30) {
				context.getWindowManager().getDefaultDisplay().getSize(point);
			} else {
				final WindowMetrics windowMetrics = context.getWindowManager().getCurrentWindowMetrics();
				final Insets insetsNoVis = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
				final Rect windowBounds = windowMetrics.getBounds();
				point.x = windowBounds.width() - (insetsNoVis.left + insetsNoVis.right);
				point.y = windowBounds.height() - (insetsNoVis.top + insetsNoVis.bottom);
			}
			final Point[] corners = screenCorners;
			corners[1].set(point.x, 0);
			corners[2] = point;
			corners[3].set(0, point.y);
		}
	}

	/**
	 * Sorts each zoom into five buckets split at 6.7, 10, 14 and one below max zoom (22 with no
	 * map); e.g. 9.5 and 10.2 land in buckets 1 and 2, so true.
	 */
	public final boolean isZoomBucketChanged(final float zoomA, final float zoomB) {
		int bucket1, bucket2;
		if (zoomA < 6.7f)
			bucket1 = 0;
		else if (zoomA < 10)
			bucket1 = 1;
		else if (zoomA < 14)
			bucket1 = 2;
		else {
			bucket1 = zoomA >= (map == null ? 22f : map.getMaxZoomLevel() - 1f) ? 4 : 3;
		}
		if (zoomB < 6.7f)
			bucket2 = 0;
		else if (zoomB < 10)
			bucket2 = 1;
		else if (zoomB < 14)
			bucket2 = 2;
		else {
			bucket2 = zoomB >= (map == null ? 22f : map.getMaxZoomLevel() - 1f) ? 4 : 3;
		}
		return bucket1 != bucket2;
	}

	public void notifyCameraChanged() {
		final GoogleMap map = this.map;
		if (map == null)
			return;
		// The host hears of every change; remote errors from the map are dropped.
		try {
			lastCameraPosition = map.getCameraPosition();
			// Removing first debounces, so a burst of camera changes runs cameraIdleRunnable once,
			// 250 ms after the last.
			if (refreshPending) {
				handler.removeCallbacks(cameraIdleRunnable);
				handler.postDelayed(cameraIdleRunnable, 250);
			}
			((MainActivity) listener).onCameraZoomChanged(lastCameraPosition);
		} catch (final RuntimeRemoteException ignored) {}
	}

	public void onMapSettled() {
		// override in subclasses
	}

	public boolean onMarkerTapped(final Marker marker) {
		return ((MainActivity) listener).onMarkerSelected(marker);
	}

	public void onIconSizeChanged() {
		// override in subclasses
	}

	/** The same as getIconSizeForZoom. */
	public final int iconSizeForZoom(final float zoom) {
		return getIconSizeForZoom(zoom);
	}

	/** The screen size (getScreenSize), which callers pass as the map's width and height. */
	public final Point getScreenOffset() {
		return getScreenSize();
	}

	/** The same as getScreenOffset. */
	public final Point getMapCenter() {
		return getScreenSize();
	}

	/** The same as getScreenOffset. */
	public final Point getViewSize() {
		return getScreenSize();
	}

	/** The same as getIconSizeForZoom. */
	public final int getIconSize(final float zoom) {
		return getIconSizeForZoom(zoom);
	}
}
