package Forms;

import Syncronization.Settings;

import Utils.GeneralUtils;

import Utils.LicenseUtils;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * The dialog is modal, so it blocks its caller while visible; OK and Buy Now hide it, while Escape
 * and the window-close button dispose it.
 */
public final class AboutDialog extends JDialog {
   
       
    private JPanel contentPanel;
    private JButton okButton;
    private JButton buyButton;
    private JPanel imagePanel;
    private JLabel expiryLabel;
    private JLabel copyrightLabel;
    private JLabel siteLinkLabel;
    private JLabel supportLinkLabel;
    private JLabel licensedUntilLabel;

    /**
     * Source of the trial flag, trial expiry, licence expiry, maximum date and user abbreviation
     * that decide which texts and buttons appear.
     */
    private Settings settings;
    private boolean countdownEnabled;
    /**
     * Stays null unless the licence is a trial and the countdown was requested, so the Buy handler
     * checks for null before stopping it.
     */
    private javax.swing.Timer countdownTimer = null;
    /**
     * Each timer tick decrements it from 5, and the OK button shows the remaining number until it
     * reaches zero.
     */
    volatile private int countdownSeconds = 5;

    /**
     * Static, so the startup lines are logged by the first call from any dialog and skipped on
     * every later call.
     */
    private static boolean versionLogged = false;

    /**
     * Returns the manifest title and version joined by a space; the build number is added only to
     * the log line. For title "X", version "1.2" and build "34" it returns "X 1.2" and logs "X
     * 1.2.34 started."
     */
    public static String getVersionTitle() {
    String build = GeneralUtils.getManifestAttributes().getValue("Implementation-Build");
    String title = GeneralUtils.getManifestAttributes().getValue("Implementation-Title");
    String versionTitle = title + " " + GeneralUtils.getManifestAttributes().getValue("Implementation-Version");

    if (!versionLogged) {
        versionLogged = true;
        logger.info(versionTitle + ((!GeneralUtils.isEmpty(build)) ? "." + build : "") + " started.");
        logger.debug("Platform: " + System.getProperty("os.name") + " (" + System.getProperty("os.version")+ ", " + System.getProperty("os.arch") + 
            "). Java: " + System.getProperty("java.version") + " \"" + System.getProperty("java.vm.name") + "\".");
    }
    return versionTitle;
}

    
    private static Logger logger = Logger.getLogger("mainlogger");

/**
 * Called once: at construction when there is no countdown, or from the timer tick that reaches
 * zero.
 */
private void installCloseHandlers() {
    // Closing is done by the listener's dispose(), while OK and Buy only hide the dialog.
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new java.awt.event.WindowAdapter() {
        public void windowClosing(WindowEvent e) {
            // dispose releases the dialog's window resources, unlike OK and Buy Now, which only
            // call setVisible(false).
            dispose();
        }
    });

    // dispose on ESCAPE
        contentPanel.registerKeyboardAction(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            dispose();
        }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
}

private void setupUi() {
    contentPanel = new JPanel();
    // Two rows: the info panel in row 0 and the button row in row 1.
    contentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    JPanel buttonRowPanel = new JPanel();
    // The spacer in column 0 takes the spare width and pushes the buttons panel in column 2 to the
    // right edge; column 1 stays empty.
    buttonRowPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    contentPanel.add(buttonRowPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null));
    buttonRowPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    buttonRowPanel.add(buttonsPanel, new GridConstraints(0, 2, 1, 1, 0, 3, 3, 3, null, null, null));
    okButton = new JButton();
    okButton.setText("OK");
    // OK sits in column 1 and Buy Now in column 0, so Buy Now appears to the left of OK; both
    // prefer a width of 100.
    buttonsPanel.add(okButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, new Dimension(100, -1), null, null));
    buyButton = new JButton();
    buyButton.setEnabled(true);
    buyButton.setText("Buy Now");
    buttonsPanel.add(buyButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, new Dimension(100, -1), null, null));
    JPanel infoPanel = new JPanel();
    infoPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    contentPanel.add(infoPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    imagePanel = new JPanel();
    // Rows from top: logo, a stretching spacer, the site link, then the support address.
    imagePanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    infoPanel.add(imagePanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JLabel logoLabel = new JLabel();
    logoLabel.setText("");
    logoLabel.setIcon(new ImageIcon(getClass().getResource("/res/inexika.png")));
    imagePanel.add(logoLabel, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    siteLinkLabel = new JLabel();
    siteLinkLabel.setForeground(SystemColor.textHighlight);
    siteLinkLabel.setText("www.product-site.example");
    imagePanel.add(siteLinkLabel, new GridConstraints(2, 0, 1, 1, 0, 0, 0, 1, null, null, null));
    imagePanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    supportLinkLabel = new JLabel();
    supportLinkLabel.setForeground(SystemColor.textHighlight);
    supportLinkLabel.setText("support@product-site.example");
    imagePanel.add(supportLinkLabel, new GridConstraints(3, 0, 1, 1, 0, 0, 0, 1, null, null, null));
    JPanel textPanel = new JPanel();
    textPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    infoPanel.add(textPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    JLabel titleLabel = new JLabel();
    titleLabel.setText("AweSync.Mail");
    Font font = titleLabel.getFont();
    titleLabel.setFont(new Font(font.getName(), font.getStyle(), 20));
    textPanel.add(titleLabel, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    expiryLabel = new JLabel();
    expiryLabel.setText("Registered to or Trial will expire");
    textPanel.add(expiryLabel, new GridConstraints(2, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    copyrightLabel = new JLabel();
    copyrightLabel.setText("Disclaimer");
    textPanel.add(copyrightLabel, new GridConstraints(5, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    textPanel.add(new Spacer(), new GridConstraints(4, 0, 1, 1, 0, 2, 1, 6, new Dimension(-1, 30), null, null));
    textPanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, new Dimension(-1, 10), null, null));
    licensedUntilLabel = new JLabel();
    licensedUntilLabel.setText("Licensed until");
    textPanel.add(licensedUntilLabel, new GridConstraints(3, 0, 1, 1, 0, 0, 0, 0, null, null, null));
}
    
public AboutDialog(Settings newSettings, boolean countDown) {
    try {
    this.settings = newSettings;
    this.countdownEnabled = countDown;

   setupUi();
    this.setContentPane(contentPanel);
    this.setModal(true);
    // Pressing Enter triggers OK, which hides the dialog.
    this.getRootPane().setDefaultButton(okButton);
        this.setIconImages(AppSupport.loadAppIcons());
    okButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            AboutDialog.this.setVisible(false);
        }
    });

        okButton.requestFocus();
    buyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
                // Stopping the countdown here keeps later ticks from changing the OK button and
                // installing close handlers on a dialog that is already hidden.
                if (countdownTimer != null && countdownTimer.isRunning()) {
                    countdownTimer.stop();
                }
                String orderUrl = "http://www.product-site.example/order_mail";
                try {
                    Desktop.getDesktop().browse(new URI(orderUrl));
                } catch (Exception e1) {
                    // Desktop browsing can fail or be unsupported, so the URL is shown for the
                    // user to open by hand.
                    JOptionPane.showMessageDialog(null, "Please open the following URL to buy a key: \n\n" + orderUrl, "Buy Now", JOptionPane.INFORMATION_MESSAGE);
            }
            AboutDialog.this.setVisible(false);
        }
    });

        this.siteLinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.siteLinkLabel.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            try {
                    Desktop.getDesktop().browse(new URI("http://www.product-site.example/"));
            } catch (Exception e1) {
                    logger.warn("Error in lblSiteLink.mouseClicked: " + GeneralUtils.getErrorMessage(e1));
                    JOptionPane.showMessageDialog(null, "Error: " + GeneralUtils.getErrorMessage(e1), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    });
        this.supportLinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.supportLinkLabel.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            try {
                    // The support address is taken from the label text, and the subject is
                    // URL-encoded so its spaces form a valid mailto URI; for version "2.1" the
                    // subject reads "AweSync.Mail issue 2.1.".
                    Desktop.getDesktop().mail(new URI("mailto:" + supportLinkLabel.getText() + "?subject=" + GeneralUtils.urlEncode("AweSync.Mail issue " + GeneralUtils.getManifestAttributes().getValue("Implementation-Version") + ".")));
            } catch (Exception e1) {
                    logger.warn("Error in lblSupportLink.mouseClicked: " + GeneralUtils.getErrorMessage(e1));
                    JOptionPane.showMessageDialog(null, "Error: " + GeneralUtils.getErrorMessage(e1), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    });


     // On the first call within the class, this also writes the startup and platform log lines.
     this.setTitle("About " + getVersionTitle());
        // The year comes from the current clock, so the notice always shows the year the dialog is
        // opened.
        copyrightLabel.setText("Copyright ©" + Calendar.getInstance().get(Calendar.YEAR) + " Example Software.");

        String expiryText = "";
        String licensedUntilText = "";
        boolean showBuyNow = false;
        // Set to false only for a trial with the countdown; the timer then installs the handlers
        // instead.
        boolean installHandlers = true;
        // When this returns true, the trial branch applies and Buy is shown. isTrialExpired then
        // picks between the expired and days-left texts.
        if (settings.isTrial()) {
            showBuyNow = true;
            if (countdownEnabled) {
            installHandlers = false;
            // the dialog cannot be closed until the countdown reaches zero
            countdownTimer = new javax.swing.Timer(1000, new ActionListener() {
                  @Override
                public void actionPerformed(ActionEvent e) {

                      okButton.setEnabled(false);
                    // Starting at 5, the ticks show 4, 3, 2, 1, and the fifth tick, about five
                    // seconds in, reaches 0, restores "OK" and enables it.
                    countdownSeconds--;
                    if (countdownSeconds <= 0) {
                          okButton.setEnabled(true);
                          okButton.setText("OK");
                        countdownTimer.stop();
                            // The timer is stopped first, so no later tick reaches this branch and
                            // the handlers are added once.
                            installCloseHandlers();
                    } else {
                          okButton.setText(Integer.toString(countdownSeconds));
                    }
                }
            });
            // Without this, JDialog's default close operation would hide the window from its close
            // button during the countdown.
            this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            countdownTimer.start();
            }
            if (settings.isTrialExpired()) {
                expiryText = "Trial period expired...";
            } else {
                // The number of remaining days comes from TrialCalculator and is shown as
                // computed.
                expiryText = "Trial period will expire in " + LicenseUtils.TrialCalculator.getTrialDaysLeft(settings) + " days.";
            }
        } else {
            Date expiryDate = settings.getLicenseExpiry();
            Date startDate = GeneralUtils.getStartOfDay();
            // A missing expiry date, or one at or after settings.maxDate, counts as a non-expiring
            // licence: no Buy Now and no end date.
            if ((expiryDate == null) || (expiryDate.getTime() >= settings.maxDate.getTime())) {
                expiryText = "Registered to: " + settings.getUserAbbr();
            } else {
                showBuyNow = true;
                // The comparison uses the start of today, so a key whose expiry falls today is
                // still shown as valid together with its end date.
                if (expiryDate.getTime() >= startDate.getTime()) {
                    expiryText = "Registered to: " + settings.getUserAbbr();
                    licensedUntilText = "until " + GeneralUtils.formatDateShort(expiryDate);
                } else {
                    expiryText = "Product key expired.";
                }
            }

        }
        // Buy Now is visible for every trial and for every dated licence, whether it is still
        // valid or already expired.
        buyButton.setVisible(showBuyNow);
        expiryLabel.setText(expiryText);
        licensedUntilLabel.setText(licensedUntilText);

        if (installHandlers) {
            installCloseHandlers();
        }

        // A failure to read the logo resource is logged with its stack trace and does not stop the
        // constructor.
        try {
                BufferedImage image = ImageIO.read(AboutDialog.class.getResource("/res/inexika.png"));
                this.imagePanel.imageUpdate(image, 0, 0, 0, 30, 30);
                } catch (IOException e) {
                logger.error(GeneralUtils.getErrorMessage(e), e);
                }


        
        } catch (Throwable e) {
        // Any error or exception from the steps above is caught here and logged with its message
        // only, so the constructor returns normally and the remaining setup steps are skipped.
        logger.warn("Error in AboutForm.ctr: " + GeneralUtils.getErrorMessage(e));
    }
}
}
