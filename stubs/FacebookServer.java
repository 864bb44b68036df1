/*
 * Stand-in for Facebook's servers, for tests only: one small HTTPS server on loopback that keeps
 * users, friends, tokens, granted permissions, scores, achievements, app requests, actions, posts
 * and app events in memory and answers the Graph calls of the Facebook Android SDK 3.23.1 from
 * that data. dialog() and cancel() play the sign-in, requests and feed dialog pages: they compute
 * the redirect the page would end in from the dialog's URL and the data kept here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookServer {

	public static class User {
		public final String id, name, picture;
		public final Set<String> friends = new LinkedHashSet<String>();
		public final Set<String> granted = new LinkedHashSet<String>();
		public final Set<String> achievements = new LinkedHashSet<String>();
		public Integer score;

		User(String id, String name, String picture) {
			this.id = id;
			this.name = name;
			this.picture = picture;
			granted.add("public_profile");
		}
	}

	/** One app request, as its recipient sees it. */
	public static class AppRequest {
		public final String id, fromId, toId, message, data;

		public AppRequest(String id, String fromId, String toId, String message, String data) {
			this.id = id;
			this.fromId = fromId;
			this.toId = toId;
			this.message = message;
			this.data = data;
		}
	}

	private static class GraphError extends Exception {
		final int code;

		GraphError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static final char[] password = "stubpass".toCharArray();
	private static final List<String> common = Arrays.asList("access_token", "format", "sdk", "migration_bundle");

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, String> tokens = new LinkedHashMap<String, String>();
	public final Map<String, AppRequest> requests = new LinkedHashMap<String, AppRequest>();
	public final List<String> actions = new ArrayList<String>();
	public final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();
	public final List<JSONObject> events = new ArrayList<JSONObject>();
	private final HttpsServer server;
	private int serial = 0;

	/**
	 * Starts the server on a free loopback port and makes the JVM's HTTPS client trust it.
	 */
	public FacebookServer() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/facebook.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this::handle);
		server.start();
	}

	/** The domain the SDK is to use, as Settings.setFacebookDomain takes it. */
	public String domain() {
		return "localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized User addUser(String id, String name, String picture) {
		User user = new User(id, name, picture);
		users.put(id, user);
		return user;
	}

	public synchronized void befriend(String a, String b) {
		users.get(a).friends.add(b);
		users.get(b).friends.add(a);
	}

	/** Grants the permissions to the user and issues a new token for them. */
	public synchronized String issueToken(String userId, String... permissions) {
		users.get(userId).granted.addAll(Arrays.asList(permissions));
		String token = "token" + (++serial) + "u" + userId;
		tokens.put(token, userId);
		return token;
	}

	/**
	 * The dialog page at url, answered as the user would: sign-in (dialog/oauth) signs in the user
	 * picked[0], who declines the permissions that follow; the requests dialog sends to its "to" param, else to the picked friends, less
	 * exclude_ids; the feed dialog posts. Returns the redirect the page ends in.
	 */
	public synchronized String dialog(String url, String... picked) throws GraphError {
		URI uri = URI.create(url);
		Map<String, String> p = form(uri.getRawQuery());
		String redirect = p.get("redirect_uri");
		if (uri.getPath().endsWith("/dialog/oauth")) {
			List<String> granted = new ArrayList<String>(Arrays.asList(p.get("scope").split(",")));
			List<String> denied = Arrays.asList(picked).subList(1, picked.length);
			granted.removeAll(denied);
			String token = issueToken(picked[0], granted.toArray(new String[0]));
			return redirect + "#access_token=" + token + "&expires_in=3600&granted_scopes="
					+ String.join(",", users.get(picked[0]).granted) + "&denied_scopes=" + String.join(",", denied);
		}
		User user = me(p);
		if (uri.getPath().endsWith("/dialog/apprequests")) {
			List<String> to = new ArrayList<String>(Arrays.asList(p.containsKey("to") ? p.get("to").split(",") : picked));
			if (p.containsKey("exclude_ids")) {
				to.removeAll(Arrays.asList(p.get("exclude_ids").replaceAll("[\\[\\]\" ]", "").split(",")));
			}
			String requestId = "" + (++serial);
			StringBuilder result = new StringBuilder(redirect + "?request=" + requestId);
			for (int i = 0; i < to.size(); ++i) {
				String id = requestId + "_" + to.get(i);
				requests.put(id, new AppRequest(id, user.id, to.get(i), p.get("message"), p.get("data")));
				result.append("&to%5B" + i + "%5D=" + to.get(i));
			}
			return result.toString();
		}
		Map<String, String> post = new LinkedHashMap<String, String>();
		for (String key : Arrays.asList("name", "caption", "description", "link", "picture")) {
			post.put(key, p.get(key));
		}
		posts.add(post);
		return redirect + "?post_id=" + user.id + "_" + (++serial);
	}

	/** The dialog page at url, refused or cancelled by the user. */
	public String cancel(String url) {
		Map<String, String> p = form(URI.create(url).getRawQuery());
		if (url.contains("/dialog/oauth")) {
			return p.get("redirect_uri") + "?error=access_denied&error_reason=user_denied";
		}
		return p.get("redirect_uri") + "?error_code=4201&error_message=User+canceled+the+Dialog+flow";
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = form(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : new String(body, StandardCharsets.UTF_8).split(boundary)) {
				int name = part.indexOf("name=\"") + 6, value = part.indexOf("\r\n\r\n") + 4;
				if (name > 5 && value > 3) {
					p.put(part.substring(name, part.indexOf('"', name)), part.substring(value, part.lastIndexOf("\r\n")));
				}
			}
		} else if (body.length > 0) {
			p.putAll(form(new String(body, StandardCharsets.UTF_8)));
		}
		int code = 200;
		String reply;
		try {
			reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), p);
		} catch (GraphError e) {
			code = 400;
			reply = error(e);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String error(GraphError e) {
		try {
			JSONObject error = new JSONObject().put("message", e.getMessage()).put("type", "OAuthException").put("code", e.code);
			return new JSONObject().put("error", error).toString();
		} catch (JSONException x) {
			throw new RuntimeException(x);
		}
	}

	private static Map<String, String> form(String query) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private User me(Map<String, String> p) throws GraphError {
		String id = tokens.get(p.get("access_token"));
		// Tokens are only looked up and never checked for age, so a token stays valid until the
		// server stops, even though the sign-in redirect says expires_in=3600; Facebook's access
		// tokens do expire.
		if (id == null) throw new GraphError(190, "Invalid OAuth access token.");
		return users.get(id);
	}

	private static JSONObject userObject(User user, String fields) throws JSONException {
		JSONObject json = new JSONObject().put("id", user.id);
		List<String> asked = Arrays.asList((fields == null ? "" : fields).split(","));
		if (asked.contains("name")) json.put("name", user.name);
		if (asked.contains("picture") && user.picture != null) {
			json.put("picture", new JSONObject().put("data", new JSONObject().put("url", user.picture).put("is_silhouette", false)));
		}
		return json;
	}

	private static JSONObject list(JSONArray data) throws JSONException {
		return new JSONObject().put("data", data);
	}

	/** Answers one Graph call with the JSON text of its reply. */
	private synchronized String answer(String method, String path, Map<String, String> p) throws GraphError {
		String[] s = path.replaceFirst("^/(v\\d+\\.\\d+/?)?", "").split("/");
		String call = method + " " + (s[0].equals("me") ? "me" : s[0].isEmpty() ? "" : "*") + (s.length > 1 ? "/" + s[1] : "");
		try {
			if (call.equals("POST ")) return batch(new JSONArray(p.get("batch")), p.get("access_token"));
			if (call.equals("GET *")) return new JSONObject().put("id", s[0]).put("supports_implicit_sdk_logging", true).toString();
			if (call.equals("POST */activities")) {
				if (p.containsKey("custom_events_file")) {
					JSONArray list = new JSONArray(p.get("custom_events_file"));
					for (int i = 0; i < list.length(); ++i) events.add(list.getJSONObject(i));
				} else {
					events.add(new JSONObject().put("_eventName", p.get("event")));
				}
				return "true";
			}
			User me = me(p);
			switch (call) {
			case "GET */scores": {
				JSONArray data = new JSONArray();
				for (User user : users.values()) {
					if (user.score != null && (user == me || me.friends.contains(user.id))) {
						data.put(new JSONObject().put("user", userObject(user, "name")).put("score", user.score));
					}
				}
				return list(data).toString();
			}
			case "GET me":
				return userObject(me, p.get("fields")).toString();
			case "GET me/friends": {
				JSONArray data = new JSONArray();
				if (me.granted.contains("user_friends")) {
					for (String id : me.friends) data.put(userObject(users.get(id), p.get("fields")));
				}
				return list(data).toString();
			}
			case "GET me/permissions": {
				JSONArray data = new JSONArray();
				for (String permission : me.granted) data.put(new JSONObject().put("permission", permission).put("status", "granted"));
				return list(data).toString();
			}
			case "POST me/scores":
				me.score = Integer.valueOf(p.get("score"));
				return "true";
			case "GET me/achievements": {
				JSONArray data = new JSONArray();
				for (String url : me.achievements) {
					data.put(new JSONObject().put("data", new JSONObject().put("achievement", new JSONObject().put("url", url))));
				}
				return list(data).toString();
			}
			case "POST me/achievements":
				me.achievements.add(p.get("achievement"));
				return "true";
			case "DELETE me/achievements":
				if (!me.achievements.remove(p.get("achievement"))) throw new GraphError(100, "No such achievement");
				return "true";
			case "GET me/apprequests": {
				JSONArray data = new JSONArray();
				List<String> ids = p.containsKey("request_ids") ? Arrays.asList(p.get("request_ids").split(",")) : null;
				for (AppRequest r : requests.values()) {
					if (r.toId.equals(me.id) && (ids == null || ids.contains(r.id))) {
						data.put(new JSONObject().put("id", r.id).put("from", userObject(users.get(r.fromId), "name"))
								.put("message", r.message).put("data", r.data));
					}
				}
				return list(data).toString();
			}
			case "DELETE *":
				AppRequest r = requests.get(s[0]);
				if (r == null || !r.toId.equals(me.id)) throw new GraphError(100, "Unknown request " + s[0]);
				requests.remove(s[0]);
				return "true";
			}
			if (call.startsWith("POST me/") && s[1].contains(":")) {
				if (!me.granted.contains("publish_actions")) throw new GraphError(200, "Requires publish_actions");
				Map<String, String> object = new LinkedHashMap<String, String>(p);
				object.keySet().removeAll(common);
				actions.add(me.id + " " + s[1] + " " + object);
				return new JSONObject().put("id", "" + (++serial)).toString();
			}
		} catch (JSONException e) {
			throw new GraphError(100, e.toString());
		}
		throw new GraphError(100, "Unsupported " + method + " " + path);
	}

	/** Answers each call of a batch, as {"code","body"}. */
	private String batch(JSONArray batch, String token) throws JSONException {
		JSONArray replies = new JSONArray();
		for (int i = 0; i < batch.length(); ++i) {
			JSONObject call = batch.getJSONObject(i);
			String url = call.getString("relative_url");
			int query = url.indexOf('?');
			Map<String, String> p = form(query < 0 ? null : url.substring(query + 1));
			if (!p.containsKey("access_token") && token != null) p.put("access_token", token);
			JSONObject reply = new JSONObject().put("code", 200);
			try {
				reply.put("body", answer(call.getString("method"), "/" + (query < 0 ? url : url.substring(0, query)), p));
			} catch (GraphError e) {
				reply.put("code", 400).put("body", error(e));
			}
			replies.put(reply);
		}
		return replies.toString();
	}
}
