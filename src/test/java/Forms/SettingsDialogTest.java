/*
 * Opens SettingsDialog on saved settings, presses its controls on the EDT, and reads the stored
 * settings back to see what OK saved. Each test points the data and home folders at the temporary
 * directory, and restore resets them afterwards. Two helpers are shared with the other form tests:
 * answer runs a daemon thread that presses OK on every message box and records its text, and
 * button finds a button by its label anywhere in a container tree.
 */
package Forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Syncronization.Settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The settings dialog under an X display (.ci/run: Xvfb). */
class SettingsDialogTest {

	@TempDir
	Path dir;
	/**
	 * Captured before any test changes user.home, so restore can put the real value back.
	 */
	private String home = System.getProperty("user.home");

	@AfterEach
	void restore() {
		System.clearProperty("awesync.dataDir");
		System.clearProperty("notes.data");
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
		// A snapshot of the file before the dialog runs, to be compared key by key afterwards.
		Properties before = load();

		SwingUtilities.invokeAndWait(() -> {
			// The dialog is never shown; doClick still fires the button's listeners on an unshown
			// component.
			SettingsDialog dialog = new SettingsDialog(null);
			button(dialog, "Autorun on computer startup").doClick();
			button(dialog, "OK").doClick();
		});

		Properties after = load();
		// Properties.remove returns the removed value, so this line both checks that autoStart was
		// stored as "true" and drops it from the comparison.
		assertEquals("true", after.remove("autoStart"));
		before.remove("autoStart");
		// passwords are stored encrypted with a new salt each time
		before.remove("imapPassword");
		after.remove("imapPassword");
		// Apart from the autorun flag and the encrypted password, every stored key must be
		// unchanged.
		assertEquals(before, after);
		// Reading the password back through Settings must still give the plain text that was
		// saved.
		assertEquals("secret", new Settings().getImapPassword());
		assertTrue(Files.exists(dir.resolve(".config/autostart/AweSync.Mail.desktop")));
	}

	/** Mail sync to the Gmail stand-in's account, Notes names as the sample's, no Notes password. */
	private Settings settings() throws Exception {
		System.setProperty("awesync.dataDir", dir.toString());
		System.setProperty("user.home", dir.toString());
		Settings settings = new Settings();
		settings.setUserAbbr("John Doe/Acme");
		settings.setUserCanon("CN=John Doe/O=Acme");
		settings.setImapUser("user@gmail.com");
		settings.setImapPassword("secret");
		settings.setMailSyncEnabled(true);
		settings.setLotusLocalDb(true);
		settings.setLotusFilePath("mail\\jdoe.nsf");
		settings.setWizardRan(true);
		return settings;
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void aNewEmailVerifiedAfterAFailedOkIsSaved() throws Exception {
		Settings settings = settings();
		settings.setImapUser("old@gmail.com");
		// The dialog opens on the old address, so typing a new one is a change that OK has to
		// judge.
		settings.save();
		SettingsDialog[] dialog = new SettingsDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new SettingsDialog(null));
		JTextField email = (JTextField) MainFormTest.field(dialog[0], "googleEmailField");
		AbstractButton verify = (AbstractButton) MainFormTest.field(dialog[0], "verifyGoogleButton");
		List<String> messages = new Vector<String>();
		Thread answering = answer(messages);
		// First OK with an unverified new email, then Verify, then OK again. Each message box
		// blocks its click until the answer thread presses OK, so the two expected messages arrive
		// in this order.
		SwingUtilities.invokeAndWait(() -> {
			email.setText("user@gmail.com");
			button(dialog[0], "OK").doClick();
			verify.doClick();
			button(dialog[0], "OK").doClick();
		});
		answering.interrupt();
		assertEquals(Arrays.asList("Verify Google credentials.", "Entered Google credentials are valid."), messages);
		// A new Settings reads the file, which confirms that the second OK saved the new address.
		assertEquals("user@gmail.com", new Settings().getImapUser());
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void mailDatabaseAddressBookOnTheMailServerIsSavedAsOnServer() throws Exception {
		Files.createDirectories(dir.resolve("notes"));
		// The notes.ini names a mail server and a mail file, which the dialog reads for the
		// mail-database address book.
		Files.write(dir.resolve("notes").resolve("notes.ini"), "StandinUserName=CN=John Doe/O=Acme\nMailServer=CN=Mail1/O=Acme\nMailFile=mail\\jdoe.nsf\n"
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("notes.data", dir.resolve("notes").toString());
		Utils.LotusHelper.closeSession(false);
		Settings settings = settings();
		settings.setContactsSyncEnabled(true);
		settings.setAddrBookType(Settings.AddrBookType.MailDatabase);
		settings.save();
		// OK is pressed with nothing changed; the server given in canonical form in notes.ini must
		// be saved in abbreviated form.
		SwingUtilities.invokeAndWait(() -> button(new SettingsDialog(null), "OK").doClick());
		Settings saved = new Settings();
		assertEquals("Mail1/Acme", saved.getAddrBookServer());
		assertTrue(saved.isAddrBookOnServer());
	}

	/** Answers each message box with OK and keeps its message, until interrupted. */
	static Thread answer(List<String> messages) {
		// Every 200 ms, on the EDT, the loop finds each showing JDialog whose content pane starts
		// with a JOptionPane. That is how JOptionPane builds its message dialogs. The loop stores
		// the message's text and presses OK.
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(200);
					// This task can run while the EDT is inside a modal dialog's nested event
					// loop, so boxes raised by a test's own invokeAndWait still get answered.
					SwingUtilities.invokeAndWait(() -> {
						for (Window window : Window.getWindows()) {
							if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponentCount() > 0
									&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
								JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
								messages.add(String.valueOf(pane.getMessage()));
								button(pane, "OK").doClick();
							}
						}
					});
				}
			} catch (Exception e) {
				// interrupted: the test is over
			}
		});
		// As a daemon, a thread that was never interrupted does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private Properties load() throws Exception {
		Properties properties = new Properties();
		// Reads the stored file directly, so comparisons see the raw saved text, including the
		// encrypted password.
		try (FileInputStream in = new FileInputStream(dir.resolve("settings.properties").toFile())) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Searches depth first in component order and returns the first match, or null if none is
	 * found. Nested panels, such as those inside a JOptionPane, are searched too.
	 */
	static AbstractButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
				return (AbstractButton) component;
			}
			// An AbstractButton is also a Container, but a matching one has already been returned
			// above, so only non-matching components are searched inside.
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
