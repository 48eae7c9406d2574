/*
 * Stand-in for Google's OAuth 2.0 sign-in (accounts.google.com authorization, the token endpoint
 * and the userinfo endpoint) for installed applications. It is not a rebuilt sign-in service: the
 * authorization endpoint approves at once, as the account named by login_hint (or the server's
 * default account), and redirects to the loopback redirect_uri with a code; the token endpoint
 * trades codes and refresh tokens for access tokens. Tokens are kept in tokens.properties in the
 * data folder, so they survive a restart.
 */
package google;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

final class SignIn implements HttpHandler {

	static final long TOKEN_LIFETIME_SECONDS = 3600;

	private final File tokenFile;
	private final String defaultAccount;
	private final Properties tokens = new Properties();
	/** code -> account (codes are single-use and live in memory) */
	private final Map<String, String> codes = new HashMap<String, String>();

	SignIn(File dataDir, String defaultAccount) throws IOException {
		this.tokenFile = new File(dataDir, "tokens.properties");
		this.defaultAccount = defaultAccount;
		if (tokenFile.exists()) {
			try (InputStream in = new FileInputStream(tokenFile)) {
				tokens.load(in);
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/o/oauth2/auth")) {
				authorize(ex);
			} else if (path.equals("/token")) {
				token(ex);
			} else if (path.equals("/oauth2/v3/userinfo")) {
				String account = accountOf(ex.getRequestHeaders().getFirst("Authorization"));
				if (account == null) {
					send(ex, 401, "application/json", json("error", "invalid_token"));
				} else {
					send(ex, 200, "application/json", json("email", account));
				}
			} else {
				send(ex, 404, "text/plain", "Not found");
			}
		} finally {
			ex.close();
		}
	}

	/** Approves at once: redirects to the loopback redirect_uri with a new code, or with an error. */
	private void authorize(HttpExchange ex) throws IOException {
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
		String redirect = q.get("redirect_uri");
		String account = q.containsKey("login_hint") ? q.get("login_hint") : defaultAccount;
		String answer;
		if (account == null || account.isEmpty()) {
			answer = "error=access_denied";
		} else {
			String code = UUID.randomUUID().toString();
			codes.put(code, account.toLowerCase());
			answer = "code=" + code;
		}
		if (q.containsKey("state")) {
			answer += "&state=" + URLEncoder.encode(q.get("state"), "UTF-8");
		}
		ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
		send(ex, 302, "text/plain", "");
	}

	/** The token endpoint: grant_type authorization_code or refresh_token. */
	private void token(HttpExchange ex) throws IOException {
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String grant = form.get("grant_type");
		String account = null;
		String refresh = null;
		if ("authorization_code".equals(grant)) {
			account = codes.remove(String.valueOf(form.get("code")));
			if (account != null) {
				refresh = UUID.randomUUID().toString();
				tokens.setProperty("refresh." + refresh, account);
			}
		} else if ("refresh_token".equals(grant)) {
			account = tokens.getProperty("refresh." + form.get("refresh_token"));
		} else {
			send(ex, 400, "application/json", json("error", "unsupported_grant_type"));
			return;
		}
		if (account == null) {
			send(ex, 400, "application/json", json("error", "invalid_grant"));
			return;
		}
		String access = UUID.randomUUID().toString();
		tokens.setProperty("access." + access, (System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000) + " " + account);
		try (OutputStream out = new FileOutputStream(tokenFile)) {
			tokens.store(out, "tokens issued by the sign-in stand-in");
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("access_token", access);
		reply.put("token_type", "Bearer");
		reply.put("expires_in", TOKEN_LIFETIME_SECONDS);
		if (refresh != null) {
			reply.put("refresh_token", refresh);
		}
		send(ex, 200, "application/json", new Gson().toJson(reply));
	}

	/** The account of a valid "Bearer" access token, or null. */
	String accountOf(String authorization) {
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return null;
		}
		String value = tokens.getProperty("access." + authorization.substring(7).trim());
		if (value == null) {
			return null;
		}
		int space = value.indexOf(' ');
		return Long.parseLong(value.substring(0, space)) > System.currentTimeMillis() ? value.substring(space + 1) : null;
	}

	static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static String json(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return new Gson().toJson(map);
	}

	static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
	}
}
