// Stand-in for the account server, which can't be had here: device registration, alert notices,
// plans, the chat token, from the shipped account table (data/accounts.csv). Its licence part (the
// order, licence and transfer scripts) always refuses: no account is active or in trial here.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every account is none or blocked, so the order, licence and transfer scripts always refuse,
 * unlike the account server, which can activate and transfer.
 */
final class AccountHost {

	/** An account: status 0 none, 2 blocked (none is ever active). */
	static final class Account {
		String serial, email, orderId, phone;
		int status, ifta;
	}

	static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
	/** chat token -> {user id, session start in seconds} */
	static final Map<String, String[]> CHAT_TOKENS = new ConcurrentHashMap<>();

	static {
		for (Map<String, String> row : LocalServer.csv("accounts.csv")) {
			Account a = new Account();
			a.serial = row.get("serial");
			a.status = LocalServer.integer(row.get("status"), 0) == 2 ? 2 : 0;
			a.email = row.get("email");
			a.orderId = row.get("order_id");
			a.phone = row.get("phone");
			a.ifta = LocalServer.integer(row.get("ifta"), 0);
			ACCOUNTS.put(a.serial, a);
		}
	}

	/** The account of the serial, or null (a none account). */
	static Account get(String serial) {
		return serial == null ? null : ACCOUNTS.get(serial);
	}

	/** The account of the serial, made as a none account when absent. */
	static Account getOrCreate(String serial) {
		return ACCOUNTS.computeIfAbsent(serial, s -> {
			Account a = new Account();
			a.serial = s;
			a.email = a.orderId = a.phone = "";
			return a;
		});
	}

	/** scripts/subscriptions_android.php: 200 = registration (phone) still needed, 401 = registered. */
	static LocalServer.Resp registration(LocalServer.Req r) {
		String serial = r.p("Serial");
		String action = r.p("Action", "");
		if (serial == null || serial.isEmpty() || !action.startsWith("CheckDeviceSerial")) {
			return LocalServer.Resp.json(Json.of("status", "400", "ifta_status", 0, "message", "Action and Serial required"));
		}
		Account a = get(serial);
		boolean registered = a != null && !a.phone.isEmpty();
		return LocalServer.Resp.json(Json.of("status", registered ? "401" : "200", "ifta_status", a == null ? 0 : a.ifta));
	}

	/** truckroutes2/services/firebase_token.php and firebase_message.php: the device's push token, or a message it sends. */
	static LocalServer.Resp pushUpload(LocalServer.Req r) {
		String user = r.p("userid", "");
		String token = r.p("token"), message = r.p("message");
		if (user.isEmpty() || (token == null || token.isEmpty()) == (message == null || message.isEmpty())) {
			return LocalServer.Resp.json(Json.of("status", Json.of("code", 400, "message", "userid and one of token, message required")));
		}
		LocalServer.log(token != null ? "push-tokens.csv" : "push-messages.csv", user + "," + (token != null ? token : message).replace('\n', ' '));
		return LocalServer.Resp.json(Json.of("status", Json.of("code", 200, "message", "OK")));
	}

	/** truckroutes2/services/getAlertsGooglePlay_ii.php: the notices for everyone (no account here has an expiry). */
	static LocalServer.Resp alerts(LocalServer.Req r) throws Exception {
		String serial = r.p("userid");
		if (serial == null || serial.isEmpty()) {
			return LocalServer.Resp.json(Json.of("status", Json.of("code", 400, "message", "userid required")));
		}
		Map<String, Object> alerts = new java.util.LinkedHashMap<>();
		Map<String, Object> update = new java.util.LinkedHashMap<>();
		for (String line : Files.readAllLines(LocalServer.dataDir().toPath().resolve("notices.txt"), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0 || line.substring(eq + 1).isBlank()) {
				continue;
			}
			String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
			if (key.startsWith("update.")) {
				update.put(key.substring(7), value);
			} else {
				alerts.put(key, value);
			}
		}
		if (!update.isEmpty()) {
			alerts.put("update", update);
		}
		return LocalServer.Resp.json(Json.of("status", Json.of("code", 200, "message", "OK"), "alerts", alerts));
	}

	/** truckroutes2/orders/products.php: the plans of data/products.csv for the package. */
	static LocalServer.Resp products(LocalServer.Req r) {
		String pkg = r.p("package", "");
		List<Object> products = new ArrayList<>();
		for (Map<String, String> row : LocalServer.csv("products.csv")) {
			if (row.get("package").equals("*") || row.get("package").equals(pkg)) {
				products.add(Json.of("sku", row.get("sku"), "type", row.get("type")));
			}
		}
		return products.isEmpty() ? LocalServer.Resp.json(Json.of("code", 404, "message", "No plans for " + pkg))
				: LocalServer.Resp.json(Json.of("code", 200, "message", "OK", "products", products));
	}

	/** orders/activate.php and orders/license.php: the licence part, always refused. */
	static LocalServer.Resp refuseOrder(LocalServer.Req r) {
		String serial = r.p("serial");
		return LocalServer.Resp.json(serial == null || serial.isEmpty() ? Json.of("code", "400", "message", "serial required")
				: Json.of("code", "403", "message", "Orders can't be activated on this server"));
	}

	/** orders/transfers.php: the licence part, always refused; 404 when no account has that e-mail and order id. */
	static LocalServer.Resp refuseTransfer(LocalServer.Req r) {
		String email = r.p("email"), orderId = r.p("order_id");
		if (email == null || email.isEmpty() || orderId == null || orderId.isEmpty()) {
			return LocalServer.Resp.json(Json.of("code", "406", "message", "email and order_id required"));
		}
		boolean known = ACCOUNTS.values().stream().anyMatch(a -> a.email.equalsIgnoreCase(email.trim()) && a.orderId.equalsIgnoreCase(orderId.trim()));
		return LocalServer.Resp.json(known ? Json.of("code", "403", "message", "Accounts can't be transferred on this server")
				: Json.of("code", "404", "message", "No order " + orderId + " for " + email));
	}

	/** chatbotwebws/token: a session token for the user, valid one hour. */
	static LocalServer.Resp chatToken(LocalServer.Req r) {
		String user = r.p("user_id");
		if (user == null || user.isEmpty()) {
			return LocalServer.Resp.json(400, Json.of("error", "user_id required"));
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		String start = Long.toString(System.currentTimeMillis() / 1000);
		CHAT_TOKENS.put(token, new String[]{user, start});
		return LocalServer.Resp.json(Json.of("token", token, "session_start_ts", start));
	}

	/** Whether the chat token was given to this user less than an hour ago. */
	static boolean validChatToken(String token, String user) {
		String[] t = token == null ? null : CHAT_TOKENS.get(token);
		return t != null && t[0].equals(user) && System.currentTimeMillis() / 1000 - Long.parseLong(t[1]) < 3600;
	}
}
