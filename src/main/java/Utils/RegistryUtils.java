/*
 * Reads one Windows registry value by running the reg query command and parsing its text output; a
 * helper thread collects the process output.
 */
package Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public final class RegistryUtils {

	private static Logger logger = Logger.getLogger("mainlogger");

	public static final String queryRegistryValue(String key, String valueName) {
		try {
			String cmd = "reg query \"" + key + "\" /v " + valueName;
			// The output is drained on a separate thread while waiting, so the process can't stall
			// on a full pipe; join makes sure all of it is collected. Runs of four spaces become
			// tabs, and the last tab-separated field without line breaks is the value. Returns
			// null if there is no tab or anything fails.
			Process p = Runtime.getRuntime().exec(cmd);
			OutputReaderThread readerOut = new OutputReaderThread(p.getInputStream());
			readerOut.start();
			p.waitFor();
			readerOut.join();
			String output = readerOut.getOutput();
			output = output.replace("    ", "\t");
			if (!output.contains("\t")) {
				return null;
			}
			String[] parts = output.split("\t");
			return parts[parts.length - 1].replace("\r", "").replace("\n", "");
		} catch (Throwable e) {
			logger.warn("Can't get registry: " + key + " key: " + valueName + " error: " + GeneralUtils.getErrorMessage(e));
			return null;
		}
	}
	
	static final class OutputReaderThread extends Thread {

		private InputStream stream;
		private StringWriter buffer;

		public OutputReaderThread(InputStream stream) {
			this.buffer = new StringWriter();
			this.stream = stream;
		}

		@Override
		public final void run() {
			try {
				int nextChar;
				// Copies the stream into the buffer one character at a time; a read error ends
				// collection and keeps what was read.
				while ((nextChar = this.stream.read()) != -1) {
					this.buffer.write(nextChar);
				}
			} catch (IOException e) {

			}
		}

		public final String getOutput() {
			return this.buffer.toString();
		}
	}
	
}
