package Utils;

import Syncronization.Settings;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Check for Update (tray, timer and settings dialog): asks the maker's update server for the latest
 * version and says whether it is newer than the running one.
 */
public final class UpdateChecker {

	private static Logger logger = Logger.getLogger("mainlogger");

	/**
	 * Asks the update server (Settings.getUpdateUrl) through net's proxy values. A newer version is
	 * always reported; a forced check (tray item, settings button) also reports "up to date". On an
	 * answer, target's last check date is set and true returned. Failures are thrown to the caller.
	 */
	public static boolean checkForUpdates(Component owner, boolean forceCheck, Settings net, Settings target) throws Exception {
		Date now = new Date();
		String updateUrl = net.getUpdateUrl();
		NetworkUtils.configureProxy(net, updateUrl);
		HttpURLConnection conn = (HttpURLConnection) new URL(updateUrl).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		String latest;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
			latest = String.valueOf(reader.readLine()).trim();
		} finally {
			conn.disconnect();
		}
		target.setCheckUpdateLast(now);

		String current = GeneralUtils.getManifestAttributes().getValue("Implementation-Version");
		logger.info("Latest version: " + latest + ", running version: " + current);
		if (current != null && isNewer(latest, current)) {
			JOptionPane.showMessageDialog(owner, "A new version of AweSync.Mail is available: " + latest + " (you have " + current
					+ ").\nIt can be downloaded from http://www.product-site.example/", "Check for Update", JOptionPane.INFORMATION_MESSAGE);
		} else if (forceCheck) {
			JOptionPane.showMessageDialog(owner, "You have the latest version of AweSync.Mail" + (current != null ? " (" + current + ")." : "."),
					"Check for Update", JOptionPane.INFORMATION_MESSAGE);
		}
		return true;
	}

	/** Compares the numbers of two dotted versions in turn: "1.10" is newer than "1.9", "2.0" not newer than "2". */
	private static boolean isNewer(String latest, String current) {
		String[] a = latest.split("\\D+"), b = current.split("\\D+");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length && a[i].length() > 0 ? Long.parseLong(a[i]) : 0;
			long y = i < b.length && b[i].length() > 0 ? Long.parseLong(b[i]) : 0;
			if (x != y) return x > y;
		}
		return false;
	}
}
