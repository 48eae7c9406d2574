/*
 * Lower-cases the os.name property and picks a system by its windows or mac prefix, or by a linux
 * substring, in that order; a missing property becomes empty and so OTHER.
 */
package Contacts;

import Syncronization.Settings;

/**
 * The operating system the program runs on.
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
}
