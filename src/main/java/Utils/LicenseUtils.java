package Utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

import Syncronization.Settings;
import Utils.license.LicenseManager;

public final class LicenseUtils {

	private static Logger logger = Logger.getLogger("mainlogger");

	public static final class TrialCalculator {

		/** Length of the trial, from the earliest start known (Settings.getTrialStart). */
		public static final int TRIAL_DAYS = 30;

		private static final long DAY = 24L * 3600L * 1000L;

		/**
		 * Whole days left, rounded up, by the later of the local clock and the licence server's
		 * time. 0 once the trial is over, and when its start lies more than a day ahead of that
		 * time, as after the clock was set back.
		 */
		public static int getTrialDaysLeft(Settings settings) {
			long now = LicenseManager.now().getTime();
			long start = settings.getTrialStart().getTime();
			if (start > now + DAY) return 0;
			long left = start + TRIAL_DAYS * DAY - now;
			return left <= 0 ? 0 : (int) Math.min(TRIAL_DAYS, (left + DAY - 1) / DAY);
		}
	}

	public static final class LicenseChecker {

		/**
		 * Asks the licence server again for the licence of the stored product key. A refusal or an
		 * error is only logged; the program then runs in trial.
		 */
		public static void getLicense(Settings settings) {
			if (GeneralUtils.isEmpty(settings.getProductKey())) return;
			try {
				settings.activateProductKey(false);
			} catch (Exception e) {
				logger.warn("Can't get the license: " + GeneralUtils.getErrorMessage(e), e);
			}
		}
	}

	public static final class ServiceCheck {

		/**
		 * Whether the maker's web service is reached at the settings' service address: any HTTP
		 * answer but a server error counts. Failures are logged, at debug level only when quiet.
		 */
		public static boolean check(Settings settings, boolean quiet) {
			String url = settings.getProxyServiceProtocol() + "://" + settings.getServiceAddress();
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("User-Agent", "AweSync.Mail");
				try {
					int code = conn.getResponseCode();
					return code > 0 && code < 500;
				} finally {
					conn.disconnect();
				}
			} catch (Exception e) {
				String message = "Web service check failed for " + url + ": " + GeneralUtils.getErrorMessage(e);
				if (quiet) logger.debug(message);
				else logger.warn(message, e);
				return false;
			}
		}
	}
}
