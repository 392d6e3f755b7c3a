// Stand-in for the app's servers, which can't be had here: one local server answering every host of
// the app (account and licence scripts, POI, reviews, traffic, geocoding, zip codes, reports,
// telemetry, stop optimisation, cloud token and speech, weather, images, chat, route engine).
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * The app, run with -Dapp.hosts=http://127.0.0.1:PORT, sends https://HOST/PATH?Q as
 * http://127.0.0.1:PORT/HOST/PATH?Q; this server routes on HOST (exact, or its tail for
 * "*.name") and PATH. The chat WebSocket (wss://HOST/chatbotwebws/chat, mapped by the app to
 * ws://127.0.0.1:PORT/HOST/chatbotwebws/chat) is served on the SAME port: a front socket reads each
 * connection's request head, takes WebSocket upgrades itself (RFC 6455 handshake, text frames) and
 * hands every other connection to the JDK HTTP server behind it. {@link #webSocketPort()} ==
 * {@link #port()}. Data comes from stubs/server/data (or -Dlocalserver.data=DIR); uploads are kept
 * in memory and logged under a temp dir ({@link #storeDir()}).
 */
public final class LocalServer {

	/** One request as the handlers see it: host and path split, query and form read. */
	static final class Req {
		String method, host, path;
		Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
		byte[] body = new byte[0];
		Headers headers;

		/** A form value, else a query value, else null. */
		String p(String name) {
			String v = form.get(name);
			return v != null ? v : query.get(name);
		}

		String p(String name, String def) {
			String v = p(name);
			return v == null ? def : v;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	static final class Resp {
		final int status;
		final String type;
		final byte[] body;

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Resp json(Object value) {
			return new Resp(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}

		static Resp json(int status, Object value) {
			return new Resp(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}

		static Resp text(int status, String type, String text) {
			return new Resp(status, type, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	interface Handler {
		Resp handle(Req r) throws Exception;
	}

	private record Route(String[] hosts, String path, Handler handler) {
		boolean matches(String host, String p) {
			boolean hostOk = false;
			for (String h : hosts) {
				hostOk |= h.startsWith("*.") ? host.endsWith(h.substring(1)) : host.equals(h);
			}
			return hostOk && (path.endsWith("*") ? p.startsWith(path.substring(0, path.length() - 1)) : p.equals(path));
		}
	}

	static final String[] ACCOUNT = {"primary.example", "backup.example"};
	static final String[] SURVEY = {"primary.example", "mirror-a.example"};
	static final String[] PLACES = {"primary.example", "mirror-a.example", "mirror-b.example", "*.poi-service.example"};
	private static final List<Route> ROUTES = List.of(
			new Route(ACCOUNT, "/scripts/subscriptions_android.php", AccountHost::registration),
			new Route(ACCOUNT, "/truckroutes2/services/getAlertsGooglePlay_ii.php", AccountHost::alerts),
			new Route(ACCOUNT, "/truckroutes2/orders/products.php", AccountHost::products),
			new Route(ACCOUNT, "/truckroutes2/services/firebase_token.php", AccountHost::pushUpload),
			new Route(ACCOUNT, "/truckroutes2/services/firebase_message.php", AccountHost::pushUpload),
			new Route(ACCOUNT, "/truckroutes2/orders/activate.php", AccountHost::refuseOrder),
			new Route(ACCOUNT, "/truckroutes2/orders/license.php", AccountHost::refuseOrder),
			new Route(ACCOUNT, "/truckroutes2/orders/transfers.php", AccountHost::refuseTransfer),
			new Route(ACCOUNT, "/chatbotwebws/token", AccountHost::chatToken),
			new Route(SURVEY, "/scripts/str-survey.php", PoiHost::survey),
			new Route(PLACES, "/places/index.php", PoiHost::reviews),
			new Route(new String[]{"*.poi-service.example"}, "/places/", PoiHost::postReview),
			new Route(new String[]{"*.poi-host.example"}, "/places/client_updates/new_poi.php", PoiHost::categories),
			new Route(new String[]{"*.poi-host.example"}, "/places/client_updates/get_poi.php", PoiHost::categoryFile),
			new Route(new String[]{"*.poi-host.example"}, "/places/", PoiHost::details),
			new Route(new String[]{"*.traffic-feed.example"}, "/traffic/client_updates/new_poi.php", PoiHost::trafficCategories),
			new Route(new String[]{"*.traffic-feed.example"}, "/traffic/client_updates/get_poi.php", PoiHost::trafficFile),
			new Route(new String[]{"*.traffic-feed.example"}, "/traffic/", PoiHost::trafficPoint),
			new Route(new String[]{"*.geocode-proxy.example"}, "/geocode/google-reverse-geocode.php", GeoHost::geocode),
			new Route(new String[]{"maps.googleapis.com"}, "/maps/api/geocode/json", GeoHost::geocode),
			new Route(new String[]{"maps.googleapis.com"}, "/maps/api/streetview/metadata", GeoHost::streetViewMetadata),
			new Route(new String[]{"maps.googleapis.com"}, "/maps/api/streetview", GeoHost::streetViewImage),
			new Route(new String[]{"alpha.host-one.example", "beta.host-two.example"}, "/places/zipcode/get_zipcode.php", GeoHost::zipcode),
			new Route(new String[]{"reports-primary.example", "reports-backup.example"}, "/scripts/ifta_report.php", UploadHost::ifta),
			new Route(new String[]{"telemetry.example"}, "/data_collection/data_collection.php", UploadHost::telemetry),
			new Route(new String[]{"routes.example"}, "/optimize/api.php", UploadHost::optimize),
			new Route(new String[]{"auth-primary.example", "auth-secondary.example"}, "/google-auth-php/google-auth.php", UploadHost::cloudToken),
			new Route(new String[]{"speech.googleapis.com"}, "/v1/speech:recognize", UploadHost::speech),
			new Route(new String[]{"files.example"}, "/scripts/images/*", WeatherHost::images),
			new Route(new String[]{"forecast.weather.gov"}, "/MapClick.php", WeatherHost::mapClick),
			new Route(new String[]{"forecast.weather.gov"}, "/newimages/medium/*", WeatherHost::icon),
			new Route(new String[]{"*.route-host.example"}, "/route/", RouteHost::handle));

	private final ServerSocket front;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "local-server");
		t.setDaemon(true);
		return t;
	});
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private volatile boolean running = true;

	private LocalServer(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		// without it each kept-alive answer waits for a delayed ACK behind the front socket
		System.setProperty("sun.net.httpserver.nodelay", "true");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		front = new ServerSocket();
		front.setReuseAddress(true);
		front.bind(new InetSocketAddress(loopback, port), 64);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 64);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
		pool.execute(this::acceptLoop);
	}

	/** Starts the server on the port (0 = any free port). */
	public static LocalServer start(int port) {
		try {
			return new LocalServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("local server: " + e, e);
		}
	}

	public int port() {
		return front.getLocalPort();
	}

	/** The chat WebSocket shares the HTTP port. */
	public int webSocketPort() {
		return port();
	}

	/** "http://127.0.0.1:PORT", the value for the app.hosts property. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		running = false;
		try {
			front.close();
		} catch (IOException ignored) {
		}
		for (Socket s : open) {
			close(s);
		}
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("local server on " + server.baseUrl() + " (WebSocket on the same port), data "
				+ dataDir() + ", store " + storeDir());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------------------------------------
	// front socket: WebSocket upgrades here, everything else to the HTTP server

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = front.accept();
				s.setTcpNoDelay(true);
				open.add(s);
				pool.execute(() -> frontConnection(s));
			} catch (IOException e) {
				if (!running) {
					return;
				}
			}
		}
	}

	private void frontConnection(Socket s) {
		try {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int matched = 0;
			while (matched < 4 && head.size() < 65536) {
				int b = in.read();
				if (b < 0) {
					close(s);
					return;
				}
				head.write(b);
				matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
			}
			String text = head.toString(StandardCharsets.ISO_8859_1);
			if (text.toLowerCase(Locale.ROOT).matches("(?s).*\r\nupgrade:\\s*websocket\\s*\r\n.*")) {
				ChatSocket.serve(s, text);
				close(s);
				return;
			}
			Socket back = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
			back.setTcpNoDelay(true);
			open.add(back);
			back.getOutputStream().write(head.toByteArray());
			pool.execute(() -> pipe(back, s));
			pipe(s, back);
		} catch (IOException e) {
			close(s);
		}
	}

	private void pipe(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException ignored) {
		} finally {
			close(from);
			close(to);
		}
	}

	private void close(Socket s) {
		open.remove(s);
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP dispatch

	private void serve(HttpExchange exchange) throws IOException {
		Resp resp;
		try {
			Req r = read(exchange);
			Handler handler = null;
			for (Route route : ROUTES) {
				if (route.matches(r.host, r.path)) {
					handler = route.handler();
					break;
				}
			}
			resp = handler == null ? Resp.text(404, "text/plain", "no such host or path: " + r.host + r.path) : handler.handle(r);
			if (resp == null) {
				resp = Resp.text(404, "text/plain", "not found: " + r.host + r.path);
			}
		} catch (Exception e) {
			resp = Resp.text(500, "text/plain", "error: " + e);
		}
		exchange.getResponseHeaders().set("Content-Type", resp.type);
		exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(resp.body);
		}
	}

	private static Req read(HttpExchange exchange) throws IOException {
		Req r = new Req();
		r.method = exchange.getRequestMethod();
		r.headers = exchange.getRequestHeaders();
		String raw = exchange.getRequestURI().getRawPath();
		int slash = raw.indexOf('/', 1);
		r.host = (slash < 0 ? raw.substring(1) : raw.substring(1, slash)).toLowerCase(Locale.ROOT);
		r.path = slash < 0 ? "/" : decode(raw.substring(slash));
		parseForm(exchange.getRequestURI().getRawQuery(), r.query);
		try (InputStream in = exchange.getRequestBody()) {
			r.body = in.readAllBytes();
		}
		String body = r.text().trim();
		if (!body.isEmpty() && !body.startsWith("{") && !body.startsWith("[") && body.contains("=")) {
			parseForm(body, r.form);
		}
		return r;
	}

	static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// shared helpers

	private static File dataDir;
	private static File storeDir;

	/** The shipped data: -Dlocalserver.data, else stubs/server/data under the working dir or above. */
	static synchronized File dataDir() {
		if (dataDir == null) {
			String property = System.getProperty("localserver.data");
			File dir = property != null ? new File(property) : null;
			for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir == null && d != null; d = d.getParentFile()) {
				dir = new File(d, "stubs/server/data").isDirectory() ? new File(d, "stubs/server/data") : null;
			}
			dataDir = dir != null ? dir : new File("stubs/server/data");
		}
		return dataDir;
	}

	/** Where uploads are logged: -Dlocalserver.store, else a new temp dir. */
	static synchronized File storeDir() {
		if (storeDir == null) {
			String property = System.getProperty("localserver.store");
			try {
				storeDir = property != null ? new File(property) : Files.createTempDirectory("local-server").toFile();
			} catch (IOException e) {
				storeDir = new File(System.getProperty("java.io.tmpdir"));
			}
			storeDir.mkdirs();
		}
		return storeDir;
	}

	/** Appends one line to a log file of the store dir. */
	static synchronized void log(String file, String line) {
		try {
			Files.writeString(new File(storeDir(), file).toPath(), line.replace('\n', ' ') + "\n", StandardCharsets.UTF_8,
					java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		} catch (IOException ignored) {
		}
	}

	/** Rows of a shipped CSV file (header line names the columns; '#' lines are comments). */
	static List<Map<String, String>> csv(String name) {
		List<Map<String, String>> rows = new ArrayList<>();
		try {
			List<String> lines = Files.readAllLines(new File(dataDir(), name).toPath(), StandardCharsets.UTF_8);
			String[] header = null;
			for (String line : lines) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				List<String> cells = splitCsv(line);
				if (header == null) {
					header = cells.toArray(new String[0]);
					continue;
				}
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 0; i < header.length; i++) {
					row.put(header[i], i < cells.size() ? cells.get(i) : "");
				}
				rows.add(row);
			}
		} catch (IOException e) {
			System.err.println("local server: cannot read " + name + " in " + dataDir() + ": " + e);
		}
		return Collections.unmodifiableList(rows);
	}

	private static List<String> splitCsv(String line) {
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == ',' && !quoted) {
				cells.add(cell.toString().trim());
				cell.setLength(0);
			} else {
				cell.append(c);
			}
		}
		cells.add(cell.toString().trim());
		return cells;
	}

	static double dbl(String s, double def) {
		try {
			return s == null || s.isEmpty() ? def : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static int integer(String s, int def) {
		try {
			return s == null || s.isEmpty() ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Initial bearing in degrees 0..360. */
	static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		}
		return out.toByteArray();
	}

	/** Hex SHA-1 of the text (ids derived from data). */
	static String sha1(String text) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
