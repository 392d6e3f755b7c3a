package app.route;

// Route and account repository (one per process): route server requests and the route database.

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.albetia.route_lib.model.ElevationProfile;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;

import app.location.service.RequestCallback;
import app.map.HttpFetcher;
import app.map.util.GpsUtils;
import app.util.Checksums;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Set 0 of the route tables holds the route and set 1 the alternate route. The _temp tables are
 * only staging: rebuildRouteTables fills them, and rebuildViews uses them during the swap. The
 * state fields are guarded by this object's lock.
 */
public final class RouteRepository {

	/** The route server, first host that answers wins (same style as the app's other host lists). */
	public static final String[] ROUTE_HOSTS = {
			"https://main.route-host.example/route/",
			"https://backup1.route-host.example/route/",
			"https://backup2.route-host.example/route/"
	};

	public static RouteRepository instance;

	/** The one repository, made on first use with the application. */
	public static synchronized RouteRepository getInstance() {
		// Application.instance must already be set, because the repository keeps its context.
		if (instance == null) {
			instance = new RouteRepository(com.albetia.smarttruckroute4.Application.instance);
		}
		return instance;
	}

	/** Same as {@link #getInstance()}. */
	public static RouteRepository getInstance2() {
		return getInstance();
	}

	public final Context context;
	public final RouteGeoDatabase dbHelper;
	/** The route request in progress, null when none. */
	public HttpFetcher currentRequest;
	/** Region code of the restriction that blocked the last route request (result 3). */
	public String restrictionCode;
	/**
	 * Shape points of the route and of the alternate route just loaded from the route file (or
	 * swapped by rebuildViews), with the shape point where each is cut (tt:StopLine); kept until
	 * clearCache() once drawn.
	 */
	public List<LatLon> routeLocations;
	public Integer firstRouteId;
	public List<LatLon> secondRouteLocations;
	public Integer secondRouteId;

	private ArrayList<PointLists> parsedRoutes;
	private Route pendingRoute;
	private Vehicle pendingVehicle;
	private String serial;
	// caches of the stored route, dropped whenever the tables change
	private boolean routeRead;
	private Route cachedRoute;
	private Vehicle cachedVehicle;
	private Shape mainShape;
	private List<Placemark> mainPlacemarks;
	// navigation state between two location analyses
	private int lastShapeIndex = -1;
	private int viasRemoved;
	private int passedVias;

	public RouteRepository(Application application) {
		this.context = application.getApplicationContext();
		this.dbHelper = new RouteGeoDatabase(this.context, 1);
	}

	// ---------------------------------------------------------------------------------------------
	// device serial

	/** The device serial: the platform's device id, or an id made once and kept in the preferences. */
	public synchronized String getSerial(String salt) {
		// The serial is worked out once per process. The salt plays no part here; only
		// getHashedSerial uses it.
		if (serial == null) {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id)) {
				id = GpsUtils.getAppPreferences(context).getString("PREFS_DEVICE_SERIAL", null);
				if (TextUtils.isEmpty(id)) {
					// A UUID without its dashes is 32 hex digits. It is stored so that the same id
					// comes back after a restart when ANDROID_ID stays empty.
					id = UUID.randomUUID().toString().replace("-", "");
					GpsUtils.getAppPreferences(context).edit().putString("PREFS_DEVICE_SERIAL", id).apply();
				}
			}
			serial = id;
		}
		return serial;
	}

	/** The serial as the servers see it: hash of the salt and the device serial (64 hex digits). */
	public String getHashedSerial(String salt) {
		return Checksums.compute(salt + getSerial(salt));
	}

	/** Same as {@link #getHashedSerial(String)}. */
	public String getString(String salt) {
		return getHashedSerial(salt);
	}

	// ---------------------------------------------------------------------------------------------
	// stored route

	private void readRoute() {
		if (routeRead) {
			return;
		}
		cachedRoute = null;
		cachedVehicle = null;
		// Only the newest row, the highest _id, is read.
		try (Cursor cursor = dbHelper.getReadableDatabase().query("route", new String[]{"json_route", "json_vehicle"}, null, null, null, null, "_id DESC", "1")) {
			if (GpsUtils.moveToFirstSafely(cursor)) {
				try {
					cachedRoute = new Route.Builder(new JSONObject(cursor.getString(0))).build();
					cachedVehicle = Vehicle.fromJson(new JSONObject(cursor.getString(1))).build();
				} catch (JSONException | IllegalArgumentException | NullPointerException e) {
					cachedRoute = null;
					cachedVehicle = null;
				}
			}
		} catch (SQLiteException ignored) {
		}
		// This is set even after a SQLiteException, so the table is not read again until
		// dropCaches.
		routeRead = true;
	}

	public synchronized Route getRoute() {
		readRoute();
		return cachedRoute;
	}

	public synchronized Vehicle getVehicle() {
		readRoute();
		return cachedVehicle;
	}

	/** The vehicle of the route, for the trip statistics. */
	public Vehicle getTripStats() {
		return getVehicle();
	}

	/** The points the camera is fitted to: the whole route. */
	public List<LatLon> getCameraPoints() {
		return loadRouteLatLons();
	}

	public boolean hasRoute() {
		return getRoute() != null;
	}

	public boolean isRouteActive() {
		return hasRoute();
	}

	public synchronized String loadRestrictionCode() {
		return restrictionCode;
	}

	/**
	 * Navigation state is reset as well: lastShapeIndex -1 forces a full search of the route, and
	 * the via counters restart at 0 for the new tables.
	 */
	private synchronized void dropCaches() {
		routeRead = false;
		cachedRoute = null;
		cachedVehicle = null;
		mainShape = null;
		mainPlacemarks = null;
		lastShapeIndex = -1;
		viasRemoved = 0;
		passedVias = 0;
	}

	/** Frees the shape points kept for drawing the route just built. */
	public synchronized void clearCache() {
		routeLocations = null;
		firstRouteId = null;
		secondRouteLocations = null;
		secondRouteId = null;
	}

	/** Forgets the stored route: every route table and the route files. */
	public synchronized void clearRouteData() {
		// All tables are cleared in one transaction, so a failure leaves none of them half
		// cleared.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (String table : new String[]{"route", "route_temp", "routeshapes", "routeshapes_1", "routeshapes_temp",
					"placemarks", "placemarks_1", "placemarks_temp", "routeshapecorridor", "routeshapecorridor_1",
					"routeshapecorridor_temp", "milemarkercorridor", "milemarkercorridor_1", "milemarkercorridor_temp",
					"route_entrances"}) {
				db.delete(table, null, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		parsedRoutes = null;
		pendingRoute = null;
		pendingVehicle = null;
		restrictionCode = null;
		clearCache();
		dropCaches();
		routeFile("route.kml").delete();
		routeFile("preview.kml").delete();
	}

	/** After a crash the stored route may be what made the app fail, so it is dropped. */
	public void handleCrashRecovery() {
		clearRouteData();
	}

	/** A new alternate route is coming: the alternate kept for drawing is dropped. */
	public synchronized void prepareAlternateRoutes() {
		secondRouteLocations = null;
		secondRouteId = null;
	}

	/** The tables were rebuilt: the in-memory copies are read again on next use. */
	public void refreshCacheIfStale() {
		dropCaches();
	}

	// ---------------------------------------------------------------------------------------------
	// route server

	private HttpFetcher newRequest(String action) {
		HttpFetcher fetcher = new HttpFetcher();
		for (String host : ROUTE_HOSTS) {
			fetcher.addUrl(host);
		}
		fetcher.post = true;
		fetcher.connectTimeout = 5000;
		fetcher.readTimeout = 60000;
		fetcher.doInput = true;
		fetcher.addParam("action", action);
		// Every request sends the same salt, so the server sees the same hashed serial for every
		// action.
		fetcher.addParam("serial", getHashedSerial("ttt"));
		return fetcher;
	}

	private void addRouteParams(HttpFetcher fetcher, Route route, Vehicle vehicle) throws JSONException {
		fetcher.addParam("route", route.toJson().toString());
		fetcher.addParam("vehicle", vehicle.toJson().toString());
	}

	private File routeFile(String name) {
		return new File(context.getFilesDir(), name);
	}

	/**
	 * Copies the server's answer into the file, unpacking it when it is gzip-compressed. Returns
	 * the answer's text when it is a JSON object (a refusal), "" when it is a route file, null when
	 * reading or writing failed.
	 */
	public static String readCompressedStream(InputStream inputStream, FileOutputStream output) {
		try {
			// Two bytes of pushback let the gzip check peek at the start and put it back. The
			// decoder or the plain copy still reads the whole answer.
			PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(inputStream, 65536), 2);
			byte[] magic = new byte[2];
			int n = in.read(magic, 0, 2);
			if (n > 0) {
				in.unread(magic, 0, n);
			}
			// 0x1f 0x8b is the gzip magic number. An answer shorter than two bytes is copied as it
			// is.
			InputStream source = n == 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b ? new GZIPInputStream(in) : in;
			StringBuilder head = new StringBuilder();
			byte[] buffer = new byte[65536];
			boolean json = false;
			boolean first = true;
			try {
				for (int read; (read = source.read(buffer)) != -1; ) {
					output.write(buffer, 0, read);
					if (first) {
						// Only the first chunk that is not blank decides. At most 64 bytes are
						// decoded for this check. A chunk of only whitespace leaves first true, so
						// the next chunk decides.
						String start = new String(buffer, 0, Math.min(read, 64), StandardCharsets.UTF_8).trim();
						if (!start.isEmpty()) {
							json = start.charAt(0) == '{';
							first = false;
						}
					}
					if (json) {
						head.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
					}
				}
			} finally {
				// The stream is closed here on every path. The caller closes it again later, and
				// that second close has no further effect.
				output.close();
			}
			// An empty answer also returns "", the same as a route file.
			return json ? head.toString() : "";
		} catch (IOException e) {
			return null;
		}
	}

	/** Sends a route request and stores the answer in the file; returns the result code. */
	private int fetchRoute(HttpFetcher fetcher, File file, int mode) {
		// This is a one-element holder that the stream consumer fills with readCompressedStream's
		// result.
		String[] results = {null};
		FileOutputStream output;
		try {
			output = new FileOutputStream(file);
		} catch (IOException e) {
			// 5 is also the code for a file that cannot be read.
			return 5;
		}
		fetcher.streamConsumer = new StreamConsumerSink(this, results, output, mode);
		synchronized (this) {
			// The request is set under the lock so other threads can see the request in progress.
			currentRequest = fetcher;
		}
		boolean answered;
		try {
			answered = fetcher.execute();
		} finally {
			try {
				output.close();
			} catch (IOException ignored) {
			}
		}
		synchronized (this) {
			// It is cleared only if no later request has taken its place in the meantime.
			if (currentRequest == fetcher) {
				currentRequest = null;
			}
		}
		String answer = results[0];
		// -2 covers both no answer and a failed read or write, which gives a null result.
		if (!answered || answer == null) {
			return -2;
		}
		if (answer.isEmpty()) {
			return 0;
		}
		try {
			JSONObject object = new JSONObject(answer);
			int code = object.optInt("code", -2);
			if (code == 3) {
				synchronized (this) {
					restrictionCode = object.optString("restriction", null);
				}
			} else if (code == -8) {
				storeEntrances(object.optJSONArray("entrances"));
			}
			// A JSON answer with code 0, or with no code, brought no route file, so it becomes -2.
			// The result 0 is kept for a received route file.
			return code == 0 ? -2 : code;
		} catch (JSONException e) {
			return -2;
		}
	}

	private void storeEntrances(JSONArray entrances) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Earlier entrances are deleted before the null check, so those of an older answer never
		// remain.
		db.delete("route_entrances", null, null);
		if (entrances == null) {
			return;
		}
		for (int i = 0; i < entrances.length(); i++) {
			JSONObject entrance = entrances.optJSONObject(i);
			if (entrance != null) {
				try {
					// An entrance that lacks one of the four coordinates is skipped; type is
					// optional.
					dbHelper.insertRouteEntrance(entrance.getDouble("lat"), entrance.getDouble("lon"), entrance.optString("type", null),
							entrance.getDouble("entranceLat"), entrance.getDouble("entranceLon"));
				} catch (JSONException ignored) {
				}
			}
		}
	}

	/**
	 * Asks the route server for a route and stores its KML in the route file. Returns 0 (route
	 * received), -2 (error, no answer), or the server's refusal code (-3, -4 account; 3 restriction;
	 * -8 destination entrances to choose). The callback carries the caller's request state only.
	 */
	public int requestRouteSync(Route route, Vehicle vehicle, Float speed, Float heading, Integer hint,
			Integer exceptionCount, Boolean autoRemoveVia, boolean useEntrances, RequestCallback callback) {
		synchronized (this) {
			// These are cleared first so that a failed request never leaves the previous request's
			// restriction or parsed routes behind.
			restrictionCode = null;
			parsedRoutes = null;
		}
		// With hint 1, the vias already reached on the stored route are not sent again.
		if (hint != null && hint == 1 && route.hasVia()) {
			route = dropPassedVias(route);
		}
		HttpFetcher fetcher = newRequest("route");
		try {
			addRouteParams(fetcher, route, vehicle);
		} catch (JSONException e) {
			return -2;
		}
		if (speed != null) {
			fetcher.addParam("speed", Float.toString(speed));
		}
		if (heading != null) {
			fetcher.addParam("heading", Float.toString(heading));
		}
		if (hint != null) {
			fetcher.addParam("hint", Integer.toString(hint));
		}
		if (exceptionCount != null) {
			fetcher.addParam("exceptions", Integer.toString(exceptionCount));
		}
		if (autoRemoveVia != null) {
			fetcher.addParam("autoRemoveVia", Boolean.toString(autoRemoveVia));
		}
		fetcher.addParam("entrances", Boolean.toString(useEntrances));
		int code = fetchRoute(fetcher, routeFile("route.kml"), 0);
		// Route and vehicle are kept only on success. rebuildRouteTables needs them together with
		// the parsed file.
		if (code == 0) {
			synchronized (this) {
				pendingRoute = route;
				pendingVehicle = vehicle;
			}
		}
		return code;
	}

	/** Route without the via points already reached on the stored route (a new route from here). */
	private synchronized Route dropPassedVias(Route route) {
		// Vias already taken out of the stored route are not dropped twice, and drop is capped at
		// the list size. For example, with 3 passed and 1 removed, the first 2 vias are dropped.
		int drop = Math.min(passedVias - viasRemoved, route.via.size());
		if (drop <= 0) {
			return route;
		}
		Route.Builder builder = new Route.Builder(route);
		builder.via = new ArrayList<>(route.via.subList(drop, route.via.size()));
		return builder.build();
	}

	/**
	 * Distance (result[0], metres) and driving time (result[1], minutes) of a route, without
	 * touching the stored route. Returns 0 or the same codes as requestRouteSync.
	 */
	public int requestRoutePreview(Route route, Vehicle vehicle, double[] result) {
		HttpFetcher fetcher = newRequest("preview");
		try {
			addRouteParams(fetcher, route, vehicle);
		} catch (JSONException e) {
			return -2;
		}
		// A preview never asks for entrances. It writes to its own file, so route.kml is not
		// touched.
		fetcher.addParam("entrances", "false");
		File file = routeFile("preview.kml");
		int code = fetchRoute(fetcher, file, 1);
		if (code != 0) {
			return code;
		}
		try {
			ArrayList<PointLists> routes = parse(file);
			// A preview needs at least one step; the first step's values to the destination give
			// the whole route.
			if (routes.isEmpty() || routes.get(0).firstList.isEmpty()) {
				return 7;
			}
			Placemark first = (Placemark) routes.get(0).firstList.get(0);
			result[0] = first.distToDest;
			result[1] = first.timeToDest;
			return 0;
		} catch (IOException e) {
			return 5;
		} catch (SAXException | ParserConfigurationException e) {
			return 6;
		} finally {
			// The file is deleted whether parsing worked or not.
			file.delete();
		}
	}

	private static ArrayList<PointLists> parse(File file) throws IOException, SAXException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// KmlRouteParser tells the tt: values apart by their prefixed names
		try {
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		} catch (SAXException ignored) {
		}
		KmlRouteParser handler = new KmlRouteParser();
		try (InputStream in = new BufferedInputStream(new FileInputStream(file), 65536)) {
			factory.newSAXParser().parse(in, handler);
		}
		ArrayList<PointLists> routes = new ArrayList<>();
		for (Object route : handler.routes) {
			routes.add((PointLists) route);
		}
		return routes;
	}

	/**
	 * Reads the route file of the last route request. Returns 0, 5 (file not readable), 6 (not
	 * KML) or 7 (no route in it). The shape points are kept for drawing until clearCache().
	 */
	public int loadRouteFromFile() {
		ArrayList<PointLists> routes;
		try {
			routes = parse(routeFile("route.kml"));
		} catch (IOException e) {
			return 5;
		} catch (SAXException | ParserConfigurationException e) {
			return 6;
		}
		// A usable route needs both steps (firstList) and shape points (secondList).
		if (routes.isEmpty() || routes.get(0).firstList.isEmpty() || routes.get(0).secondList.isEmpty()) {
			return 7;
		}
		synchronized (this) {
			parsedRoutes = routes;
			routeLocations = shapeOf(routes.get(0));
			firstRouteId = routes.get(0).selectedIndex;
			// The alternate is kept only with shape points. Otherwise the old one is cleared so it
			// is not drawn again.
			if (routes.size() > 1 && !routes.get(1).secondList.isEmpty()) {
				secondRouteLocations = shapeOf(routes.get(1));
				secondRouteId = routes.get(1).selectedIndex;
			} else {
				secondRouteLocations = null;
				secondRouteId = null;
			}
		}
		return 0;
	}

	private static List<LatLon> shapeOf(PointLists lists) {
		List<LatLon> shape = new ArrayList<>(lists.secondList.size());
		for (Object point : lists.secondList) {
			shape.add((LatLon) point);
		}
		return shape;
	}

	/**
	 * Fills the route tables from the route file just loaded: the route and vehicle asked for,
	 * the route's shape points, steps and corridors (set 0) and those of the alternate route
	 * (set 1). Returns 0, or 7 when there is nothing loaded.
	 */
	public synchronized int rebuildRouteTables() {
		// The parsed file alone is not enough; the route and vehicle of the request that produced
		// it are needed too.
		if (parsedRoutes == null || parsedRoutes.isEmpty() || pendingRoute == null || pendingVehicle == null) {
			return 7;
		}
		try {
			dbHelper.insertRoute(pendingRoute.toJson().toString(), pendingVehicle.toJson().toString());
		} catch (JSONException e) {
			return 7;
		}
		// Set 0 is staged and reset before set 1 reuses the same _temp tables. A missing alternate
		// still clears _temp, so set 1 is reset from empty tables.
		fillTempTables(parsedRoutes.get(0), pendingRoute);
		dbHelper.resetTables(0);
		fillTempTables(parsedRoutes.size() > 1 ? parsedRoutes.get(1) : null, pendingRoute);
		dbHelper.resetTables(1);
		// The views are made again after the tables, and the caches are dropped last, so readers
		// pick up the new rows.
		recreateViews();
		parsedRoutes = null;
		pendingRoute = null;
		pendingVehicle = null;
		dropCaches();
		return 0;
	}

	/**
	 * Makes the alternate route the route (and the route the alternate), then builds the views
	 * again. Returns 0, or 7 when there is no alternate route.
	 */
	public synchronized int rebuildViews() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Without an alternate route nothing is swapped, so the route tables are never left empty.
		if (android.database.DatabaseUtils.queryNumEntries(db, "routeshapes_1") == 0) {
			return 7;
		}
		db.beginTransaction();
		try {
			// the rows go round through the _temp tables: route -> _temp, alternate -> route, _temp -> alternate
			for (String table : new String[]{"routeshapes", "placemarks", "routeshapecorridor", "milemarkercorridor"}) {
				db.delete(table + "_temp", null, null);
				// SELECT * needs the same columns, in the same order, in the table, its _temp and
				// its _1.
				db.execSQL("INSERT INTO `" + table + "_temp` SELECT * FROM `" + table + "`");
				db.delete(table, null, null);
				db.execSQL("INSERT INTO `" + table + "` SELECT * FROM `" + table + "_1`");
				db.delete(table + "_1", null, null);
				db.execSQL("INSERT INTO `" + table + "_1` SELECT * FROM `" + table + "_temp`");
				db.delete(table + "_temp", null, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		recreateViews();
		dropCaches();
		// the map draws the swapped routes from these
		routeLocations = loadRouteLatLons();
		firstRouteId = findFlaggedRouteShapeId();
		secondRouteLocations = loadSecondRouteLatLons();
		secondRouteId = findFlaggedPreviewShapeId();
		return 0;
	}

	private void recreateViews() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DROP VIEW IF EXISTS `viewplacemarks`");
		db.execSQL("DROP VIEW IF EXISTS `viewplacemarks_1`");
		dbHelper.onCreate(db);
	}

	private static void clearTempTables(SQLiteDatabase db) {
		db.delete("routeshapes_temp", null, null);
		db.delete("placemarks_temp", null, null);
		db.delete("routeshapecorridor_temp", null, null);
		db.delete("milemarkercorridor_temp", null, null);
	}

	private void fillTempTables(PointLists lists, Route route) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			clearTempTables(db);
			// A set without shape points leaves its _temp tables empty.
			if (lists != null && !lists.secondList.isEmpty()) {
				writeRoute(db, lists, route);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void writeRoute(SQLiteDatabase db, PointLists lists, Route route) {
		List<LatLon> shape = shapeOf(lists);
		int n = shape.size();
		double[] lat = new double[n];
		double[] lon = new double[n];
		double[] step = new double[n];
		double[] cum = new double[n];
		for (int i = 0; i < n; i++) {
			lat[i] = shape.get(i).latitude;
			lon[i] = shape.get(i).longitude;
			if (i > 0) {
				// Distances from the file are used only when there is one per shape point;
				// otherwise great-circle distances are used. step[0] and cum[0] stay 0.
				step[i] = lists.thirdList.size() == n ? ((Number) lists.thirdList.get(i)).doubleValue()
						: distance(lat[i - 1], lon[i - 1], lat[i], lon[i]);
				cum[i] = cum[i - 1] + step[i];
			}
		}
		// steps and the shape point each one is at
		int m = lists.firstList.size();
		Placemark[] steps = new Placemark[m];
		int[] shapeIds = new int[m];
		int from = 0;
		for (int j = 0; j < m; j++) {
			steps[j] = (Placemark) lists.firstList.get(j);
			// The search starts at the previous step's point, so steps keep route order even where
			// the route passes the same place twice.
			shapeIds[j] = nearestPoint(lat, lon, steps[j].position, from);
			from = shapeIds[j];
		}
		Long[] placemarkAt = new Long[n];
		// Walking backwards means the lowest step wins when several steps fall on one shape point.
		// Points with no step stay null.
		for (int j = m - 1; j >= 0; j--) {
			placemarkAt[shapeIds[j]] = (long) j;
		}
		Integer stop = lists.selectedIndex;
		for (int i = 0; i < n; i++) {
			// Optional per-point lists are used only when they hold exactly one value per shape
			// point. Otherwise the value is null or 0.
			String[] region = splitRegion(i < lists.sixthList.size() && lists.sixthList.size() == n ? (String) lists.sixthList.get(i) : null);
			Double elevation = lists.fourthList.size() == n ? ((Number) lists.fourthList.get(i)).doubleValue() : null;
			int speed = lists.fifthList.size() == n ? ((Number) lists.fifthList.get(i)).intValue() : 0;
			dbHelper.insertRouteShape(i, placemarkAt[i], lat[i], lon[i], step[i], cum[i], elevation == null ? 0.0 : elevation,
					speed, region[0], region[1], null, stop != null && stop == i, route.maxSpeed);
			// insertRouteShape is given 0.0, and the column is set back to NULL, so readShape sees
			// an unknown elevation rather than 0 m.
			if (elevation == null) {
				ContentValues values = new ContentValues(1);
				values.putNull("_rdata6");
				db.update("routeshapes_temp", values, "_id = ?", new String[]{Integer.toString(i)});
			}
		}
		// via points in route order, then the destination, for the steps of type 12
		List<GeoPlace> stops = new ArrayList<>(route.via);
		int vias = 0;
		int[] nextVia = new int[m];
		int[] prevVia = new int[m];
		int next = -1;
		// nextVia[j] is the first type 12 step after j, and prevVia[j] the last one before j; both
		// are -1 when there is none.
		for (int j = m - 1; j >= 0; j--) {
			nextVia[j] = next;
			if (steps[j].type == 12) {
				next = j;
			}
		}
		int prev = -1;
		for (int j = 0; j < m; j++) {
			prevVia[j] = prev;
			if (steps[j].type == 12) {
				prev = j;
			}
		}
		for (int j = 0; j < m; j++) {
			Placemark p = steps[j];
			int s = shapeIds[j];
			// The heading runs from the step's point to the next point. At the last point the
			// incoming heading is used, and a single point gives 0.
			float initialHeading = s + 1 < n ? bearing(lat[s], lon[s], lat[s + 1], lon[s + 1]) : s > 0 ? bearing(lat[s - 1], lon[s - 1], lat[s], lon[s]) : 0f;
			float finalHeading = s > 0 ? bearing(lat[s - 1], lon[s - 1], lat[s], lon[s]) : initialHeading;
			Placemark following = j + 1 < m ? steps[j + 1] : null;
			Placemark via = nextVia[j] >= 0 ? steps[nextVia[j]] : null;
			// The legs to the following step and to the next via are differences of distToDest and
			// timeToDest; they are 0 when there is none.
			dbHelper.insertPlacemark(j, (long) s, p.targetName, p.exitName, p.exitOrdinal, p.dayMask, p.monthMask, p.slope, p.elevation,
					p.type, p.laneInfo, p.distToDest, p.timeToDest, 0, initialHeading, finalHeading, j,
					following == null ? 0 : p.distToDest - following.distToDest, following == null ? 0 : p.timeToDest - following.timeToDest,
					nextVia[j], via == null ? 0 : p.distToDest - via.distToDest, via == null ? 0 : p.timeToDest - via.timeToDest,
					prevVia[j], null,
					p.hwyShieldType1, p.hwyShieldRtNum1, p.hwyShieldHeading1, p.hwyShieldAux1,
					p.hwyShieldType2, p.hwyShieldRtNum2, p.hwyShieldHeading2, p.hwyShieldAux2,
					p.hwyShieldType3, p.hwyShieldRtNum3, p.hwyShieldHeading3, p.hwyShieldAux3);
			if (p.type == 12) {
				// Type 12 steps beyond the number of vias get no place.
				GeoPlace place = j == m - 1 ? route.end : vias < stops.size() ? stops.get(vias++) : null;
				if (place != null) {
					try {
						ContentValues values = new ContentValues(1);
						values.put("_pdata3", place.toJson().toString());
						db.update("placemarks_temp", values, "_id = ?", new String[]{Integer.toString(j)});
					} catch (JSONException ignored) {
					}
				}
			}
		}
		// corridors: boxes along the route for the POIs on the route (5 km pieces, 800 m around)
		// and for the weather and mile markers ahead (10 mile pieces, 1 mile around)
		writeCorridors(lat, lon, cum, 5000.0, 800.0, false);
		writeCorridors(lat, lon, cum, 16093.4, 1609.34, true);
	}

	private void writeCorridors(double[] lat, double[] lon, double[] cum, double piece, double margin, boolean mileMarkers) {
		int n = lat.length;
		int start = 0;
		while (start < n) {
			double south = lat[start], north = lat[start], west = lon[start], east = lon[start];
			int i = start + 1;
			// A piece takes every point within piece metres of its first point, measured along the
			// route.
			while (i < n && cum[i] - cum[start] <= piece) {
				south = Math.min(south, lat[i]);
				north = Math.max(north, lat[i]);
				west = Math.min(west, lon[i]);
				east = Math.max(east, lon[i]);
				i++;
			}
			if (i < n) {
				// the piece ends on the next point, so pieces join without a gap
				south = Math.min(south, lat[i]);
				north = Math.max(north, lat[i]);
				west = Math.min(west, lon[i]);
				east = Math.max(east, lon[i]);
			}
			// One degree of latitude is about 111320 m, and degrees of longitude shrink with
			// cos(latitude). For example, 800 m gives 0.00719 degrees of latitude, and at 60
			// degrees latitude (cos 0.5) it gives 0.01437 degrees of longitude.
			double dLat = margin / 111320.0;
			// The cosine is floored at 0.01 so that boxes near the poles stay finite.
			double dLon = margin / (111320.0 * Math.max(0.01, Math.cos(Math.toRadians((south + north) / 2))));
			if (mileMarkers) {
				dbHelper.insertMileMarkerCorridor(south - dLat, west - dLon, north + dLat, east + dLon);
			} else {
				dbHelper.insertRouteShapeCorridor(south - dLat, west - dLon, north + dLat, east + dLon);
			}
			// The next piece starts at the point that closed this one. A single-point route gives
			// one box.
			start = i;
		}
	}

	/** "US-PA" gives country "US" and region "PA"; a code without '-' is a country only. */
	private static String[] splitRegion(String code) {
		if (TextUtils.isEmpty(code)) {
			return new String[]{null, null};
		}
		int dash = code.indexOf('-');
		// Only the first '-' splits, so "A-B-C" gives "A" and "B-C".
		return dash < 0 ? new String[]{code, null} : new String[]{code.substring(0, dash), code.substring(dash + 1)};
	}

	// ---------------------------------------------------------------------------------------------
	// reading the route tables

	private static final class Shape {
		final double[] lat, lon, cum;
		final Double[] elevation;
		final int[] speed;
		final String[] country, region;
		final Integer[] placemarkId;

		Shape(int n) {
			lat = new double[n];
			lon = new double[n];
			cum = new double[n];
			elevation = new Double[n];
			speed = new int[n];
			country = new String[n];
			region = new String[n];
			placemarkId = new Integer[n];
		}
	}

	private Shape readShape(boolean alternate) {
		try (Cursor c = dbHelper.getReadableDatabase().query(alternate ? "routeshapes_1" : "routeshapes",
				new String[]{"_rdata1", "_rdata2", "_rdata3", "_rdata21", "_rdata6", "_rdata7", "_rdata12", "_rdata13"},
				null, null, null, null, "_id ASC")) {
			// The arrays are sized from the row count before the rows are read.
			Shape shape = new Shape(c.getCount());
			int i = 0;
			while (c.moveToNext()) {
				shape.placemarkId[i] = c.isNull(0) ? null : c.getInt(0);
				shape.lat[i] = c.getDouble(1);
				shape.lon[i] = c.getDouble(2);
				shape.cum[i] = c.getDouble(3);
				shape.elevation[i] = c.isNull(4) ? null : c.getDouble(4);
				shape.speed[i] = c.getInt(5);
				shape.country[i] = c.getString(6);
				shape.region[i] = c.getString(7);
				i++;
			}
			return shape;
		}
	}

	/**
	 * Only the main shape is cached, until dropCaches. The alternate is read again on every call.
	 */
	private synchronized Shape mainShape() {
		if (mainShape == null) {
			mainShape = readShape(false);
		}
		return mainShape;
	}

	private static List<LatLon> latLons(Shape shape) {
		List<LatLon> list = new ArrayList<>(shape.lat.length);
		for (int i = 0; i < shape.lat.length; i++) {
			list.add(new LatLon(shape.lat[i], shape.lon[i]));
		}
		return list;
	}

	public List<LatLon> loadRouteLatLons() {
		return latLons(mainShape());
	}

	public List<LatLon> loadSecondRouteLatLons() {
		return latLons(readShape(true));
	}

	private Integer findFlagged(String table) {
		try (Cursor c = dbHelper.getReadableDatabase().query(table, new String[]{"_id"}, "_rdata15 = ?", new String[]{"1"}, null, null, "_id ASC", "1")) {
			return GpsUtils.moveToFirstSafely(c) ? Integer.valueOf(c.getInt(0)) : null;
		}
	}

	/** The shape point where the route is cut (tt:StopLine), null when it is not cut. */
	public Integer findFlaggedRouteShapeId() {
		return findFlagged("routeshapes");
	}

	public Integer findFlaggedPreviewShapeId() {
		return findFlagged("routeshapes_1");
	}

	private static Placemark readPlacemark(Cursor c) {
		GeoPlace place = null;
		String placeJson = c.getString(c.getColumnIndexOrThrow("_pdata3"));
		if (!TextUtils.isEmpty(placeJson)) {
			try {
				place = new GeoPlace.Builder(new JSONObject(placeJson)).build();
			} catch (JSONException ignored) {
			}
		}
		return new Placemark(str(c, "_pdata2"), str(c, "_pdata4"), integer(c, "_pdata5"), str(c, "_pdata6"), str(c, "_pdata7"),
				dbl(c, "_pdata8"), dbl(c, "_pdata9"), c.getInt(c.getColumnIndexOrThrow("_pdata10")), str(c, "_pdata11"),
				dbl(c, "_pdata12"), dbl(c, "_pdata13"),
				new LatLon(c.getDouble(c.getColumnIndexOrThrow("_rdata2")), c.getDouble(c.getColumnIndexOrThrow("_rdata3"))),
				c.getInt(c.getColumnIndexOrThrow("_pdata1")), (float) (double) dbl(c, "_pdata15"), (float) (double) dbl(c, "_pdata16"),
				place, c.getInt(c.getColumnIndexOrThrow("_pdata17")), dbl(c, "_pdata18"), dbl(c, "_pdata19"),
				c.getInt(c.getColumnIndexOrThrow("_pdata20")), dbl(c, "_pdata21"), dbl(c, "_pdata22"),
				c.getInt(c.getColumnIndexOrThrow("_pdata23")), str(c, "_pdata24"),
				new Integer[]{integer(c, "_pdata25"), integer(c, "_pdata29"), integer(c, "_pdata33")},
				new String[]{str(c, "_pdata26"), str(c, "_pdata30"), str(c, "_pdata34")},
				new String[]{str(c, "_pdata27"), str(c, "_pdata31"), str(c, "_pdata35")},
				new String[]{str(c, "_pdata28"), str(c, "_pdata32"), str(c, "_pdata36")},
				str(c, "_rdata12"), str(c, "_rdata13"), c.getInt(c.getColumnIndexOrThrow("_pdata14")), null, false);
	}

	private static String str(Cursor c, String column) {
		int i = c.getColumnIndexOrThrow(column);
		return c.isNull(i) ? null : c.getString(i);
	}

	private static Integer integer(Cursor c, String column) {
		int i = c.getColumnIndexOrThrow(column);
		return c.isNull(i) ? null : c.getInt(i);
	}

	private static Double dbl(Cursor c, String column) {
		int i = c.getColumnIndexOrThrow(column);
		// Unlike str and integer, NULL gives 0.0 here. This keeps the float casts in readPlacemark
		// from unboxing null.
		return c.isNull(i) ? Double.valueOf(0.0) : Double.valueOf(c.getDouble(i));
	}

	private List<Placemark> readPlacemarks(boolean alternate, String selection, String[] args, String order, String limit) {
		List<Placemark> list = new ArrayList<>();
		// A missing view or table reads as no steps.
		try (Cursor c = dbHelper.getReadableDatabase().query(alternate ? "viewplacemarks_1" : "viewplacemarks", null, selection, args, null, null, order, limit)) {
			while (c.moveToNext()) {
				list.add(readPlacemark(c));
			}
		} catch (SQLiteException ignored) {
		}
		return list;
	}

	/** The steps of the route, in route order. */
	public synchronized List<Placemark> loadPlacemarks() {
		if (mainPlacemarks == null) {
			// The list is unmodifiable because every caller shares it until dropCaches.
			mainPlacemarks = Collections.unmodifiableList(readPlacemarks(false, null, null, "_id ASC", null));
		}
		return mainPlacemarks;
	}

	/** Step number index of the route (alternate false) or of the alternate route; null if none. */
	public Placemark loadPlacemark(int index, boolean alternate) {
		if (!alternate) {
			List<Placemark> placemarks = loadPlacemarks();
			return index >= 0 && index < placemarks.size() ? placemarks.get(index) : null;
		}
		// The alternate's steps are not cached and are queried on each call.
		List<Placemark> list = readPlacemarks(true, "_id = ?", new String[]{Integer.toString(index)}, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	/** Same as {@link #loadPlacemark(int, boolean)}. */
	public Placemark getPlacemark(int index, boolean alternate) {
		return loadPlacemark(index, alternate);
	}

	/** Same as {@link #loadPlacemark(int, boolean)}. */
	public Placemark findPoint(int index, boolean alternate) {
		return loadPlacemark(index, alternate);
	}

	public Placemark getLastPlacemark() {
		List<Placemark> placemarks = loadPlacemarks();
		return placemarks.isEmpty() ? null : placemarks.get(placemarks.size() - 1);
	}

	private List<LatLonBounds> readBounds(String table) {
		List<LatLonBounds> list = new ArrayList<>();
		try (Cursor c = dbHelper.getReadableDatabase().query(table, new String[]{"_rdata8", "_rdata9", "_rdata10", "_rdata11"}, null, null, null, null, "_id ASC")) {
			while (c.moveToNext()) {
				list.add(new LatLonBounds(new LatLon(c.getDouble(0), c.getDouble(1)), new LatLon(c.getDouble(2), c.getDouble(3))));
			}
		}
		return list;
	}

	/** Boxes along the route (alternate false) or the alternate route, for the POIs on the route. */
	public List<LatLonBounds> loadCorridors(boolean alternate) {
		return readBounds(alternate ? "routeshapecorridor_1" : "routeshapecorridor");
	}

	/** Boxes along the route in route order, about 10 miles each. */
	public List<LatLonBounds> loadMileMarkerBounds() {
		return readBounds("milemarkercorridor");
	}

	/** One sample per shape point: its step, position, distance from the start, elevation, region. */
	public List<ElevationProfile> loadElevationProfiles() {
		Shape shape = mainShape();
		List<ElevationProfile> profiles = new ArrayList<>(shape.lat.length);
		for (int i = 0; i < shape.lat.length; i++) {
			profiles.add(new ElevationProfile(shape.placemarkId[i], new LatLon(shape.lat[i], shape.lon[i]), shape.cum[i],
					shape.elevation[i], shape.region[i]));
		}
		return profiles;
	}

	/** Minutes from the start at each shape point, from the steps' times to the destination. */
	private double[] minutesAlong(Shape shape, List<Placemark> placemarks) {
		int n = shape.lat.length;
		double[] minutes = new double[n];
		if (placemarks.isEmpty() || n == 0) {
			return minutes;
		}
		// The first step's time to the destination is the whole driving time.
		double total = placemarks.get(0).timeToDest;
		for (int j = 0; j + 1 < placemarks.size(); j++) {
			Placemark a = placemarks.get(j);
			Placemark b = placemarks.get(j + 1);
			int sa = Math.max(0, Math.min(n - 1, a.routeShapeId));
			int sb = Math.max(0, Math.min(n - 1, b.routeShapeId));
			double length = shape.cum[sb] - shape.cum[sa];
			for (int i = sa; i <= sb; i++) {
				// Time is spread linearly by distance between two steps. For example, with a total
				// of 120, a at 100 and b at 90, the halfway point gets 20 + 5 = 25 minutes. Points
				// outside the first and last steps keep 0.
				double share = length > 0 ? (shape.cum[i] - shape.cum[sa]) / length : 0;
				minutes[i] = total - a.timeToDest + share * (a.timeToDest - b.timeToDest);
			}
		}
		return minutes;
	}

	/** Where the route is after each full hour of driving. */
	public List<LatLon> sampleRouteLocations() {
		Shape shape = mainShape();
		double[] minutes = minutesAlong(shape, loadPlacemarks());
		List<LatLon> samples = new ArrayList<>();
		int hour = 1;
		for (int i = 1; i < minutes.length; i++) {
			// The while loop catches several full hours crossed on one piece. It skips points
			// where time does not rise, which also avoids dividing by zero. For example, going
			// from 50 to 130 minutes gives shares 0.125 (hour 1) and 0.875 (hour 2).
			while (minutes[i] >= hour * 60.0 && minutes[i] > minutes[i - 1]) {
				double share = (hour * 60.0 - minutes[i - 1]) / (minutes[i] - minutes[i - 1]);
				samples.add(new LatLon(shape.lat[i - 1] + share * (shape.lat[i] - shape.lat[i - 1]),
						shape.lon[i - 1] + share * (shape.lon[i] - shape.lon[i - 1])));
				hour++;
			}
		}
		return samples;
	}

	/**
	 * The place on the alternate route where it is marked how much later (or earlier) it arrives
	 * than the route: timeOffsets "route difference|next stop difference" in whole minutes.
	 */
	public ArrayList<GeoPlace> listTurnPoints() {
		ArrayList<GeoPlace> places = new ArrayList<>();
		Placemark main = loadPlacemark(0, false);
		Placemark alternate = loadPlacemark(0, true);
		if (main == null || alternate == null) {
			return places;
		}
		Shape shape = readShape(true);
		if (shape.lat.length == 0) {
			return places;
		}
		// The marker goes on the middle shape point of the alternate route.
		int middle = shape.lat.length / 2;
		// A positive value means the alternate arrives later.
		long routeDiff = Math.round(alternate.timeToDest - main.timeToDest);
		long stopDiff = Math.round(alternate.timeToNextVia - main.timeToNextVia);
		GeoPlace.Builder builder = new GeoPlace.Builder(0);
		builder.latLon = new LatLon(shape.lat[middle], shape.lon[middle]);
		builder.timeOffsets = routeDiff + "|" + stopDiff;
		places.add(builder.build());
		return places;
	}

	// ---------------------------------------------------------------------------------------------
	// navigation

	/**
	 * Distance (metres) from the point to the route, with the nearest route point: {distance,
	 * latitude, longitude, relative bearing of the point seen from the route's direction there
	 * (0..360, under 180 = right side), shape point}; null without a route.
	 */
	public double[] findNearestRoutePoint(double latitude, double longitude) {
		Shape shape = mainShape();
		int n = shape.lat.length;
		if (n == 0) {
			return null;
		}
		Match match = match(shape, latitude, longitude, -1f, 0, n - 1);
		double side = 0;
		// A position exactly on the route gets side 0.
		if (match.distance > 0) {
			side = normalize(bearing(match.lat, match.lon, latitude, longitude) - segmentBearing(shape, match.segment));
		}
		return new double[]{match.distance, match.lat, match.lon, side, match.segment};
	}

	private static final class Match {
		int segment;
		double fraction, lat, lon, distance;
	}

	/** The point of segments first..last (segment i joins points i and i+1) nearest to the position. */
	private static Match match(Shape shape, double latitude, double longitude, float bearing, int first, int last) {
		Match best = new Match();
		best.distance = Double.MAX_VALUE;
		int n = shape.lat.length;
		// A single point has no segment to project onto.
		if (n == 1) {
			best.lat = shape.lat[0];
			best.lon = shape.lon[0];
			best.distance = distance(latitude, longitude, best.lat, best.lon);
			return best;
		}
		// This is a flat projection scaled by the position's latitude, good enough over the short
		// segments between shape points.
		double cosLat = Math.cos(Math.toRadians(latitude));
		for (int i = Math.max(0, first); i <= Math.min(n - 2, last); i++) {
			// flat projection around the position, metres
			double ax = (shape.lon[i] - longitude) * cosLat * 111320.0, ay = (shape.lat[i] - latitude) * 111320.0;
			double bx = (shape.lon[i + 1] - longitude) * cosLat * 111320.0, by = (shape.lat[i + 1] - latitude) * 111320.0;
			double dx = bx - ax, dy = by - ay;
			double len2 = dx * dx + dy * dy;
			// Clamping t to 0..1 keeps the foot point on the segment. A zero-length segment uses
			// its start.
			double t = len2 > 0 ? Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2)) : 0;
			double px = ax + t * dx, py = ay + t * dy;
			double d = Math.sqrt(px * px + py * py);
			double cost = d;
			// a segment running against the direction of travel counts as farther away
			if (bearing >= 0 && len2 > 0 && angle(bearing, segmentBearing(shape, i)) > 90) {
				// The 50 m penalty only affects which segment is chosen. The distance is worked
				// out again below without it.
				cost += 50.0;
			}
			if (cost < best.distance) {
				best.distance = cost;
				best.segment = i;
				best.fraction = t;
				best.lat = shape.lat[i] + t * (shape.lat[i + 1] - shape.lat[i]);
				best.lon = shape.lon[i] + t * (shape.lon[i + 1] - shape.lon[i]);
			}
		}
		best.distance = distance(latitude, longitude, best.lat, best.lon);
		return best;
	}

	private static float segmentBearing(Shape shape, int i) {
		int n = shape.lat.length;
		if (n < 2) {
			return 0f;
		}
		// An index past the end uses the last segment.
		int a = Math.min(i, n - 2);
		return bearing(shape.lat[a], shape.lon[a], shape.lat[a + 1], shape.lon[a + 1]);
	}

	/**
	 * Where the position is on the route and what comes next. routeId 0 = on the route (length =
	 * metres off the route), 1 = no route, 3 = driving against the route. Distances are in
	 * metres (time, leadTime, midTime, tailTime), times in minutes (distance, leadDistance,
	 * midDistance, tailDistance); speed in m/s (startHeading) and bearing (endHeading) as given,
	 * -1 when unknown. With autoRemoveVia, a via point passed is taken out of the stored route.
	 */
	public synchronized RouteLeg findNearestRouteState(LatLon position, float bearing, float speed, boolean autoRemoveVia) {
		long now = SystemClock.elapsedRealtime();
		Shape shape = getRoute() != null ? mainShape() : null;
		List<Placemark> placemarks = shape != null ? loadPlacemarks() : Collections.<Placemark>emptyList();
		if (shape == null || shape.lat.length == 0 || placemarks.isEmpty()) {
			return new RouteLeg(1, null, position, speed, bearing, 0, 0, position, 0, -1, position, null, null, 0,
					null, 0, 0, null, 0, 0, null, 0, 0, null, 0, 0, null, null, 0, 0, null, now);
		}
		int n = shape.lat.length;
		Match match = null;
		if (lastShapeIndex >= 0) {
			// The window runs from 5 segments behind to 400 ahead of the last match. An empty
			// window or a match over 200 m away falls back to the whole route.
			match = match(shape, position.latitude, position.longitude, bearing, lastShapeIndex - 5, lastShapeIndex + 400);
		}
		if (match == null || match.distance > 200.0) {
			match = match(shape, position.latitude, position.longitude, bearing, 0, n - 2);
		}
		int segment = n > 1 ? match.segment : 0;
		lastShapeIndex = segment;
		// This is the distance in metres from the start to the matched point.
		double along = shape.cum[segment] + (n > 1 ? match.fraction * (shape.cum[segment + 1] - shape.cum[segment]) : 0);

		// the next step is the first one ahead of the position
		int next = placemarks.size() - 1;
		for (int j = 0; j < placemarks.size(); j++) {
			int s = Math.max(0, Math.min(n - 1, placemarks.get(j).routeShapeId));
			// The 1 m margin makes a step at the matched point count as passed. When every step is
			// behind, the last step is next.
			if (shape.cum[s] > along + 1.0) {
				next = j;
				break;
			}
		}
		Placemark first = placemarks.get(next);
		Placemark second = next + 1 < placemarks.size() ? placemarks.get(next + 1) : null;
		Placemark current = next > 0 ? placemarks.get(next - 1) : null;
		Placemark last = placemarks.get(placemarks.size() - 1);
		int firstShape = Math.max(0, Math.min(n - 1, first.routeShapeId));
		double metresToFirst = Math.max(0, shape.cum[firstShape] - along);
		double minutesToFirst = 0;
		// Minutes are scaled by the share of the leg's distance still to go. There are none before
		// the first step.
		if (current != null && current.distToDest > first.distToDest) {
			minutesToFirst = (current.timeToDest - first.timeToDest) * metresToFirst / (current.distToDest - first.distToDest);
		}
		Placemark stop = null;
		// The last step is the destination even when it has type 12, so it is never taken as a
		// via.
		if (first.type == 12 && first != last) {
			stop = first;
		} else if (first.nextVia >= 0 && first.nextVia < placemarks.size() - 1) {
			stop = placemarks.get(first.nextVia);
		}

		// via points passed so far
		int passed = 0;
		for (int j = 0; j < next; j++) {
			if (placemarks.get(j).type == 12) {
				passed++;
			}
		}
		passedVias = passed;
		// Only vias newly passed are removed; viasRemoved counts those already taken out.
		if (autoRemoveVia && passed > viasRemoved) {
			removeVias(passed - viasRemoved);
			viasRemoved = passed;
		}

		int routeId = 0;
		// Against the route means moving faster than 2 m/s, within 50 m of the route, and heading
		// more than 150 degrees off.
		if (bearing >= 0 && speed > 2.0f && match.distance < 50.0 && angle(bearing, segmentBearing(shape, segment)) > 150) {
			routeId = 3;
		}
		int sign = shape.speed[segment];
		// A positive value is in mph and a negative one in km/h; the other unit is converted from
		// it. For example, 55 gives 89 km/h, and -100 gives 62 mph.
		int kmh = sign < 0 ? -sign : sign > 0 ? (int) Math.round(sign * 1.609344) : 0;
		int mph = sign > 0 ? sign : sign < 0 ? (int) Math.round(-sign / 1.609344) : 0;
		String road = current != null ? current.targetName : null;
		LatLon onRoute = new LatLon(match.lat, match.lon);
		return new RouteLeg(routeId, road, position, speed, bearing, kmh, mph, onRoute, match.distance, segment, position,
				shape.region[segment], shape.country[segment], 0,
				first, minutesToFirst, metresToFirst,
				second, second == null ? 0 : minutesToFirst + first.timeToDest - second.timeToDest,
				second == null ? 0 : metresToFirst + first.distToDest - second.distToDest, stop,
				stop == null ? 0 : minutesToFirst + first.timeToDest - stop.timeToDest,
				stop == null ? 0 : metresToFirst + first.distToDest - stop.distToDest, last,
				minutesToFirst + first.timeToDest, metresToFirst + first.distToDest, current,
				null, 0, 0, road, now);
	}

	/** Takes the first count via points out of the stored route. */
	private void removeVias(int count) {
		Route route = getRoute();
		Vehicle vehicle = getVehicle();
		if (route == null || vehicle == null || route.via.isEmpty()) {
			return;
		}
		Route.Builder builder = new Route.Builder(route);
		builder.via = new ArrayList<>(route.via.subList(Math.min(count, route.via.size()), route.via.size()));
		try {
			ContentValues values = new ContentValues(1);
			values.put("json_route", builder.build().toJson().toString());
			// The update has no condition, so every route row gets the shortened route. routeRead
			// is cleared so getRoute reads it again.
			dbHelper.getWritableDatabase().update("route", values, null, null);
			routeRead = false;
		} catch (JSONException ignored) {
		}
	}

	/**
	 * The first steep stretch within lookAhead metres after shape point from: at least run metres
	 * long, every piece at least grade (a fraction) up or down. Null when there is none.
	 */
	public GradeInfo findGradeSegment(long from, double lookAhead, double grade, double run) {
		Shape shape = mainShape();
		int n = shape.lat.length;
		int start = (int) Math.max(0, Math.min(from, n - 1));
		int i = start;
		// Look-ahead is measured along the route from the start point.
		while (i + 1 < n && shape.cum[i] - shape.cum[start] <= lookAhead) {
			int sign = pieceSign(shape, i, grade);
			if (sign == 0) {
				i++;
				continue;
			}
			int end = i;
			// The stretch grows while the pieces keep the same direction.
			while (end + 1 < n && pieceSign(shape, end, grade) == sign) {
				end++;
			}
			double length = shape.cum[end] - shape.cum[i];
			if (length >= run) {
				// Both ends have an elevation here, because pieceSign returned a non-zero value
				// for the pieces that touch them.
				double rise = shape.elevation[end] - shape.elevation[i];
				return new GradeInfo(i, end, shape.elevation[i], shape.elevation[end], rise, length, rise / length,
						shape.cum[i] - shape.cum[start]);
			}
			// A stretch that is too short is skipped as a whole.
			i = end;
		}
		return null;
	}

	/** 1 for a piece going up at least the grade, -1 going down, 0 otherwise or unknown. */
	private static int pieceSign(Shape shape, int i, double grade) {
		Double a = shape.elevation[i];
		Double b = shape.elevation[i + 1];
		double length = shape.cum[i + 1] - shape.cum[i];
		if (a == null || b == null || length <= 0) {
			return 0;
		}
		double g = (b - a) / length;
		return g >= grade ? 1 : g <= -grade ? -1 : 0;
	}

	// ---------------------------------------------------------------------------------------------
	// account

	private AccountInfo readAccount(String forSerial) {
		HttpFetcher fetcher = newRequest("subscription");
		if (forSerial != null) {
			// This replaces the last parameter, which is the serial that newRequest adds after
			// action.
			fetcher.params.entries.remove(fetcher.params.entries.size() - 1);
			fetcher.addParam("serial", forSerial);
		}
		fetcher.readTimeout = 6000;
		if (fetcher.execute()) {
			try {
				JSONObject o = new JSONObject(fetcher.getResponse());
				return new AccountInfo(o.getInt("status"), o.optString("serial", ""), o.optString("email", ""),
						o.optString("orderId", ""), o.optString("phone", ""), o.optString("expiration", ""),
						o.optInt("errorCode", 200), o.optString("errorMsg", ""), false, o.optInt("level", 0));
			} catch (JSONException ignored) {
			}
		}
		// Status -1 with error code 500 stands for a server that was not reached or an answer that
		// could not be read.
		return new AccountInfo(-1, forSerial != null ? forSerial : getHashedSerial("ttt"), "", "", "", "", 500, "", false, 0);
	}

	/** The account status of this device (status -1 when the server is not reached). */
	public AccountInfo fetchSubscription() {
		return readAccount(null);
	}

	/** The account status of another (earlier) serial of this device. */
	public AccountInfo requestSubscriptionByDeviceSerial(String oldSerial) {
		return readAccount(oldSerial);
	}

	/** Sends a request whose answer is {"code": N}; 4 without an answer, 2 when unreadable. */
	private int codeOf(HttpFetcher fetcher) {
		fetcher.readTimeout = 6000;
		if (!fetcher.execute()) {
			return 4;
		}
		try {
			return new JSONObject(fetcher.getResponse()).getInt("code");
		} catch (JSONException e) {
			return 2;
		}
	}

	/** Has the server take over a Play purchase: 0 accepted, -6 already known, other = refused. */
	public int subscribe(String purchaseData, String signature, String device) {
		HttpFetcher fetcher = newRequest("subscribe");
		fetcher.addParam("purchase", purchaseData);
		fetcher.addParam("signature", signature);
		fetcher.addParam("device", device);
		return codeOf(fetcher);
	}

	/** Restores the account registered with the phone: 0 restored, -3..-6 refused, 2, 4. */
	public int restoreAccountByPhone(String phone) {
		HttpFetcher fetcher = newRequest("restore_phone");
		fetcher.addParam("phone", phone);
		return codeOf(fetcher);
	}

	/** Registers the device's phone: 1 done, 0 refused, -1 server not reached. */
	public int updateDevicePhone(String phone) {
		HttpFetcher fetcher = newRequest("update_phone");
		fetcher.addParam("phone", phone);
		int code = codeOf(fetcher);
		// 200 means done and 4 means no answer. An unreadable answer (2) counts as refused.
		return code == 200 ? 1 : code == 4 ? -1 : 0;
	}

	/**
	 * Sends a driver report: 0 accepted, -2 refused, 2 unreadable answer, 4 server not reached.
	 */
	public int sendCustomerReport(LatLon position, Float svBearing, String subject, String body, long time, long created,
			LatLon ownPosition, Float speed, Float bearing) {
		HttpFetcher fetcher = newRequest("report");
		fetcher.addParam("subject", subject);
		fetcher.addParam("body", body);
		fetcher.addParam("time", Long.toString(time));
		fetcher.addParam("created", Long.toString(created));
		if (position != null) {
			fetcher.addParam("lat", Double.toString(position.latitude));
			fetcher.addParam("lon", Double.toString(position.longitude));
		}
		if (svBearing != null) {
			fetcher.addParam("svBearing", Float.toString(svBearing));
		}
		if (ownPosition != null) {
			fetcher.addParam("ownLat", Double.toString(ownPosition.latitude));
			fetcher.addParam("ownLon", Double.toString(ownPosition.longitude));
		}
		if (speed != null) {
			fetcher.addParam("speed", Float.toString(speed));
		}
		if (bearing != null) {
			fetcher.addParam("bearing", Float.toString(bearing));
		}
		int code = codeOf(fetcher);
		// 200 becomes 0, and 2 and 4 are passed on. Every other code counts as refused.
		return code == 200 ? 0 : code == 2 || code == 4 ? code : -2;
	}

	// ---------------------------------------------------------------------------------------------
	// geometry

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		// 6371009 is the mean Earth radius in metres. The min keeps asin in its domain when
		// rounding pushes h just above 1.
		return 2 * 6371009.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Initial bearing in degrees, 0..360. */
	private static float bearing(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (float) normalize(Math.toDegrees(Math.atan2(y, x)));
	}

	private static double normalize(double degrees) {
		double d = degrees % 360.0;
		// Java's % keeps the sign, so negative values are shifted. For example, -30 gives 330.
		return d < 0 ? d + 360.0 : d;
	}

	/** Angle between two bearings, 0..180. */
	private static double angle(double a, double b) {
		double d = Math.abs(normalize(a) - normalize(b));
		// The shorter way round is used. For example, 350 and 10 give 20.
		return d > 180 ? 360 - d : d;
	}

	/** Index of the shape point nearest to the position, searched from the given index on. */
	private static int nearestPoint(double[] lat, double[] lon, LatLon position, int from) {
		if (position == null) {
			// A step without a position is placed on the previous step's point.
			return from;
		}
		int best = from;
		double bestDistance = Double.MAX_VALUE;
		for (int i = from; i < lat.length; i++) {
			double d = distance(lat[i], lon[i], position.latitude, position.longitude);
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
				// The search stops at the first point under 0.5 m. Otherwise the rest of the route
				// is scanned.
				if (d < 0.5) {
					break;
				}
			}
		}
		return best;
	}
}
