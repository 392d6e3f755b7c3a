// Stand-in for the route engine, which can't be had here: the licence part of the route host, which
// always refuses a route or preview (-3, or -4 for a blocked account), and the account actions,
// driver reports and truck restrictions (data/restrictions.csv) the same host serves. kml() builds
// the answer an accepted route would have (a straight route through the request's points), which
// the tests write as the route file to reach the app's code past the licence gate.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RouteHost {

	/** The namespace the app's KML parser requires for the tt: elements. */
	private static final String TT_NAMESPACE = "http://www.albetia.com/kml";
	/** Fixed truck speed of the stand-in: 55 mph in m/s. */
	private static final double SPEED = 55 * 1609.344 / 3600;

	record Report(String serial, String subject, String body, long time, double lat, double lon) {
	}

	static final List<Report> REPORTS = new CopyOnWriteArrayList<>();

	static LocalServer.Resp handle(LocalServer.Req r) throws Exception {
		String serial = r.p("serial", "").trim();
		String action = r.p("action", "");
		if (!r.method.equals("POST")) {
			return LocalServer.Resp.json(Json.of("code", -2, "message", "POST a form with action and serial"));
		}
		return switch (action) {
			case "route", "preview" -> route(serial);
			case "subscription" -> subscription(serial);
			case "subscribe" -> subscribe(r, serial);
			case "restore_phone" -> LocalServer.Resp.json(Json.of("code", restorePhone(serial, r.p("phone", ""))));
			case "update_phone" -> updatePhone(serial, r.p("phone", ""));
			case "report" -> report(r, serial);
			case "restrictions" -> restrictions(r);
			default -> LocalServer.Resp.json(Json.of("code", -2, "message", "unknown action " + action));
		};
	}

	// ---------------------------------------------------------------------------------------------
	// action=route / action=preview

	/** The licence gate: no device has a subscription here. */
	private static LocalServer.Resp route(String serial) {
		AccountHost.Account account = AccountHost.get(serial);
		return account != null && account.status == 2 ? LocalServer.Resp.json(Json.of("code", -4, "message", "This account is blocked"))
				: LocalServer.Resp.json(Json.of("code", -3, "message", "A subscription is required to create a route"));
	}

	/**
	 * The KML of an accepted route through the stops (lat, lon; start, vias in order, end), with
	 * an alternate route when asked and longer than 2 km.
	 */
	public static String kml(List<double[]> stops, boolean alternate) {
		StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:tt=\"")
				.append(TT_NAMESPACE).append("\">\n");
		double total = document(kml, stops, false);
		if (alternate && total > 2000) {
			document(kml, stops, true);
		}
		return kml.append("</kml>\n").toString();
	}

	/**
	 * Appends one Document: shape points every ~1 km on straight lines between the stops (the
	 * alternate bends each leg through a point beside its middle), a head step at the start and an
	 * arrive step at every via and at the end. Returns the length in metres.
	 */
	private static double document(StringBuilder kml, List<double[]> stops, boolean alternate) {
		List<double[]> shape = new ArrayList<>();
		List<Integer> stopIndex = new ArrayList<>();
		shape.add(stops.get(0));
		stopIndex.add(0);
		for (int i = 0; i + 1 < stops.size(); i++) {
			double[] a = stops.get(i), b = stops.get(i + 1);
			List<double[]> corners = new ArrayList<>();
			if (alternate) {
				double kx = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
				double dx = (b[1] - a[1]) * kx, dy = b[0] - a[0], len = Math.hypot(dx, dy);
				double off = len == 0 ? 0 : Math.min(0.08 * len, 0.18) / len;
				corners.add(new double[]{(a[0] + b[0]) / 2 + dx * off, (a[1] + b[1]) / 2 - dy * off / (kx == 0 ? 1 : kx)});
			}
			corners.add(b);
			double[] from = a;
			for (double[] to : corners) {
				int n = Math.max(1, (int) Math.ceil(LocalServer.distance(from[0], from[1], to[0], to[1]) / 1000));
				for (int k = 1; k <= n; k++) {
					shape.add(new double[]{from[0] + (to[0] - from[0]) * k / n, from[1] + (to[1] - from[1]) * k / n});
				}
				from = to;
			}
			stopIndex.add(shape.size() - 1);
		}
		double[] cum = new double[shape.size()];
		StringBuilder distances = new StringBuilder(), elevations = new StringBuilder(), signs = new StringBuilder(), regions = new StringBuilder();
		StringBuilder coordinates = new StringBuilder();
		for (int i = 0; i < shape.size(); i++) {
			double[] p = shape.get(i);
			double d = i == 0 ? 0 : LocalServer.distance(shape.get(i - 1)[0], shape.get(i - 1)[1], p[0], p[1]);
			cum[i] = i == 0 ? 0 : cum[i - 1] + d;
			String sep = i == 0 ? "" : " ";
			distances.append(sep).append(String.format(Locale.US, "%.1f", d));
			elevations.append(sep).append('0');
			signs.append(sep).append('0');
			GeoHost.Place place = GeoHost.nearest(p[0], p[1], null);
			regions.append(sep).append(place != null && LocalServer.distance(p[0], p[1], place.lat, place.lng) < 300_000 ? place.region() : "US");
			coordinates.append(sep).append(String.format(Locale.US, "%.6f,%.6f,0", p[1], p[0]));
		}
		double total = cum[cum.length - 1];
		kml.append("<Document>\n<name>").append(alternate ? "Alternate route" : "Route").append("</name>\n")
				.append("<Placemark>\n<name>route</name>\n<ExtendedData>\n<tt:distances>").append(distances).append("</tt:distances>\n<tt:elevations>")
				.append(elevations).append("</tt:elevations>\n<tt:speedsigns>").append(signs).append("</tt:speedsigns>\n<tt:region>").append(regions)
				.append("</tt:region>\n</ExtendedData>\n<MultiGeometry><LineString><coordinates>").append(coordinates)
				.append("</coordinates></LineString></MultiGeometry>\n</Placemark>\n");
		for (int s = 0; s < stopIndex.size(); s++) {
			int index = stopIndex.get(s);
			double[] p = shape.get(index);
			double toDest = total - cum[index];
			kml.append("<Placemark>\n<name>").append(s == 0 ? "Start" : s == stopIndex.size() - 1 ? "Destination" : "Stop " + s).append("</name>\n")
					.append(String.format(Locale.US, "<Point><coordinates>%.6f,%.6f,0</coordinates></Point>\n<ExtendedData>\n", p[1], p[0]))
					.append("<tt:messageCode>").append(s == 0 ? 14 : 12).append("</tt:messageCode>\n");
			if (s == 0) {
				double[] next = shape.size() > 1 ? shape.get(1) : p;
				String[] compass = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
				kml.append("<tt:compass>").append(compass[(int) Math.round(LocalServer.bearing(p[0], p[1], next[0], next[1]) / 45) % 8]).append("</tt:compass>\n");
			}
			kml.append("<tt:distToDest>").append(Math.round(toDest)).append("</tt:distToDest>\n")
					.append(String.format(Locale.US, "<tt:timeToDest>%.2f</tt:timeToDest>\n", toDest / SPEED / 60))
					.append("<tt:elevation>0</tt:elevation>\n</ExtendedData>\n</Placemark>\n");
		}
		kml.append("</Document>\n");
		return total;
	}

	// ---------------------------------------------------------------------------------------------
	// account actions

	private static LocalServer.Resp subscription(String serial) {
		AccountHost.Account a = AccountHost.get(serial);
		boolean blocked = a != null && a.status == 2;
		return LocalServer.Resp.json(Json.of("status", blocked ? 2 : 0, "serial", serial, "email", a == null ? "" : a.email,
				"orderId", a == null ? "" : a.orderId, "phone", a == null ? "" : a.phone, "expiration", "",
				"errorCode", blocked ? 403 : 200, "errorMsg", blocked ? "This account is blocked" : "", "level", 0));
	}

	/** The licence part: a purchase can't be verified here (the store's signing key is not at hand), always refused. */
	private static LocalServer.Resp subscribe(LocalServer.Req r, String serial) {
		Map<String, Object> purchase = Json.object(r.p("purchase"));
		if (serial.isEmpty() || Json.str(purchase, "orderId") == null || r.p("signature", "").isEmpty()) {
			return LocalServer.Resp.json(Json.of("code", -2, "message", "purchase with orderId, signature and serial required"));
		}
		return LocalServer.Resp.json(Json.of("code", -4, "message", "The purchase can't be verified on this server"));
	}

	/** The licence part: no account moves to this device; -5 bad input, -4 the phone's account is blocked, -3 refused. */
	private static int restorePhone(String serial, String phone) {
		String digits = phone.replaceAll("\\D", "");
		if (serial.isEmpty() || digits.length() < 7) {
			return -5;
		}
		String last = digits.substring(Math.max(0, digits.length() - 10));
		boolean blocked = AccountHost.ACCOUNTS.values().stream()
				.anyMatch(a -> a.status == 2 && !a.phone.isEmpty() && a.phone.replaceAll("\\D", "").endsWith(last));
		return blocked ? -4 : -3;
	}

	private static LocalServer.Resp updatePhone(String serial, String phone) {
		if (serial.isEmpty() || phone.replaceAll("\\D", "").length() < 7) {
			return LocalServer.Resp.json(Json.of("code", 400, "message", "serial and a phone number required"));
		}
		AccountHost.getOrCreate(serial).phone = phone.trim();
		LocalServer.log("accounts.log", "update_phone " + serial + " " + phone);
		return LocalServer.Resp.json(Json.of("code", 200, "message", "OK"));
	}

	private static LocalServer.Resp report(LocalServer.Req r, String serial) {
		String subject = r.p("subject", "").trim(), body = r.p("body", "").trim();
		if (serial.isEmpty() || subject.isEmpty() || body.isEmpty()) {
			return LocalServer.Resp.json(Json.of("code", 400, "message", "serial, subject and body required"));
		}
		long time = (long) LocalServer.dbl(r.p("time"), System.currentTimeMillis());
		Report report = new Report(serial, subject, body, time, LocalServer.dbl(r.p("lat"), Double.NaN), LocalServer.dbl(r.p("lon"), Double.NaN));
		REPORTS.add(report);
		LocalServer.log("reports.log", Json.write(r.form));
		return LocalServer.Resp.json(Json.of("code", 200, "message", "Report " + REPORTS.size() + " received"));
	}

	// ---------------------------------------------------------------------------------------------
	// action=restrictions

	private static LocalServer.Resp restrictions(LocalServer.Req r) {
		double south = LocalServer.dbl(r.p("south"), Double.NaN), west = LocalServer.dbl(r.p("west"), Double.NaN);
		double north = LocalServer.dbl(r.p("north"), Double.NaN), east = LocalServer.dbl(r.p("east"), Double.NaN);
		if (Double.isNaN(south + west + north + east)) {
			return LocalServer.Resp.json(Json.of("code", 400, "message", "south, west, north and east required"));
		}
		Map<String, Object> vehicle = Json.object(r.p("vehicle"));
		boolean metric = Json.num(vehicle, "unitSystem", 2) == 1;
		double inch = metric ? 1 / 2.54 : 1, pound = metric ? 2.20462 : 1;
		double height = Json.num(vehicle, "height", 0) * inch, length = Json.num(vehicle, "length", 0) * inch;
		double width = Json.num(vehicle, "width", 0) * inch, weight = Json.num(vehicle, "grossWeight", 0) * pound;
		double axles = Math.max(2, Json.num(vehicle, "axleCount", 2));
		int hazmat = (int) Json.num(vehicle, "hazMatClassFlag", 0);
		List<Object> list = new ArrayList<>();
		for (Map<String, String> row : LocalServer.csv("restrictions.csv")) {
			double lat = LocalServer.dbl(row.get("lat"), 0), lon = LocalServer.dbl(row.get("lon"), 0);
			if (lat < south || lat > north || lon < west || lon > east) {
				continue;
			}
			double hLimit = LocalServer.dbl(row.get("height_in"), 0), wLimit = LocalServer.dbl(row.get("weight_lb"), 0);
			double lLimit = LocalServer.dbl(row.get("length_in"), 0), widthLimit = LocalServer.dbl(row.get("width_in"), 0);
			double axleLimit = LocalServer.dbl(row.get("axle_lb"), 0);
			boolean applies = vehicle.isEmpty() || (LocalServer.integer(row.get("no_vehicles"), 0) & 8) != 0
					|| hLimit > 0 && height > hLimit || wLimit > 0 && weight > wLimit || lLimit > 0 && length > lLimit
					|| widthLimit > 0 && width > widthLimit || axleLimit > 0 && weight / axles > axleLimit
					|| LocalServer.integer(row.get("hazmat"), 0) != 0 && hazmat != 0;
			if (!applies) {
				continue;
			}
			Map<String, Object> item = Json.of("id", Long.parseLong(row.get("id")), "lat", lat, "lon", lon, "data15", row.get("label"), "data5", row.get("shape"));
			for (String[] key : new String[][]{{"data20", "no_vehicles"}, {"cdms39", "direction"}, {"cdms43", "height_in"}, {"cdms42", "weight_lb"},
					{"cdms45", "length_in"}, {"cdms38", "width_in"}, {"cdms44", "axle_lb"}, {"cdms41", "hazmat"}}) {
				int v = LocalServer.integer(row.get(key[1]), 0);
				if (v != 0) {
					item.put(key[0], v);
				}
			}
			list.add(item);
		}
		return LocalServer.Resp.json(Json.of("code", 200, "restrictions", list));
	}
}
