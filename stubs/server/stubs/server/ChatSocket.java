// Stand-in for the chat bot server, which can't be had here: the chat WebSocket (RFC 6455 handshake
// and text frames) answering {"message": "..."} with one {"message": "..."} reply, from the account
// table, the POI list and gazetteer, and the shipped answers (data/chat.csv).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves one chat WebSocket connection. serve checks the upgrade request's path, its version-13
 * headers and the chat token AccountHost issued, answers the RFC 6455 handshake, then reads client
 * frames until the stream ends or a close frame arrives. Text frames, including fragments joined
 * through continuation frames, are gathered in one buffer, and each complete message gets one text
 * frame back, built by answer. answer gives an account reply, the nearest point of a category to a
 * named city, or the chat.csv row whose keywords all appear. send writes every outgoing frame
 * under one class-wide lock.
 */
final class ChatSocket {

	/**
	 * Fixed GUID that RFC 6455 appends to the client's key before hashing, to form
	 * Sec-WebSocket-Accept.
	 */
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	/** Serves one upgraded connection until it closes; head = the request line and headers. */
	static void serve(Socket socket, String head) throws IOException {
		OutputStream out = socket.getOutputStream();
		String[] lines = head.split("\r\n");
		String[] requestLine = lines[0].split(" ");
		Map<String, String> headers = new LinkedHashMap<>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				// Header names are lowercased so the lookups below work whatever case the client
				// sends; lines with no colon, or with a colon first, are skipped.
				headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
			}
		}
		// The request line is method, target and version; the target carries the query with
		// user_id and token, e.g. /primary.example/chatbotwebws/chat?user_id=u1&token=ab12.
		String target = requestLine.length > 1 ? requestLine[1] : "/";
		int q = target.indexOf('?');
		Map<String, String> query = new LinkedHashMap<>();
		LocalServer.parseForm(q < 0 ? null : target.substring(q + 1), query);
		String path = q < 0 ? target : target.substring(0, q);
		String key = headers.get("sec-websocket-key");
		// Only the two chat paths are served, each with its host name as the first path segment.
		boolean hostOk = path.equals("/primary.example/chatbotwebws/chat") || path.equals("/backup.example/chatbotwebws/chat");
		if (!hostOk || key == null || !"13".equals(headers.get("sec-websocket-version"))) {
			reject(out, "400 Bad Request", "expected a version 13 upgrade of /primary.example/chatbotwebws/chat");
			return;
		}
		String user = query.get("user_id");
		// The token must be one that AccountHost.chatToken gave this same user_id less than an
		// hour ago; otherwise a 401 reply goes out before any upgrade, and serve returns.
		if (!AccountHost.validChatToken(query.get("token"), user)) {
			reject(out, "401 Unauthorized", "unknown or expired token");
			return;
		}
		String accept;
		try {
			// Sec-WebSocket-Accept is the Base64 of the SHA-1 of the key followed by GUID; a
			// client refuses the upgrade if this value differs.
			accept = LocalServer.base64(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			throw new IOException(e);
		}
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept
				+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		// Each pass reads one frame: the first byte holds FIN (0x80) and the opcode, the second
		// holds the mask bit (0x80) and a 7-bit length.
		while (true) {
			int b0 = in.read();
			// End of stream before a new frame ends the session quietly; a stream that ends inside
			// a frame makes the DataInputStream reads throw EOFException.
			if (b0 < 0) {
				return;
			}
			int b1 = in.readUnsignedByte();
			int opcode = b0 & 0x0f;
			long length = b1 & 0x7f;
			// Length 126 means a 16-bit length follows, and 127 a 64-bit one, both big-endian as
			// DataInputStream reads them.
			if (length == 126) {
				length = in.readUnsignedShort();
			} else if (length == 127) {
				length = in.readLong();
			}
			byte[] mask = new byte[4];
			if ((b1 & 0x80) != 0) {
				in.readFully(mask);
			}
			// Payloads over 16 MiB get a close frame with status 1009 (0x03f1), which RFC 6455
			// defines as a message too big, and the connection ends without the payload being
			// read.
			if (length > (1 << 24)) {
				send(out, 8, new byte[]{0x03, (byte) 0xf1});
				return;
			}
			byte[] payload = new byte[(int) length];
			in.readFully(payload);
			// Client frames are masked; XOR with the 4-byte mask, cycling every four bytes,
			// restores the payload.
			for (int i = 0; i < payload.length; i++) {
				payload[i] ^= mask[i % 4];
			}
			switch (opcode) {
				// Text (1) and continuation (0) payloads add to message, and only a frame with FIN
				// set completes it: fragments {"mess and age":"hi"} are answered once, as one
				// message, and then the buffer is emptied.
				case 0, 1 -> {
					message.write(payload);
					if ((b0 & 0x80) != 0) {
						String text = message.toString(StandardCharsets.UTF_8);
						message.reset();
						send(out, 1, Json.write(Json.of("message", answer(user, text))).getBytes(StandardCharsets.UTF_8));
					}
				}
				case 8 -> {
					// A close is answered with a close that carries the client's 2-byte status
					// code, or no payload, and then serve returns.
					send(out, 8, payload.length >= 2 ? Arrays.copyOf(payload, 2) : new byte[0]);
					return;
				}
				// A ping gets a pong with the same payload; binary frames, pongs and any other
				// opcode are read and dropped.
				case 9 -> send(out, 10, payload);
				default -> {
				}
			}
		}
	}

	private static void reject(OutputStream out, String status, String why) throws IOException {
		// Content-Length counts characters, which equals bytes here because every reason passed in
		// is ASCII and is written as ISO-8859-1.
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + why.length() + "\r\nConnection: close\r\n\r\n" + why)
				.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/**
	 * The lock is class-wide, so frames from all connections are written one at a time and never
	 * interleave on a stream. Server frames always set FIN and carry no mask. The length takes the
	 * smallest form: 300 bytes gives 126 then 0x01 0x2C, and 70000 bytes gives 127 then eight
	 * big-endian bytes.
	 */
	private static synchronized void send(OutputStream out, int opcode, byte[] payload) throws IOException {
		out.write(0x80 | opcode);
		if (payload.length < 126) {
			out.write(payload.length);
		} else if (payload.length < 65536) {
			out.write(126);
			out.write(payload.length >> 8);
			out.write(payload.length & 0xff);
		} else {
			out.write(127);
			for (int shift = 56; shift >= 0; shift -= 8) {
				out.write((int) ((long) payload.length >> shift) & 0xff);
			}
		}
		out.write(payload);
		out.flush();
	}

	/** The reply to one chat message (the app sends {"message": "..."}; plain text is read as is). */
	static String answer(String user, String text) {
		// The message field of a JSON object is the question; when that yields null, the raw text
		// is the question.
		String question = Json.str(Json.object(text), "message");
		question = (question == null ? text : question).trim();
		String lower = question.toLowerCase(Locale.ROOT);
		if (lower.isEmpty()) {
			return "Please type a question.";
		}
		// Whole-word account terms take precedence over everything else: "when does my plan
		// expire" gets the blocked reply for a status-2 account, and the no-subscription reply
		// otherwise.
		if (lower.matches(".*\\b(account|subscription|subscribed|expire[sd]?|plan)\\b.*")) {
			AccountHost.Account a = AccountHost.get(user);
			if (a != null && a.status == 2) {
				return "This account is blocked. Please contact support.";
			}
			return "There is no active subscription on this device. Open Account to see the plans or restore a purchase.";
		}
		// The checks run in this order, so a question naming both "truck stop" and "parking" takes
		// the truck-stop category; "scale" and "scales" count as a weigh station only as whole
		// words.
		Integer category = lower.contains("truck stop") ? Integer.valueOf(9522) : lower.contains("parking") ? Integer.valueOf(9720)
				: lower.contains("rest area") ? Integer.valueOf(7897) : lower.matches(".*\\b(weigh station|scales?)\\b.*") ? Integer.valueOf(9710) : null;
		if (category != null) {
			Map<Integer, String> names = Map.of(9522, "truck stop", 9720, "truck parking area", 7897, "rest area", 9710, "weigh station");
			GeoHost.Place city = null;
			// Only city-kind places count, and the city name must appear as a whole word; when
			// several match, the longest name wins, so a city whose name contains another city's
			// name is preferred over it.
			for (GeoHost.Place p : GeoHost.PLACES) {
				if (p.kind.equals("city") && lower.matches(".*\\b" + p.city.toLowerCase(Locale.ROOT) + "\\b.*")
						&& (city == null || p.city.length() > city.city.length())) {
					city = p;
				}
			}
			if (city == null) {
				return "Tell me the city, for example: " + names.get(category) + "s near Columbus.";
			}
			PoiHost.Poi best = null;
			double bestDistance = Double.MAX_VALUE;
			// The nearest point of the chosen category, by LocalServer.distance from the city; on
			// equal distances the first one found is kept.
			for (PoiHost.Poi poi : PoiHost.POIS.values()) {
				double d = LocalServer.distance(city.lat, city.lng, poi.lat, poi.lng);
				if (poi.type == category && d < bestDistance) {
					best = poi;
					bestDistance = d;
				}
			}
			// The distance is in metres, so dividing by 1609.344 gives miles, printed rounded:
			// 24140 m reads as 15 miles.
			return best == null ? "I know of no " + names.get(category) + " there." : String.format(Locale.US, "The nearest %s to %s, %s is %s (%s, %s), %.0f miles away.",
					names.get(category), city.city, city.stateCode, best.row.get("name"), best.row.get("city"), best.row.get("state"), bestDistance / 1609.344);
		}
		String best = null;
		int bestCount = 0;
		// A row qualifies only when every space-separated keyword is a substring of the question,
		// and the row with the most keywords wins, with earlier rows kept on ties: for "how do i
		// add a favorite", a row "add favorite" (2) beats a row "favorite" (1).
		for (Map<String, String> row : LocalServer.csv("chat.csv")) {
			String[] keywords = row.get("keywords").split(" ");
			int count = 0;
			for (String k : keywords) {
				count += lower.contains(k) ? 1 : 0;
			}
			if (count == keywords.length && count > bestCount) {
				best = row.get("answer");
				bestCount = count;
			}
		}
		return best != null ? best : "I have no answer about \"" + question + "\" yet. Ask me about routes, stops, favorites, weather, parking or your account.";
	}
}
