/*
 * Tests the program from two sides. start launches Forms.MainForm in a separate JVM with the
 * test's class path and a data folder under the temporary directory, and sends all of that
 * process's output to out.txt. The other tests build MainForm or LogViewer directly on the EDT.
 * settings() points this JVM's Settings at the same folder as the child processes, so options
 * saved here are the ones the started program reads. field is a reflection helper that the other
 * form tests also use to reach private widgets.
 */
package Forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Syncronization.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start and its main window, under an X display with a system tray (.ci/run). */
class MainFormTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearProperties() {
		System.clearProperty("awesync.dataDir");
		System.clearProperty("notes.data");
	}

	/**
	 * The property is set before the Settings is constructed, and it names the same folder that
	 * start passes to child JVMs.
	 */
	private Settings settings() throws Exception {
		System.setProperty("awesync.dataDir", dir.resolve("app").toString());
		Settings settings = new Settings();
		// With the wizard marked as run and auto-sync off, the started program has no first-run
		// steps and no timed syncs of its own.
		settings.setWizardRan(true);
		settings.setAutoSync(false);
		return settings;
	}

	private Process start(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dawesync.dataDir=" + dir.resolve("app"), "Forms.MainForm"));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so one file in the temporary folder holds
		// everything the child printed.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	@Test
	void oneInstanceHoldsTheLockAndExitClosesIt() throws Exception {
		Settings settings = settings();
		settings.setMinimizeOnStart(true);
		settings.save();
		Process running = start();
		File lock = dir.resolve("app").resolve("lock.txt").toFile();
		// Waits up to 100 × 200 ms = 20 s for the first instance to create its lock file.
		for (int i = 0; i < 100 && !lock.exists(); i++) {
			Thread.sleep(200);
		}
		assertTrue(lock.exists());

		// A second start must exit on its own within 60 s while the first keeps running.
		Process second = start();
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		assertTrue(running.isAlive());

		// A third process with -exit must make the running one quit and remove its lock.
		Process exit = start("-exit");
		assertTrue(exit.waitFor(60, TimeUnit.SECONDS));
		assertTrue(running.waitFor(10, TimeUnit.SECONDS));
		assertFalse(lock.exists());
	}

	@Test
	void syncNowRunsASyncThatTheCountersAndStatusFollow() throws Exception {
		Path from = Paths.get("stubs/notes-data");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists each directory before its contents, and Files.copy of a directory
			// creates an empty one, so each target folder exists before its files are copied.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, dir.resolve("notes").resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		System.setProperty("notes.data", dir.resolve("notes").toString());
		// a Notes session left open by an earlier test is on another data folder
		Utils.LotusHelper.closeSession(false);
		Settings settings = settings();
		settings.setLotusLocalDb(true);
		settings.setLotusFilePath("mail\\jdoe.nsf");
		settings.setMailSyncEnabled(true);
		settings.setImapUser("user@gmail.com");
		settings.setImapPassword("secret");
		settings.setImapFolder("MainFormTest");
		settings.save();

		MainForm[] form = new MainForm[1];
		SwingUtilities.invokeAndWait(() -> form[0] = new MainForm(false));
		// invokeAndWait returns right after the click and the button already reads Cancel, so the
		// sync runs beyond this EDT task.
		SwingUtilities.invokeAndWait(() -> form[0].syncButton.doClick());
		assertEquals("Cancel", form[0].syncButton.getText());
		// Polls up to 300 × 200 ms = 60 s for the button to go back to Sync Now!.
		for (int i = 0; i < 300 && !form[0].syncButton.getText().equals("Sync Now!"); i++) {
			Thread.sleep(200);
		}
		assertEquals("Sync Now!", form[0].syncButton.getText());
		assertEquals("Synchronization complete.", ((JTextField) field(form[0], "statusField")).getText());
		int added = Integer.parseInt(((JLabel) field(form[0], "googleAddedLabel")).getText());
		int updated = Integer.parseInt(((JLabel) field(form[0], "googleUpdatedLabel")).getText());
		// Only the sum is checked, so the test passes whether the server counts the messages as
		// added or as updated.
		assertEquals(6, added + updated);
		SwingUtilities.invokeAndWait(() -> form[0].dispose());
	}

	@Test
	void fullLogScrollsToLogsBelowTheVisibleList() throws Exception {
		Settings settings = settings();
		Path log = Files.createDirectories(dir.resolve("app").resolve("Log"));
		// 80 empty log files make the list taller than the viewer's visible area.
		for (int i = 0; i < 80; i++) {
			Files.write(log.resolve("AweSync.Mail.log." + i), new byte[0]);
		}
		LogViewer[] viewer = new LogViewer[1];
		SwingUtilities.invokeAndWait(() -> {
			viewer[0] = new LogViewer(settings);
			viewer[0].pack();
		});
		JList<?> list = (JList<?>) field(viewer[0], "logList");
		// A list taller than its parent means the viewer has to scroll to reach the lower entries.
		assertTrue(list.getHeight() > list.getParent().getHeight());
		SwingUtilities.invokeAndWait(() -> viewer[0].dispose());
	}

	/**
	 * getDeclaredField looks only in the object's own class, so an inherited field is not found
	 * and NoSuchFieldException is thrown instead.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
