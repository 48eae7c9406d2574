package Contacts;

import Syncronization.Settings;

import java.util.Date;

import com.google.gdata.data.DateTime;

/**
 * The operating system the program runs on, and small value checks the contacts sync uses.
 */
public final class OsDetector {

	public static Settings.CurrentOS.System getCurrentSystem() {
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows")) {
			return Settings.CurrentOS.System.WINDOWS;
		} else if (name.startsWith("mac")) {
			return Settings.CurrentOS.System.MAC;
		} else if (name.contains("linux")) {
			return Settings.CurrentOS.System.LINUX;
		}
		return Settings.CurrentOS.System.OTHER;
	}

	/**
	 * Null, empty or whitespace only.
	 */
	public static boolean isBlank(String value) {
		return value == null || value.trim().length() <= 0;
	}

	/**
	 * A modification time counts as set when either form of it holds more than the epoch default.
	 */
	public static boolean isDateSet(DateTime time, Date date) {
		return (time != null && time.getValue() != 0) || (date != null && date.getTime() != 0);
	}
}
