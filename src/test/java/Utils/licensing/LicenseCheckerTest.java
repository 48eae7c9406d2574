/*
 * Checks trial bookkeeping and product key activation, each test with its own empty data
 * directory, so Settings starts with no stored trial. Trial days count from the earliest start
 * date recorded and survive a save and reload. checkLicense throws TrialExpiredException once the
 * trial is over or its start lies in the future. A local license server refusing a key leaves the
 * settings in trial mode.
 */
package Utils.licensing;

import static Utils.LicenseUtils.TrialCalculator.TRIAL_DAYS;
import static Utils.LicenseUtils.TrialCalculator.getTrialDaysLeft;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import Syncronization.Settings;
import Utils.license.LicenseManager;
import maker.LicenseServerStandIn;

class LicenseCheckerTest {

	/**
	 * Milliseconds per day as a long, so products such as (TRIAL_DAYS + 1) * DAY are computed in
	 * long arithmetic.
	 */
	private static final long DAY = 24L * 3600L * 1000L;

	@TempDir
	Path dataDir;

	@BeforeEach
	void freshDataDir() {
		System.setProperty("awesync.dataDir", dataDir.toString());
	}

	@Test
	void trialDaysCountFromTheEarliestStartKept() throws Exception {
		Settings settings = new Settings();
		assertTrue(settings.isTrial());
		assertEquals(TRIAL_DAYS, getTrialDaysLeft(settings));
		settings.checkAndUpdateLicenseDate(new Date(System.currentTimeMillis() - 10 * DAY));
		// The later date recorded second does not move the start, so ten days are used, not two.
		settings.checkAndUpdateLicenseDate(new Date(System.currentTimeMillis() - 2 * DAY));
		settings.save();
		assertEquals(TRIAL_DAYS - 10, getTrialDaysLeft(new Settings()));
	}

	@Test
	void expiredTrialStopsTheSync() throws Exception {
		Settings settings = new Settings();
		LicenseChecker.checkLicense(settings);
		settings.checkAndUpdateLicenseDate(new Date(System.currentTimeMillis() - (TRIAL_DAYS + 1) * DAY));
		assertThrows(LicenseChecker.TrialExpiredException.class, () -> LicenseChecker.checkLicense(settings));
	}

	@Test
	void trialStartAheadOfTheClockCountsAsExpired() throws Exception {
		Properties stored = new Properties();
		stored.setProperty("trialStart", String.valueOf(System.currentTimeMillis() + 3 * DAY));
		// A start three days ahead is written straight into the properties file, with nothing else
		// stored.
		try (OutputStream out = new FileOutputStream(Settings.getDataDir() + "settings.properties")) {
			stored.store(out, null);
		}
		assertThrows(LicenseChecker.TrialExpiredException.class, () -> LicenseChecker.checkLicense(new Settings()));
	}

	@Test
	void activationIsRefused() throws Exception {
		// Port 0 takes a free port; the URL property points LicenseManager at it, and finally both
		// stops the server and clears the property.
		HttpServer server = LicenseServerStandIn.start(0);
		System.setProperty(LicenseManager.LICENSE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			Settings settings = new Settings();
			settings.setUserCanon("CN=Test User/O=Example");
			settings.setProductKey("ABCD-1234-EFGH");
			assertThrows(LicenseManager.WrongKeyException.class, () -> settings.activateProductKey(true));
			// The refused key leaves the settings in trial mode.
			assertTrue(settings.isTrial());
		} finally {
			server.stop(0);
			System.clearProperty(LicenseManager.LICENSE_URL_PROPERTY);
		}
	}
}
