/*
 * Replacement of the app's home server (getHomeUrl() + "/ajax/mobile.php"), which can't be had:
 * a small HTTP server on 127.0.0.1 that keeps users, accounts, calendars and invitations in
 * memory, with its server-side data (config, dialogs, versions, notification) from
 * stubs/host/home-data.json. It checks each request's signature "s" with the app's rule. Two GET
 * pages stand for what people do outside the app: /m/confirm?email=E (the confirmation mail's
 * link) and /m/reply?to=USERID&email=&name=&birthday=m/d/y (a friend answering a request).
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeServer {
	private static final long REQUEST_INTERVAL = 7L * 24 * 60 * 60 * 1000;

	/** One request as the server received it. */
	public static class Request {
		public final String action;
		public final Map<String, String> params;

		Request(String action, Map<String, String> params) {
			this.action = action;
			this.params = params;
		}
	}

	static class User {
		String id;
		long joined;
		Account account;
		String fbId;
		String phoneHash;
		int contactsInvited;
		int fbImported;
		boolean ratePrompted;
		String versionOffered;
		boolean notified;
		JSONObject settings = new JSONObject();
		List<JSONObject> emailBirthdays = new ArrayList<JSONObject>();
	}

	static class Account {
		String id;
		String email;
		String password;
		boolean confirmed;
		int step;
		int confirmationMails;
		int passwordMails;
		JSONObject profile = new JSONObject();
		JSONObject settings = new JSONObject();
		LinkedHashMap<String, JSONObject> calendar = new LinkedHashMap<String, JSONObject>();
	}

	/** The server-side data; tests may change it while the server runs. */
	public final JSONObject data;
	private final HttpServer server;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Long> requested = new HashMap<String, Long>();
	private int nextId = 1;

	public HomeServer() throws IOException, JSONException {
		data = new JSONObject(read(new FileInputStream("stubs/host/home-data.json")));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/m/ajax/mobile.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = parse(read(exchange.getRequestBody()));
				String answer;
				int status = 200;
				synchronized (HomeServer.this) {
					if (!signature(params).equals(params.get("s"))) {
						status = 403;
						answer = "{\"error\":\"bad signature\"}";
					} else {
						requests.add(new Request(params.get("action"), params));
						try {
							answer = answer(params).toString();
						} catch (JSONException e) {
							status = 500;
							answer = "{\"error\":\"" + e.getMessage() + "\"}";
						}
					}
				}
				System.out.println("HomeServer: " + params.get("action") + " -> " + status);
				send(exchange, status, answer);
			}
		});
		server.createContext("/m/confirm", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
				boolean found = false;
				synchronized (HomeServer.this) {
					Account account = accountByEmail(params.get("email"));
					if (account != null) {
						account.confirmed = true;
						found = true;
					}
				}
				send(exchange, found ? 200 : 404, found ? "confirmed" : "unknown email");
			}
		});
		server.createContext("/m/reply", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
				boolean found = false;
				synchronized (HomeServer.this) {
					User user = users.get(params.get("to"));
					if (user != null) {
						JSONObject birthday = new JSONObject();
						try {
							birthday.put("email", params.get("email"));
							birthday.put("name", params.get("name"));
							birthday.put("birthday", params.get("birthday"));
						} catch (JSONException e) {
							throw new IOException(e);
						}
						user.emailBirthdays.add(birthday);
						found = true;
					}
				}
				send(exchange, found ? 200 : 404, found ? "thanks" : "unknown user");
			}
		});
	}

	public HomeServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL the app's home.url setting takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/m";
	}

	/** Every request received with this action, oldest first. */
	public List<Request> requests(String action) {
		List<Request> found = new ArrayList<Request>();
		synchronized (requests) {
			for (Request r : requests) {
				if (action.equals(r.action))
					found.add(r);
			}
		}
		return found;
	}

	/** The last request with this action, or null. */
	public Request last(String action) {
		List<Request> found = requests(action);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/** An account as the app would see it, with its profile, or null. */
	public synchronized JSONObject account(String email) throws JSONException {
		Account account = accountByEmail(email);
		if (account == null)
			return null;
		JSONObject json = accountJson(account);
		json.put("profile", account.profile);
		json.put("settings", account.settings);
		json.put("confirmation_mails", account.confirmationMails);
		json.put("password_mails", account.passwordMails);
		return json;
	}

	/** An account's calendar, or null. */
	public synchronized JSONArray calendar(String email) {
		Account account = accountByEmail(email);
		return account == null ? null : new JSONArray(account.calendar.values());
	}

	/** Makes an account that already exists, as one made on another device. */
	public synchronized void addAccount(String email, String password, boolean confirmed, int step) {
		Account account = new Account();
		account.id = "a" + (nextId++);
		account.email = email;
		account.password = password;
		account.confirmed = confirmed;
		account.step = step;
		accounts.put(account.id, account);
	}

	/** Adds a contact to an account's calendar, as another device would. */
	public synchronized void addToCalendar(String email, JSONObject contact) throws JSONException {
		accountByEmail(email).calendar.put(contact.getString("id"), contact);
	}

	/** Makes a user that already exists, as the app on a friend's phone; returns its id. */
	public synchronized String addUser(String fbId, String phoneHash) {
		User user = newUser();
		user.fbId = fbId;
		user.phoneHash = phoneHash;
		return user.id;
	}

	private User newUser() {
		User user = new User();
		user.id = "u" + (nextId++);
		user.joined = System.currentTimeMillis() / 1000;
		users.put(user.id, user);
		return user;
	}

	/** Sets when a user joined, in seconds. */
	public synchronized void setJoined(String userId, long joined) {
		users.get(userId).joined = joined;
	}

	private Account accountByEmail(String email) {
		for (Account account : accounts.values()) {
			if (account.email.equalsIgnoreCase(email == null ? "" : email))
				return account;
		}
		return null;
	}

	private JSONObject answer(Map<String, String> params) throws JSONException {
		String action = params.get("action");
		User user = users.get(params.get("id"));
		if (user == null)
			user = newUser();
		JSONObject out = new JSONObject();
		Account account = user.account;

		if (params.containsKey("fb_me")) {
			user.fbId = new JSONObject(params.get("fb_me")).optString("id", user.fbId);
		}
		if (params.containsKey("phone_hash"))
			user.phoneHash = params.get("phone_hash");

		if ("detect".equals(action)) {
			JSONArray emails = new JSONArray(params.containsKey("emails") ? params.get("emails") : "[]");
			for (int i = 0; i < emails.length() && user.account == null; i++)
				user.account = accountByEmail(emails.optString(i));
		} else if ("create_account".equals(action)) {
			if (accountByEmail(params.get("account_email")) != null) {
				out.put("error", "This email address already has an account.");
			} else {
				addAccount(params.get("account_email"), params.get("password"), false, 0);
				user.account = accountByEmail(params.get("account_email"));
			}
		} else if ("account_login".equals(action)) {
			Account found = accountByEmail(params.get("account_email"));
			boolean success = found != null && found.password.equals(params.get("password"));
			if (success)
				user.account = found;
			out.put("account_login", new JSONObject().put("success", success));
		} else if ("account_forgot_password".equals(action)) {
			Account found = accountByEmail(params.get("account_email"));
			if (found != null)
				found.passwordMails++;
		} else if ("dialog".equals(action)) {
			out.putOpt("dialog", data.optJSONObject("dialog_contents").optJSONObject(params.get("content_id")));
		} else if ("invite_emails".equals(action)) {
			JSONObject contacts = new JSONObject(params.get("email_contacts"));
			JSONArray emails = new JSONArray();
			for (Iterator<String> it = contacts.keys(); it.hasNext();) {
				String email = it.next();
				emails.put(email);
				requested.put(md5(email), System.currentTimeMillis());
			}
			user.contactsInvited += emails.length();
			out.put("prompt_email", new JSONObject().put("subject", "What's your birthday?")
					.put("body", "Reply here with your birthday: " + "/m/reply?to=" + user.id).put("emails", emails));
		} else if ("attempt_sms".equals(action) || "attempt_emails".equals(action)) {
			JSONArray hashes = new JSONArray(params.get("hashes"));
			JSONArray allowed = new JSONArray();
			for (int i = 0; i < hashes.length(); i++) {
				String hash = hashes.optString(i);
				Long last = requested.get(hash);
				if (!knownHash(hash) && (last == null || System.currentTimeMillis() - last > REQUEST_INTERVAL))
					allowed.put(hash);
			}
			out.put("hashes", allowed);
		} else if ("sent_sms".equals(action) || "sent_emails".equals(action)) {
			JSONArray hashes = new JSONArray(params.get("hashes"));
			for (int i = 0; i < hashes.length(); i++)
				requested.put(hashes.optString(i), System.currentTimeMillis());
			if (!params.containsKey("error"))
				user.contactsInvited += hashes.length();
		} else if ("filter_invites".equals(action)) {
			JSONArray uids = new JSONArray(params.get("fb_uids"));
			JSONArray filtered = new JSONArray();
			for (int i = 0; i < uids.length(); i++) {
				for (User other : users.values()) {
					if (other != user && uids.optString(i).equals(other.fbId))
						filtered.put(new JSONObject().put("fb_uid", other.fbId).put("mobile_id", other.id));
				}
			}
			out.put("filtered", filtered);
		} else if ("fbimportresult".equals(action)) {
			user.fbImported += Integer.parseInt(params.get("num"));
		} else if ("email_birthdays".equals(action)) {
			out.put("email_birthdays", new JSONArray(user.emailBirthdays));
			user.emailBirthdays.clear();
		} else if ("poll".equals(action)) {
			if (!user.notified && data.has("notification")) {
				user.notified = true;
				out.put("notification", data.getJSONObject("notification"));
			}
		} else if ("account_settings_save".equals(action)) {
			JSONObject settings = new JSONObject(params.get("settings"));
			if (account != null)
				account.settings = settings;
			else
				user.settings = settings;
		} else if ("account_settings_get".equals(action)) {
			out.put("account_settings", account != null ? account.settings : user.settings);
		} else if (account != null) {
			accountAction(action, params, user, account, out);
		}

		out.put("id", user.id);
		out.put("joined", user.joined);
		if (user.account != null)
			out.put("account", accountJson(user.account));
		out.put("config", data.optJSONObject("config"));
		out.put("dialogs", data.optJSONArray("dialogs"));
		out.put("contacts_invited", user.contactsInvited);
		out.put("fb_imported", user.fbImported);
		if (!user.emailBirthdays.isEmpty())
			out.put("ebpending", true);
		String latest = data.optString("latest_version", "0");
		if (params.containsKey("v") && compareVersions(params.get("v"), latest) < 0 && !latest.equals(user.versionOffered)) {
			user.versionOffered = latest;
			out.put("new_version", latest);
		}
		if (data.optBoolean("prompt_to_rate", false) && !user.ratePrompted) {
			user.ratePrompted = true;
			out.put("prompt_to_rate", "1");
		}
		return out;
	}

	private void accountAction(String action, Map<String, String> params, User user, Account account, JSONObject out) throws JSONException {
		if ("account_resend_confirmation".equals(action)) {
			account.confirmationMails++;
		} else if ("account_step".equals(action)) {
			account.step = Integer.parseInt(params.get("step"));
		} else if ("account_anniversary".equals(action) || "account_profile".equals(action)) {
			String[] fields = { "anniversary", "spouse_first_name", "spouse_last_name", "birth_year_private", "birthday", "gender" };
			for (String field : fields) {
				if (params.containsKey(field))
					account.profile.put(field, params.get(field));
			}
			if (params.containsKey("step") && "account_anniversary".equals(action))
				account.step = Integer.parseInt(params.get("step"));
		} else if ("account_change_email".equals(action)) {
			if (accountByEmail(params.get("account_email")) != null) {
				out.put("error", "This email address already has an account.");
			} else {
				account.email = params.get("account_email");
				account.password = params.get("password");
				account.confirmed = false;
			}
		} else if ("account_unlink".equals(action)) {
			user.account = null;
		} else if ("account_reset".equals(action)) {
			account.calendar.clear();
			account.settings = new JSONObject();
		} else if ("account_calendar_get".equals(action)) {
			out.put("account_calendar", new JSONArray(account.calendar.values()));
		} else if ("account_calendar_sync".equals(action)) {
			JSONArray add = new JSONArray(params.get("add"));
			for (int i = 0; i < add.length(); i++)
				account.calendar.put(add.getJSONObject(i).getString("id"), add.getJSONObject(i));
			JSONArray del = new JSONArray(params.get("del"));
			for (int i = 0; i < del.length(); i++)
				account.calendar.remove(del.getString(i));
		}
	}

	private boolean knownHash(String hash) {
		for (User other : users.values()) {
			if (hash.equals(other.phoneHash))
				return true;
		}
		for (Account account : accounts.values()) {
			if (hash.equals(md5(account.email)))
				return true;
		}
		return false;
	}

	private static JSONObject accountJson(Account account) throws JSONException {
		return new JSONObject().put("id", account.id).put("login_email", account.email)
				.put("email_confirmed", account.confirmed).put("step", account.step);
	}

	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? Integer.parseInt(pa[i]) : 0, y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}

	/** The app's signature rule: "key=value..." over the sorted keys other than s, md5, first four hex digits as a decimal. */
	static String signature(Map<String, String> params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		keys.remove("s");
		Collections.sort(keys);
		StringBuilder raw = new StringBuilder();
		for (String key : keys)
			raw.append(key).append('=').append(params.get(key)).append("...");
		return String.valueOf(Integer.parseInt(md5(raw.toString()).substring(0, 4), 16));
	}

	static String md5(String s) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty())
			return params;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	static String read(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
