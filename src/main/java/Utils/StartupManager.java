/*
 * Lets the program start at login as it is running now, under the same Java, class path and
 * working directory. setAutoStart resolves those three values, then picks the system's mechanism.
 * On Windows it runs reg through run to add or remove a value under the Run key. On Mac OS and
 * other systems it hands write a file text to create, or null to remove the file. Every failure
 * reaches the caller as an IOException.
 */
package Utils;

import Contacts.OsDetector;
import Syncronization.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Start at login for the system the program runs on: the HKCU Run value on Windows, a launch agent
 * on Mac OS, an XDG autostart entry elsewhere. The program starts as it runs now (this Java, this
 * class path, this working directory).
 */
public final class StartupManager {

	private static Logger logger = Logger.getLogger("mainlogger");

	private static final String NAME = "AweSync.Mail";
	private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";

	private StartupManager() {
	}

	public static InputStream openResource(String name) {
		return StartupManager.class.getResourceAsStream(name);
	}

	public static void setAutoStart(boolean enabled) throws IOException {
		String home = System.getProperty("user.home");
		// On Windows, "w" is appended to this path below, which gives javaw, the launcher that
		// opens no console window.
		String java = new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath();
		StringBuilder classPath = new StringBuilder();
		// Each class path entry is made absolute, so a relative "lib/a.jar" still resolves however
		// the login launcher sets the current folder.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			classPath.append(classPath.length() > 0 ? File.pathSeparator : "").append(new File(entry).getAbsolutePath());
		}
		String dir = new File(System.getProperty("user.dir")).getAbsolutePath();
		Settings.CurrentOS.System system = OsDetector.getCurrentSystem();
		logger.info("Start at login: " + enabled);
		if (system == Settings.CurrentOS.System.WINDOWS) {
			if (enabled) {
				// cd /d also switches the drive. start treats its first quoted argument as the
				// window title, so the empty "" keeps the quoted javaw path from being taken as
				// that title.
				String command = "cmd /c cd /d \"" + dir + "\" && start \"\" \"" + java + "w\" -cp \"" + classPath + "\" Forms.MainForm";
				run("reg", "add", RUN_KEY, "/v", NAME, "/t", "REG_SZ", "/d", command, "/f");
			} else if (RegistryUtils.queryRegistryValue(RUN_KEY, NAME) != null) {
				run("reg", "delete", RUN_KEY, "/v", NAME, "/f");
			}
		} else if (system == Settings.CurrentOS.System.MAC) {
			File file = new File(home, "Library/LaunchAgents/" + NAME + ".plist");
			write(file, enabled ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>\n"
					+ "<key>Label</key><string>" + NAME + "</string>\n"
					+ "<key>ProgramArguments</key><array><string>" + java + "</string><string>-cp</string><string>" + classPath
					+ "</string><string>Forms.MainForm</string></array>\n"
					+ "<key>WorkingDirectory</key><string>" + dir + "</string>\n"
					+ "<key>RunAtLoad</key><true/>\n</dict></plist>\n" : null);
		} else {
			String config = System.getenv("XDG_CONFIG_HOME");
			// When XDG_CONFIG_HOME is unset or empty, the entry goes to ~/.config/autostart.
			File file = new File(config != null && config.length() > 0 ? config : home + File.separator + ".config", "autostart/" + NAME + ".desktop");
			write(file, enabled ? "[Desktop Entry]\nType=Application\nName=" + NAME + "\nExec=\"" + java + "\" -cp \"" + classPath
					+ "\" Forms.MainForm\nPath=" + dir + "\nX-GNOME-Autostart-enabled=true\n" : null);
		}
	}

	/**
	 * Null text removes the file.
	 */
	private static void write(File file, String text) throws IOException {
		if (text == null) {
			if (file.exists() && !file.delete()) {
				throw new IOException("Can't delete " + file);
			}
			return;
		}
		// LaunchAgents or autostart may not exist yet, so the parent folders are created first.
		file.getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(text);
		}
	}

	private static void run(String... command) throws IOException {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// Output is read to the end before waitFor, so the child never blocks on a full pipe.
			// Standard error is merged into that output.
			process.getInputStream().readAllBytes();
			if (process.waitFor() != 0) {
				// command[1] is reg's verb, "add" or "delete".
				throw new IOException("Can't change start at login (" + command[1] + " " + RUN_KEY + ")");
			}
		} catch (InterruptedException e) {
			// Interruption is wrapped so callers handle a single exception type.
			throw new IOException(e);
		}
	}
}
