/*
 * Drives the first-run setup wizard through its pages, then checks what those pages wrote. Each
 * test points the data folder (and, in the first, the home folder) at a JUnit temporary directory
 * through system properties. It then closes any open Notes session so the next one opens on the
 * chosen data folder, and builds a MainForm on the EDT. FormsWizard.show runs on a background
 * thread, and the wizard itself is found by polling the open frames. Every click goes through
 * SwingUtilities.invokeAndWait. restore puts the properties back after each test, because later
 * tests run in the same JVM.
 */
package Forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Syncronization.Settings;

import java.awt.Frame;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The setup wizard of a first run under an X display (.ci/run: Xvfb, Gmail's stand-in), on the sample Notes data. */
class FormsWizardTest {

	@TempDir
	Path dir;
	/**
	 * Read when the test instance is created, before any test changes user.home, so restore can
	 * put the real value back.
	 */
	private String home = System.getProperty("user.home");

	@AfterEach
	void restore() {
		System.clearProperty("awesync.dataDir");
		System.clearProperty("notes.data");
		System.setProperty("user.home", home);
	}

	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void doneSavesWhatTheStepsWrite() throws Exception {
		System.setProperty("awesync.dataDir", dir.toString());
		// Home is redirected so that the autostart entry written on Done lands under the temporary
		// folder, where the last assertion looks for it.
		System.setProperty("user.home", dir.toString());
		System.setProperty("notes.data", "stubs/notes-data");
		// a Notes session left open by an earlier test is on another data folder
		Utils.LotusHelper.closeSession(false);
		Settings settings = new Settings();
		// A one-element array lets the EDT lambda hand the new form back to the test thread.
		MainForm[] form = new MainForm[1];
		SwingUtilities.invokeAndWait(() -> form[0] = new MainForm(false));
		// show runs off the EDT; the test later joins this thread to prove that Done made show
		// return.
		Thread shown = new Thread(() -> FormsWizard.show(settings, form[0]));
		shown.start();
		FormsWizard w = wizard();
		// welcome, licence, Notes password (none in the sample), mail database, contacts (left off), proxy
		for (int i = 0; i < 6; i++) {
			// Each click is its own invokeAndWait task, so one page switch has finished before the
			// next click lands.
			SwingUtilities.invokeAndWait(() -> w.nextButton.doClick());
		}
		// The email and password are entered and Next is pressed in one EDT task; the button must
		// then read Done, which the next line checks.
		SwingUtilities.invokeAndWait(() -> {
			w.googleEmailField.setText("user@gmail.com");
			w.googlePasswordField.setText("secret");
			w.nextButton.doClick();
		});
		assertEquals("Done", w.nextButton.getText());
		SwingUtilities.invokeAndWait(() -> w.nextButton.doClick());
		// Waits at most 10 s; isAlive then tells whether show has returned.
		shown.join(10000);
		assertFalse(shown.isAlive());

		// A new Settings reads what was written to disk, not the object that was handed to the
		// wizard.
		Settings saved = new Settings();
		assertFalse(saved.isFirstRun());
		assertEquals("John Doe/Acme", saved.getUserAbbr());
		// The Java literal holds a single backslash: mail\jdoe.nsf.
		assertEquals("mail\\jdoe.nsf", saved.getLotusFilePath());
		assertTrue(saved.isMailSyncEnabled());
		assertFalse(saved.isContactsSyncEnabled());
		assertEquals(Boolean.FALSE, saved.getProxyEnabled(false));
		assertEquals("user@gmail.com", saved.getImapUser());
		assertEquals("secret", saved.getImapPassword());
		assertEquals("Lotus", saved.getImapFolder());
		assertTrue(Files.exists(dir.resolve(".config/autostart/AweSync.Mail.desktop")));
		SwingUtilities.invokeAndWait(() -> form[0].dispose());
	}

	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void nextAfterVerifyStoresThePassword() throws Exception {
		Files.createDirectories(dir.resolve("notes"));
		// A private Notes data folder with its own notes.ini; its password entry matches the text
		// typed into the wizard below.
		Files.write(dir.resolve("notes").resolve("notes.ini"), "StandinUserName=CN=John Doe/O=Acme\nStandinPassword=pw\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("awesync.dataDir", dir.toString());
		System.setProperty("notes.data", dir.resolve("notes").toString());
		Utils.LotusHelper.closeSession(false);
		Settings settings = new Settings();
		MainForm[] form = new MainForm[1];
		SwingUtilities.invokeAndWait(() -> form[0] = new MainForm(false));
		new Thread(() -> FormsWizard.show(settings, form[0])).start();
		FormsWizard w = wizard();
		// verifyButton is private, so it is read by reflection through MainFormTest.field.
		AbstractButton verify = (AbstractButton) MainFormTest.field(w, "verifyButton");
		// Presses OK on any message box that Verify raises; the collected texts are not checked
		// here.
		Thread answering = SettingsDialogTest.answer(new ArrayList<String>());
		// welcome, licence, then Verify and Next on the Notes password
		SwingUtilities.invokeAndWait(() -> {
			w.nextButton.doClick();
			w.nextButton.doClick();
			w.notesPasswordField.setText("pw");
			verify.doClick();
			w.nextButton.doClick();
		});
		// Ends the answer loop: its sleep or invokeAndWait throws and the thread stops.
		answering.interrupt();
		SwingUtilities.invokeAndWait(() -> {
			// Cancel closes the wizard so the thread running show can finish; the assertion then
			// reads the very Settings object that was given to show.
			w.cancelButton.doClick();
			form[0].dispose();
		});
		assertEquals("pw", settings.getLotusPassword());
	}

	/**
	 * Polls up to 100 times, 200 ms apart (about 20 s), for a visible frame with the wizard's
	 * title, and returns the FormsWizard held in that frame's private owner field. If no such
	 * frame appears it returns null, and the caller then fails on its first use of the wizard.
	 */
	private static FormsWizard wizard() throws Exception {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(200);
			for (Frame frame : Frame.getFrames()) {
				if (frame.isVisible() && "Awesync.Mail Wizard".equals(frame.getTitle())) {
					return (FormsWizard) MainFormTest.field(frame, "owner");
				}
			}
		}
		return null;
	}
}
