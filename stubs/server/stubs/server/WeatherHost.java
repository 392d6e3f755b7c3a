// Stand-in for the weather services, which can't be had here: current observations (MapClick.php
// JSON, or without FcstType=json the page of that point) from the shipped station table
// (data/stations.csv), condition icons drawn by code, and the radar GIF and snowfall PNG with their
// world files, drawn from the same stations.
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

final class WeatherHost {

	/** The images cover the lower 48 states: west edge, north edge, degrees per pixel, size. */
	private static final double WEST = -125.0, NORTH = 51.0, CELL = 0.125;
	private static final int WIDTH = 480, HEIGHT = 208;

	// ---------------------------------------------------------------------------------------------
	// MapClick.php?lat=&lon=&FcstType=json (the place card's weather link opens it without FcstType: the page)

	static LocalServer.Resp mapClick(LocalServer.Req r) {
		double lat = LocalServer.dbl(r.p("lat"), Double.NaN), lon = LocalServer.dbl(r.p("lon"), Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			return LocalServer.Resp.text(400, "text/plain", "lat and lon required");
		}
		boolean page = !"json".equalsIgnoreCase(r.p("FcstType"));
		Map<String, String> station = null;
		double best = 250_000;
		for (Map<String, String> row : LocalServer.csv("stations.csv")) {
			double d = LocalServer.distance(lat, lon, LocalServer.dbl(row.get("lat"), 0), LocalServer.dbl(row.get("lon"), 0));
			if (d < best) {
				station = row;
				best = d;
			}
		}
		if (station == null) {
			if (page) {
				return LocalServer.Resp.text(200, "text/html; charset=utf-8", "<html><body><p>No observation station within 250 km of this point</p></body></html>");
			}
			return LocalServer.Resp.json(Json.of("operationalMode", "Production", "message", "No observation station within 250 km of this point"));
		}
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of(station.get("timezone")));
		// The observation time is the start of the current hour at the station. The National
		// Weather Service gives the time of the station's latest real report.
		ZonedDateTime observed = now.withMinute(0).withSecond(0).withNano(0);
		DateTimeFormatter local = DateTimeFormatter.ofPattern("d MMM h:mm a zzz", Locale.US);
		GeoHost.Place place = GeoHost.nearest(lat, lon, "city");
		Map<String, Object> observation = Json.of("id", station.get("id"), "name", station.get("name"),
				"latitude", station.get("lat"), "longitude", station.get("lon"),
				"Date", observed.format(local).replace("AM", "am").replace("PM", "pm"));
		for (String[] key : new String[][]{{"Temp", "temp"}, {"Relh", "relh"}, {"Winds", "winds"}, {"Windd", "windd"}, {"Gust", "gust"},
				{"Weather", "weather"}, {"Weatherimage", "icon"}, {"Visibility", "visibility"}, {"SLP", "slp"}, {"WindChill", "windchill"}}) {
			String v = station.get(key[1]);
			observation.put(key[0], v.isEmpty() ? "NA" : v);
		}
		observation.put("timezone", now.format(DateTimeFormatter.ofPattern("zzz", Locale.US)));
		if (page) {
			return LocalServer.Resp.text(200, "text/html; charset=utf-8", String.format(Locale.US,
					"<html><body><h1>%s</h1><p>%.4f, %.4f</p><p>%s, %s &deg;F, wind %s mph from %s&deg;, humidity %s%%</p><p>%s</p></body></html>",
					station.get("name"), lat, lon, observation.get("Weather"), observation.get("Temp"), observation.get("Winds"),
					observation.get("Windd"), observation.get("Relh"), observation.get("Date")));
		}
		return LocalServer.Resp.json(Json.of("operationalMode", "Production",
				"creationDate", now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME).substring(0, 19) + now.format(DateTimeFormatter.ofPattern("xxx")),
				"creationDateLocal", now.format(local).replace("AM", "am").replace("PM", "pm"),
				"location", Json.of("latitude", Double.toString(lat), "longitude", Double.toString(lon),
						"areaDescription", place == null ? "" : String.format(Locale.US, "%.0f Miles of %s %s",
								LocalServer.distance(lat, lon, place.lat, place.lng) / 1609.344, place.city, place.stateCode)),
				"currentobservation", observation));
	}

	// ---------------------------------------------------------------------------------------------
	// newimages/medium/<icon>.png

	static LocalServer.Resp icon(LocalServer.Req r) throws Exception {
		String file = r.path.substring(r.path.lastIndexOf('/') + 1);
		if (!file.matches("[a-z0-9_]+\\.(png|jpg)")) {
			return LocalServer.Resp.text(404, "text/plain", "no icon " + file);
		}
		String name = file.substring(0, file.indexOf('.'));
		boolean night = name.startsWith("n") && !name.startsWith("nsvrtsra");
		String kind = night ? name.substring(1) : name;
		BufferedImage image = new BufferedImage(86, 86, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(night ? new Color(0x1c2a48) : new Color(0x8ec3f0));
		g.fillRect(0, 0, 86, 86);
		boolean clouds = kind.matches("(sct|bkn|ovc|ra|shra|rain|sn|snow|rasn|blizzard|tsra|scttsra|hi_tsra|fzra|ip|mix).*");
		if (!kind.startsWith("ovc") && !kind.startsWith("fg") && (kind.matches("(skc|few|sct|bkn|hot|cold|wind).*") || !clouds)) {
			g.setColor(night ? new Color(0xe8e8d0) : new Color(0xffd23c));
			g.fillOval(12, 10, 34, 34);
		}
		if (clouds) {
			g.setColor(kind.startsWith("sct") || kind.startsWith("few") ? new Color(0xf2f2f2) : new Color(0xb8bec6));
			g.fillOval(24, 22, 40, 26);
			g.fillOval(10, 30, 36, 22);
			g.fillOval(40, 30, 36, 22);
		}
		g.setStroke(new BasicStroke(2.5f));
		if (kind.matches(".*(ra|shra|rain|rasn|fzra).*")) {
			g.setColor(new Color(0x1f5fd0));
			for (int x = 20; x <= 62; x += 14) {
				g.drawLine(x, 58, x - 5, 72);
			}
		}
		if (kind.matches(".*(sn|snow|blizzard|ip|mix).*")) {
			g.setColor(Color.WHITE);
			for (int x = 26; x <= 62; x += 18) {
				g.drawLine(x - 5, 66, x + 5, 66);
				g.drawLine(x, 61, x, 71);
			}
		}
		if (kind.contains("tsra")) {
			g.setColor(new Color(0xffe000));
			g.fillPolygon(new int[]{44, 34, 42, 36, 54, 46}, new int[]{50, 66, 66, 80, 60, 60}, 6);
		}
		if (kind.startsWith("fg") || kind.startsWith("wind")) {
			g.setColor(new Color(0xe0e0e0));
			for (int y = 50; y <= 74; y += 8) {
				g.drawLine(10, y, 76, y);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String format = file.endsWith(".jpg") ? "jpg" : "png";
		ImageIO.write(image, format, out);
		return new LocalServer.Resp(200, "image/" + (format.equals("jpg") ? "jpeg" : "png"), out.toByteArray());
	}

	// ---------------------------------------------------------------------------------------------
	// scripts/images/weather-radar/latest_radar.{gif,gfw}, scripts/images/snowfall/snowfall6h.{png,gfw}

	static LocalServer.Resp images(LocalServer.Req r) throws Exception {
		switch (r.path) {
			case "/scripts/images/weather-radar/latest_radar.gfw", "/scripts/images/snowfall/snowfall6h.gfw" -> {
				// ESRI world file: pixel size x, two rotation terms, pixel size y (negative), west, north
				return LocalServer.Resp.text(200, "text/plain", CELL + "\n0.0\n0.0\n" + (-CELL) + "\n" + WEST + "\n" + NORTH + "\n");
			}
			case "/scripts/images/weather-radar/latest_radar.gif" -> {
				// black is the background the app makes transparent
				byte[] red = {0, 0x30, (byte) 0xf0, (byte) 0xe0}, green = {0, (byte) 0xc0, (byte) 0xd8, 0x20}, blue = {0, 0x30, 0x20, 0x20};
				BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(2, 4, red, green, blue));
				Graphics2D g = image.createGraphics();
				Color[] levels = {null, new Color(0x30c030), new Color(0xf0d820), new Color(0xe02020)};
				for (Map<String, String> station : LocalServer.csv("stations.csv")) {
					int precip = LocalServer.integer(station.get("precip"), 0);
					for (int level = 1; level <= precip; level++) {
						blob(g, station, levels[level], 10 - 3 * (level - 1));
					}
				}
				g.dispose();
				return new LocalServer.Resp(200, "image/gif", encode(image, "gif"));
			}
			case "/scripts/images/snowfall/snowfall6h.png" -> {
				BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				for (Map<String, String> station : LocalServer.csv("stations.csv")) {
					double inches = LocalServer.dbl(station.get("snow6h"), 0);
					if (inches > 0) {
						blob(g, station, new Color(40, 90, 220, (int) Math.min(230, 70 + inches * 30)), (int) (4 + inches * 2));
					}
				}
				g.dispose();
				return new LocalServer.Resp(200, "image/png", encode(image, "png"));
			}
			default -> {
				return null;
			}
		}
	}

	private static void blob(Graphics2D g, Map<String, String> station, Color color, int radius) {
		int x = (int) Math.round((LocalServer.dbl(station.get("lon"), 0) - WEST) / CELL);
		int y = (int) Math.round((NORTH - LocalServer.dbl(station.get("lat"), 0)) / CELL);
		g.setColor(color);
		g.fillOval(x - radius, y - radius, 2 * radius, 2 * radius);
	}

	private static byte[] encode(BufferedImage image, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out)) {
			throw new IllegalStateException("no " + format + " writer");
		}
		return out.toByteArray();
	}
}
