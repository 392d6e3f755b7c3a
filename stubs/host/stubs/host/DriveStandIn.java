// Stand-in for Google Drive v3 and Sheets v4, which need Google's servers and an account that the
// Play services app authorises: the app builds its Drive and Sheets clients on NetHttpTransport
// (app/map/util/DriveAuth), so this shadow of the transport's request answers requests to
// www.googleapis.com/drive, /upload/drive and sheets.googleapis.com from an in-memory Drive (files,
// folders, content, permissions; resumable, multipart and media uploads; files.list queries as the
// app writes them) and spreadsheet values, and passes every other host to the real transport.
// A request must carry a bearer token that IdentityStandIn issued (401 otherwise), as Drive does.
// Tests read it back with files(), content(name), sheetValues(id), sharedWith(id), seed with
// put(...), and make the next request fail with failNext(code).
package stubs.host;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.util.StreamingContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

@Implements(className = "com.google.api.client.http.javanet.NetHttpRequest", isInAndroidSdk = false)
public class DriveStandIn {

	static final String NET_HTTP_REQUEST = "com.google.api.client.http.javanet.NetHttpRequest";
	static final String FOLDER = "application/vnd.google-apps.folder";
	static final String SHEET = "application/vnd.google-apps.spreadsheet";
	static final String ROOT = "0AStandInRootFolder";

	/** One Drive file or folder. */
	public static final class DFile {
		public final String id;
		public String name, mimeType;
		public List<String> parents = new ArrayList<>();
		public boolean trashed;
		public long createdTime, modifiedTime;
		public byte[] content = new byte[0];
		public final List<JSONObject> permissions = new ArrayList<>();
		/** Spreadsheet cells, for files of the spreadsheet type. */
		public List<List<Object>> values = new ArrayList<>();

		DFile(String id) {
			this.id = id;
		}
	}

	private static final Map<String, DFile> files = new LinkedHashMap<>();
	private static final Map<String, String[]> uploads = new LinkedHashMap<>();
	private static final List<String> requests = new ArrayList<>();
	private static long clock;
	private static int failNext;
	private static String ownerEmail = "driver@example.com";

	@RealObject
	private LowLevelHttpRequest request;
	private final List<String[]> headers = new ArrayList<>();

	// ---------------------------------------------------------------------------------------------
	// what tests read and set

	public static synchronized List<DFile> files() {
		fresh();
		return new ArrayList<>(files.values());
	}

	/** The first file (not trashed) with this name, or null. */
	public static synchronized DFile file(String name) {
		fresh();
		for (DFile f : files.values()) {
			if (!f.trashed && name.equals(f.name)) {
				return f;
			}
		}
		return null;
	}

	/** A file's content as UTF-8, by name, or null. */
	public static synchronized String content(String name) {
		fresh();
		DFile f = file(name);
		return f == null ? null : new String(f.content, StandardCharsets.UTF_8);
	}

	/** A spreadsheet's cells, by file id or name, or null. */
	public static synchronized List<List<Object>> sheetValues(String idOrName) {
		fresh();
		DFile f = files.containsKey(idOrName) ? files.get(idOrName) : file(idOrName);
		return f == null ? null : f.values;
	}

	/** The addresses a file is shared with as reader. */
	public static synchronized List<String> sharedWith(String fileId) {
		fresh();
		List<String> out = new ArrayList<>();
		DFile f = files.get(fileId);
		if (f != null) {
			for (JSONObject p : f.permissions) {
				if ("reader".equals(p.optString("role")) && !p.optBoolean("deleted")) {
					out.add(p.optString("emailAddress"));
				}
			}
		}
		return out;
	}

	/** Puts a file into Drive (parent: a folder name, or null for the root); returns its id. */
	public static synchronized String put(String name, String mimeType, String parentFolderName, String content) {
		fresh();
		DFile parent = parentFolderName == null ? null : file(parentFolderName);
		if (parentFolderName != null && parent == null) {
			parent = create(parentFolderName, FOLDER, ROOT);
		}
		DFile f = create(name, mimeType, parent == null ? ROOT : parent.id);
		f.content = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
		return f.id;
	}

	/** "METHOD path?query" of every Drive and Sheets request, in order. */
	public static synchronized List<String> requests() {
		fresh();
		return new ArrayList<>(requests);
	}

	/** The next Drive or Sheets request fails with this HTTP status. */
	public static synchronized void failNext(int httpStatus) {
		fresh();
		failNext = httpStatus;
	}

	/** Starts from the defaults once per test (or run). */
	static void fresh() {
		if (HostState.isNew(DriveStandIn.class)) {
			reset();
		}
	}

	/** Back to the defaults (done by itself when a new test starts). */
	public static synchronized void reset() {
		files.clear();
		uploads.clear();
		requests.clear();
		failNext = 0;
	}

	// ---------------------------------------------------------------------------------------------
	// the transport

	@Implementation
	public void addHeader(String name, String value) {
		headers.add(new String[] {name, value});
		Shadow.directlyOn(request, NET_HTTP_REQUEST, "addHeader", ClassParameter.from(String.class, name), ClassParameter.from(String.class, value));
	}

	@Implementation
	public LowLevelHttpResponse execute() throws IOException {
		fresh();
		HttpURLConnection connection;
		try {
			java.lang.reflect.Field f = request.getClass().getDeclaredField("connection");
			f.setAccessible(true);
			connection = (HttpURLConnection) f.get(request);
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		URL url = connection.getURL();
		String host = url.getHost();
		boolean drive = host.equals("www.googleapis.com") && (url.getPath().startsWith("/drive/") || url.getPath().startsWith("/upload/drive/"));
		boolean sheets = host.equals("sheets.googleapis.com");
		if (!drive && !sheets) {
			return Shadow.directlyOn(request, NET_HTTP_REQUEST, "execute");
		}
		String method = header("X-HTTP-Method-Override");
		if (method == null) {
			method = connection.getRequestMethod();
		}
		byte[] body = new byte[0];
		StreamingContent content = request.getStreamingContent();
		if (content != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			content.writeTo(out);
			body = out.toByteArray();
			if ("gzip".equalsIgnoreCase(request.getContentEncoding())) {
				body = gunzip(body);
			}
		}
		synchronized (DriveStandIn.class) {
			requests.add(method + " " + decode(url.getPath()) + (url.getQuery() == null ? "" : "?" + decode(url.getQuery())));
			if (failNext != 0) {
				int code = failNext;
				failNext = 0;
				return error(code, "backendError", "Failure asked for by the test");
			}
			String auth = header("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || !IdentityStandIn.isIssued(auth.substring(7).trim())) {
				return error(401, "authError", auth == null ? "Request is missing required authentication credential."
						: "Request had invalid authentication credentials.");
			}
			try {
				return sheets ? sheets(method, url, body) : drive(method, url, body, request.getContentType());
			} catch (JSONException e) {
				return error(400, "parseError", "Invalid JSON payload received. " + e.getMessage());
			}
		}
	}

	private String header(String name) {
		String v = null;
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				v = h[1];
			}
		}
		return v;
	}

	// ---------------------------------------------------------------------------------------------
	// Drive v3

	private LowLevelHttpResponse drive(String method, URL url, byte[] body, String contentType) throws JSONException {
		Map<String, String> q = query(url);
		boolean upload = url.getPath().startsWith("/upload/");
		String[] p = url.getPath().replaceFirst("^/(upload/)?drive/v3/?", "").split("/");
		List<String> path = new ArrayList<>();
		for (String s : p) {
			if (!s.isEmpty()) {
				path.add(decode(s));
			}
		}
		if (path.isEmpty() || !path.get(0).equals("files")) {
			return error(404, "notFound", "Not Found");
		}
		if (upload) {
			return upload(method, path, q, body, contentType);
		}
		if (path.size() == 1) {
			if (method.equals("GET")) {
				JSONArray list = new JSONArray();
				try {
					for (DFile f : files.values()) {
						if (matches(f, q.get("q"))) {
							list.put(json(f));
						}
					}
				} catch (IllegalArgumentException e) {
					return error(400, "invalid", e.getMessage());
				}
				// All matches come back in one answer with no nextPageToken, and pageSize and
				// orderBy are ignored. Real Drive splits long results into pages.
				return json(200, new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", list));
			}
			if (method.equals("POST")) {
				JSONObject meta = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
				DFile f = create(meta.optString("name", "Untitled"), meta.optString("mimeType", "application/octet-stream"), null);
				apply(f, meta);
				return json(200, json(f));
			}
			return error(405, "methodNotAllowed", "Method not allowed");
		}
		DFile f = files.get(path.get(1));
		if (f == null) {
			return error(404, "notFound", "File not found: " + path.get(1) + ".");
		}
		if (path.size() == 2) {
			switch (method) {
				case "GET":
					if ("media".equals(q.get("alt"))) {
						return media(f);
					}
					// The whole file resource is returned whatever the fields parameter asks for.
					// Real Drive v3 returns only kind, id, name and mimeType unless fields names
					// more.
					return json(200, json(f));
				case "PATCH":
					apply(f, body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)));
					f.modifiedTime = tick();
					return json(200, json(f));
				case "DELETE":
					// Only this entry is removed, and files inside a deleted folder stay listed.
					// Real Drive also deletes the descendants the user owns.
					files.remove(f.id);
					return new Resp(204, "No Content", null, new byte[0]);
				default:
					return error(405, "methodNotAllowed", "Method not allowed");
			}
		}
		if (!path.get(2).equals("permissions")) {
			return error(404, "notFound", "Not Found");
		}
		if (path.size() == 3) {
			if (method.equals("GET")) {
				JSONArray list = new JSONArray();
				for (JSONObject perm : f.permissions) {
					list.put(perm);
				}
				return json(200, new JSONObject().put("kind", "drive#permissionList").put("permissions", list));
			}
			if (method.equals("POST")) {
				JSONObject perm = new JSONObject(new String(body, StandardCharsets.UTF_8));
				// Here the permission id is derived from the email's hash and no notification is
				// sent. Real Drive assigns its own ids and by default emails users who are given
				// access.
				perm.put("kind", "drive#permission").put("id", String.valueOf(Math.abs(perm.optString("emailAddress").hashCode())))
						.put("deleted", false);
				if (!perm.has("displayName")) {
					perm.put("displayName", perm.optString("emailAddress").replaceFirst("@.*", ""));
				}
				f.permissions.add(perm);
				return json(200, perm);
			}
			return error(405, "methodNotAllowed", "Method not allowed");
		}
		JSONObject perm = null;
		for (JSONObject x : f.permissions) {
			if (x.optString("id").equals(path.get(3))) {
				perm = x;
			}
		}
		if (perm == null) {
			return error(404, "notFound", "Permission not found: " + path.get(3) + ".");
		}
		switch (method) {
			case "GET":
				return json(200, perm);
			case "PATCH":
				JSONObject change = new JSONObject(new String(body, StandardCharsets.UTF_8));
				if (change.has("role")) {
					perm.put("role", change.getString("role"));
				}
				return json(200, perm);
			case "DELETE":
				if ("owner".equals(perm.optString("role"))) {
					return error(403, "cannotRemoveOwner", "The owner of a file cannot be removed.");
				}
				f.permissions.remove(perm);
				return new Resp(204, "No Content", null, new byte[0]);
			default:
				return error(405, "methodNotAllowed", "Method not allowed");
		}
	}

	/** uploadType media, multipart, or resumable (a session, then PUT of the bytes to its URL). */
	private LowLevelHttpResponse upload(String method, List<String> path, Map<String, String> q, byte[] body, String contentType)
			throws JSONException {
		String type = q.get("uploadType");
		String id = path.size() > 1 ? path.get(1) : null;
		if (id != null && !files.containsKey(id)) {
			return error(404, "notFound", "File not found: " + id + ".");
		}
		if ("resumable".equals(type) && q.containsKey("upload_id")) {
			String[] session = uploads.remove(q.get("upload_id"));
			if (session == null) {
				return error(404, "notFound", "Upload session not found");
			}
			DFile f = session[0] != null ? files.get(session[0]) : create("Untitled", "application/octet-stream", null);
			apply(f, new JSONObject(session[1]));
			f.content = body;
			f.modifiedTime = tick();
			return json(200, json(f));
		}
		if ("resumable".equals(type)) {
			String uploadId = UUID.randomUUID().toString().replace("-", "");
			uploads.put(uploadId, new String[] {id, body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8)});
			String location = "https://www.googleapis.com/upload/drive/v3/files" + (id == null ? "" : "/" + id)
					+ "?uploadType=resumable&upload_id=" + uploadId;
			Resp r = new Resp(200, "OK", "text/plain", new byte[0]);
			r.headers.put("Location", location);
			return r;
		}
		JSONObject meta = new JSONObject();
		byte[] media = body;
		if ("multipart".equals(type)) {
			String boundary = contentType == null ? null : contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			List<byte[]> parts = parts(body, boundary);
			if (parts.size() < 2) {
				return error(400, "badContent", "Multipart body needs metadata and media parts");
			}
			meta = new JSONObject(new String(parts.get(0), StandardCharsets.UTF_8));
			media = parts.get(1);
		}
		DFile f = id != null ? files.get(id) : create(meta.optString("name", "Untitled"), meta.optString("mimeType", "application/octet-stream"), null);
		apply(f, meta);
		f.content = media;
		f.modifiedTime = tick();
		return json(200, json(f));
	}

	private LowLevelHttpResponse media(DFile f) {
		if (f.mimeType.startsWith("application/vnd.google-apps.")) {
			return error(403, "fileNotDownloadable", "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
		}
		String range = header("Range");
		byte[] c = f.content;
		if (range != null && range.startsWith("bytes=") && c.length > 0) {
			String[] r = range.substring(6).split("-");
			int start = Integer.parseInt(r[0]);
			int end = r.length > 1 && !r[1].isEmpty() ? (int) Math.min(Long.parseLong(r[1]), c.length - 1) : c.length - 1;
			Resp resp = new Resp(206, "Partial Content", "application/octet-stream", Arrays.copyOfRange(c, start, end + 1));
			resp.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + c.length);
			return resp;
		}
		return new Resp(200, "OK", "application/octet-stream", c);
	}

	static DFile create(String name, String mimeType, String parent) {
		DFile f = new DFile("1" + UUID.randomUUID().toString().replace("-", "").substring(0, 27));
		f.name = name;
		f.mimeType = mimeType;
		if (parent != null) {
			f.parents.add(parent);
		}
		f.createdTime = f.modifiedTime = tick();
		// Every new file gets an owner permission with a fixed address and the name "Driver",
		// whoever the bearer token was issued to. Real Drive makes the authenticated user the
		// owner.
		f.permissions.add(new JSONObject(Map.of("kind", "drive#permission", "id", "owner", "type", "user", "role", "owner",
				"emailAddress", ownerEmail, "displayName", "Driver", "deleted", false)));
		files.put(f.id, f);
		return f;
	}

	static void apply(DFile f, JSONObject meta) throws JSONException {
		if (meta.has("name")) {
			f.name = meta.getString("name");
		}
		if (meta.has("mimeType")) {
			f.mimeType = meta.getString("mimeType");
		}
		if (meta.has("trashed")) {
			f.trashed = meta.getBoolean("trashed");
		}
		if (meta.has("parents")) {
			f.parents.clear();
			JSONArray a = meta.getJSONArray("parents");
			for (int i = 0; i < a.length(); i++) {
				f.parents.add("root".equals(a.getString(i)) ? ROOT : a.getString(i));
			}
		}
		if (f.parents.isEmpty()) {
			f.parents.add(ROOT);
		}
	}

	static JSONObject json(DFile f) throws JSONException {
		JSONObject o = new JSONObject().put("kind", "drive#file").put("id", f.id).put("name", f.name).put("mimeType", f.mimeType)
				.put("parents", new JSONArray(f.parents)).put("trashed", f.trashed)
				.put("createdTime", time(f.createdTime)).put("modifiedTime", time(f.modifiedTime));
		if (!f.mimeType.startsWith("application/vnd.google-apps.")) {
			o.put("size", String.valueOf(f.content.length));
		}
		return o;
	}

	/** files.list's q, the forms the app writes: clauses joined by "and". */
	static boolean matches(DFile f, String q) {
		if (q == null || q.trim().isEmpty()) {
			return !f.trashed;
		}
		for (String clause : splitAnd(q)) {
			String c = clause.trim();
			java.util.regex.Matcher m;
			if ((m = java.util.regex.Pattern.compile("^trashed\\s*(=|!=)\\s*(true|false)$").matcher(c)).matches()) {
				boolean want = Boolean.parseBoolean(m.group(2));
				if ((f.trashed == want) != m.group(1).equals("=")) {
					return false;
				}
			} else if ((m = java.util.regex.Pattern.compile("^'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents$").matcher(c)).matches()) {
				String parent = unescape(m.group(1));
				if (!f.parents.contains("root".equals(parent) ? ROOT : parent)) {
					return false;
				}
			} else if ((m = java.util.regex.Pattern.compile("^(name|mimeType)\\s*(=|!=|contains)\\s*'((?:[^'\\\\]|\\\\.)*)'$").matcher(c)).matches()) {
				String actual = m.group(1).equals("name") ? f.name : f.mimeType;
				String value = unescape(m.group(3));
				boolean ok = m.group(2).equals("contains") ? actual.contains(value) : actual.equals(value);
				if (ok != !m.group(2).equals("!=")) {
					return false;
				}
			} else {
				// Clauses outside the forms above fail with 400 here, while real Drive also
				// accepts forms such as "or", fullText and date comparisons.
				throw new IllegalArgumentException("Invalid Value: " + c);
			}
		}
		return true;
	}

	static List<String> splitAnd(String q) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < q.length(); i++) {
			char ch = q.charAt(i);
			if (quoted && ch == '\\' && i + 1 < q.length()) {
				cur.append(ch).append(q.charAt(++i));
				continue;
			}
			if (ch == '\'') {
				quoted = !quoted;
			}
			if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
				out.add(cur.toString());
				cur.setLength(0);
				i += 4;
				continue;
			}
			cur.append(ch);
		}
		out.add(cur.toString());
		return out;
	}

	static String unescape(String v) {
		return v.replace("\\'", "'").replace("\\\\", "\\");
	}

	// ---------------------------------------------------------------------------------------------
	// Sheets v4: spreadsheets.values update and get

	private LowLevelHttpResponse sheets(String method, URL url, byte[] body) throws JSONException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/v4/spreadsheets/([^/]+)/values/([^/:]+)$").matcher(url.getPath());
		if (!m.matches()) {
			return error(404, "notFound", "Not Found");
		}
		DFile f = files.get(decode(m.group(1)));
		if (f == null || !SHEET.equals(f.mimeType) || f.trashed) {
			return error(404, "notFound", "Requested entity was not found.");
		}
		String range = decode(m.group(2));
		int[] start = cell(range.replaceFirst("^.*!", "").replaceFirst(":.*$", ""));
		// GET returns every stored row whatever range is asked for, and always labels it Sheet1.
		// Real Sheets returns only the cells inside the requested range, under that sheet's own
		// title.
		if (method.equals("GET")) {
			JSONArray rows = new JSONArray();
			for (List<Object> row : f.values) {
				rows.put(new JSONArray(row));
			}
			return json(200, new JSONObject().put("range", "Sheet1!" + range).put("majorDimension", "ROWS").put("values", rows));
		}
		if (!method.equals("PUT")) {
			return error(405, "methodNotAllowed", "Method not allowed");
		}
		if (!query(url).containsKey("valueInputOption")) {
			return error(400, "badRequest", "'valueInputOption' is required but not specified");
		}
		// Values are stored as sent for any valueInputOption, and writing starts at the range's
		// first cell with the range's end ignored. Real Sheets parses USER_ENTERED input as if it
		// were typed and rejects values that overflow the range.
		JSONArray rows = new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONArray("values");
		int cols = 0, cells = 0, n = rows == null ? 0 : rows.length();
		for (int r = 0; r < n; r++) {
			JSONArray row = rows.getJSONArray(r);
			while (f.values.size() <= start[0] + r) {
				f.values.add(new ArrayList<>());
			}
			List<Object> target = f.values.get(start[0] + r);
			for (int c = 0; c < row.length(); c++) {
				while (target.size() <= start[1] + c) {
					target.add("");
				}
				target.set(start[1] + c, row.isNull(c) ? "" : row.get(c));
				cells++;
			}
			cols = Math.max(cols, row.length());
		}
		f.modifiedTime = tick();
		String updated = "Sheet1!" + column(start[1]) + (start[0] + 1) + ":" + column(start[1] + Math.max(cols, 1) - 1) + (start[0] + Math.max(n, 1));
		return json(200, new JSONObject().put("spreadsheetId", f.id).put("updatedRange", updated).put("updatedRows", n)
				.put("updatedColumns", cols).put("updatedCells", cells));
	}

	/** "B3" -> {row 2, column 1} */
	static int[] cell(String a1) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^([A-Za-z]*)(\\d*)$").matcher(a1);
		int col = 0, row = 0;
		if (m.matches()) {
			for (char ch : m.group(1).toUpperCase(Locale.US).toCharArray()) {
				col = col * 26 + (ch - 'A' + 1);
			}
			col = Math.max(0, col - 1);
			row = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2)) - 1;
		}
		return new int[] {row, col};
	}

	static String column(int index) {
		StringBuilder s = new StringBuilder();
		for (int i = index + 1; i > 0; i = (i - 1) / 26) {
			s.insert(0, (char) ('A' + (i - 1) % 26));
		}
		return s.toString();
	}

	// ---------------------------------------------------------------------------------------------
	// plumbing

	static synchronized long tick() {
		long now = System.currentTimeMillis();
		clock = Math.max(now, clock + 1);
		return clock;
	}

	static String time(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	static Map<String, String> query(URL url) {
		Map<String, String> q = new LinkedHashMap<>();
		if (url.getQuery() != null) {
			for (String kv : url.getQuery().split("&")) {
				int i = kv.indexOf('=');
				q.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
			}
		}
		return q;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static byte[] gunzip(byte[] data) throws IOException {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}

	/** The parts of a multipart/related body, without their headers. */
	static List<byte[]> parts(byte[] body, String boundary) {
		List<byte[]> out = new ArrayList<>();
		if (boundary == null) {
			return out;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0 || part.startsWith("--")) {
				continue;
			}
			String content = part.substring(head + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			out.add(content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return out;
	}

	static LowLevelHttpResponse json(int status, JSONObject body) {
		return new Resp(status, status == 200 ? "OK" : "Status " + status, "application/json; charset=UTF-8",
				body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static LowLevelHttpResponse error(int status, String reason, String message) {
		try {
			JSONObject e = new JSONObject().put("code", status).put("message", message)
					.put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message)));
			Resp r = new Resp(status, reason, "application/json; charset=UTF-8",
					new JSONObject().put("error", e).toString().getBytes(StandardCharsets.UTF_8));
			if (status == 401) {
				r.headers.put("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
			}
			return r;
		} catch (JSONException x) {
			throw new IllegalStateException(x);
		}
	}

	/** An HTTP answer. */
	static final class Resp extends LowLevelHttpResponse {
		final int status;
		final String reason, contentType;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Resp(int status, String reason, String contentType, byte[] body) {
			this.status = status;
			this.reason = reason;
			this.contentType = contentType;
			this.body = body;
			if (contentType != null) {
				headers.put("Content-Type", contentType);
			}
			headers.put("Content-Length", String.valueOf(body.length));
		}

		@Override
		public InputStream getContent() {
			return new ByteArrayInputStream(body);
		}

		@Override
		public String getContentEncoding() {
			return null;
		}

		@Override
		public long getContentLength() {
			return body.length;
		}

		@Override
		public String getContentType() {
			return contentType;
		}

		@Override
		public String getStatusLine() {
			return "HTTP/1.1 " + status + " " + reason;
		}

		@Override
		public int getStatusCode() {
			return status;
		}

		@Override
		public String getReasonPhrase() {
			return reason;
		}

		@Override
		public int getHeaderCount() {
			return headers.size();
		}

		@Override
		public String getHeaderName(int index) {
			return new ArrayList<>(headers.keySet()).get(index);
		}

		@Override
		public String getHeaderValue(int index) {
			return new ArrayList<>(headers.values()).get(index);
		}
	}
}
