// Stand-in for the POI server, the reviews server and the traffic feed, which can't be had here:
// category lists and gzipped category files built from the shipped POI and closure lists
// (data/pois.csv, data/traffic.csv), POI details, parking surveys and reviews kept in memory (and
// logged to the store dir).
package stubs.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class PoiHost {

	static final class Poi {
		final long id;
		final int type;
		final double lat, lng;
		final Map<String, String> row;

		Poi(Map<String, String> row) {
			this.row = row;
			id = Long.parseLong(row.get("id"));
			type = LocalServer.integer(row.get("type"), 0);
			lat = LocalServer.dbl(row.get("lat"), 0);
			lng = LocalServer.dbl(row.get("lng"), 0);
		}
	}

	record Review(String serial, String comment, int rating, long time) {
	}

	record Survey(String serial, int option, long time) {
	}

	static final Map<Long, Poi> POIS = new LinkedHashMap<>();
	static final Map<Long, List<Review>> REVIEWS = new ConcurrentHashMap<>();
	static final Map<Long, List<Survey>> SURVEYS = new ConcurrentHashMap<>();

	static {
		for (Map<String, String> row : LocalServer.csv("pois.csv")) {
			Poi poi = new Poi(row);
			POIS.put(poi.id, poi);
		}
		// reviews logged by an earlier run in the same store dir are read back
		File log = new File(LocalServer.storeDir(), "reviews.log");
		try {
			for (String line : log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
				Map<String, Object> o = Json.object(line);
				long id = (long) Json.num(o, "id", -1);
				REVIEWS.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).removeIf(x -> x.serial.equals(Json.str(o, "serial")));
				if (!"remove".equals(Json.str(o, "op"))) {
					REVIEWS.get(id).add(new Review(Json.str(o, "serial"), Json.str(o, "comment"), (int) Json.num(o, "rating", 0), (long) Json.num(o, "time", 0)));
				}
			}
		} catch (Exception e) {
			System.err.println("local server: reviews.log unreadable: " + e);
		}
	}

	private static Poi poi(String id) {
		try {
			return id == null ? null : POIS.get(Long.parseLong(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// places/client_updates/new_poi.php and get_poi.php

	/** The categories with the time of their newest POI (epoch seconds, as text). */
	static LocalServer.Resp categories(LocalServer.Req r) {
		Map<Integer, Long> modified = new LinkedHashMap<>();
		for (Poi p : POIS.values()) {
			modified.merge(p.type, (long) LocalServer.dbl(p.row.get("modified"), 0), Math::max);
		}
		List<Object> list = new ArrayList<>();
		modified.forEach((type, time) -> list.add(Json.of("type", Integer.toString(type), "modified", Long.toString(time))));
		return LocalServer.Resp.json(Json.of("code", "200", "message", "OK", "poi_list", list));
	}

	/** The gzip of the category's JSON array (every value a string). */
	static LocalServer.Resp categoryFile(LocalServer.Req r) throws Exception {
		int type = LocalServer.integer(r.p("type"), Integer.MIN_VALUE);
		if (r.p("serial", "").isEmpty()) {
			return LocalServer.Resp.text(403, "text/plain", "serial required");
		}
		List<Object> list = new ArrayList<>();
		for (Poi p : POIS.values()) {
			if (p.type == type) {
				Map<String, Object> item = Json.of("id", Long.toString(p.id), "lat", p.row.get("lat"), "lng", p.row.get("lng"));
				for (String key : new String[]{"chain", "sid", "hwy_location", "interstate"}) {
					if (!p.row.get(key).isEmpty()) {
						item.put(key, p.row.get(key));
					}
				}
				list.add(item);
			}
		}
		if (list.isEmpty()) {
			return LocalServer.Resp.text(404, "text/plain", "no POI file for type " + r.p("type"));
		}
		return new LocalServer.Resp(200, "application/gzip", LocalServer.gzip(Json.write(list).getBytes(StandardCharsets.UTF_8)));
	}

	// ---------------------------------------------------------------------------------------------
	// places/?id= (details)

	static LocalServer.Resp details(LocalServer.Req r) {
		Poi p = poi(r.p("id"));
		if (p == null) {
			return LocalServer.Resp.json(Json.of("status", "404", "message", "No place " + r.p("id")));
		}
		Map<String, Object> d = new LinkedHashMap<>();
		for (String key : new String[]{"lat", "lng", "name", "addr", "city", "state", "zip", "phone", "chain", "sid", "modified", "hwy_location",
				"interstate", "parking_spaces", "wifi", "idle", "scale", "service", "wash", "showers", "restaurants", "diesel", "unleaded", "midgrade", "premium"}) {
			if (!p.row.get(key).isEmpty()) {
				d.put(key, p.row.get(key));
			}
		}
		if (REVIEWS.containsKey(p.id) && !REVIEWS.get(p.id).isEmpty()) {
			d.putAll(rating(p.id));
		}
		List<Survey> surveys = SURVEYS.getOrDefault(p.id, List.of());
		if (!surveys.isEmpty()) {
			Survey last = surveys.get(surveys.size() - 1);
			// the app asks 1 Terrible, 2 Poor, 3 Good; the card reads 0 usually available, 1 filling up, 2 usually full
			d.put("parking_spaces_available", Integer.toString(3 - last.option));
			d.put("parking_spaces_timestamp", Long.toString(last.time / 1000));
		}
		List<Object> reports = new ArrayList<>();
		if (p.type == 9710) {
			List<RouteHost.Report> seen = RouteHost.REPORTS.stream().filter(x -> x.subject().equals("OpenWeighStation") && about(x, p)).toList();
			for (int i = seen.size() - 1; i >= 0 && reports.size() < 5; i--) {
				boolean open = seen.get(i).body().startsWith("Yes");
				reports.add(Json.of("timestamp", seen.get(i).time() / 1000, "open", open ? 1 : 0, "close", open ? 0 : 1));
			}
			if (!seen.isEmpty()) {
				d.put("survey_is_open", seen.get(seen.size() - 1).body().startsWith("Yes") ? "1" : "0");
				d.put("survey_timestamp", Long.toString(seen.get(seen.size() - 1).time() / 1000));
			}
		}
		if ("1".equals(r.p("openingHours"))) {
			d.put(p.type == 9710 ? "opening_hours" : "parking_spaces_hours", Json.of("periods", periods(p.row.get("hours")), "previous_reports", reports));
		}
		return LocalServer.Resp.json(Json.of("status", "200", "details", d));
	}

	/** Whether a weigh-station report ("Yes|id" / "No|id") is about the POI: by id, sid or place. */
	private static boolean about(RouteHost.Report report, Poi p) {
		String[] body = report.body().split("\\|", 2);
		if (body.length == 2 && (body[1].equals(Long.toString(p.id)) || body[1].equals(p.row.get("sid")))) {
			return !body[0].equals("N/A");
		}
		return !body[0].equals("N/A") && !Double.isNaN(report.lat()) && LocalServer.distance(report.lat(), report.lon(), p.lat, p.lng) < 500;
	}

	/** Opening periods, day 0 = Sunday: "24h" = open all day, "HHMM-HHMM" = every day. */
	private static List<Object> periods(String hours) {
		List<Object> periods = new ArrayList<>();
		for (int day = 0; day < 7 && hours != null && !hours.isEmpty(); day++) {
			if (hours.equals("24h")) {
				periods.add(Json.of("open", Json.of("day", day, "time", "0000")));
			} else {
				String[] t = hours.split("-");
				int closeDay = t[1].compareTo(t[0]) <= 0 ? (day + 1) % 7 : day;
				periods.add(Json.of("open", Json.of("day", day, "time", t[0]), "close", Json.of("day", closeDay, "time", t[1])));
			}
		}
		return periods;
	}

	private static Map<String, Object> rating(long id) {
		List<Review> list = REVIEWS.getOrDefault(id, List.of());
		double avg = list.stream().mapToInt(Review::rating).average().orElse(0);
		return Json.of("avgRating", String.format(Locale.US, "%.1f", avg), "totalReviews", Integer.toString(list.size()));
	}

	// ---------------------------------------------------------------------------------------------
	// places/index.php (reviews) and POST places/ (post or remove the poster's own review)

	static LocalServer.Resp reviews(LocalServer.Req r) {
		Poi p = poi(r.p("id"));
		if (p == null) {
			return LocalServer.Resp.json(Json.of("status", 404, "message", "No place " + r.p("id")));
		}
		String serial = r.p("serial", "");
		Map<String, Object> d = new LinkedHashMap<>();
		if (!"1".equals(r.p("commentsOnly"))) {
			d.putAll(Json.obj(Json.object(new String(details(r).body, StandardCharsets.UTF_8)).get("details")));
		}
		d.putAll(rating(p.id));
		List<Object> comments = new ArrayList<>();
		for (Review review : REVIEWS.getOrDefault(p.id, List.of())) {
			AccountHost.Account a = AccountHost.get(review.serial);
			String from = a != null && !a.email.isEmpty() ? a.email.substring(0, Math.max(1, a.email.indexOf('@')))
					: "Driver " + review.serial.substring(0, Math.min(6, review.serial.length()));
			comments.add(Json.of("comment", review.comment, "timestamp", review.time / 1000, "rating", review.rating, "from", from,
					"owner", review.serial.equals(serial) ? 1 : 0));
		}
		d.put("comments", comments);
		return LocalServer.Resp.json(Json.of("status", 200, "details", d));
	}

	static LocalServer.Resp postReview(LocalServer.Req r) {
		if (!r.method.equals("POST")) {
			return details(r);
		}
		Poi p = poi(r.p("id"));
		String serial = r.p("serial", "").trim();
		if (serial.isEmpty()) {
			return LocalServer.Resp.json(Json.of("status", "400", "message", "serial required"));
		}
		if (p == null) {
			return LocalServer.Resp.json(Json.of("status", "404", "message", "No place " + r.p("id")));
		}
		List<Review> list = REVIEWS.computeIfAbsent(p.id, k -> new CopyOnWriteArrayList<>());
		long now = System.currentTimeMillis();
		if ("1".equals(r.p("remove"))) {
			boolean removed = list.removeIf(x -> x.serial.equals(serial));
			if (removed) {
				LocalServer.log("reviews.log", Json.write(Json.of("op", "remove", "id", p.id, "serial", serial, "time", now)));
			}
			return LocalServer.Resp.json(removed ? Json.of("status", "200") : Json.of("status", "404", "message", "No review of yours here"));
		}
		int rating = LocalServer.integer(r.p("rating"), 0);
		String comment = r.p("comment", "").trim();
		if (rating < 1 || rating > 5 || comment.isEmpty()) {
			return LocalServer.Resp.json(Json.of("status", "400", "message", "rating 1-5 and a comment required"));
		}
		list.removeIf(x -> x.serial.equals(serial));
		list.add(new Review(serial, comment, rating, now));
		LocalServer.log("reviews.log", Json.write(Json.of("op", "add", "id", p.id, "serial", serial, "comment", comment, "rating", rating, "time", now)));
		return LocalServer.Resp.json(Json.of("status", "200"));
	}

	// ---------------------------------------------------------------------------------------------
	// scripts/str-survey.php (parking availability)

	static LocalServer.Resp survey(LocalServer.Req r) {
		Poi p = poi(r.p("poi_id"));
		int option = LocalServer.integer(r.p("question_option_id"), 0);
		String serial = r.p("serial", "");
		if (!"SubmitSurveyData".equals(r.p("Action")) || !"ParkingSpaceSurvey".equals(r.p("page")) || serial.isEmpty() || option < 1 || option > 3) {
			return LocalServer.Resp.json(Json.of("status", "400", "message", "Action, page, serial and question_option_id 1-3 required"));
		}
		if (p == null) {
			return LocalServer.Resp.json(Json.of("status", "404", "message", "No place " + r.p("poi_id")));
		}
		List<Survey> list = SURVEYS.computeIfAbsent(p.id, k -> new CopyOnWriteArrayList<>());
		long now = System.currentTimeMillis();
		boolean repeated = list.stream().anyMatch(s -> s.serial.equals(serial) && now - s.time < 15 * 60_000L);
		list.add(new Survey(serial, option, now));
		LocalServer.log("surveys.log", Json.write(Json.of("poi", p.id, "serial", serial, "option", option, "time", now)));
		// 402: this driver already answered for this place a moment ago (the answer still counts)
		return LocalServer.Resp.json(Json.of("status", repeated ? "402" : "200", "message", "Thank you"));
	}

	// ---------------------------------------------------------------------------------------------
	// traffic feed: traffic/client_updates/new_poi.php, get_poi.php, traffic/ (name of a point)

	static LocalServer.Resp trafficCategories(LocalServer.Req r) {
		Map<String, Long> modified = new LinkedHashMap<>();
		for (Map<String, String> row : LocalServer.csv("traffic.csv")) {
			modified.merge(row.get("category"), (long) LocalServer.dbl(row.get("modified"), 0), Math::max);
		}
		List<Object> list = new ArrayList<>();
		modified.forEach((category, time) -> list.add(Json.of("category", category, "modified", Long.toString(time))));
		return LocalServer.Resp.json(Json.of("code", "200", "message", "OK", "poi_list", list));
	}

	static LocalServer.Resp trafficFile(LocalServer.Req r) throws Exception {
		List<Object> list = new ArrayList<>();
		for (Map<String, String> row : LocalServer.csv("traffic.csv")) {
			if (row.get("category").equals(r.p("type"))) {
				list.add(Json.of("id", row.get("id"), "lat", row.get("lat"), "lng", row.get("lng")));
			}
		}
		if (list.isEmpty()) {
			return LocalServer.Resp.text(404, "text/plain", "no traffic file for type " + r.p("type"));
		}
		return new LocalServer.Resp(200, "application/gzip", LocalServer.gzip(Json.write(list).getBytes(StandardCharsets.UTF_8)));
	}

	static LocalServer.Resp trafficPoint(LocalServer.Req r) {
		for (Map<String, String> row : LocalServer.csv("traffic.csv")) {
			if (row.get("id").equals(r.p("id", "").trim())) {
				return LocalServer.Resp.json(Json.of("status", "200", "details",
						Json.of("name", row.get("name"), "lat", row.get("lat"), "lng", row.get("lng"))));
			}
		}
		return LocalServer.Resp.json(Json.of("status", "404", "message", "No point " + r.p("id")));
	}
}
