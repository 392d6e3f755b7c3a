// Stand-in for the map behind a GoogleMap, which needs the Play services app: the renderer and the
// map, marker, shape, camera, projection and UI-settings delegates live there. This one keeps what
// the app sets (shapes, camera, type, style, padding, flags, listeners), answers the projection with
// a plain Web-Mercator projection around the camera, and lets a test act as the user (clicks,
// gestures). CameraUpdateFactory and BitmapDescriptorFactory get matching delegates.
package stubs.host;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backs a real GoogleMap with a reflective proxy of its map delegate (onMap), so the app's map
 * calls land in this object's fields. Each added marker, polyline, circle, ground overlay, polygon
 * or tile overlay becomes a Shape whose own proxy stores setter arguments under property names and
 * answers getters from them. Every camera change goes through move, which clamps the new position
 * and posts the camera listeners to the main looper. Tests read the state back through the public
 * getters and play the user through the click and gesture methods, which call the app's listeners
 * directly. The CameraUpdateFactory and BitmapDescriptorFactory delegates are installed once per
 * class loader and only wrap CameraOp and Icon values for this map to read.
 */
public final class StandInMap {

	/** Zoom range of the normal map. */
	public static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
	static final double MAX_LAT = 85.05112878;

	/** What a camera update does; CameraUpdateFactory's delegate wraps one in each CameraUpdate. */
	interface CameraOp {
		CameraPosition apply(StandInMap map);
	}

	/** What a BitmapDescriptor stands for, e.g. fromResource(2131230920) or defaultMarker(120.0). */
	public static final class Icon {
		public final String kind;
		public final Object value;

		Icon(String kind, Object value) {
			this.kind = kind;
			this.value = value;
		}

		@Override
		public String toString() {
			return kind + "(" + (value == null ? "" : value) + ")";
		}
	}

	final Context context;
	final Fragment fragment;
	final Handler main = new Handler(Looper.getMainLooper());
	final IGoogleMapDelegate delegate;
	final GoogleMap map;

	CameraPosition camera;
	int mapType = GoogleMap.MAP_TYPE_NORMAL;
	int colorScheme;
	MapStyleOptions style;
	final int[] padding = new int[4];
	boolean buildings = true, indoor = true, traffic, transit, myLocation;
	Float minZoomPreference, maxZoomPreference;
	LatLngBounds targetBounds;
	String contentDescription;
	int cameraMoves;
	View infoWindow;
	final Map<String, Boolean> ui = new HashMap<>();
	final Map<String, Object> listeners = new HashMap<>();
	final List<Shape> shapes = new ArrayList<>();
	final Map<String, Integer> counters = new HashMap<>();

	StandInMap(Context context, Fragment fragment, GoogleMapOptions options) {
		this.context = context;
		this.fragment = fragment;
		installFactories();
		CameraPosition start = options != null ? options.getCamera() : null;
		camera = start != null ? start : new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
		if (options != null) {
			if (options.getMapType() != -1) {
				mapType = options.getMapType();
			}
			minZoomPreference = options.getMinZoomPreference();
			maxZoomPreference = options.getMaxZoomPreference();
			targetBounds = options.getLatLngBoundsForCameraTarget();
			ui.put("Compass", options.getCompassEnabled());
			ui.put("MapToolbar", options.getMapToolbarEnabled());
			ui.put("RotateGestures", options.getRotateGesturesEnabled());
			ui.put("ScrollGestures", options.getScrollGesturesEnabled());
			ui.put("ScrollGesturesDuringRotateOrZoom", options.getScrollGesturesEnabledDuringRotateOrZoom());
			ui.put("TiltGestures", options.getTiltGesturesEnabled());
			ui.put("ZoomControls", options.getZoomControlsEnabled());
			ui.put("ZoomGestures", options.getZoomGesturesEnabled());
		}
		delegate = proxy(IGoogleMapDelegate.class, this::onMap);
		map = new GoogleMap(delegate);
	}

	// ---------------------------------------------------------------------------------------------
	// what a test reads back

	public GoogleMap map() {
		return map;
	}

	public CameraPosition camera() {
		return camera;
	}

	public int mapType() {
		return mapType;
	}

	public MapStyleOptions style() {
		return style;
	}

	/** left, top, right, bottom */
	public int[] padding() {
		return padding.clone();
	}

	public boolean trafficEnabled() {
		return traffic;
	}

	public boolean buildingsEnabled() {
		return buildings;
	}

	public boolean indoorEnabled() {
		return indoor;
	}

	public boolean myLocationEnabled() {
		return myLocation;
	}

	/** A UI setting by its name in UiSettings, e.g. "Compass", "ZoomControls", "RotateGestures". */
	public boolean uiSetting(String name) {
		Boolean b = ui.get(name);
		return b == null || b;
	}

	/** Camera updates applied so far (moveCamera, animateCamera and test gestures). */
	public int cameraMoves() {
		return cameraMoves;
	}

	/** The view the info-window adapter gave for the last marker whose window was shown. */
	public View infoWindow() {
		return infoWindow;
	}

	/** Whether the app has set the listener that this GoogleMap setter installs, e.g. "setOnMapClickListener". */
	public boolean hasListener(String setter) {
		return listeners.get(setter) != null;
	}

	public List<Marker> markers() {
		List<Marker> out = new ArrayList<>();
		for (Shape s : live("m")) {
			out.add(new Marker((com.google.android.gms.internal.maps.zzaj) s.proxy));
		}
		return out;
	}

	public List<Polyline> polylines() {
		List<Polyline> out = new ArrayList<>();
		for (Shape s : live("pl")) {
			out.add(new Polyline((com.google.android.gms.internal.maps.zzar) s.proxy));
		}
		return out;
	}

	public List<Circle> circles() {
		List<Circle> out = new ArrayList<>();
		for (Shape s : live("ci")) {
			out.add(new Circle((com.google.android.gms.internal.maps.zzn) s.proxy));
		}
		return out;
	}

	public List<GroundOverlay> groundOverlays() {
		List<GroundOverlay> out = new ArrayList<>();
		for (Shape s : live("go")) {
			out.add(new GroundOverlay((com.google.android.gms.internal.maps.zzx) s.proxy));
		}
		return out;
	}

	public List<Polygon> polygons() {
		List<Polygon> out = new ArrayList<>();
		for (Shape s : live("pg")) {
			out.add(new Polygon((com.google.android.gms.internal.maps.zzao) s.proxy));
		}
		return out;
	}

	public List<TileOverlay> tileOverlays() {
		List<TileOverlay> out = new ArrayList<>();
		for (Shape s : live("to")) {
			out.add(new TileOverlay((com.google.android.gms.internal.maps.zzaw) s.proxy));
		}
		return out;
	}

	/** The icon a marker (or ground overlay) shows, by its id: what the BitmapDescriptor was made from. */
	public Icon iconOf(String id) {
		Shape s = shape(id);
		Object icon = s == null ? null : s.props.get("icon");
		Object unwrapped = icon instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) icon) : null;
		return unwrapped instanceof Icon ? (Icon) unwrapped : null;
	}

	/** Any property a shape was given, by its id and the name used here (e.g. "title", "points", "width"). */
	public Object property(String id, String name) {
		Shape s = shape(id);
		return s == null ? null : s.props.get(name);
	}

	public Point toScreen(LatLng latLng) {
		double[] c = center();
		double scale = scale(camera.zoom);
		double dx = wrap(mx(latLng.longitude) - mx(camera.target.longitude));
		double dy = my(latLng.latitude) - my(camera.target.latitude);
		return new Point((int) Math.round(c[0] + dx * scale), (int) Math.round(c[1] + dy * scale));
	}

	public LatLng fromScreen(double x, double y) {
		double[] c = center();
		double scale = scale(camera.zoom);
		double wx = mx(camera.target.longitude) + (x - c[0]) / scale;
		double wy = my(camera.target.latitude) + (y - c[1]) / scale;
		return new LatLng(latOf(Math.max(0, Math.min(1, wy))), lngOf(wx - Math.floor(wx)));
	}

	// ---------------------------------------------------------------------------------------------
	// a test acting as the user; listeners run at once, on the calling (main) thread

	public void click(LatLng latLng) {
		fire("setOnMapClickListener", latLng);
	}

	public void longClick(LatLng latLng) {
		fire("setOnMapLongClickListener", latLng);
	}

	/** A tap on a marker: its click listener, and unless that consumed it, the info window and a camera move to it. */
	public boolean clickMarker(Marker marker) {
		Shape s = shape(marker.getId());
		if (s == null || s.removed) {
			return false;
		}
		Object consumed = fire("setOnMarkerClickListener", s.proxy);
		if (Boolean.TRUE.equals(consumed)) {
			return true;
		}
		showInfoWindow(s);
		move(m -> new CameraPosition((LatLng) s.props.get("position"), m.camera.zoom, m.camera.tilt, m.camera.bearing),
				GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
		return false;
	}

	public void clickInfoWindow(Marker marker) {
		Shape s = shape(marker.getId());
		if (s != null) {
			fire("setOnInfoWindowClickListener", s.proxy);
		}
	}

	/** Clicks reach a polyline, circle, polygon or ground overlay only when it is clickable, as on the device. */
	public void clickPolyline(Polyline polyline) {
		clickShape(polyline.getId(), "setOnPolylineClickListener");
	}

	public void clickCircle(Circle circle) {
		clickShape(circle.getId(), "setOnCircleClickListener");
	}

	public void clickPolygon(Polygon polygon) {
		clickShape(polygon.getId(), "setOnPolygonClickListener");
	}

	public void clickGroundOverlay(GroundOverlay overlay) {
		clickShape(overlay.getId(), "setOnGroundOverlayClickListener");
	}

	/** A tap on one of the base map's points of interest; Places then knows that place. */
	public void clickPoi(PointOfInterest poi) {
		PlacesStandIn.put(poi.placeId, poi.name, poi.latLng, null);
		fire("setOnPoiClickListener", poi);
	}

	/** A user's drag or pinch to this camera: started (gesture), move, idle. */
	public void gesture(CameraPosition to) {
		move(m -> to, GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE, null);
	}

	// ---------------------------------------------------------------------------------------------
	// the map delegate

	private Object onMap(Method m, Object[] a) {
		String n = m.getName();
		switch (n) {
			case "getCameraPosition": return camera;
			case "getMaxZoomLevel": return maxZoom();
			case "getMinZoomLevel": return minZoom();
			case "getMapType": return mapType;
			case "setMapType": mapType = (Integer) a[0]; return null;
			case "getMapColorScheme": return colorScheme;
			case "setMapColorScheme": colorScheme = (Integer) a[0]; return null;
			case "getMyLocation": return myLocation ? LocationStandIn.lastLocation() : null;
			// Returns a new proxy on each call, and it reads the camera when it is used, so a
			// Projection held across a camera move follows the move; the device's Projection is a
			// snapshot of the camera at the moment it was obtained.
			case "getProjection": return proxy(IProjectionDelegate.class, this::onProjection);
			case "getUiSettings": return proxy(IUiSettingsDelegate.class, this::onUiSettings);
			case "getDebugString": return "stand-in map";
			case "moveCamera":
				move((CameraOp) ObjectWrapper.unwrap((IObjectWrapper) a[0]), GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
				return null;
			case "animateCamera":
			case "animateCameraWithCallback":
			case "animateCameraWithDurationAndCallback":
				move((CameraOp) ObjectWrapper.unwrap((IObjectWrapper) a[0]), GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION,
						a.length > 1 ? a[a.length - 1] : null);
				return null;
			case "clear":
				for (Shape s : new ArrayList<>(shapes)) {
					s.removed = true;
				}
				shapes.clear();
				return null;
			case "resetMinMaxZoomPreference": minZoomPreference = null; maxZoomPreference = null; return null;
			case "setMinZoomPreference": minZoomPreference = (Float) a[0]; return null;
			case "setMaxZoomPreference": maxZoomPreference = (Float) a[0]; return null;
			case "setLatLngBoundsForCameraTarget": targetBounds = (LatLngBounds) a[0]; return null;
			case "setBuildingsEnabled": buildings = (Boolean) a[0]; return null;
			case "isBuildingsEnabled": return buildings;
			// Always answers true; on the device, enabling indoor maps can return false when
			// another map already has them.
			case "setIndoorEnabled": indoor = (Boolean) a[0]; return true;
			case "isIndoorEnabled": return indoor;
			case "setTrafficEnabled": traffic = (Boolean) a[0]; return null;
			case "isTrafficEnabled": return traffic;
			case "setTransitEnabled": transit = (Boolean) a[0]; return null;
			case "isTransitEnabled": return transit;
			case "setMyLocationEnabled": myLocation = (Boolean) a[0]; return null;
			case "isMyLocationEnabled": return myLocation;
			case "setContentDescription": contentDescription = (String) a[0]; return null;
			case "setPadding":
				for (int i = 0; i < 4; i++) {
					padding[i] = (Integer) a[i];
				}
				return null;
			case "setMapStyle":
				style = (MapStyleOptions) a[0];
				// Only checks that the style text parses as a JSON array, so a well-formed array
				// with unknown features or stylers still returns true here.
				return style == null || validStyle(style);
			case "useViewLifecycleWhenInFragment": return false;
			case "addMarker": return add("m", a[0]);
			case "addPolyline": return add("pl", a[0]);
			case "addCircle": return add("ci", a[0]);
			case "addGroundOverlay": return add("go", a[0]);
			case "addPolygon": return add("pg", a[0]);
			case "addTileOverlay": return add("to", a[0]);
			case "getMapAsync":
				call(a[0], "zzb", delegate);
				return null;
			case "setInfoWindowAdapter":
				listeners.put(n, a[0]);
				return null;
			case "setOnMapLoadedCallback":
				listeners.put(n, a[0]);
				if (a[0] != null) {
					// Fires on the next pass of the main looper, because no tiles are ever loaded
					// here, rather than once rendering has finished as on the device.
					main.post(() -> fire("setOnMapLoadedCallback"));
				}
				return null;
			default:
				if (n.startsWith("setOn")) {
					listeners.put(n, a[0]);
				}
				return dflt(m.getReturnType());
		}
	}

	private Object onProjection(Method m, Object[] a) {
		switch (m.getName()) {
			case "toScreenLocation": return ObjectWrapper.wrap(toScreen((LatLng) a[0]));
			case "fromScreenLocation": {
				Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
				return fromScreen(p.x, p.y);
			}
			case "getVisibleRegion": {
				int[] size = size();
				LatLng nearLeft = fromScreen(0, size[1]), nearRight = fromScreen(size[0], size[1]);
				LatLng farLeft = fromScreen(0, 0), farRight = fromScreen(size[0], 0);
				LatLngBounds bounds = LatLngBounds.builder().include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
				return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
			}
			default: return dflt(m.getReturnType());
		}
	}

	private Object onUiSettings(Method m, Object[] a) {
		String n = m.getName();
		if (n.equals("setAllGesturesEnabled")) {
			for (String g : new String[] {"RotateGestures", "ScrollGestures", "TiltGestures", "ZoomGestures"}) {
				ui.put(g, (Boolean) a[0]);
			}
			return null;
		}
		if (n.startsWith("set") && n.endsWith("Enabled")) {
			ui.put(n.substring(3, n.length() - 7), (Boolean) a[0]);
			return null;
		}
		if (n.startsWith("is") && n.endsWith("Enabled")) {
			return uiSetting(n.substring(2, n.length() - 7));
		}
		return dflt(m.getReturnType());
	}

	// ---------------------------------------------------------------------------------------------
	// camera

	void move(CameraOp op, int reason, Object callback) {
		camera = clamp(op.apply(this));
		cameraMoves++;
		final CameraPosition now = camera;
		main.post(() -> {
			fire("setOnCameraMoveStartedListener", reason);
			fire("setOnCameraChangeListener", now);
			fire("setOnCameraMoveListener");
			fire("setOnCameraIdleListener");
			if (callback != null) {
				call(callback, "zzc"); // CancelableCallback.onFinish
			}
		});
	}

	CameraPosition clamp(CameraPosition p) {
		double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, p.target.latitude));
		double lng = p.target.longitude;
		if (targetBounds != null) {
			lat = Math.max(targetBounds.southwest.latitude, Math.min(targetBounds.northeast.latitude, lat));
			if (!targetBounds.contains(new LatLng(lat, lng))) {
				lng = Math.max(targetBounds.southwest.longitude, Math.min(targetBounds.northeast.longitude, lng));
			}
		}
		float zoom = Math.max(minZoom(), Math.min(maxZoom(), p.zoom));
		return new CameraPosition(new LatLng(lat, lng), zoom, p.tilt, p.bearing);
	}

	/**
	 * The zoom limits here are a fixed 2 to 21, narrowed only by the app's preferences; on the
	 * device, the limits also depend on the map type and on the area being shown.
	 */
	float minZoom() {
		return minZoomPreference == null ? MIN_ZOOM : Math.max(MIN_ZOOM, minZoomPreference);
	}

	float maxZoom() {
		return maxZoomPreference == null ? MAX_ZOOM : Math.min(MAX_ZOOM, maxZoomPreference);
	}

	/** The camera that shows bounds inside a width x height view less padding, as newLatLngBounds does. */
	CameraPosition fit(LatLngBounds bounds, int width, int height, int pad) {
		double x1 = mx(bounds.southwest.longitude), x2 = mx(bounds.northeast.longitude);
		if (x2 < x1) {
			x2 += 1;
		}
		double y1 = my(bounds.northeast.latitude), y2 = my(bounds.southwest.latitude);
		double tile = 256 * density();
		double w = Math.max(1, width - 2 * pad), h = Math.max(1, height - 2 * pad);
		double zx = x2 > x1 ? log2(w / ((x2 - x1) * tile)) : MAX_ZOOM;
		double zy = y2 > y1 ? log2(h / ((y2 - y1) * tile)) : MAX_ZOOM;
		LatLng center = new LatLng(latOf((y1 + y2) / 2), lngOf(((x1 + x2) / 2) % 1));
		return new CameraPosition(center, (float) Math.min(zx, zy), 0, 0);
	}

	/** The camera after zooming by amount while the point under (x, y) stays put. */
	CameraPosition zoomAround(float amount, double x, double y) {
		LatLng fixed = fromScreen(x, y);
		float zoom = Math.max(minZoom(), Math.min(maxZoom(), camera.zoom + amount));
		double[] c = center();
		double scale = scale(zoom);
		double tx = mx(fixed.longitude) - (x - c[0]) / scale, ty = my(fixed.latitude) - (y - c[1]) / scale;
		return new CameraPosition(new LatLng(latOf(ty), lngOf(tx - Math.floor(tx))), zoom, camera.tilt, camera.bearing);
	}

	CameraPosition with(LatLng target, float zoom) {
		return new CameraPosition(target, zoom, camera.tilt, camera.bearing);
	}

	// ---------------------------------------------------------------------------------------------
	// view size and projection arithmetic (Web Mercator, tiles of 256 dp, no tilt or rotation)

	float density() {
		return context.getResources().getDisplayMetrics().density;
	}

	/** The map view's size when laid out, else the display's. */
	int[] size() {
		View v = fragment == null ? null : fragment.getView();
		if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
			return new int[] {v.getWidth(), v.getHeight()};
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] {dm.widthPixels, dm.heightPixels};
	}

	/** The camera target sits in the middle of the view less the map padding. */
	double[] center() {
		int[] s = size();
		return new double[] {padding[0] + (s[0] - padding[0] - padding[2]) / 2.0, padding[1] + (s[1] - padding[1] - padding[3]) / 2.0};
	}

	double scale(float zoom) {
		return 256 * density() * Math.pow(2, zoom);
	}

	static double mx(double lng) {
		return (lng + 180) / 360;
	}

	static double my(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static double lngOf(double x) {
		return x * 360 - 180;
	}

	static double latOf(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	static double wrap(double dx) {
		return dx - Math.round(dx);
	}

	static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}

	static boolean validStyle(MapStyleOptions style) {
		try {
			java.lang.reflect.Field f = null;
			for (java.lang.reflect.Field x : MapStyleOptions.class.getDeclaredFields()) {
				if (x.getType() == String.class && !java.lang.reflect.Modifier.isStatic(x.getModifiers())) {
					f = x;
				}
			}
			if (f == null) {
				return true;
			}
			f.setAccessible(true);
			new JSONArray((String) f.get(style));
			return true;
		} catch (JSONException | ReflectiveOperationException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// shapes

	/**
	 * One marker, polyline, circle, ground overlay, polygon or tile overlay. Its delegate's methods
	 * (obfuscated names of play-services-maps 20.1.0, read from the public wrappers) map to a
	 * property name; a setter stores its argument, a getter answers it.
	 */
	static final class Shape {
		final StandInMap map;
		final String kind, id;
		final Map<String, String> table;
		final Map<String, Object> props = new HashMap<>();
		Object proxy;
		boolean removed;

		Shape(StandInMap map, String kind, String id, Map<String, String> table) {
			this.map = map;
			this.kind = kind;
			this.id = id;
			this.table = table;
		}

		Object invoke(Method m, Object[] a) {
			String prop = table.get(m.getName());
			if (prop == null) {
				return dflt(m.getReturnType());
			}
			switch (prop) {
				case "id": return id;
				case "hash": return id.hashCode();
				case "equals": return a[0] == proxy;
				case "remove": removed = true; map.shapes.remove(this); return null;
				case "showInfo": map.showInfoWindow(this); return null;
				case "hideInfo": props.put("infoShown", false); return null;
				case "clearTileCache": return null;
				case "dims":
					props.put("width", a[0]);
					if (a.length > 1) {
						props.put("height", a[1]);
					}
					return null;
				default:
					break;
			}
			if (m.getReturnType() == void.class) {
				Object v = a.length == 1 ? a[0] : a.clone();
				props.put(prop, v instanceof List ? new ArrayList<>((List<?>) v) : v);
				return null;
			}
			Object v = props.get(prop);
			// a tag never set reads back as an empty wrapper, as the real delegate answers
			return v != null ? v : m.getReturnType() == IObjectWrapper.class ? ObjectWrapper.wrap(null) : dflt(m.getReturnType());
		}
	}

	static final Map<String, Map<String, String>> TABLES = new HashMap<>();

	static {
		TABLES.put("m", table("zzd alpha zze rotation zzf zIndex zzg hash zzi tag zzj position zzk id zzl snippet zzm title zzn hideInfo zzo remove"
				+ " zzp alpha zzq anchor zzr draggable zzs flat zzt icon zzv infoWindowAnchor zzw position zzx rotation zzy snippet zzz tag"
				+ " zzA title zzB visible zzC zIndex zzD showInfo zzE equals zzF draggable zzG flat zzH infoShown zzI visible"));
		TABLES.put("pl", table("zzd width zze zIndex zzf color zzg jointType zzh hash zzi tag zzj endCap zzk startCap zzl id zzm pattern zzn points"
				+ " zzo spans zzp remove zzq clickable zzr color zzs endCap zzt geodesic zzu jointType zzv pattern zzw points zzx spans zzy startCap"
				+ " zzz tag zzA visible zzB width zzC zIndex zzD equals zzE clickable zzF geodesic zzG visible"));
		TABLES.put("ci", table("zzd radius zze strokeWidth zzf zIndex zzg fillColor zzh strokeColor zzi hash zzj tag zzk center zzl id zzm strokePattern"
				+ " zzn remove zzo center zzp clickable zzq fillColor zzr radius zzs strokeColor zzt strokePattern zzu strokeWidth zzv tag zzw visible"
				+ " zzx zIndex zzy equals zzz clickable zzA visible"));
		TABLES.put("go", table("zzd bearing zze height zzf transparency zzg width zzh zIndex zzi hash zzj tag zzk position zzl bounds zzm id zzn remove"
				+ " zzo bearing zzp clickable zzq dims zzr dims zzs icon zzt position zzu bounds zzv tag zzw transparency zzx visible zzy zIndex"
				+ " zzz equals zzA clickable zzB visible"));
		TABLES.put("pg", table("zzd strokeWidth zze zIndex zzf fillColor zzg strokeColor zzh strokeJointType zzi hash zzj tag zzk id zzl holes zzm points"
				+ " zzn strokePattern zzo remove zzp clickable zzq fillColor zzr geodesic zzs holes zzt points zzu strokeColor zzv strokeJointType"
				+ " zzw strokePattern zzx strokeWidth zzy tag zzz visible zzA zIndex zzB equals zzC clickable zzD geodesic zzE visible"));
		TABLES.put("to", table("zzd transparency zze zIndex zzf hash zzg id zzh clearTileCache zzi remove zzj fadeIn zzk transparency zzl visible"
				+ " zzm zIndex zzn equals zzo fadeIn zzp visible"));
	}

	static Map<String, String> table(String pairs) {
		Map<String, String> t = new HashMap<>();
		String[] p = pairs.trim().split("\\s+");
		for (int i = 0; i + 1 < p.length; i += 2) {
			t.put(p[i], p[i + 1]);
		}
		return t;
	}

	static final Map<String, Class<?>> DELEGATES = new HashMap<>();

	static {
		DELEGATES.put("m", com.google.android.gms.internal.maps.zzaj.class);
		DELEGATES.put("pl", com.google.android.gms.internal.maps.zzar.class);
		DELEGATES.put("ci", com.google.android.gms.internal.maps.zzn.class);
		DELEGATES.put("go", com.google.android.gms.internal.maps.zzx.class);
		DELEGATES.put("pg", com.google.android.gms.internal.maps.zzao.class);
		DELEGATES.put("to", com.google.android.gms.internal.maps.zzaw.class);
	}

	Object add(String kind, Object options) {
		int n = counters.merge(kind, 1, Integer::sum) - 1;
		Shape s = new Shape(this, kind, kind + n, TABLES.get(kind));
		Map<String, Object> p = s.props;
		if (options instanceof MarkerOptions) {
			MarkerOptions o = (MarkerOptions) options;
			p.put("position", o.getPosition());
			p.put("title", o.getTitle());
			p.put("snippet", o.getSnippet());
			p.put("icon", o.getIcon() == null ? ObjectWrapper.wrap(new Icon("defaultMarker", null)) : o.getIcon().zza());
			p.put("anchor", new float[] {o.getAnchorU(), o.getAnchorV()});
			p.put("infoWindowAnchor", new float[] {o.getInfoWindowAnchorU(), o.getInfoWindowAnchorV()});
			p.put("draggable", o.isDraggable());
			p.put("visible", o.isVisible());
			p.put("flat", o.isFlat());
			p.put("rotation", o.getRotation());
			p.put("alpha", o.getAlpha());
			p.put("zIndex", o.getZIndex());
			p.put("infoShown", false);
		} else if (options instanceof PolylineOptions) {
			PolylineOptions o = (PolylineOptions) options;
			p.put("points", new ArrayList<>(o.getPoints()));
			p.put("width", o.getWidth());
			p.put("color", o.getColor());
			p.put("zIndex", o.getZIndex());
			p.put("visible", o.isVisible());
			p.put("geodesic", o.isGeodesic());
			p.put("clickable", o.isClickable());
			p.put("startCap", o.getStartCap());
			p.put("endCap", o.getEndCap());
			p.put("jointType", o.getJointType());
			p.put("pattern", o.getPattern());
		} else if (options instanceof CircleOptions) {
			CircleOptions o = (CircleOptions) options;
			p.put("center", o.getCenter());
			p.put("radius", o.getRadius());
			p.put("strokeWidth", o.getStrokeWidth());
			p.put("strokeColor", o.getStrokeColor());
			p.put("fillColor", o.getFillColor());
			p.put("zIndex", o.getZIndex());
			p.put("visible", o.isVisible());
			p.put("clickable", o.isClickable());
			p.put("strokePattern", o.getStrokePattern());
		} else if (options instanceof GroundOverlayOptions) {
			GroundOverlayOptions o = (GroundOverlayOptions) options;
			p.put("icon", o.getImage() == null ? null : o.getImage().zza());
			LatLngBounds b = o.getBounds();
			p.put("position", b != null ? b.getCenter() : o.getLocation());
			p.put("bounds", b);
			p.put("width", o.getWidth());
			p.put("height", o.getHeight());
			p.put("bearing", o.getBearing());
			p.put("transparency", o.getTransparency());
			p.put("zIndex", o.getZIndex());
			p.put("visible", o.isVisible());
			p.put("clickable", o.isClickable());
		} else if (options instanceof PolygonOptions) {
			PolygonOptions o = (PolygonOptions) options;
			p.put("points", new ArrayList<>(o.getPoints()));
			p.put("holes", o.getHoles());
			p.put("strokeWidth", o.getStrokeWidth());
			p.put("strokeColor", o.getStrokeColor());
			p.put("fillColor", o.getFillColor());
			p.put("strokeJointType", o.getStrokeJointType());
			p.put("strokePattern", o.getStrokePattern());
			p.put("zIndex", o.getZIndex());
			p.put("visible", o.isVisible());
			p.put("geodesic", o.isGeodesic());
			p.put("clickable", o.isClickable());
		} else if (options instanceof TileOverlayOptions) {
			TileOverlayOptions o = (TileOverlayOptions) options;
			p.put("zIndex", o.getZIndex());
			p.put("visible", o.isVisible());
			p.put("fadeIn", o.getFadeIn());
			p.put("transparency", o.getTransparency());
		}
		s.proxy = proxy(DELEGATES.get(kind), s::invoke);
		shapes.add(s);
		return s.proxy;
	}

	List<Shape> live(String kind) {
		List<Shape> out = new ArrayList<>();
		for (Shape s : shapes) {
			if (s.kind.equals(kind) && !s.removed) {
				out.add(s);
			}
		}
		return out;
	}

	Shape shape(String id) {
		for (Shape s : shapes) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	void clickShape(String id, String setter) {
		Shape s = shape(id);
		if (s != null && Boolean.TRUE.equals(s.props.get("clickable"))) {
			fire(setter, s.proxy);
		}
	}

	/** The adapter's getInfoWindow, else its getInfoContents; the default window has no view here. */
	void showInfoWindow(Shape s) {
		for (Shape other : live("m")) {
			other.props.put("infoShown", false);
		}
		s.props.put("infoShown", true);
		Object adapter = listeners.get("setInfoWindowAdapter");
		infoWindow = null;
		if (adapter != null) {
			Object w = call(adapter, "zzc", s.proxy); // getInfoWindow
			if (w == null || ObjectWrapper.unwrap((IObjectWrapper) w) == null) {
				w = call(adapter, "zzb", s.proxy); // getInfoContents
			}
			infoWindow = w == null ? null : (View) ObjectWrapper.unwrap((IObjectWrapper) w);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// listeners, proxies, defaults

	/** Calls the listener the app set through this setter (each internal listener has one method zzb). */
	Object fire(String setter, Object... args) {
		Object l = listeners.get(setter);
		return l == null ? null : call(l, "zzb", args);
	}

	static Object call(Object target, String name, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (InvocationTargetException e) {
						Throwable cause = e.getCause();
						if (cause instanceof RuntimeException) {
							throw (RuntimeException) cause;
						}
						if (cause instanceof Error) {
							throw (Error) cause;
						}
						throw new RuntimeException(cause);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no " + name + " on " + target.getClass());
	}

	/** What a proxied delegate does with each call (Object methods and asBinder are answered before). */
	interface Calls {
		Object handle(Method m, Object[] a) throws Throwable;
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Calls h) {
		InvocationHandler ih = new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method m, Object[] a) throws Throwable {
				Object[] args = a == null ? new Object[0] : a;
				if (m.getDeclaringClass() == Object.class) {
					switch (m.getName()) {
						case "equals": return p == args[0];
						case "hashCode": return System.identityHashCode(p);
						default: return type.getSimpleName() + "@stand-in";
					}
				}
				if (m.getName().equals("asBinder")) {
					return null;
				}
				return h.handle(m, args);
			}
		};
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, ih);
	}

	static Object dflt(Class<?> r) {
		if (r == boolean.class) return false;
		if (r == int.class) return 0;
		if (r == float.class) return 0f;
		if (r == double.class) return 0d;
		if (r == long.class) return 0L;
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// CameraUpdateFactory and BitmapDescriptorFactory, set up as MapsInitializer would

	static boolean factoriesInstalled;

	static synchronized void installFactories() {
		if (factoriesInstalled) {
			return;
		}
		factoriesInstalled = true;
		CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, a) -> {
			CameraOp op;
			switch (m.getName()) {
				case "newCameraPosition": { CameraPosition cp = (CameraPosition) a[0]; op = map -> cp; break; }
				case "newLatLng": { LatLng ll = (LatLng) a[0]; op = map -> map.with(ll, map.camera.zoom); break; }
				case "newLatLngZoom": { LatLng ll = (LatLng) a[0]; float z = (Float) a[1]; op = map -> map.with(ll, z); break; }
				case "newLatLngBounds": {
					LatLngBounds b = (LatLngBounds) a[0]; int pad = (Integer) a[1];
					op = map -> {
						int[] s = map.size();
						return map.fit(b, s[0] - map.padding[0] - map.padding[2], s[1] - map.padding[1] - map.padding[3], pad);
					};
					break;
				}
				case "newLatLngBoundsWithSize": {
					LatLngBounds b = (LatLngBounds) a[0]; int w = (Integer) a[1], h = (Integer) a[2], pad = (Integer) a[3];
					op = map -> map.fit(b, w, h, pad);
					break;
				}
				case "scrollBy": {
					float dx = (Float) a[0], dy = (Float) a[1];
					op = map -> {
						double[] c = map.center();
						return map.with(map.fromScreen(c[0] + dx, c[1] + dy), map.camera.zoom);
					};
					break;
				}
				case "zoomBy": { float z = (Float) a[0]; op = map -> map.with(map.camera.target, map.camera.zoom + z); break; }
				case "zoomByWithFocus": { float z = (Float) a[0]; int x = (Integer) a[1], y = (Integer) a[2]; op = map -> map.zoomAround(z, x, y); break; }
				case "zoomIn": op = map -> map.with(map.camera.target, map.camera.zoom + 1); break;
				case "zoomOut": op = map -> map.with(map.camera.target, map.camera.zoom - 1); break;
				case "zoomTo": { float z = (Float) a[0]; op = map -> map.with(map.camera.target, z); break; }
				default: return null;
			}
			return ObjectWrapper.wrap(op);
		}));
		BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zzk.class, (m, a) -> {
			switch (m.getName()) {
				case "zzd": return ObjectWrapper.wrap(new Icon("defaultMarker", null));
				case "zze": return ObjectWrapper.wrap(new Icon("defaultMarker", a[0]));
				case "zzf": return ObjectWrapper.wrap(new Icon("fromAsset", a[0]));
				case "zzg": return ObjectWrapper.wrap(new Icon("fromBitmap", a[0]));
				case "zzh": return ObjectWrapper.wrap(new Icon("fromFile", a[0]));
				case "zzi": return ObjectWrapper.wrap(new Icon("fromPath", a[0]));
				case "zzj": return ObjectWrapper.wrap(new Icon("fromPinConfig", a[0]));
				case "zzk": return ObjectWrapper.wrap(new Icon("fromResource", a[0]));
				default: return null;
			}
		}));
	}

	/** What a BitmapDescriptor stands for. */
	public static Icon iconOf(BitmapDescriptor descriptor) {
		Object o = descriptor == null ? null : ObjectWrapper.unwrap(descriptor.zza());
		return o instanceof Icon ? (Icon) o : null;
	}
}
