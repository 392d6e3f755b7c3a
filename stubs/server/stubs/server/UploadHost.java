// Stand-in for the fuel-tax report, telemetry, stop optimisation, cloud token and speech servers,
// which can't be had here: uploads are checked, kept in the store dir and acknowledged in the shape
// the app reads; the stops between the start and the destination are ordered by nearest neighbour;
// speech is "recognised" only when the uploaded audio is plain text.
package stubs.server;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class UploadHost {

	/** cloud access token -> expiry (epoch ms) */
	static final Map<String, Long> CLOUD_TOKENS = new ConcurrentHashMap<>();

	/** scripts/ifta_report.php: the distance driven in a state since the last report. */
	static LocalServer.Resp ifta(LocalServer.Req r) {
		String serial = r.p("Serial", ""), state = r.p("State", "");
		double meters = LocalServer.dbl(r.p("Meters"), Double.NaN);
		if (!r.p("Action", "").startsWith("CheckDeviceSerial") || serial.isEmpty() || state.isEmpty() || Double.isNaN(meters) || meters < 0) {
			return LocalServer.Resp.json(Json.of("status", "400", "message", "Action, Serial, State and Meters required"));
		}
		LocalServer.log("ifta.csv", String.join(",", serial, r.p("Date", ""), state, Double.toString(meters), r.p("FuelPurchased", "0"),
				r.p("FuelCost", "0"), r.p("PreviouslyOff", ""), r.p("LocationPos", "").replace(',', ' '), r.p("LocationTime", "")));
		return LocalServer.Resp.json(Json.of("status", "200", "message", "OK"));
	}

	/** data_collection/data_collection.php: a batch of fixes of one trip. */
	static LocalServer.Resp telemetry(LocalServer.Req r) {
		Map<String, Object> batch = Json.object(r.text());
		Map<String, Object> track = Json.obj(batch.get("tttrack"));
		List<Object> gps = Json.list(track.get("gps"));
		if (!"StoreRouteData".equals(batch.get("Action")) || gps.isEmpty()) {
			return LocalServer.Resp.json(Json.of("code", 400, "message", "Action StoreRouteData with tttrack.gps required"));
		}
		for (Object fix : gps) {
			if (Double.isNaN(Json.num(Json.obj(fix), "lat", Double.NaN)) || Double.isNaN(Json.num(Json.obj(fix), "lon", Double.NaN))) {
				return LocalServer.Resp.json(Json.of("code", 400, "message", "every gps fix needs lat and lon"));
			}
		}
		LocalServer.log("telemetry.jsonl", r.text());
		return LocalServer.Resp.json(Json.of("code", 200, "message", "Stored " + gps.size() + " fixes of trip " + Json.str(track, "id")));
	}

	/** optimize/api.php: the start and the destination stay first and last, the stops between by nearest neighbour. */
	static LocalServer.Resp optimize(LocalServer.Req r) {
		Map<String, Object> request = Json.object(r.text());
		List<Object> route = Json.list(request.get("Route"));
		if (!"optimize".equals(request.get("Action"))) {
			return LocalServer.Resp.json(Json.of("status", "400", "message", "Action optimize required"));
		}
		List<Map<String, Object>> left = new ArrayList<>();
		for (Object o : route) {
			Map<String, Object> stop = Json.obj(o);
			if (Json.str(stop, "id") == null || Double.isNaN(Json.num(stop, "lat", Double.NaN)) || Double.isNaN(Json.num(stop, "lon", Double.NaN))) {
				return LocalServer.Resp.json(Json.of("status", "400", "message", "every stop needs id, lat and lon"));
			}
			left.add(stop);
		}
		if (left.size() < 2) {
			return LocalServer.Resp.json(Json.of("status", "400", "message", "At least two stops are needed"));
		}
		List<Object> order = new ArrayList<>();
		Map<String, Object> current = left.remove(0), destination = left.remove(left.size() - 1);
		order.add(Json.of("id", Json.str(current, "id")));
		while (!left.isEmpty()) {
			Map<String, Object> from = current;
			current = left.stream().min((a, b) -> Double.compare(dist(from, a), dist(from, b))).orElseThrow();
			left.remove(current);
			order.add(Json.of("id", Json.str(current, "id")));
		}
		order.add(Json.of("id", Json.str(destination, "id")));
		return LocalServer.Resp.json(Json.of("status", "200", "message", order));
	}

	private static double dist(Map<String, Object> a, Map<String, Object> b) {
		return LocalServer.distance(Json.num(a, "lat", 0), Json.num(a, "lon", 0), Json.num(b, "lat", 0), Json.num(b, "lon", 0));
	}

	/** google-auth-php/google-auth.php: a cloud access token for the device, valid one hour. */
	static LocalServer.Resp cloudToken(LocalServer.Req r) {
		if (!"GetCloudPlatformToken".equals(r.p("Action")) || r.p("serial", "").isEmpty() || !r.p("scopes", "").contains("cloud-platform")) {
			return LocalServer.Resp.json(Json.of("status", 400, "message", "Action, serial and the cloud-platform scope required"));
		}
		String token = "ya29.local-" + UUID.randomUUID().toString().replace("-", "");
		long expires = System.currentTimeMillis() + 3_600_000L;
		CLOUD_TOKENS.put(token, expires);
		return LocalServer.Resp.json(Json.of("status", 200, "data", Json.of("access_token", token, "expires", Long.toString(expires))));
	}

	/**
	 * v1/speech:recognize: no recognizer here, so audio that is plain UTF-8 text is returned as its
	 * own transcript and any other audio (or none) gives no results, as for silence.
	 */
	static LocalServer.Resp speech(LocalServer.Req r) {
		String auth = r.headers.getFirst("Authorization");
		// Only tokens made by cloudToken in this process are accepted. Cloud Speech-to-Text
		// accepts any valid Google OAuth access token.
		Long expires = auth != null && auth.startsWith("Bearer ") ? CLOUD_TOKENS.get(auth.substring(7)) : null;
		if (expires == null || expires < System.currentTimeMillis()) {
			return LocalServer.Resp.json(401, Json.of("error", Json.of("code", 401, "message", "Request had invalid authentication credentials.",
					"status", "UNAUTHENTICATED")));
		}
		Map<String, Object> request = Json.object(r.text());
		String content = Json.str(Json.obj(request.get("audio")), "content");
		if (content == null || Json.obj(request.get("config")).isEmpty()) {
			return LocalServer.Resp.json(400, Json.of("error", Json.of("code", 400, "message", "config and audio.content required",
					"status", "INVALID_ARGUMENT")));
		}
		byte[] audio;
		try {
			audio = Base64.getDecoder().decode(content);
		} catch (IllegalArgumentException e) {
			return LocalServer.Resp.json(400, Json.of("error", Json.of("code", 400, "message", "audio.content is not base64", "status", "INVALID_ARGUMENT")));
		}
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(audio)).toString().trim();
		} catch (CharacterCodingException e) {
			text = "";
		}
		if (text.isEmpty() || text.startsWith("#!AMR") || !text.chars().allMatch(c -> c >= 0x20 || c == '\n' || c == '\t')) {
			return LocalServer.Resp.json(Json.of());
		}
		// The confidence is always 0.9, and the config is read only for languageCode. Cloud
		// Speech-to-Text decodes the audio as the config describes and reports its own confidence.
		return LocalServer.Resp.json(Json.of("results", List.of(Json.of("alternatives",
				List.of(Json.of("transcript", text, "confidence", 0.9)), "languageCode", Json.str(Json.obj(request.get("config")), "languageCode")))));
	}
}
