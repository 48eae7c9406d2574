/*
 * Log4j time-and-size rolling appender that places its file under the Settings data directory and
 * otherwise passes settings straight to the parent.
 */
package Utils;

import Syncronization.Settings;

import java.io.File;

import org.apache.log4j.Logger;

import uk.org.simonsite.log4j.appender.TimeAndSizeRollingAppender;

public class AweSyncRollingFileAppender extends TimeAndSizeRollingAppender {

    private static Logger log = Logger.getLogger("mainlogger");

    @Override
    public void setFile(String filestub) {
        try {
            // A stub such as "sync.log" becomes the absolute path of that name inside
            // Settings.getDataDir().
            super.setFile(new File(Settings.getDataDir(), filestub).getAbsolutePath());
        } catch (Exception e) {
            log.warn(GeneralUtils.getErrorMessage(e), e);
            // If resolving the data directory fails, the stub is logged and used unchanged, so
            // logging still gets a file.
            super.setFile(filestub);
        }
    }

    @Override
    public void setMaxFileSize(String sz) {
        super.setMaxFileSize(sz);
    }

    /**
     * Main method.
     * @param args The CLI arguments.
     */
    public static void main(String args[]) {
    }
}
