package Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Syncronization.Settings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Check for Update against the update server stand-in (stubs/maker), which .ci/run starts on 127.0.0.1:8490. */
class UpdateCheckerTest {

    @Test
    void asksTheUpdateServerAndKeepsTheCheckDate(@TempDir Path tmp) throws Exception {
        System.setProperty("awesync.dataDir", tmp.toString());
        Settings settings = new Settings();
        Date never = settings.getCheckUpdateLast();

        // No answer from the server: the caller gets the error and no check date is kept.
        System.setProperty("awesync.updateUrl", "http://127.0.0.1:8490/no-such-file");
        assertThrows(IOException.class, () -> UpdateChecker.checkForUpdates(null, false, settings, settings));
        assertEquals(never, settings.getCheckUpdateLast());

        System.setProperty("awesync.updateUrl", "http://127.0.0.1:8490/latest-version");
        assertTrue(UpdateChecker.checkForUpdates(null, false, settings, settings));
        assertTrue(settings.getCheckUpdateLast().after(never));
    }
}
