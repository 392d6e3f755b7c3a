// Stand-in for the geocoding proxy, the zip-code service and the Street View image service, which
// can't be had here: answers from the shipped gazetteer (data/gazetteer.csv) and coverage boxes
// (data/streetview.csv) in the shapes the app reads (Google Geocoding / Street View Static JSON).
// named and near are also the platform-geocoder stand-in's lookups (stubs/host GeocoderStandIn).
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Answers geocoding, zip-code and Street View requests from a gazetteer loaded once into PLACES,
 * where each Place is indexed by the lowercase word tokens of its fields. Forward lookups (named)
 * keep the places whose words hold every query token and rank them by kind; reverse lookups (near,
 * nearest) filter and sort by LocalServer.distance in metres. geocode turns either list into
 * Google Geocoding result objects through result, component and latLng. The Street View handlers
 * share panorama, which snaps a point to a 0.0005° grid and checks it against the coverage boxes;
 * the grid indices also form the pano id that panorama parses back.
 */
public final class GeoHost {

	public static final class Place {
		public final String kind, number, street, streetShort, city, county, state, stateCode, zip, country, countryCode, tz;
		public final double lat, lng;
		/**
		 * Lowercase tokens of every address field plus "usa", so a query ending in ", USA" still
		 * matches any place; filled once in the constructor.
		 */
		final Set<String> words = new HashSet<>();

		Place(Map<String, String> r) {
			kind = r.get("kind");
			number = r.get("number");
			street = r.get("street");
			streetShort = r.get("street_short");
			city = r.get("city");
			county = r.get("county");
			state = r.get("state");
			stateCode = r.get("state_code");
			zip = r.get("zip");
			country = r.get("country");
			countryCode = r.get("country_code");
			tz = r.get("timezone");
			lat = LocalServer.dbl(r.get("lat"), 0);
			lng = LocalServer.dbl(r.get("lng"), 0);
			for (String field : new String[]{number, street, streetShort, city, county, state, stateCode, zip, country, countryCode, "usa"}) {
				words.addAll(tokens(field));
			}
		}

		/** "US-PA": the ISO 3166-2 code of the place's state. */
		String region() {
			return countryCode + "-" + stateCode;
		}

		public String formatted() {
			// The shape follows the kind: an address gives "12 Main St, Columbus, OH 43215, USA",
			// a route drops the number, and any other kind gives only "Columbus, OH, USA".
			return switch (kind) {
				case "address" -> number + " " + streetShort + ", " + city + ", " + stateCode + " " + zip + ", USA";
				case "route" -> streetShort + ", " + city + ", " + stateCode + " " + zip + ", USA";
				default -> city + ", " + stateCode + ", USA";
			};
		}
	}

	/**
	 * Built once at class load as an unmodifiable list; every lookup below scans it in file order,
	 * which decides ties.
	 */
	static final List<Place> PLACES = LocalServer.csv("gazetteer.csv").stream().map(Place::new).toList();

	static List<String> tokens(String text) {
		List<String> out = new ArrayList<>();
		if (text != null) {
			// Lowercases the text, then splits on runs of anything but letters and digits; a
			// leading separator yields an empty first piece, hence the check. "123 Main St.,
			// Columbus" gives [123, main, st, columbus], and null gives an empty list.
			for (String t : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
				if (!t.isEmpty()) {
					out.add(t);
				}
			}
		}
		return out;
	}

	/** The gazetteer place nearest to the point (of the kind, or any kind when null). */
	static Place nearest(double lat, double lng, String kind) {
		// A linear scan that gives null when no place has the kind; the strict < keeps the
		// earliest of equally near places.
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place p : PLACES) {
			double d = LocalServer.distance(lat, lng, p.lat, p.lng);
			if ((kind == null || p.kind.equals(kind)) && d < bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		return best;
	}

	/** The places within the limit (metres) of the point, nearest first (road points only when routeOnly). */
	public static List<Place> near(double lat, double lng, double limit, boolean routeOnly) {
		List<Place> found = new ArrayList<>();
		for (Place p : PLACES) {
			// The limit is inclusive; the sort then recomputes each distance to put the nearest
			// first.
			if ((!routeOnly || p.kind.equals("route")) && LocalServer.distance(lat, lng, p.lat, p.lng) <= limit) {
				found.add(p);
			}
		}
		found.sort(Comparator.comparingDouble(p -> LocalServer.distance(lat, lng, p.lat, p.lng)));
		return found;
	}

	/**
	 * The places whose words hold every word of the address, best first: a number asks for a street address
	 * first, else the city; road points come last. Bounds {south, west, north, east}, when not null, keep the
	 * places inside them.
	 */
	public static List<Place> named(String address, double[] bounds) {
		List<String> query = tokens(address);
		// A token of 1 to 4 digits reads as a house number, while 5 digits is taken as a zip: "100
		// Main St 43215" sets wantsNumber, and "Main St 43215" does not.
		boolean wantsNumber = query.stream().anyMatch(t -> t.matches("\\d{1,5}") && !t.matches("\\d{5}"));
		List<Place> found = new ArrayList<>();
		for (Place p : PLACES) {
			// An empty query matches nothing; bounds are {south, west, north, east}, all
			// inclusive.
			if (!query.isEmpty() && p.words.containsAll(query)
					&& (bounds == null || p.lat >= bounds[0] && p.lat <= bounds[2] && p.lng >= bounds[1] && p.lng <= bounds[3])) {
				found.add(p);
			}
		}
		// Rank 0 is an address when a number was asked for, and otherwise a place that is neither
		// an address nor a route; the other of those two gets rank 1, and route points always get
		// 2. Within a rank, places with fewer words come first.
		found.sort(Comparator.comparingInt((Place p) -> p.kind.equals("route") ? 2 : wantsNumber == p.kind.equals("address") ? 0 : 1)
				.thenComparingInt(p -> p.words.size()));
		return found;
	}

	// ---------------------------------------------------------------------------------------------
	// geocode/google-reverse-geocode.php (and maps/api/geocode/json)

	static LocalServer.Resp geocode(LocalServer.Req r) {
		// Any non-empty key is accepted; only a missing or empty key is refused.
		if (r.p("key", "").isEmpty()) {
			return LocalServer.Resp.json(Json.of("error_message", "The request is missing a key.", "results", List.of(), "status", "REQUEST_DENIED"));
		}
		String latlng = r.p("latlng"), address = r.p("address");
		List<Place> found = new ArrayList<>();
		if (latlng != null) {
			String[] parts = latlng.split(",");
			// A latlng that is not exactly two numbers, or that lies outside ±90/±180, is
			// INVALID_REQUEST.
			double lat = parts.length == 2 ? LocalServer.dbl(parts[0], Double.NaN) : Double.NaN;
			double lng = parts.length == 2 ? LocalServer.dbl(parts[1], Double.NaN) : Double.NaN;
			if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
				return LocalServer.Resp.json(Json.of("results", List.of(), "status", "INVALID_REQUEST"));
			}
			boolean routeOnly = "route".equals(r.p("result_type"));
			// result_type=route limits the search to road points within 30 km; otherwise places of
			// any kind within 50 km are found, nearest first.
			found = near(lat, lng, routeOnly ? 30000 : 50000, routeOnly);
		} else if (address != null && !address.isBlank()) {
			String bounds = r.p("bounds");
			// bounds comes as "south,west|north,east"; it is used only when it splits into exactly
			// four values, and is ignored otherwise.
			double[] b = bounds == null ? null : Arrays.stream(bounds.split("[,|]")).mapToDouble(s -> LocalServer.dbl(s, Double.NaN)).toArray();
			found = named(address, b != null && b.length == 4 ? b : null);
		} else {
			return LocalServer.Resp.json(Json.of("error_message", "Invalid request. Missing the 'address' or 'latlng' parameter.",
					"results", List.of(), "status", "INVALID_REQUEST"));
		}
		List<Object> results = new ArrayList<>();
		// At most ten results are returned; an empty list reports ZERO_RESULTS.
		for (Place p : found.subList(0, Math.min(10, found.size()))) {
			results.add(result(p));
		}
		return LocalServer.Resp.json(Json.of("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
	}

	private static Map<String, Object> result(Place p) {
		// Components go from most to least specific: street number (addresses only), route (not
		// for cities), locality, county, state, country, then postal code (not for cities).
		List<Object> components = new ArrayList<>();
		if (p.kind.equals("address")) {
			components.add(component(p.number, p.number, "street_number"));
		}
		if (!p.kind.equals("city")) {
			components.add(component(p.kind.equals("route") ? p.street : p.streetShort, p.streetShort, "route"));
		}
		components.add(component(p.city, p.city, "locality", "political"));
		components.add(component(p.county, p.county, "administrative_area_level_2", "political"));
		components.add(component(p.state, p.stateCode, "administrative_area_level_1", "political"));
		components.add(component(p.country, p.countryCode, "country", "political"));
		if (!p.kind.equals("city")) {
			components.add(component(p.zip, p.zip, "postal_code"));
		}
		// Half-width of the viewport in degrees: ±0.08 around a city, and ±0.0014 around an
		// address or road point.
		double span = p.kind.equals("city") ? 0.08 : 0.0014;
		// place_id is "ChIJ" plus the first 23 characters of LocalServer.sha1 of the formatted
		// address, so a place keeps the same id across requests; location_type and types follow
		// the kind.
		return Json.of("address_components", components, "formatted_address", p.formatted(),
				"geometry", Json.of("location", latLng(p.lat, p.lng),
						"location_type", p.kind.equals("address") ? "ROOFTOP" : p.kind.equals("route") ? "GEOMETRIC_CENTER" : "APPROXIMATE",
						"viewport", Json.of("northeast", latLng(p.lat + span, p.lng + span), "southwest", latLng(p.lat - span, p.lng - span))),
				"place_id", "ChIJ" + LocalServer.sha1(p.formatted()).substring(0, 23),
				"types", p.kind.equals("address") ? List.of("street_address") : p.kind.equals("route") ? List.of("route") : List.of("locality", "political"));
	}

	private static Map<String, Object> component(String longName, String shortName, String... types) {
		return Json.of("long_name", longName, "short_name", shortName, "types", List.of(types));
	}

	static Map<String, Object> latLng(double lat, double lng) {
		// Rounds to seven decimals: 40.123456789 becomes 40.1234568.
		return Json.of("lat", Math.round(lat * 1e7) / 1e7, "lng", Math.round(lng * 1e7) / 1e7);
	}

	// ---------------------------------------------------------------------------------------------
	// places/zipcode/get_zipcode.php

	static LocalServer.Resp zipcode(LocalServer.Req r) {
		double lat = LocalServer.dbl(r.p("latitude"), Double.NaN), lng = LocalServer.dbl(r.p("longitude"), Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lng)) {
			return LocalServer.Resp.json(Json.of("code", "400", "message", "latitude and longitude required", "result", null));
		}
		// The nearest place of any kind is used; one more than 60 km away gives a 404 with a null
		// result.
		Place p = nearest(lat, lng, null);
		if (p == null || LocalServer.distance(lat, lng, p.lat, p.lng) > 60000) {
			return LocalServer.Resp.json(Json.of("code", "404", "message", "no zip code known here", "result", null));
		}
		return LocalServer.Resp.json(Json.of("code", "200", "message", "OK",
				"result", Json.of("zipcode", p.zip, "city", p.city, "state", p.stateCode, "timezone_id", p.tz)));
	}

	// ---------------------------------------------------------------------------------------------
	// maps/api/streetview/metadata and maps/api/streetview

	private static final double GRID = 0.0005;

	/** {lat, lng} of the panorama nearest the request's location or pano, or null (no imagery). */
	private static double[] panorama(LocalServer.Req r) {
		double lat, lng;
		String pano = r.p("pano");
		if (pano != null) {
			// Pano ids look like SV80000_m166000, where 'm' stands for a minus sign and each
			// number is a grid index, so this id means 80000 × 0.0005 = 40.0 and -166000 × 0.0005
			// = -83.0; an id that does not split into two parts at '_' has no imagery.
			String[] idx = pano.replace('m', '-').replace("SV", "").split("_");
			if (idx.length != 2) {
				return null;
			}
			lat = LocalServer.integer(idx[0], 0) * GRID;
			lng = LocalServer.integer(idx[1], 0) * GRID;
		} else {
			String location = r.p("location", "");
			String[] parts = location.split(",");
			// A location whose first part is a number is read as "lat,lng"; anything else is
			// matched against the gazetteer by tokens, taking the first place in file order that
			// holds them all, without named's ranking.
			if (parts.length == 2 && !Double.isNaN(LocalServer.dbl(parts[0], Double.NaN))) {
				lat = LocalServer.dbl(parts[0], 0);
				lng = LocalServer.dbl(parts[1], 0);
			} else {
				List<String> query = tokens(location);
				Place p = query.isEmpty() ? null : PLACES.stream().filter(x -> x.words.containsAll(query)).findFirst().orElse(null);
				if (p == null) {
					return null;
				}
				lat = p.lat;
				lng = p.lng;
			}
		}
		// Snaps to the nearest grid point. For a location, the snap may move the point no more
		// than radius metres (50 by default); a pano id already lies on the grid, so it skips this
		// check.
		double snappedLat = Math.round(lat / GRID) * GRID, snappedLng = Math.round(lng / GRID) * GRID;
		if (pano == null && LocalServer.distance(lat, lng, snappedLat, snappedLng) > LocalServer.dbl(r.p("radius"), 50)) {
			return null;
		}
		// The first coverage box holding the snapped point wins; its row index becomes the third
		// element, so streetViewMetadata can read that box's date.
		for (Map<String, String> box : LocalServer.csv("streetview.csv")) {
			if (snappedLat >= LocalServer.dbl(box.get("south"), 0) && snappedLat <= LocalServer.dbl(box.get("north"), 0)
					&& snappedLng >= LocalServer.dbl(box.get("west"), 0) && snappedLng <= LocalServer.dbl(box.get("east"), 0)) {
				return new double[]{snappedLat, snappedLng, LocalServer.csv("streetview.csv").indexOf(box)};
			}
		}
		return null;
	}

	static LocalServer.Resp streetViewMetadata(LocalServer.Req r) {
		if (r.p("key", "").isEmpty()) {
			return LocalServer.Resp.json(Json.of("error_message", "The request is missing a key.", "status", "REQUEST_DENIED"));
		}
		if (r.p("location") == null && r.p("pano") == null) {
			return LocalServer.Resp.json(Json.of("status", "INVALID_REQUEST"));
		}
		double[] pano = panorama(r);
		if (pano == null) {
			return LocalServer.Resp.json(Json.of("status", "ZERO_RESULTS"));
		}
		// Reverses panorama's parsing: the id is the two grid indices, with '-' written as 'm'.
		String id = String.format(Locale.US, "SV%d_%d", Math.round(pano[0] / GRID), Math.round(pano[1] / GRID)).replace('-', 'm');
		return LocalServer.Resp.json(Json.of("copyright", "Stand-in imagery", "date", LocalServer.csv("streetview.csv").get((int) pano[2]).get("date"),
				"location", latLng(pano[0], pano[1]), "pano_id", id, "status", "OK"));
	}

	static LocalServer.Resp streetViewImage(LocalServer.Req r) throws Exception {
		if (r.p("key", "").isEmpty()) {
			return LocalServer.Resp.text(403, "text/plain", "The request is missing a key.");
		}
		String[] size = r.p("size", "").split("x");
		// Each side is clamped to 1..640, so "800x300" gives 640×300; width and height are 0 only
		// when size does not split into two parts at 'x', and that case is refused.
		int w = size.length == 2 ? Math.max(1, Math.min(640, LocalServer.integer(size[0], 0))) : 0;
		int h = size.length == 2 ? Math.max(1, Math.min(640, LocalServer.integer(size[1], 0))) : 0;
		if (w == 0 || h == 0) {
			return LocalServer.Resp.text(400, "text/plain", "size=WIDTHxHEIGHT required");
		}
		double[] pano = panorama(r);
		// Without imagery the reply is a 404 only when return_error_code=true; otherwise a grey
		// "No imagery" JPEG is sent with status 200.
		if (pano == null && "true".equals(r.p("return_error_code"))) {
			return LocalServer.Resp.text(404, "text/plain", "no imagery here");
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		if (pano == null) {
			g.setColor(new Color(0xe4e3df));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.GRAY);
			g.drawString("No imagery", 4, h / 2);
		} else {
			double heading = LocalServer.dbl(r.p("heading"), 0), fov = LocalServer.dbl(r.p("fov"), 90), pitch = LocalServer.dbl(r.p("pitch"), 0);
			// The horizon sits at mid-height, shifted by pitch as a share of the field of view:
			// h=400, pitch=10 and fov=90 give 200 + 44 = 244, so a positive pitch lowers the
			// horizon.
			int horizon = (int) (h / 2.0 + pitch / fov * h);
			g.setPaint(new GradientPaint(0, 0, new Color(0x6fa8dc), 0, horizon, new Color(0xd9e8f5)));
			// The height is held at 0 or more because a strongly negative pitch puts the horizon
			// above the image.
			g.fillRect(0, 0, w, Math.max(0, horizon));
			g.setColor(new Color(0x6b8e4e));
			g.fillRect(0, horizon, w, h);
			// the road runs north-south: its vanishing point moves with the heading
			double off = ((heading + 540) % 360) - 180;
			// off maps the heading into -180..180: heading 90 puts the vanishing point at x = 0,
			// heading 270 puts it at x = w, and heading 0 or 180 keeps it at the centre.
			int vx = (int) (w / 2.0 - Math.sin(Math.toRadians(off)) * w / 2.0);
			g.setColor(new Color(0x555555));
			// The road is a trapezoid 4 px wide at the vanishing point that widens to half the
			// image width at the bottom, shifted with vx; the white centre line is w/160 wide, at
			// least 1.
			g.fillPolygon(new Polygon(new int[]{vx - 2, vx + 2, w * 3 / 4 + (vx - w / 2), w / 4 + (vx - w / 2)}, new int[]{horizon, horizon, h, h}, 4));
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(Math.max(1, w / 160f)));
			g.drawLine(vx, horizon, vx, h);
			g.setColor(Color.BLACK);
			// The caption shows the panorama coordinates to five decimals and the heading as three
			// digits (90 prints as 090), with its baseline at least 12 px down.
			g.drawString(String.format(Locale.US, "%.5f,%.5f %03.0f°", pano[0], pano[1], heading), 3, Math.max(12, h - 4));
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encoded as a JPEG with ImageIO's default writer settings.
		ImageIO.write(image, "jpg", out);
		return new LocalServer.Resp(200, "image/jpeg", out.toByteArray());
	}
}
