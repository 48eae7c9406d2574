package Utils.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

import Utils.GeneralUtils;

/**
 * Product keys and their activation with the maker's licence server, whose address is the system
 * property awesync.licenseUrl (the code names none, so without it nothing activates). The server
 * answers one line: "OK <expiry ms> <licence code>", "WRONG", "REVOKED", "FOREIGN",
 * "EXPIRED <expiry ms>" or "TIME <ms>". A licence holds only as the server confirms it in this
 * run: the program has nothing to prove a stored licence genuine, so nothing in the settings file,
 * no date and no clock makes one.
 */
public final class LicenseManager {

	public static final String LICENSE_URL_PROPERTY = "awesync.licenseUrl";

	/** Server time older than this is stale. */
	private static final long SERVER_TIME_MAX_AGE = 24L * 3600L * 1000L;

	/** Expiry dates the server confirmed in this run, by product key and activation code. */
	private static final HashMap<String, Date> confirmed = new HashMap<String, Date>();
	private static long serverTime = 0;
	private static long serverTimeFetched = 0;

	public static class WrongKeyException extends Exception {
	}

	public static class RevokedKeyException extends Exception {
	}

	public static class ForeignKeyException extends Exception {
	}

	/** The message is the date the key expired on. */
	public static class ExpiredKeyException extends Exception {
		public ExpiredKeyException(String date) {
			super(date);
		}
	}

	/** Letter and digit groups joined by dashes. Only the licence server tells a real key. */
	public static boolean isValidKeyFormat(String key) {
		return key != null && key.matches("[A-Za-z0-9]+(-[A-Za-z0-9]+)*");
	}

	/** The first 10 bytes of the name's SHA-1 in upper-case hex, in dash-joined fours if grouped. */
	public static String getActivationCode(String userName, boolean grouped) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(userName.trim().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			if (grouped && i > 0 && i % 2 == 0) sb.append('-');
			sb.append(String.format("%02X", digest[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Asks the server to activate the key for the activation code (newActivation false: to send
	 * again the licence of a key activated before) and returns the licence code. A refusal throws
	 * the matching exception and drops any licence confirmed before; an unreachable server or
	 * another answer throws IOException.
	 */
	public static String activate(String productKey, String activationCode, boolean newActivation)
			throws WrongKeyException, RevokedKeyException, ForeignKeyException, ExpiredKeyException, IOException {
		String id = productKey + "~" + activationCode;
		synchronized (confirmed) {
			confirmed.remove(id);
		}
		String[] answer = askServer("activate", "key", productKey, "code", activationCode, "new", String.valueOf(newActivation));
		if (answer[0].equals("WRONG")) throw new WrongKeyException();
		if (answer[0].equals("REVOKED")) throw new RevokedKeyException();
		if (answer[0].equals("FOREIGN")) throw new ForeignKeyException();
		if (answer[0].equals("EXPIRED")) throw new ExpiredKeyException(answer.length > 1 ? GeneralUtils.formatDateShort(new Date(parseLong(answer[1]))) : "");
		if (!answer[0].equals("OK") || answer.length < 3) throw new IOException("The license server gave an unknown answer.");
		Date expiry = new Date(parseLong(answer[1]));
		synchronized (confirmed) {
			confirmed.put(id, expiry);
		}
		return answer[2];
	}

	/** The expiry the server confirmed in this run for the key and activation code, else null. */
	public static Date getConfirmedExpiry(String productKey, String activationCode) {
		synchronized (confirmed) {
			return confirmed.get(productKey + "~" + activationCode);
		}
	}

	public static synchronized void fetchServerTime() throws IOException {
		String[] answer = askServer("time");
		if (!answer[0].equals("TIME") || answer.length < 2) throw new IOException("The license server refused the time request.");
		serverTime = parseLong(answer[1]);
		serverTimeFetched = System.currentTimeMillis();
	}

	public static synchronized boolean isServerTimeStale() {
		long now = System.currentTimeMillis();
		return serverTimeFetched == 0 || now < serverTimeFetched || now - serverTimeFetched > SERVER_TIME_MAX_AGE;
	}

	/** The later of the local clock and the last server time, so a clock set back gains nothing. */
	public static synchronized Date now() {
		return new Date(Math.max(System.currentTimeMillis(), serverTime));
	}

	private static long parseLong(String s) throws IOException {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new IOException("The license server gave an unknown answer.");
		}
	}

	private static String[] askServer(String action, String... params) throws IOException {
		String base = System.getProperty(LICENSE_URL_PROPERTY, "");
		if (base.length() <= 0) throw new IOException("No license server is set (system property " + LICENSE_URL_PROPERTY + ").");
		StringBuilder url = new StringBuilder(base).append("?action=").append(action);
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(GeneralUtils.urlEncode(params[i + 1]));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("User-Agent", "AweSync.Mail");
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("The license server answered HTTP " + conn.getResponseCode() + ".");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			return (line == null ? "" : line.trim()).split(" ");
		} finally {
			conn.disconnect();
		}
	}
}
