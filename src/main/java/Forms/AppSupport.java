/*
 * Static helpers shared by the application's Swing dialogs. They cache the window icons, open a
 * Notes session while reporting success or failure in dialogs, refill a combo box from "key|value"
 * entries, and configure Log4J. The methods are independent of each other; the icon list is the
 * only cached state.
 */
package Forms;

import Syncronization.Settings;

import Utils.LotusHelper;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class AppSupport extends JDialog {
    private static Logger logger = Logger.getLogger("mainlogger");

    private static volatile JDialog activeDialog = null;

    // 16x16, 20x20, 24x24, 32x32, 48x48, 64x64, 128x128
    private static ArrayList<Image> appIcons = null;

    public static ArrayList<Image> loadAppIcons() {
        // The list is built on the first call and reused afterwards. If any icon fails to load,
        // the field stays null, so this call returns null and the next call tries again.
        if (appIcons == null) {
            try {
                // Images go into a local list that is stored in the field only after all seven
                // reads succeed, so callers never get a partial list.
                ArrayList<Image> images = new ArrayList<Image>();

                // create list of images
                images.add(ImageIO.read(AppSupport.class.getResource("/res/icon16x16.png")));
                images.add(ImageIO.read(AppSupport.class.getResource("/res/icon20x20.png")));
                images.add(ImageIO.read(AppSupport.class.getResource("/res/icon24x24.png")));
                images.add(ImageIO.read(AppSupport.class.getResource("/res/icon32x32.png")));
                images.add(ImageIO.read(AppSupport.class.getResource("/res/icon48x48.png")));
                images.add(ImageIO.read(AppSupport.class.getResource("/res/icon64x64.png")));
                images.add(ImageIO.read(AppSupport.class.getResource("/res/icon128x128.png")));

                appIcons = images;
            } catch (Exception e) {
                logger.error(Utils.GeneralUtils.getErrorMessage(e), e);
            }
        }

        return appIcons;
    }

    /**
     * Opens IBM Notes session; returns null when it fails.
     */
    public static Session connectNotes(Component parent, Settings settings, String password, boolean isDisplayResult) {
        Session session = null;
        try {
            // Any failure while opening jumps to the catch below. A successful session is returned
            // whether or not the result dialog is shown.
            session = LotusHelper.openSessionRetrying(password, settings, true);

            if (isDisplayResult) {
                // show we are verifying
                javax.swing.JOptionPane.showMessageDialog(parent,
                        "Successfully connected to your IBM Notes.",
                        "Verifying",
                        javax.swing.JOptionPane.INFORMATION_MESSAGE
                );
            }
            return session;
        } catch (Throwable t) {
            // handle specific IBM Notes exception immediately
            if ( (t instanceof NotesException) && (Utils.GeneralUtils.getErrorMessage(t)
                    .indexOf("41728") > 0) ) {
                javax.swing.JOptionPane.showMessageDialog(parent,
                        "Can't open IBM Notes session, please click OK and restart this application.",
                        "Warning",
                        javax.swing.JOptionPane.WARNING_MESSAGE
                );
                System.exit(0);
            }
            // session is non-null here only if the failure came after the open succeeded, for
            // example from the success dialog. Its user name is then logged, and errors from that
            // lookup are ignored.
            if (session != null) {
                try {
                    logger.debug("Common Username: " + session.getCommonUserName());
                } catch (NotesException e1) {
                    // do nothing
                }
            }
            String errorText = Utils.GeneralUtils.getErrorMessage(t);

            // Error text carrying this marker is shown as a wrong-password message instead of the
            // raw text; every other error is shown as is.
            if (errorText.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING")) {
                errorText = "IBM Notes ID password you entered is incorrect.";
            }

            javax.swing.JOptionPane.showMessageDialog( parent, errorText, "Verifying", javax.swing.JOptionPane.ERROR_MESSAGE );
            return null;
        }
    }

    /**
     * Fills the combo box with the keys before "|" and keeps the previous selection.
     */
    public static void fillComboBox(String[] comboData, JComboBox jComboBox) {
        int pos;
        // Read before removeAllItems clears the selection, so it can be restored after the refill.
        String value = (String)jComboBox.getSelectedItem();

        jComboBox.removeAllItems();
        for (String item: comboData) {
            // Each entry must contain "|". Only the part before the first one is shown, so
            // "Daily|24" becomes "Daily".
            pos = item.indexOf("|");
            String key = item.substring(0, pos);
            jComboBox.addItem(key);
        }

        // A previous value that is no longer among the keys is not selected, and the box keeps
        // whatever selection the refill left.
        if (value != null) jComboBox.setSelectedItem(value);
    }

    /**
     * Configures Log4J
     */
    public static void configureLogging() {
        // The path is resolved against the process working directory, so log4j.properties must sit
        // in the directory the app was started from.
        File configFile = new File(System.getProperty("user.dir"), "log4j.properties");
        PropertyConfigurator.configure(configFile.getAbsolutePath());
    }
}
