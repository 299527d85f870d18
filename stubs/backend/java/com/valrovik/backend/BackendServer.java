/*
 * Stand-in for the app's server (R.string.base_url, http://localhost:8089), which can't be had.
 * It is not the real service: it keeps everything in memory, for tests (started in-process) and
 * local runs (`mvn -q test-compile exec:java`), and works every answer out of what it was sent.
 *
 * One port for REST and the WebSocket (base_url and base_url + "/websocket"): a small front
 * accepts on that port, reads the request head, and relays the connection byte for byte to one of
 * two servers on loopback ports of their own: a JDK HttpServer for the REST calls, or, for a
 * "GET /websocket" carrying "Upgrade: websocket", a Java-WebSocket server that speaks the protocol.
 *
 * REST (JSON in and out; errors keep a JSON body with the fields the app reads, under status 400
 * for a malformed request, 403 for a wrong password, 404 for an unknown subscriber or path):
 *   POST /rest/subscriber           create, or update the one with that email (same password)
 *   GET|PUT /rest/subscriber/<e>    read it ("image" = hex of Base64 of image_url) | sharer state
 *                                   (is_provider, bluetooth_mac, status, reason); PUT answers the
 *                                   sharer's hotspot ssid ("<letters/digits>_dasp") and passkey,
 *                                   made on its first PUT and kept
 *   POST /rest/invites              from, to "<cc>@<number>"
 *   GET|POST /rest/referral_credit  {balance, code} | email, deduct
 *   GET /rest/packages/<n>          the catalogue packages.json (class path, or stubs/backend/data)
 *   POST /rest/payment, /rest/topup recorded (payment: email, tid, package_id, amount; topup: email)
 *   POST /rest/accounts, GET|DELETE /rest/account/<e>   payout method (type "none" when unset)
 *   POST /rest/card_info, GET /rest/card_info/<e>       card on file, its last four digits
 *   GET /rest/history/<e>/<1 sharer|0 consumer>/<offset>  sessions from the WebSocket events
 * Referral: each subscriber gets a 6-character code; every invite whose "to" number later
 * registers (POST /rest/subscriber with that mobile) gives the inviter INVITE_CREDIT (1 USD) once.
 * WebSocket: login, authenticate_user (wrong credentials get no answer), consumer_connected,
 * data_usage, user_disconnected, location_update (see onText); tests send ping, wakeup, add_sp,
 * remove_sp, check_balance_response with push(), and read what arrived with lastBody().
 */
package com.valrovik.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	/** USD credited to an inviter when the invited number registers. */
	static final BigDecimal INVITE_CREDIT = BigDecimal.ONE;
	/** Seconds from year 0 to the Unix epoch; history start_time counts from year 0. */
	static final long YEAR_ZERO = 62167219200L;
	private static final Pattern WS_HEAD = Pattern.compile("(?ism)^GET /websocket[ ?/].*^upgrade:\\s*websocket\\s*$.*");
	private static final Set<String> CALLS = Set.of("GET subscriber", "PUT subscriber", "POST invites", "GET referral_credit",
			"POST referral_credit", "POST payment", "POST topup", "POST accounts", "GET account", "DELETE account",
			"POST card_info", "GET card_info", "GET history");
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final String KEY_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final int port;
	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend-stand-in");
		t.setDaemon(true);
		return t;
	});
	private final Set<Socket> relayed = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private ServerSocket front;
	private HttpServer http;
	private Hub hub;

	// state, guarded by this
	private final JSONObject catalogue;
	private final Map<String, JSONObject> subscribers = new HashMap<>(); // by email
	private final Map<String, Set<String>> invites = new HashMap<>(); // invited number -> inviters
	private final Map<String, BigDecimal> credit = new HashMap<>();
	private final Map<String, JSONObject> accounts = new HashMap<>();
	private final Map<String, JSONObject> cards = new HashMap<>();
	private final List<JSONObject> payments = new ArrayList<>();
	private final List<Session> sessions = new ArrayList<>();
	private final Map<String, WebSocket> sharers = new HashMap<>(); // logged-in sharer -> socket
	private final Map<String, String> last = new HashMap<>();

	private static class Session {
		String sharer, consumer;
		long start = now(), end, data;
	}

	public BackendServer(int port) {
		this.port = port;
		try {
			InputStream in = BackendServer.class.getResourceAsStream("/packages.json");
			byte[] raw = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/backend/data/packages.json"));
			catalogue = new JSONObject(new String(raw, StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("package catalogue packages.json not readable", e);
		}
	}

	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		server.start();
		System.out.println("Backend stand-in on http://localhost:" + server.port + " (REST and /websocket)");
		Thread.currentThread().join();
	}

	public void start() throws IOException, InterruptedException {
		front = new ServerSocket();
		front.setReuseAddress(true);
		front.bind(new InetSocketAddress(loopback, port));
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
		hub = new Hub();
		hub.setReuseAddr(true);
		hub.setDaemon(true);
		hub.start();
		hub.started.await();
		if (hub.failure != null) {
			stop();
			throw new IOException("WebSocket server did not start", hub.failure);
		}
		pool.execute(this::accept);
	}

	public void stop() {
		try {
			if (front != null) front.close();
		} catch (IOException ignored) {
		}
		try {
			if (hub != null) hub.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (http != null) http.stop(0);
		for (Socket s : relayed) close(s);
	}

	/** Sends json to a logged-in sharer's WebSocket; false when that sharer is not connected. */
	public boolean push(String sharerEmail, String json) {
		WebSocket socket;
		synchronized (this) {
			socket = sharers.get(sharerEmail);
		}
		if (socket == null || !socket.isOpen()) return false;
		socket.send(json);
		return true;
	}

	/**
	 * The last body received on a REST path (e.g. "/rest/invites", "/rest/subscriber/a@b.c"; "" for
	 * a GET or DELETE), or the last WebSocket message of an action under "/websocket/<action>";
	 * null when none came.
	 */
	public synchronized String lastBody(String key) {
		return last.get(key);
	}

	// ---- the single port: read the request head, relay to the HTTP or the WebSocket server ----

	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				pool.execute(() -> relay(client));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void relay(Socket client) {
		relayed.add(client);
		Socket server = null;
		try {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b, ends = 0; // counts the bytes of the "\r\n\r\n" that ends the head
			while (ends < 4 && head.size() < 65536 && (b = in.read()) >= 0) {
				head.write(b);
				ends = b == "\r\n\r\n".charAt(ends) ? ends + 1 : (b == '\r' ? 1 : 0);
			}
			boolean webSocket = WS_HEAD.matcher(head.toString(StandardCharsets.ISO_8859_1)).matches();
			server = new Socket(loopback, webSocket ? hub.getPort() : http.getAddress().getPort());
			relayed.add(server);
			server.getOutputStream().write(head.toByteArray());
			AtomicInteger done = new AtomicInteger();
			Socket back = server;
			pool.execute(() -> pipe(client, back, done));
			pipe(back, client, done);
		} catch (IOException e) {
			close(client);
			if (server != null) close(server);
		}
	}

	private void pipe(Socket from, Socket to, AtomicInteger done) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
			if (done.incrementAndGet() < 2) return;
		} catch (IOException e) {
			// either side went away
		}
		close(from);
		close(to);
	}

	private void close(Socket s) {
		relayed.remove(s);
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	// ---- REST ----

	private record Reply(int status, Object body) {
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Reply reply;
		synchronized (this) {
			last.put(path, body);
			try {
				reply = route(exchange.getRequestMethod(), path.split("/"), body.isBlank() ? new JSONObject() : new JSONObject(body));
			} catch (JSONException | NumberFormatException e) {
				reply = new Reply(400, message("Bad request: " + e.getMessage()));
			}
		}
		byte[] out = reply.body().toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(reply.status(), out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private Reply route(String method, String[] p, JSONObject in) throws JSONException {
		String call = p.length > 2 && p[1].equals("rest") ? method + " " + p[2] : "";
		String email = p.length > 3 ? p[3] : in.optString("email", in.optString("from"));
		JSONObject sub = subscribers.get(email);
		if (call.equals("POST subscriber")) return saveSubscriber(in);
		if (call.equals("GET packages")) {
			return new Reply(200, new JSONObject().put("version", catalogue.getString("version")).put("data", catalogue.getJSONArray("packages")));
		}
		if (sub == null && CALLS.contains(call)) return new Reply(404, message("Unknown subscriber").put("status", "unknown_subscriber"));
		switch (sub == null ? "" : call) {
		case "GET subscriber": {
			JSONObject out = new JSONObject(sub.toString());
			out.remove("password");
			byte[] base64 = java.util.Base64.getEncoder().encode(sub.optString("image_url").getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : base64) hex.append(String.format("%02x", b));
			return new Reply(200, out.put("image", hex.toString()));
		}
		case "PUT subscriber":
			for (String key : new String[] { "is_provider", "bluetooth_mac", "status", "reason" }) {
				if (in.has(key)) sub.put(key, in.getString(key));
			}
			if (!sub.has("ssid")) {
				sub.put("ssid", "VR" + sub.getString("id") + randomText(CODE_CHARS, 4) + "_dasp");
				sub.put("passkey", "k" + randomText(KEY_CHARS, 11));
			}
			return new Reply(200, message("Ok").put("ssid", sub.get("ssid")).put("passkey", sub.get("passkey")));
		case "POST invites": {
			String to = mobileKey(in.optString("to"));
			if (to == null) return new Reply(400, new JSONObject().put("status", "invalid_number"));
			invites.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(email);
			return new Reply(200, new JSONObject().put("status", "ok"));
		}
		case "GET referral_credit":
			return new Reply(200, new JSONObject().put("balance", amount(credit.getOrDefault(email, BigDecimal.ZERO))).put("code", sub.get("code")));
		case "POST referral_credit": {
			BigDecimal deduct = new BigDecimal(in.optString("deduct", "0"));
			if (deduct.signum() < 0) return new Reply(400, new JSONObject().put("status", "negative_deduct"));
			BigDecimal left = credit.getOrDefault(email, BigDecimal.ZERO).subtract(deduct).max(BigDecimal.ZERO);
			credit.put(email, left);
			return new Reply(200, new JSONObject().put("status", "ok").put("balance", amount(left)));
		}
		case "POST payment":
		case "POST topup":
			if (call.equals("POST payment") && findPackage(in.optString("package_id")) == null) {
				return new Reply(400, new JSONObject().put("status", "unknown_package"));
			}
			payments.add(new JSONObject(in.toString()).put("kind", p[2]).put("time", now()));
			return new Reply(200, new JSONObject().put("status", "ok"));
		case "POST accounts": {
			String type = in.optString("method");
			String[] keys = type.equals("bank") ? new String[] { "account_id", "bank" }
					: type.equals("cc") ? new String[] { "cc", "cc_name" }
					: type.equals("paypal") ? new String[] { "pp_email", "" } : null;
			if (keys == null) return new Reply(400, new JSONObject().put("status", "unknown_method"));
			accounts.put(email, new JSONObject().put("type", type).put("param1", in.optString(keys[0]))
					.put("param2", in.optString(keys[1])).put("branch", in.optString("branch")));
			return new Reply(200, new JSONObject().put("status", "ok"));
		}
		case "GET account":
			return new Reply(200, accounts.getOrDefault(email, new JSONObject().put("type", "none").put("param1", "").put("param2", "")));
		case "DELETE account":
			accounts.remove(email);
			return new Reply(200, new JSONObject().put("status", "ok"));
		case "POST card_info": {
			String number = in.optString("card_number").replace(" ", "");
			String reason = !number.matches("[0-9]{12,19}") ? "Invalid card number"
					: !in.optString("exp_month").matches("0?[1-9]|1[0-2]") ? "Invalid expiry month"
					: !in.optString("exp_year").matches("[0-9]{4}") ? "Invalid expiry year"
					: !in.optString("cvc").matches("[0-9]{3,4}") ? "Invalid CVC" : null;
			if (reason != null) return new Reply(400, new JSONObject().put("status", "Error").put("reason", reason));
			cards.put(email, new JSONObject(in.toString()).put("card_number", number));
			return new Reply(200, new JSONObject().put("status", "Ok"));
		}
		case "GET card_info": {
			JSONObject card = cards.get(email);
			if (card == null) return new Reply(404, message("No card on file"));
			String number = card.getString("card_number");
			return new Reply(200, new JSONObject().put("suffix", number.substring(number.length() - 4)));
		}
		case "GET history":
			return new Reply(200, history(email, p.length > 4 && p[4].equals("1"), p.length > 5 ? Integer.parseInt(p[5]) : 0));
		default:
			return new Reply(404, message("Not found"));
		}
	}

	private Reply saveSubscriber(JSONObject in) throws JSONException {
		String email = in.optString("email"), password = in.optString("password");
		if (email.isEmpty() || password.isEmpty()) return new Reply(400, message("email and password are required"));
		JSONObject sub = subscribers.get(email);
		boolean created = sub == null;
		if (created) {
			sub = new JSONObject().put("id", String.valueOf(subscribers.size() + 1)).put("code", newCode());
			subscribers.put(email, sub);
			for (String inviter : invites.getOrDefault(mobileKey(in.optString("mobile")), Set.of())) {
				if (!inviter.equals(email)) credit.merge(inviter, INVITE_CREDIT, BigDecimal::add);
			}
			invites.remove(mobileKey(in.optString("mobile")));
		} else if (!sub.getString("password").equals(password)) {
			return new Reply(403, message("Wrong password"));
		}
		for (String key : new String[] { "email", "password", "imsi", "imei", "oauth_type", "nickname", "image_url", "mobile" }) {
			sub.put(key, in.optString(key));
		}
		return new Reply(created ? 201 : 200, message("Created").put("id", sub.getString("id")));
	}

	private JSONArray history(String email, boolean asSharer, int offset) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = sessions.size() - 1; i >= 0; i--) { // newest first
			Session s = sessions.get(i);
			if (!email.equals(asSharer ? s.sharer : s.consumer) || offset-- > 0) continue;
			JSONObject other = subscribers.get(asSharer ? s.consumer : s.sharer);
			out.put(new JSONObject().put("id", i + 1)
					.put("duration", (s.end == 0 ? now() : s.end) - s.start)
					.put("start_time", s.start + YEAR_ZERO)
					.put("data", s.data)
					.put(asSharer ? "nickname" : "sp_nickname", other == null ? "" : other.optString("nickname")));
		}
		return out;
	}

	private JSONObject findPackage(String id) throws JSONException {
		JSONArray all = catalogue.getJSONArray("packages");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
		}
		return null;
	}

	/** "<cc>@<number>" to digits only, one leading 0 of the number dropped; null if malformed. */
	private static String mobileKey(String mobile) {
		String[] parts = mobile.split("@");
		if (parts.length != 2) return null;
		String cc = parts[0].replaceAll("[^0-9]", ""), number = parts[1].replaceAll("[^0-9]", "").replaceFirst("^0", "");
		return cc.isEmpty() || number.isEmpty() ? null : cc + "@" + number;
	}

	private String newCode() {
		while (true) {
			String code = randomText(CODE_CHARS, 6);
			if (subscribers.values().stream().noneMatch(s -> code.equals(s.optString("code")))) return code;
		}
	}

	private String randomText(String chars, int length) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < length; i++) out.append(chars.charAt(random.nextInt(chars.length())));
		return out.toString();
	}

	/** "0", "1", "0.5": no trailing zeros, since the screens compare the balance with "0". */
	private static String amount(BigDecimal value) {
		return value.stripTrailingZeros().toPlainString();
	}

	private static JSONObject message(String text) {
		return new JSONObject(Map.of("message", text));
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---- WebSocket: {"action", "email" (the sharer's), "data": [...]} ----

	private synchronized void onText(WebSocket socket, String text) throws JSONException {
		if (!text.startsWith("{")) { // the sharer's "pong" answer to a ping
			last.put("/websocket/pong", text);
			return;
		}
		JSONObject message = new JSONObject(text);
		String action = message.optString("action"), sharer = message.optString("email");
		JSONArray data = message.optJSONArray("data") != null ? message.getJSONArray("data") : new JSONArray();
		switch (action) {
		case "login": {
			sharers.put(sharer, socket);
			JSONArray others = new JSONArray();
			for (String other : sharers.keySet()) {
				JSONObject sub = subscribers.get(other);
				if (!other.equals(sharer) && sub != null && sub.has("ssid") && !"0".equals(sub.optString("status"))) {
					others.put(new JSONObject().put("ssid", sub.get("ssid")).put("passkey", sub.get("passkey")));
				}
			}
			socket.send(new JSONObject().put("action", "sp_list").put("email", sharer).put("data", others).toString());
			break;
		}
		case "authenticate_user": {
			JSONObject asked = data.optJSONObject(0);
			JSONObject consumer = asked == null ? null : subscribers.get(asked.optString("email"));
			if (consumer != null && consumer.getString("password").equals(asked.optString("password"))) {
				JSONObject who = new JSONObject().put("email", consumer.getString("email")).put("nickname", consumer.optString("nickname"));
				socket.send(new JSONObject().put("action", "authenticate_response").put("email", sharer)
						.put("data", new JSONArray().put(who)).toString());
			}
			break;
		}
		case "consumer_connected":
		case "data_usage":
		case "user_disconnected":
			for (int i = 0; i < data.length(); i++) {
				String consumer = data.getJSONObject(i).getString("email");
				Session open = null;
				for (Session s : sessions) {
					if (s.end == 0 && s.sharer.equals(sharer) && s.consumer.equals(consumer)) open = s;
				}
				if (open == null && action.equals("user_disconnected")) continue;
				if (open == null) {
					open = new Session();
					open.sharer = sharer;
					open.consumer = consumer;
					sessions.add(open);
				}
				open.data += data.getJSONObject(i).optLong("wifi_data");
				if (action.equals("user_disconnected")) open.end = now();
			}
			break;
		case "location_update": {
			JSONObject where = data.optJSONObject(0), sub = subscribers.get(sharer);
			if (where != null && sub != null) sub.put("longitude", where.opt("longitude")).put("latitude", where.opt("latitude"));
			break;
		}
		default:
			break;
		}
		last.put("/websocket/" + action, text);
	}

	private class Hub extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);
		volatile Exception failure;

		Hub() {
			super(new InetSocketAddress(loopback, 0));
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket socket, ClientHandshake handshake) {
		}

		@Override
		public void onMessage(WebSocket socket, String text) {
			try {
				onText(socket, text);
			} catch (JSONException e) {
				System.err.println("backend stand-in: bad WebSocket message: " + e.getMessage());
			}
		}

		@Override
		public void onClose(WebSocket socket, int code, String reason, boolean remote) {
			synchronized (BackendServer.this) {
				sharers.values().remove(socket);
			}
		}

		@Override
		public void onError(WebSocket socket, Exception e) {
			if (socket == null) { // the server itself failed, e.g. while binding
				failure = e;
				started.countDown();
			}
		}
	}
}
