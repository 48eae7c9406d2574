/*
 * Checks Settings persistence in a temporary data directory named by the awesync.dataDir property.
 * A save followed by new Settings() must bring back every field, passwords included, while the
 * properties file holds no plain password. copy() must not share its lists with its source. The
 * property is cleared after each test, so other tests do not inherit the directory.
 */
package Syncronization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearDataDir() {
		System.clearProperty("awesync.dataDir");
	}

	@Test
	void savedSettingsLoadAgainWithPasswordsOnlyEncrypted() throws Exception {
		// Set before new Settings(), which reads and writes the directory named here.
		System.setProperty("awesync.dataDir", dir.toString());
		Settings settings = new Settings();
		settings.setImapUser("user@example.com");
		settings.setImapPassword("imap-secret");
		settings.setLotusPassword("notes-secret");
		settings.setProxyPassword("proxy-secret");
		settings.setProxyEnabled(true);
		settings.setContSyncMode(Settings.ContSyncMode.OneWayLotusToGoogle);
		settings.setSyncFoldersList(new ArrayList<String>(Arrays.asList("($Inbox)", "Projects")));
		settings.setImapFolders(new String[] { "Lotus|Lotus", "Work|Archive/Work" });
		settings.setLastSyncStart(new Date(1234567890123L));
		settings.save();

		Settings loaded = new Settings();
		assertEquals("user@example.com", loaded.getImapUser());
		assertEquals("imap-secret", loaded.getImapPassword());
		assertEquals("notes-secret", loaded.getLotusPassword());
		assertEquals("proxy-secret", loaded.getProxyPassword());
		assertTrue(loaded.isProxyEnabled());
		assertEquals(Settings.ContSyncMode.OneWayLotusToGoogle, loaded.getContSyncMode());
		assertEquals(Arrays.asList("($Inbox)", "Projects"), loaded.getSyncFoldersList());
		assertArrayEquals(new String[] { "Lotus|Lotus", "Work|Archive/Work" }, loaded.getImapFolders());
		assertEquals(1234567890123L, loaded.getLastSyncStart().getTime());
		// Every password contains "secret", so finding none in the raw file shows all three are
		// stored encoded.
		assertFalse(new String(Files.readAllBytes(dir.resolve("settings.properties")), "UTF-8").contains("secret"));

		// a copy is deep: the dialog checks against one without touching the live settings
		loaded.copy().getSyncFoldersList().add("Sent");
		assertEquals(2, loaded.getSyncFoldersList().size());
	}

	@Test
	void dataDirectoryFollowsTheSystemProperty() {
		Path data = dir.resolve("data");
		System.setProperty("awesync.dataDir", data.toString());
		// getDataDir returns the absolute path with a trailing separator and creates the directory
		// when it is missing.
		assertEquals(data.toAbsolutePath() + File.separator, Settings.getDataDir());
		assertTrue(Files.isDirectory(data));
	}
}
