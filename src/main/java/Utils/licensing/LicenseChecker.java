package Utils.licensing;

import java.util.Calendar;
import java.util.Date;

import Syncronization.Settings;
import Utils.GeneralUtils;
import Utils.license.LicenseManager;

/**
 * The licence check each sync runs: a trial past its days, or a key past its expiry, stops it.
 */
public final class LicenseChecker {

	/** The licence state does not allow a sync; the subclasses tell why. */
	public static class LicenseStateException extends Exception {
		public LicenseStateException(String message) {
			super(message);
		}
	}

	public static class TrialExpiredException extends LicenseStateException {
		public TrialExpiredException() {
			super("Trial period expired.");
		}
	}

	/** The message is the date the key expired on. */
	public static class ExpiredKeyException extends LicenseStateException {
		public ExpiredKeyException(String date) {
			super(date);
		}
	}

	/**
	 * A key counts as expired from the day after its expiry date, by the later of the local clock
	 * and the licence server's time; an expiry at or past settings.maxDate never ends.
	 */
	public static void checkLicense(Settings settings) throws LicenseStateException {
		if (settings.isTrial()) {
			if (settings.isTrialExpired()) throw new TrialExpiredException();
			return;
		}
		Date expiry = settings.getLicenseExpiry();
		Calendar today = Calendar.getInstance();
		today.setTime(LicenseManager.now());
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		if (expiry.getTime() < settings.maxDate.getTime() && expiry.getTime() < today.getTimeInMillis()) {
			throw new ExpiredKeyException(GeneralUtils.formatDateShort(expiry));
		}
	}
}
