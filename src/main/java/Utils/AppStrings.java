package Utils;

import java.io.File;

/**
 * Application-wide strings: working folders named by key, and the MIME line break.
 */
public final class AppStrings {

	private static final String NEW_LINE = "\r\n";

	/**
	 * The temporary folder named after the key (e.g. "Awesync.Mail" for the .eml files of a
	 * sync), created if missing; the path ends with a separator.
	 */
	public static String get(String key) {
		File folder = new File(System.getProperty("java.io.tmpdir"), key);
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	/**
	 * MIME line break (CRLF).
	 */
	public static String newLine() {
		return NEW_LINE;
	}

	public static byte[] newLineBytes() {
		return NEW_LINE.getBytes();
	}
}
