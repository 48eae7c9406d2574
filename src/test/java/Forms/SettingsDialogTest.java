package Forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Syncronization.Settings;

import java.awt.Component;
import java.awt.Container;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The settings dialog under an X display (.ci/run: Xvfb). */
class SettingsDialogTest {

	@TempDir
	Path dir;
	private String home = System.getProperty("user.home");

	@AfterEach
	void restore() {
		System.clearProperty("awesync.dataDir");
		System.setProperty("user.home", home);
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void okStoresWhatTheDialogShowsAndAppliesAutorun() throws Exception {
		System.setProperty("awesync.dataDir", dir.toString());
		System.setProperty("user.home", dir.toString());
		Settings settings = new Settings();
		settings.setImapUser("user@gmail.com");
		settings.setImapPassword("secret");
		settings.setImapFolders(new String[] { "Lotus|Lotus", "Work / Q1|Work/Q1" });
		settings.setImapFolder("Work/Q1");
		settings.setLotusLocalDb(true);
		settings.setLotusFilePath("mail\\jdoe.nsf");
		settings.setAutoSyncInterval("45");
		settings.setAutoStart(false);
		settings.setWizardRan(true);
		settings.setProxyEnabled(false);
		settings.setProxyUseIE(false);
		settings.save();
		Properties before = load();

		SwingUtilities.invokeAndWait(() -> {
			SettingsDialog dialog = new SettingsDialog(null);
			button(dialog, "Autorun on computer startup").doClick();
			button(dialog, "OK").doClick();
		});

		Properties after = load();
		assertEquals("true", after.remove("autoStart"));
		before.remove("autoStart");
		// passwords are stored encrypted with a new salt each time
		before.remove("imapPassword");
		after.remove("imapPassword");
		assertEquals(before, after);
		assertEquals("secret", new Settings().getImapPassword());
		assertTrue(Files.exists(dir.resolve(".config/autostart/AweSync.Mail.desktop")));
	}

	private Properties load() throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(dir.resolve("settings.properties").toFile())) {
			properties.load(in);
		}
		return properties;
	}

	static AbstractButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
				return (AbstractButton) component;
			}
			if (component instanceof Container) {
				AbstractButton found = button((Container) component, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
