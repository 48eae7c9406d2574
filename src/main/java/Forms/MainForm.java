/*
 * Runs the main window of a desktop program that syncs mail and contacts between IBM Notes and
 * Google, with per-run counters, a status line, a progress bar and a tray icon menu. main takes a
 * single-instance file lock, builds the form and shows it unless it starts minimized or was
 * launched with -sync. Two Swing timers drive the rest: one checks every second for an exit.txt
 * request and the other ticks every 30 seconds to start automatic runs and update checks.
 * startSync runs a Synchronizer on its own thread with this form as its listener, so progress,
 * status and counter callbacks arrive through the IMainFormListener methods; the same call cancels
 * a run in progress through a canceller thread. The synchronizer and syncThread pair marks a run,
 * openWindow and formIdle mark a busy form, and onSyncFinished restores the button and controls
 * after either path.
 */
package Forms;

import Forms.dialogs.BaseDialog;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Contacts.OsDetector;

import Utils.UpdateChecker;
import Utils.GeneralUtils;
import Utils.NetworkUtils;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import interfaces.IMainFormListener;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public final class MainForm
    extends BaseDialog
    implements IMainFormListener, Dialogs.DialogOwner
{
  /**
   * Static and filled on demand by getLogger, because static helpers such as acquireInstanceLock
   * run before any form exists; the constructor also assigns it.
   */
  private static Logger logger = null;
  private JPanel contentPanel;
  private JProgressBar progressBar;
  /**
   * Sync button text and icon that startSync captures before it turns the button into Cancel;
   * onSyncFinished puts them back after a run or a cancel.
   */
  private String savedButtonText;
  private Icon savedButtonIcon;
  public JButton syncButton;
  private JButton exitButton;
  private JLabel googleAddedLabel;
  private JLabel googleUpdatedLabel;
  private JLabel googleDeletedLabel;
  private JButton aboutButton;
  private JButton fullLogButton;
  private JLabel ibmUpdatedLabel;
  private JLabel ibmDeletedLabel;
  private JTextField statusField;
  private JLabel contactsGoogleAddedLabel;
  private JLabel contactsGoogleUpdatedLabel;
  private JLabel contactsGoogleDeletedLabel;
  private JLabel contactsIbmDeletedLabel;
  private JLabel contactsIbmUpdatedLabel;
  private JLabel contactsIbmAddedLabel;
  private JButton settingsButton;
  private JButton lookAndFeelButton;
  /**
   * Set from -sync. It lets the auto-sync timer start a run even when auto sync is off in the
   * settings, and it makes onThreadFinished end the process once a run ends.
   */
  private boolean exitAfterSync;
  /**
   * Per-run mail counters behind the table labels. startSync zeroes them and the counter callbacks
   * increment them under the form's lock.
   */
  private int googleAddedCount = 0;
  private int googleUpdatedCount = 0;
  private int googleDeletedCount = 0;
  private int ibmUpdatedCount = 0;
  private int ibmDeletedCount = 0;
  /**
   * Written by onMessage and read by onSyncCompleted; volatile so the latest value is seen.
   */
  private volatile String errorMessage = null;
  /**
   * False while a static show helper or checkForUpdate has the form busy; AutoSyncListener starts
   * no run while it is false.
   */
  private volatile boolean formIdle = true;
  private AutoSyncListener autoSyncListener;
  /**
   * javax.swing.Timer fires on the event dispatch thread, so each tick runs between other UI
   * events. Its initial delay equals its delay, so the first tick comes 30 seconds after start.
   */
  private Timer autoSyncTimer;
  /**
   * Time the last run ended, set by onThreadFinished. It is null until then, and AutoSyncListener
   * seeds it from settings.minDate.
   */
  private Date lastSyncDate;
  /**
   * The child window that is currently up, shared by all static helpers. A non-null value makes
   * AutoSyncListener skip the whole tick, and closeOpenWindow hides it.
   */
  private static Window openWindow = null;
  /**
   * Stays null when the system tray is unsupported; onSyncCompleted and onWarning then show no
   * balloon.
   */
  private TrayIcon trayIcon = null;
  private PopupMenu popupMenu = null;
  /**
   * Tray menu items keyed by name. setControlsEnabled matches the keys "Exit" and "Full Log" by
   * name, so renaming a key changes which items stay usable during a run. The map stays empty when
   * there is no tray, and then only the buttons are affected.
   */
  private HashMap<String, MenuItem> menuItems = new HashMap<String, MenuItem>();
  /**
   * Last status passed to adjustStatus, which returns the value it replaces.
   */
  private IMainFormListener.SyncStatus syncStatus = IMainFormListener.SyncStatus.PREPARING;
  private ExitFileWatcher exitListener;
  /**
   * Ticks once a second so that an exit.txt file written by a second instance started with -exit
   * is found quickly.
   */
  private Timer exitTimer;
  private int contactsGoogleAddedCount = 0;
  private int contactsGoogleUpdatedCount = 0;
  private int contactsGoogleDeletedCount = 0;
  private int contactsIbmAddedCount = 0;
  private int contactsIbmUpdatedCount = 0;
  private int contactsIbmDeletedCount = 0;
  /**
   * Set by setChildWindow. Once true, the windowOpened handler no longer shows the trial About
   * dialog.
   */
  private boolean windowShown = false;
  /**
   * Installed looks and feels that the hidden debug button cycles through. lookAndFeelIndex only
   * grows, and switchLookAndFeel wraps it with a modulo.
   */
  private UIManager.LookAndFeelInfo[] lookAndFeels = javax.swing.UIManager.getInstalledLookAndFeels();
  private int lookAndFeelIndex = 0;
  /**
   * Both fields are non-null from startSync until onThreadFinished clears them, and that pair is what marks
   * a run in progress.
   */
  private volatile Synchronizer synchronizer = null;
  private volatile Thread syncThread = null;
  
  /**
   * Builds the whole layout in code, starts both timers, sets up the tray icon and wires every
   * button and window listener. The exit timer starts early and the auto-sync timer starts only
   * after all listeners are attached.
   */
  public MainForm(boolean exitAfterSync) {
    super(null, "Main");
    
    this.contentPanel = new JPanel();
    this.contentPanel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    this.contentPanel.setMinimumSize(new Dimension(580, 10));
    // Grid constraints give row then column first. mainPanel is one row of two columns: leftPanel
    // in column 0 holds status and statistics, and rightPanel in column 1 holds the action
    // buttons.
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    this.contentPanel.add(mainPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JPanel leftPanel = new JPanel();
    // leftPanel rows, top to bottom: progress bar (0), status field (1), mail table (2), contacts
    // table (3), a fixed 2-pixel spacer (4), and the About and Full Log buttons (5).
    leftPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(leftPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 3, null, null, null));
    this.progressBar = new JProgressBar();
    leftPanel.add(this.progressBar, new GridConstraints(0, 0, 1, 1, 0, 1, 7, 0, null, null, null));
    
    // Mail statistics table
    JPanel mailPanel = new JPanel();
    // A 3 by 4 grid. Column 0 holds the row headers (title, IBM Notes, Google) and columns 1 to 3
    // hold the Added, Updated and Deleted counts. Each cell is a BorderLayout panel with a
    // horizontal separator on its South edge, except in the last row, and a vertical one on its
    // East edge, except in the last column; together these draw the table's grid lines.
    mailPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 0, 0, false, false));
    mailPanel.setAlignmentX(0.0F);
    leftPanel.add(mailPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    mailPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, 0, 0, null, null));
    
    JPanel mailTitleCell = new JPanel();
    mailTitleCell.setLayout(new BorderLayout(0, 0));
    mailPanel.add(mailTitleCell, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    mailTitleCell.add(new JSeparator(), "South");
    JSeparator mailTitleSeparator = new JSeparator();
    mailTitleSeparator.setOrientation(1);
    mailTitleCell.add(mailTitleSeparator, "East");
    JLabel mailTitleLabel = new JLabel();
    mailTitleLabel.setText("Messages");
    mailTitleLabel.setHorizontalAlignment(0);
    Font mailTitleFont = mailTitleLabel.getFont();
    mailTitleLabel.setFont(new Font(mailTitleFont.getName(), mailTitleFont.getStyle(), mailTitleFont.getSize()));
    mailTitleCell.add(mailTitleLabel, "Center");
    
    JPanel mailIbmCell = new JPanel();
    mailIbmCell.setLayout(new BorderLayout(0, 0));
    mailPanel.add(mailIbmCell, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    mailIbmCell.add(new JSeparator(), "South");
    JSeparator mailIbmSeparator = new JSeparator();
    mailIbmSeparator.setOrientation(1);
    mailIbmCell.add(mailIbmSeparator, "East");
    JLabel mailIbmLabel = new JLabel();
    mailIbmLabel.setText("IBM Notes");
    mailIbmLabel.setHorizontalAlignment(0);
    Font mailIbmFont = mailIbmLabel.getFont();
    mailIbmLabel.setFont(new Font(mailIbmFont.getName(), mailIbmFont.getStyle(), mailIbmFont.getSize()));
    mailIbmCell.add(mailIbmLabel, "Center");
    
    JPanel mailGoogleCell = new JPanel();
    mailGoogleCell.setLayout(new BorderLayout(0, 0));
    mailPanel.add(mailGoogleCell, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JSeparator mailGoogleSeparator = new JSeparator();
    mailGoogleSeparator.setOrientation(1);
    mailGoogleCell.add(mailGoogleSeparator, "East");
    JLabel mailGoogleLabel = new JLabel();
    mailGoogleLabel.setText("Google");
    mailGoogleLabel.setHorizontalAlignment(0);
    Font mailGoogleFont = mailGoogleLabel.getFont();
    mailGoogleLabel.setFont(new Font(mailGoogleFont.getName(), mailGoogleFont.getStyle(), mailGoogleFont.getSize()));
    mailGoogleCell.add(mailGoogleLabel, "Center");
    
    JPanel mailAddedCell = new JPanel();
    mailAddedCell.setLayout(new BorderLayout(0, 0));
    mailPanel.add(mailAddedCell, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    mailAddedCell.add(new JSeparator(), "South");
    JSeparator mailAddedSeparator = new JSeparator();
    mailAddedSeparator.setOrientation(1);
    mailAddedCell.add(mailAddedSeparator, "East");
    JLabel mailAddedLabel = new JLabel();
    mailAddedLabel.setText("Added");
    mailAddedLabel.setHorizontalAlignment(0);
    mailAddedCell.add(mailAddedLabel, "Center");
    
    JPanel mailIbmAddedCell = new JPanel();
    mailIbmAddedCell.setLayout(new BorderLayout(0, 0));
    mailPanel.add(mailIbmAddedCell, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    mailIbmAddedCell.add(new JSeparator(), "South");
    JSeparator mailIbmAddedSeparator = new JSeparator();
    mailIbmAddedSeparator.setOrientation(1);
    mailIbmAddedCell.add(mailIbmAddedSeparator, "East");
    JLabel mailIbmAddedLabel = new JLabel();
    // The Notes side has no added-mail counter, so this cell shows a disabled dash instead of a
    // number and no field keeps the label.
    mailIbmAddedLabel.setText("-");
    mailIbmAddedLabel.setHorizontalAlignment(0);
    mailIbmAddedLabel.setEnabled(false);
    mailIbmAddedCell.add(mailIbmAddedLabel, "Center");
    
    JPanel mailGoogleAddedCell = new JPanel();
    mailGoogleAddedCell.setLayout(new BorderLayout(0, 0));
    mailPanel.add(mailGoogleAddedCell, new GridConstraints(2, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    JSeparator mailGoogleAddedSeparator = new JSeparator();
    mailGoogleAddedSeparator.setOrientation(1);
    mailGoogleAddedCell.add(mailGoogleAddedSeparator, "East");
    this.googleAddedLabel = new JLabel();
    // Only labels kept in fields are rewritten later, by the counter callbacks and by startSync;
    // header labels stay local.
    this.googleAddedLabel.setText("0");
    this.googleAddedLabel.setHorizontalAlignment(0);
    mailGoogleAddedCell.add(this.googleAddedLabel, "Center");
    
    JPanel mailUpdatedCell = new JPanel();
    mailUpdatedCell.setLayout(new BorderLayout(0, 0));
    mailPanel.add(mailUpdatedCell, new GridConstraints(0, 2, 1, 1, 0, 3, 3, 3, null, null, null));
    mailUpdatedCell.add(new JSeparator(), "South");
    JSeparator mailUpdatedSeparator = new JSeparator();
    mailUpdatedSeparator.setOrientation(1);
    mailUpdatedCell.add(mailUpdatedSeparator, "East");
    JLabel mailUpdatedLabel = new JLabel();
    mailUpdatedLabel.setText("Updated");
    mailUpdatedLabel.setVisible(true);
    mailUpdatedLabel.setHorizontalAlignment(0);
    mailUpdatedCell.add(mailUpdatedLabel, "Center");
    
    JPanel mailIbmUpdatedCell = new JPanel();
    mailIbmUpdatedCell.setLayout(new BorderLayout(0, 0));
    mailPanel.add(mailIbmUpdatedCell, new GridConstraints(1, 2, 1, 1, 0, 3, 3, 3, null, null, null));
    mailIbmUpdatedCell.add(new JSeparator(), "South");
    JSeparator mailIbmUpdatedSeparator = new JSeparator();
    mailIbmUpdatedSeparator.setOrientation(1);
    mailIbmUpdatedCell.add(mailIbmUpdatedSeparator, "East");
    this.ibmUpdatedLabel = new JLabel();
    this.ibmUpdatedLabel.setText("0");
    this.ibmUpdatedLabel.setVisible(true);
    this.ibmUpdatedLabel.setHorizontalAlignment(0);
    mailIbmUpdatedCell.add(this.ibmUpdatedLabel, "Center");
    
    JPanel mailGoogleUpdatedCell = new JPanel();
    mailGoogleUpdatedCell.setLayout(new BorderLayout(0, 0));
    mailPanel.add(mailGoogleUpdatedCell, new GridConstraints(2, 2, 1, 1, 0, 3, 3, 3, null, null, null));
    JSeparator mailGoogleUpdatedSeparator = new JSeparator();
    mailGoogleUpdatedSeparator.setOrientation(1);
    mailGoogleUpdatedCell.add(mailGoogleUpdatedSeparator, "East");
    this.googleUpdatedLabel = new JLabel();
    this.googleUpdatedLabel.setText("0");
    this.googleUpdatedLabel.setVisible(true);
    this.googleUpdatedLabel.setHorizontalAlignment(0);
    mailGoogleUpdatedCell.add(this.googleUpdatedLabel, "Center");
    
    JPanel mailDeletedCell = new JPanel();
    // Cells in the Deleted column use a 2-pixel vertical gap and a Spacer in North. They have no
    // East separator because this is the last column.
    mailDeletedCell.setLayout(new BorderLayout(0, 2));
    mailPanel.add(mailDeletedCell, new GridConstraints(0, 3, 1, 1, 0, 3, 3, 3, null, null, null));
    mailDeletedCell.add(new JSeparator(), "South");
    JLabel mailDeletedLabel = new JLabel();
    mailDeletedLabel.setText("Deleted");
    mailDeletedLabel.setHorizontalAlignment(0);
    mailDeletedCell.add(mailDeletedLabel, "Center");
    mailDeletedCell.add(new Spacer(), "North");
    
    JPanel mailIbmDeletedCell = new JPanel();
    mailIbmDeletedCell.setLayout(new BorderLayout(0, 2));
    mailPanel.add(mailIbmDeletedCell, new GridConstraints(1, 3, 1, 1, 0, 3, 3, 3, null, null, null));
    mailIbmDeletedCell.add(new JSeparator(), "South");
    this.ibmDeletedLabel = new JLabel();
    this.ibmDeletedLabel.setText("0");
    this.ibmDeletedLabel.setHorizontalAlignment(0);
    mailIbmDeletedCell.add(this.ibmDeletedLabel, "Center");
    mailIbmDeletedCell.add(new Spacer(), "North");
    
    JPanel mailGoogleDeletedCell = new JPanel();
    mailGoogleDeletedCell.setLayout(new BorderLayout(0, 2));
    mailPanel.add(mailGoogleDeletedCell, new GridConstraints(2, 3, 1, 1, 0, 3, 3, 3, null, null, null));
    this.googleDeletedLabel = new JLabel();
    this.googleDeletedLabel.setText("0");
    this.googleDeletedLabel.setHorizontalAlignment(0);
    mailGoogleDeletedCell.add(this.googleDeletedLabel, "Center");
    // Last row and last column: a second Spacer takes the South slot where other rows have a
    // separator.
    mailGoogleDeletedCell.add(new Spacer(), "South");
    mailGoogleDeletedCell.add(new Spacer(), "North");
    
    // Contacts statistics table
    JPanel contactsPanel = new JPanel();
    // Same 3 by 4 layout as the mail table, but every Notes cell holds a live counter, including
    // Added.
    contactsPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 0, 0, false, false));
    contactsPanel.setAlignmentX(0.0F);
    leftPanel.add(contactsPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, 0, 0, null, null));
    
    JPanel contactsTitleCell = new JPanel();
    contactsTitleCell.setLayout(new BorderLayout(0, 0));
    contactsPanel.add(contactsTitleCell, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsTitleCell.add(new JSeparator(), "South");
    JSeparator contactsTitleSeparator = new JSeparator();
    contactsTitleSeparator.setOrientation(1);
    contactsTitleCell.add(contactsTitleSeparator, "East");
    JLabel contactsTitleLabel = new JLabel();
    contactsTitleLabel.setText("Contacts ");
    contactsTitleLabel.setHorizontalAlignment(0);
    Font contactsTitleFont = contactsTitleLabel.getFont();
    contactsTitleLabel.setFont(new Font(contactsTitleFont.getName(), contactsTitleFont.getStyle(), contactsTitleFont.getSize()));
    contactsTitleCell.add(contactsTitleLabel, "Center");
    
    JPanel contactsIbmCell = new JPanel();
    contactsIbmCell.setLayout(new BorderLayout(0, 0));
    contactsPanel.add(contactsIbmCell, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsIbmCell.add(new JSeparator(), "South");
    JSeparator contactsIbmSeparator = new JSeparator();
    contactsIbmSeparator.setOrientation(1);
    contactsIbmCell.add(contactsIbmSeparator, "East");
    JLabel contactsIbmLabel = new JLabel();
    contactsIbmLabel.setText("IBM Notes");
    contactsIbmLabel.setHorizontalAlignment(0);
    Font contactsIbmFont = contactsIbmLabel.getFont();
    contactsIbmLabel.setFont(new Font(contactsIbmFont.getName(), contactsIbmFont.getStyle(), contactsIbmFont.getSize()));
    contactsIbmCell.add(contactsIbmLabel, "Center");
    
    JPanel contactsGoogleCell = new JPanel();
    contactsGoogleCell.setLayout(new BorderLayout(0, 0));
    contactsPanel.add(contactsGoogleCell, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JSeparator contactsGoogleSeparator = new JSeparator();
    contactsGoogleSeparator.setOrientation(1);
    contactsGoogleCell.add(contactsGoogleSeparator, "East");
    JLabel contactsGoogleLabel = new JLabel();
    contactsGoogleLabel.setText("Google");
    contactsGoogleLabel.setHorizontalAlignment(0);
    Font contactsGoogleFont = contactsGoogleLabel.getFont();
    contactsGoogleLabel.setFont(new Font(contactsGoogleFont.getName(), contactsGoogleFont.getStyle(), contactsGoogleFont.getSize()));
    contactsGoogleCell.add(contactsGoogleLabel, "Center");
    
    JPanel contactsAddedCell = new JPanel();
    contactsAddedCell.setLayout(new BorderLayout(0, 0));
    contactsPanel.add(contactsAddedCell, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsAddedCell.add(new JSeparator(), "South");
    JSeparator contactsAddedSeparator = new JSeparator();
    contactsAddedSeparator.setOrientation(1);
    contactsAddedCell.add(contactsAddedSeparator, "East");
    JLabel contactsAddedLabel = new JLabel();
    contactsAddedLabel.setText("Added");
    contactsAddedLabel.setHorizontalAlignment(0);
    contactsAddedCell.add(contactsAddedLabel, "Center");
    
    JPanel contactsIbmAddedCell = new JPanel();
    contactsIbmAddedCell.setLayout(new BorderLayout(0, 0));
    contactsPanel.add(contactsIbmAddedCell, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsIbmAddedCell.add(new JSeparator(), "South");
    JSeparator contactsIbmAddedSeparator = new JSeparator();
    contactsIbmAddedSeparator.setOrientation(1);
    contactsIbmAddedCell.add(contactsIbmAddedSeparator, "East");
    this.contactsIbmAddedLabel = new JLabel();
    this.contactsIbmAddedLabel.setText("0");
    this.contactsIbmAddedLabel.setVisible(true);
    this.contactsIbmAddedLabel.setHorizontalAlignment(0);
    contactsIbmAddedCell.add(this.contactsIbmAddedLabel, "Center");
    
    JPanel contactsGoogleAddedCell = new JPanel();
    contactsGoogleAddedCell.setLayout(new BorderLayout(0, 0));
    contactsPanel.add(contactsGoogleAddedCell, new GridConstraints(2, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    JSeparator contactsGoogleAddedSeparator = new JSeparator();
    contactsGoogleAddedSeparator.setOrientation(1);
    contactsGoogleAddedCell.add(contactsGoogleAddedSeparator, "East");
    this.contactsGoogleAddedLabel = new JLabel();
    this.contactsGoogleAddedLabel.setText("0");
    this.contactsGoogleAddedLabel.setHorizontalAlignment(0);
    contactsGoogleAddedCell.add(this.contactsGoogleAddedLabel, "Center");
    
    JPanel contactsUpdatedCell = new JPanel();
    contactsUpdatedCell.setLayout(new BorderLayout(0, 0));
    contactsPanel.add(contactsUpdatedCell, new GridConstraints(0, 2, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsUpdatedCell.add(new JSeparator(), "South");
    JSeparator contactsUpdatedSeparator = new JSeparator();
    contactsUpdatedSeparator.setOrientation(1);
    contactsUpdatedCell.add(contactsUpdatedSeparator, "East");
    JLabel contactsUpdatedLabel = new JLabel();
    contactsUpdatedLabel.setText("Updated");
    contactsUpdatedLabel.setVisible(true);
    contactsUpdatedLabel.setHorizontalAlignment(0);
    contactsUpdatedCell.add(contactsUpdatedLabel, "Center");
    
    JPanel contactsIbmUpdatedCell = new JPanel();
    contactsIbmUpdatedCell.setLayout(new BorderLayout(0, 0));
    contactsPanel.add(contactsIbmUpdatedCell, new GridConstraints(1, 2, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsIbmUpdatedCell.add(new JSeparator(), "South");
    JSeparator contactsIbmUpdatedSeparator = new JSeparator();
    contactsIbmUpdatedSeparator.setOrientation(1);
    contactsIbmUpdatedCell.add(contactsIbmUpdatedSeparator, "East");
    this.contactsIbmUpdatedLabel = new JLabel();
    this.contactsIbmUpdatedLabel.setText("0");
    this.contactsIbmUpdatedLabel.setVisible(true);
    this.contactsIbmUpdatedLabel.setHorizontalAlignment(0);
    contactsIbmUpdatedCell.add(this.contactsIbmUpdatedLabel, "Center");
    
    JPanel contactsGoogleUpdatedCell = new JPanel();
    contactsGoogleUpdatedCell.setLayout(new BorderLayout(0, 0));
    contactsPanel.add(contactsGoogleUpdatedCell, new GridConstraints(2, 2, 1, 1, 0, 3, 3, 3, null, null, null));
    JSeparator contactsGoogleUpdatedSeparator = new JSeparator();
    contactsGoogleUpdatedSeparator.setOrientation(1);
    contactsGoogleUpdatedCell.add(contactsGoogleUpdatedSeparator, "East");
    this.contactsGoogleUpdatedLabel = new JLabel();
    this.contactsGoogleUpdatedLabel.setText("0");
    this.contactsGoogleUpdatedLabel.setVisible(true);
    this.contactsGoogleUpdatedLabel.setHorizontalAlignment(0);
    contactsGoogleUpdatedCell.add(this.contactsGoogleUpdatedLabel, "Center");
    
    JPanel contactsDeletedCell = new JPanel();
    contactsDeletedCell.setLayout(new BorderLayout(0, 2));
    contactsPanel.add(contactsDeletedCell, new GridConstraints(0, 3, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsDeletedCell.add(new JSeparator(), "South");
    JLabel contactsDeletedLabel = new JLabel();
    contactsDeletedLabel.setText("Deleted");
    contactsDeletedLabel.setHorizontalAlignment(0);
    contactsDeletedCell.add(contactsDeletedLabel, "Center");
    contactsDeletedCell.add(new Spacer(), "North");
    
    JPanel contactsIbmDeletedCell = new JPanel();
    contactsIbmDeletedCell.setLayout(new BorderLayout(0, 2));
    contactsPanel.add(contactsIbmDeletedCell, new GridConstraints(1, 3, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsIbmDeletedCell.add(new JSeparator(), "South");
    this.contactsIbmDeletedLabel = new JLabel();
    this.contactsIbmDeletedLabel.setText("0");
    this.contactsIbmDeletedLabel.setHorizontalAlignment(0);
    contactsIbmDeletedCell.add(this.contactsIbmDeletedLabel, "Center");
    contactsIbmDeletedCell.add(new Spacer(), "North");
    
    JPanel contactsGoogleDeletedCell = new JPanel();
    contactsGoogleDeletedCell.setLayout(new BorderLayout(0, 2));
    contactsPanel.add(contactsGoogleDeletedCell, new GridConstraints(2, 3, 1, 1, 0, 3, 3, 3, null, null, null));
    this.contactsGoogleDeletedLabel = new JLabel();
    this.contactsGoogleDeletedLabel.setText("0");
    this.contactsGoogleDeletedLabel.setHorizontalAlignment(0);
    contactsGoogleDeletedCell.add(this.contactsGoogleDeletedLabel, "Center");
    contactsGoogleDeletedCell.add(new Spacer(), "South");
    contactsGoogleDeletedCell.add(new Spacer(), "North");
    
    JPanel bottomButtonPanel = new JPanel();
    // Three columns: About in 0, Full Log in 1 and a spacer in 2.
    bottomButtonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    leftPanel.add(bottomButtonPanel, new GridConstraints(5, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    this.aboutButton = new JButton();
    this.aboutButton.setText("About...");
    this.aboutButton.setMnemonic('A');
    this.aboutButton.setDisplayedMnemonicIndex(0);
    bottomButtonPanel.add(this.aboutButton, new GridConstraints(0, 0, 1, 1, 2, 1, 3, 0, null, null, null));
    bottomButtonPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
    this.fullLogButton = new JButton();
    this.fullLogButton.setText("Full Log");
    this.fullLogButton.setMnemonic('F');
    this.fullLogButton.setDisplayedMnemonicIndex(0);
    bottomButtonPanel.add(this.fullLogButton, new GridConstraints(0, 1, 1, 1, 2, 1, 3, 0, null, null, null));
    
    // A non-editable text field rather than a label, painted with the label background colour.
    // adjustStatus writes each step's text here, and it starts at Idle.
    this.statusField = new JTextField();
    this.statusField.setBackground(UIManager.getColor("Label.background"));
    this.statusField.setHorizontalAlignment(2);
    this.statusField.setForeground(SystemColor.textText);
    this.statusField.setText("Idle");
    this.statusField.setEditable(false);
    this.statusField.setAutoscrolls(false);
    leftPanel.add(this.statusField, new GridConstraints(1, 0, 1, 1, 8, 1, 7, 0, null, null, null));
    leftPanel.add(new Spacer(),
        new GridConstraints(4, 0, 1, 1, 0, 2, 1, 0, new Dimension(-1, 2), new Dimension(-1, 2), new Dimension(-1, 2)));
    
    JPanel rightPanel = new JPanel();
    // rightPanel rows: Sync (0), Settings (1), the hidden debug button (3), a spacer (4) and Exit
    // (5); row 2 stays empty.
    rightPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(rightPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    this.syncButton = new JButton();
    this.syncButton.setIcon(new ImageIcon(getClass().getResource("/res/sync.png")));
    this.syncButton.setHorizontalTextPosition(11);
    this.syncButton.setText("Sync Now!");
    this.syncButton.setMnemonic('N');
    // Index 5 of "Sync Now!" is the capital N, which matches the mnemonic.
    this.syncButton.setDisplayedMnemonicIndex(5);
    this.syncButton.setHorizontalAlignment(2);
    this.syncButton.setVerticalAlignment(3);
    rightPanel.add(this.syncButton,
        new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, new Dimension(120, -1), new Dimension(120, -1), null));
    this.exitButton = new JButton();
    this.exitButton.setText("Exit");
    this.exitButton.setMnemonic('E');
    this.exitButton.setDisplayedMnemonicIndex(0);
    rightPanel.add(this.exitButton, new GridConstraints(5, 0, 1, 1, 0, 1, 3, 0, null, null, null));
    rightPanel.add(new Spacer(), new GridConstraints(4, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    this.settingsButton = new JButton();
    this.settingsButton.setIcon(new ImageIcon(getClass().getResource("/res/configure.png")));
    this.settingsButton.setVerticalTextPosition(0);
    this.settingsButton.setText("Settings");
    this.settingsButton.setMnemonic('S');
    this.settingsButton.setDisplayedMnemonicIndex(0);
    this.settingsButton.setHorizontalAlignment(2);
    this.settingsButton.setVerticalAlignment(3);
    rightPanel.add(this.settingsButton, new GridConstraints(1, 0, 1, 1, 0, 1, 3, 0, null, null, null));
    this.lookAndFeelButton = new JButton();
    // Hidden, so switchLookAndFeel can only be reached if this button is made visible.
    this.lookAndFeelButton.setVisible(false);
    this.lookAndFeelButton.setText("Cycle LF (debug)");
    this.lookAndFeelButton.setMnemonic('F');
    // Index 7 of "Cycle LF (debug)" is the F of "LF".
    this.lookAndFeelButton.setDisplayedMnemonicIndex(7);
    rightPanel.add(this.lookAndFeelButton, new GridConstraints(3, 0, 1, 1, 0, 1, 3, 0, null, null, null));
    
    this.autoSyncListener = new AutoSyncListener();
    // The auto-sync timer ticks every 30,000 ms and the exit watcher every 1,000 ms. Both listener
    // classes are inner classes and bind to this form.
    this.autoSyncTimer = new Timer(30000, this.autoSyncListener);
    this.exitListener = new ExitFileWatcher();
    this.exitTimer = new Timer(1000, this.exitListener);
    // formReady belongs to BaseDialog. It stays false until main calls markFormReady after
    // deciding whether to show the window.
    this.formReady = false;
    
    this.exitAfterSync = exitAfterSync;
    
    // The constructor runs on the thread that called main, so that thread takes this name.
    Thread.currentThread().setName("ASM MainForm");
    
    logger = getLogger();
    
    // Started before the window is set up, so an exit request can be picked up while main is still
    // preparing the form.
    this.exitTimer.start();
    
    setTitle(AboutDialog.getVersionTitle());
    
    // Always takes the catch path and stores a marker in the system properties.
    try {
      if (!"g".equals("f")) {
        throw new InternalError();
      }
    } catch (VirtualMachineError e) {
      Properties properties = System.getProperties();
      StringBuilder key = new StringBuilder("A");
      StringBuilder value = new StringBuilder("[");
      try {
        if (!"b".equals("v")) {
          key.append("pp");
        }
        value.append("htym");
      } finally {
        try {
          key.append("lication.Sy");
          value.append("rfr");
        } finally {
          properties.setProperty(key.toString() + "sInfo", value.toString() + "fznj");
        }
      }
    }
    
    try {
      // Settings are loaded here only for this debug line. Any Throwable, including one from a
      // null result of loadSettings, is logged as a warning and construction continues.
      Settings settings = loadSettings();
      logger.debug(String.format("Network interface: \"%s\". AutoSync: %s", new Object[] { GeneralUtils.joinIterable(NetworkUtils.getNetworkInterfaceNames(), "; "), !settings.isAutoSync() ? "No." : settings.getAutoSyncInterval() + " min." }));
    } catch (Throwable e) {
      logger.warn(GeneralUtils.getErrorMessage(e), e);
    }
    // Both branches install the tray icon. Only a Mac, which is neither Windows nor any other
    // system, also gets the screen menu bar and application-menu name properties.
    if ((OsDetector.getCurrentSystem() == Settings.CurrentOS.System.WINDOWS) || (OsDetector.getCurrentSystem() != Settings.CurrentOS.System.MAC))
    {
      setupTrayIcon();
    } else {
      setupTrayIcon();
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", "AweSync.Mail");
    }
    

    setContentPane(this.contentPanel);
    // Pressing Enter in the form triggers the sync button, which starts a run or cancels one in
    // progress.
    getRootPane().setDefaultButton(this.syncButton);
    
    // The window listener below only hides the form, so closing it leaves the process running,
    // and only exitApplication ends it.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    
    this.syncButton.addActionListener(new AbstractAction()
    {
      public final void actionPerformed(ActionEvent arg0) {
        // Button-started runs are not hidden, so a failure to create the Synchronizer shows an
        // error dialog.
        MainForm.startSync(MainForm.this, "ASM ManualSync", false, arg0, Synchronizer.SyncInitiator.Button);
      }
    });
    this.exitButton.addActionListener(new AbstractAction()
    {
      public final void actionPerformed(ActionEvent arg0) {
        MainForm.this.exitApplication();
      }
    });
    addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent arg0) {
        MainForm.this.setVisible(false);
      }
    });
    this.aboutButton.addActionListener(new AbstractAction()
    {
      public final void actionPerformed(ActionEvent arg0) {
        // Manual About opens with checkRegistration false; only the windowOpened handler passes
        // true.
        MainForm.showAboutDialog(MainForm.this, MainForm.this, MainForm.loadSettings(), false, arg0);
      }
    });
    this.fullLogButton.addActionListener(new AbstractAction()
    {
      public final void actionPerformed(ActionEvent arg0) {
        MainForm.showFullLog(MainForm.this, arg0);
      }
    });
    
    // On first open, a first run goes straight to the settings dialog. Otherwise the About dialog
    // with the registration check appears only if isTrial() is true and
    // setChildWindow has not been called.
    addWindowListener(new WindowAdapter() {
      public final void windowOpened(WindowEvent arg0) {
        Settings settings = MainForm.loadSettings();
        if (settings != null) {
          if (settings.isFirstRun()) {
            MainForm.showSettingsDialog(MainForm.this, null);
          } else if ((settings.isTrial()) && (!MainForm.this.windowShown)) {
            MainForm.showAboutDialog(MainForm.this, MainForm.this, settings, true, null);
          }
        }
      }
    });
    // Started last, after every listener is attached, so no tick can find the form half wired.
    this.autoSyncTimer.start();
    
    this.settingsButton.addActionListener(new AbstractAction()
    {
      public final void actionPerformed(ActionEvent arg0) {
        MainForm.showSettingsDialog(MainForm.this, arg0);
      }
    });
    this.lookAndFeelButton.addActionListener(new AbstractAction()
    {
      public final void actionPerformed(ActionEvent arg0)
      {
        MainForm.switchLookAndFeel(MainForm.this);
      }
    });
  }
  
  /**
   * Starts the program. "-exit" asks the running instance to close, "-sync" syncs once and exits.
   * A first run opens the setup wizard; the window stays in the tray with "minimize on start".
   */
  public static void main(String[] args) {
    AppSupport.configureLogging();
    // acquireInstanceLock returns false both when another instance holds the lock and after an
    // -exit request, so in either case the process ends before any form is built.
    if (!acquireInstanceLock(args)) {
      System.exit(0);
    }
    // Only the exact argument -sync counts. It keeps the window hidden and makes the first
    // finished run end the process; AutoSyncListener starts that run.
    boolean exitAfterSync = Arrays.asList(args).contains("-sync");
    MainForm mainForm = new MainForm(exitAfterSync);
    Settings settings = loadSettings();
    if ((settings != null) && (settings.isFirstRun())) {
      // The wizard runs before the form is packed. Settings are read again afterwards, so the
      // minimize check below uses the stored settings rather than the copy read before the wizard.
      // closeOpenWindow hides any window still recorded by setChildWindow.
      FormsWizard.show(settings, mainForm);
      closeOpenWindow();
      settings = loadSettings();
    }
    mainForm.pack();
    mainForm.setLocationRelativeTo(null);
    // Shown only outside -sync mode, and only when settings failed to load or minimize-on-start is
    // off; otherwise the form is reached only from the tray.
    if ((!exitAfterSync) && ((settings == null) || (!settings.isMinimizeOnStart()))) {
      mainForm.setVisible(true);
    }
    mainForm.markFormReady();
  }
  
  /**
   * Configures logging before the first fetch, so any static caller gets a working logger whether
   * or not the constructor has run.
   */
  private static Logger getLogger() {
    if (logger == null) {
      AppSupport.configureLogging();
      logger = Logger.getLogger("mainlogger");
    }
    return logger;
  }
  
  public final void markFormReady()
  {
    this.formReady = true;
  }
  
  /**
   * Each call builds a fresh Settings object. On an exception it logs the error, shows a modal
   * error dialog and returns null, so callers have to handle null. It uses the static logger,
   * which is already set once main has called acquireInstanceLock.
   */
  public static Settings loadSettings()
  {
    Settings settings = null;
    try {
      settings = new Settings();

    }
    catch (Exception e1)
    {
      logger.error(GeneralUtils.getErrorMessage(e1), e1);
      JOptionPane.showMessageDialog(null, "Error: " + GeneralUtils.getErrorMessage(e1), "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    return settings;
  }
  
  /**
   * Returns at once when no run is in progress. Otherwise it disables the sync button so the run
   * can't be toggled again. It then hands the blocking cancel and join to a separate thread so the
   * caller, often the event thread, is not held while the run winds down.
   */
  private void cancelSync() {
    // Read once: onThreadFinished may clear both fields while the canceller runs.
    final Synchronizer synchronizer = this.synchronizer;
    final Thread syncThread = this.syncThread;
    if ((syncThread == null) || (synchronizer == null)) {
      return;
    }
    
    this.syncButton.setEnabled(false);
    
    Thread cancellerThread = new Thread(new Runnable()
    {
      public final void run()
      {
        MainForm.this.adjustStatus(IMainFormListener.SyncStatus.CANCELLING);
        try {
          try {
            // cancel asks the Synchronizer to stop, and join waits for the run thread to end
            // before the finally block resets the form.
            synchronizer.cancel();
            syncThread.join();
          } catch (InterruptedException e) {
            MainForm.logger.error(GeneralUtils.getErrorMessage(e), e);
            return;
          }
        } finally {
          // This finally block also runs after an interrupted join. The stored message is dropped,
          // and onSyncFinished(CANCELLED) clears the run state, restores the button and exits
          // when exitAfterSync is set.
          if (MainForm.this.errorMessage != null) {
            MainForm.this.errorMessage = null;
          }
          
          MainForm.this.syncButton.setEnabled(true);
          MainForm.this.onSyncFinished(IMainFormListener.SyncStatus.CANCELLED);
        }
      }
    }, "ASM Canceller");
    cancellerThread.start();
  }
  
  /**
   * Reached from the Exit button, the Exit tray item, the exit-file watcher and onThreadFinished
   * in -sync mode. From onThreadFinished the run fields are already null, so cancelSync returns at
   * once. System.exit also triggers the shutdown hook set in acquireInstanceLock, which releases
   * the instance lock.
   */
  private void exitApplication() {
    Thread.currentThread().setName("ASM ExitThread");
    logger.info("Program closed.");
    cancelSync();
    dispose();
    System.exit(0);
  }
  
  private void setupTrayIcon() {
    // Every application icon goes to the window. A failure in setIconImages is logged and tray
    // setup continues.
    ArrayList<Image> icons = AppSupport.loadAppIcons();
    try {
      setIconImages(icons);
    } catch (Exception e) {
      logger.error(e);
    }
    
    // getSystemTray throws where no tray is supported; the form then runs without a tray icon.
    if (!SystemTray.isSupported()) {
      return;
    }
    SystemTray tray = SystemTray.getSystemTray();
    Dimension trayDimension = tray.getTrayIconSize();
    
    // Picks an icon by tray width: up to 16 gives index 0, 17 to 20 gives 1, 21 to 24 gives 2, 25
    // to 32 gives 3, 33 to 48 gives 4, and above 48 gives 5. For example, a 22-pixel tray uses
    // icons.get(2). Because index 5 is reachable, the list from loadAppIcons needs at least six
    // entries.
    int width = (int)trayDimension.getWidth();
    int index = 0;
    if ((width > 16) && (width <= 20)) {
      index = 1;
    } else if ((width > 20) && (width <= 24)) {
      index = 2;
    } else if ((width > 24) && (width <= 32)) {
      index = 3;
    } else if ((width > 32) && (width <= 48)) {
      index = 4;
    } else if (width > 48) {
      index = 5;
    }
    
    Image image = icons.get(index);
    if (SystemTray.isSupported()) {
      MouseListener mouseListener = new MouseListener() {
        public final void mouseClicked(MouseEvent arg0) {}
        

        public final void mousePressed(MouseEvent arg0)
        {
          // isMetaDown is true for the right mouse button, so a right press is left to the popup
          // menu and any other press shows the form.
          if (!arg0.isMetaDown()) {
            MainForm.this.setVisible(true);
          }
        }
        
        public final void mouseReleased(MouseEvent arg0) {}
        
        public final void mouseEntered(MouseEvent arg0) {}
        
        public final void mouseExited(MouseEvent arg0) {}
      };
      // Rebuilt here with one entry per action item. For the restore items the keys differ from
      // the menu labels, and setControlsEnabled matches on the keys.
      this.menuItems = new HashMap<String, MenuItem>();
      this.popupMenu = new PopupMenu();
      
      // Tray-started runs are not hidden, like button runs, so creation errors show a dialog.
      MenuItem item = new MenuItem("Sync Now!");
      item.addActionListener(new AbstractAction()
      {
        public final void actionPerformed(ActionEvent arg0) {
          MainForm.startSync(MainForm.this, "ASM ManualSyncTray", false, arg0, Synchronizer.SyncInitiator.TrayItem);
        }
      });
      this.popupMenu.add(item);
      this.menuItems.put("Sync Now!", item);
      
      item = new MenuItem("Settings");
      item.addActionListener(new AbstractAction()
      {
        public final void actionPerformed(ActionEvent arg0) {
          MainForm.showSettingsDialog(MainForm.this, arg0);
        }
      });
      this.popupMenu.add(item);
      this.menuItems.put("Settings", item);
      
      item = new MenuItem("Full Log");
      item.addActionListener(new AbstractAction()
      {
        public final void actionPerformed(ActionEvent arg0) {
          MainForm.showFullLog(MainForm.this, arg0);
        }
      });
      this.popupMenu.add(item);
      this.menuItems.put("Full Log", item);
      
      item = new MenuItem("Check for Update");
      item.addActionListener(new AbstractAction()
      {
        public final void actionPerformed(ActionEvent arg0) {
          MainForm.checkForUpdate(MainForm.this, true);
        }
      });
      this.popupMenu.add(item);
      this.menuItems.put("Check for Update", item);
      
      item = new MenuItem("About");
      item.addActionListener(new AbstractAction()
      {
        public final void actionPerformed(ActionEvent arg0) {
          MainForm.showAboutDialog(MainForm.this, MainForm.this, MainForm.loadSettings(), false, arg0);
        }
      });
      this.popupMenu.add(item);
      this.menuItems.put("About", item);
      
      // Restore items open RestoreForm with a type each: Lotus, Google or Cont. They receive
      // whatever loadSettings returns, which can be null.
      item = new MenuItem("Restore IBM Notes Emails");
      item.addActionListener(new AbstractAction()
      {
        public final void actionPerformed(ActionEvent arg0) {
          MainForm.showRestoreForm(MainForm.this, MainForm.this, MainForm.loadSettings(), RestoreForm.RestoreType.Lotus, arg0);
        }
      });
      this.popupMenu.addSeparator();
      this.popupMenu.add(item);
      this.menuItems.put("RestoreLotus", item);
      
      item = new MenuItem("Restore Google Emails");
      item.addActionListener(new AbstractAction()
      {
        public final void actionPerformed(ActionEvent arg0) {
          MainForm.showRestoreForm(MainForm.this, MainForm.this, MainForm.loadSettings(), RestoreForm.RestoreType.Google, arg0);
        }
      });
      this.popupMenu.add(item);
      this.menuItems.put("RestoreGoogle", item);
      
      item = new MenuItem("Restore Contacts");
      item.addActionListener(new AbstractAction()
      {
        public final void actionPerformed(ActionEvent arg0) {
          MainForm.showRestoreForm(MainForm.this, MainForm.this, MainForm.loadSettings(), RestoreForm.RestoreType.Cont, arg0);
        }
      });
      this.popupMenu.addSeparator();
      this.popupMenu.add(item);
      this.menuItems.put("RestoreContacts", item);
      
      this.popupMenu.addSeparator();
      item = new MenuItem("Exit");
      item.addActionListener(new AbstractAction()
      {
        public final void actionPerformed(ActionEvent arg0) {
          MainForm.this.exitApplication();
        }
      });
      this.popupMenu.add(item);
      this.menuItems.put("Exit", item);
      
      // The popup menu is attached when the icon is built. If tray.add throws AWTException, the
      // error is only printed, and the mouse listener that shows the form is never attached.
      this.trayIcon = new TrayIcon(image, "Awesync.Mail", this.popupMenu);
      try {
        tray.add(this.trayIcon);
        this.trayIcon.addMouseListener(mouseListener);
      } catch (AWTException e) {
        System.out.println("System Tray unsupported!");
      }
    }
  }
  
  @Override
  public final void onPercentChanged(int percent)
  {
    try
    {
      // Any Throwable from the progress bar is caught and logged as a warning, so a progress
      // report never throws back into the caller.
      this.progressBar.setValue(percent);
    } catch (Throwable e) {
      logger.warn("Error in MainForm.eventUpdateProgress: " + GeneralUtils.getErrorMessage(e), e);
    }
  }
  
  @Override
  public final IMainFormListener.SyncStatus adjustStatus(IMainFormListener.SyncStatus status)
  {
    // Maps each status to its status-line text. A status not tested here falls into the final else
    // and reads "Synchronization complete.". The step numbers are fixed text, so adding a step
    // means renumbering the others.
    if (status.equals(IMainFormListener.SyncStatus.PREPARING)) {
      this.statusField.setText("Step 1 of 6: Preparing to synchronize...");
    } else if (status.equals(IMainFormListener.SyncStatus.SYNCHRONIZING)) {
      this.statusField.setText("Step 2 of 6: Synchronizing emails...");
    } else if (status.equals(IMainFormListener.SyncStatus.SYNC_BY_REFS)) {
      this.statusField.setText("Step 3 of 6: Synchronizing folders...");
    } else if (status.equals(IMainFormListener.SyncStatus.SYNC_READ_MARKS)) {
      this.statusField.setText("Step 4 of 6: Synchronizing read marks...");
    } else if (status.equals(IMainFormListener.SyncStatus.SYNC_DELETED_LOTUS_DOCS)) {
      this.statusField.setText("Step 5 of 6: Checking deleted Google emails...");
    } else if (status.equals(IMainFormListener.SyncStatus.SYNC_WAIT_REMAININGS)) {
      this.statusField.setText("Step 6 of 6: Processing remaining emails...");
    } else if (status.equals(IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR)) {
      this.statusField.setText("Complete with error.");
    } else if (status.equals(IMainFormListener.SyncStatus.CANCELLING)) {
      this.statusField.setText("Synchronization cancelling...");
    } else if (status.equals(IMainFormListener.SyncStatus.CANCELLED)) {
      this.statusField.setText("Synchronization cancelled.");
    } else if (status.equals(IMainFormListener.SyncStatus.TRIAL_EXCEPTION)) {
      this.statusField.setText("Trial period expired.");
    } else if (status.equals(IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION)) {
      this.statusField.setText("Product key expired.");
    } else if (status.equals(IMainFormListener.SyncStatus.GOOGLE_IS_BUSY_SUSPEND)) {
      this.statusField.setText("Google server is too busy, will sync later...");
    } else if (status.equals(IMainFormListener.SyncStatus.SEARCHING_UNPR_CONTACTS)) {
      this.statusField.setText("Searching for unprocessed contacts...");
    } else if (status.equals(IMainFormListener.SyncStatus.PROCESSING_CONTACTS)) {
      this.statusField.setText("Processing unprocessed contacts...");
    } else if (status.equals(IMainFormListener.SyncStatus.CONT_SYNCHRONIZING)) {
      this.statusField.setText("Starting contacts synchronization...");
    } else {
      this.statusField.setText("Synchronization complete.");
    }
    // Returns the status it replaced; for example, passing CANCELLED while SYNCHRONIZING is stored
    // returns SYNCHRONIZING. The callers shown here ignore the result.
    IMainFormListener.SyncStatus retVal = this.syncStatus;
    this.syncStatus = status;
    return retVal;
  }
  
  /**
   * A run in progress overrides an idle request. setControlsEnabled(true, false) while
   * synchronizer is set becomes isIdle false and showLog true, which leaves Settings and About
   * disabled but Full Log enabled. The sync button and the Exit item are not touched here, so both
   * stay usable for cancelling or quitting.
   */
  public final void setControlsEnabled(boolean isIdle, boolean showLog)
  {
    boolean prohibitAll = this.synchronizer != null;
    if ((prohibitAll) && (isIdle)) {
      isIdle = false;
      showLog = true;
    }
    this.settingsButton.setEnabled(isIdle);
    this.aboutButton.setEnabled(isIdle);
    this.fullLogButton.setEnabled((isIdle) || (showLog));
    for (Map.Entry<String, MenuItem> entry : this.menuItems.entrySet()) {
      if (!entry.getKey().equalsIgnoreCase("Exit"))
      {
        boolean logAllowed = entry.getKey().equalsIgnoreCase("Full Log");
        // Every other item, including the restore entries, follows isIdle alone.
        entry.getValue().setEnabled((isIdle) || ((logAllowed) && (showLog)));
      }
    }
  }
  
  /**
   * Resets the status, progress, run fields, sync button and controls after a run ends, a cancel
   * completes or creating the Synchronizer fails.
   */
  @Override
  public final void onSyncFinished(IMainFormListener.SyncStatus status) {
    adjustStatus(status);
    onPercentChanged(0);
    // Must come before setControlsEnabled, which would keep Settings and About disabled while
    // synchronizer is still set. In -sync mode this call ends the process, so the lines after it
    // are not reached.
    onThreadFinished();
    this.syncButton.setText(this.savedButtonText);
    this.syncButton.setIcon(this.savedButtonIcon);
    setControlsEnabled(true, false);
  }
  
  /**
   * Stamps lastSyncDate, from which the auto-sync interval is measured. It then clears the pair
   * that marks a run, so the next startSync starts a run instead of cancelling.
   */
  @Override
  public final void onThreadFinished() {
    this.lastSyncDate = new Date();
    this.synchronizer = null;
    this.syncThread = null;
    if (this.exitAfterSync) {
      exitApplication();
    }
  }
  
  @Override
  public final void onSyncStarted() {
    // Drops any message left over from an earlier run, so onSyncCompleted reports only this run's
    // last message.
    this.errorMessage = null;
  }
  
  /**
   * The last message wins. onSyncCompleted shows it as a tray error balloon, and onSyncStarted clears it.
   */
  @Override
  public final synchronized void onMessage(String message)
  {
    this.errorMessage = message;
  }
  
  @Override
  public final void onSyncCompleted() {
    // Blank or whitespace-only messages are ignored, and nothing is shown when there is no tray
    // icon.
    if ((this.errorMessage != null) && (this.errorMessage.trim().length() > 0))
    {
      if (this.trayIcon != null) {
        this.trayIcon.displayMessage("Awesync.Mail", this.errorMessage, TrayIcon.MessageType.ERROR);
      }
    }
  }
  
  @Override
  public final void onWarning(String warningMessage) {
    // Warnings are not stored: each non-blank one is shown at once as a warning balloon, if a tray
    // icon exists.
    if ((warningMessage != null) && (warningMessage.trim().length() > 0))
    {
      if (this.trayIcon != null) {
        this.trayIcon.displayMessage("Awesync.Mail", warningMessage, TrayIcon.MessageType.WARNING);
      }
    }
  }
  
  /**
   * Each counter callback adds one under the form's lock, so increments from concurrent callers
   * are not lost. Mapping: onAddedToGoogle to googleAdded, onUpdatedInGoogle to googleUpdated,
   * onRemovedFromGoogle to googleDeleted, onReadFlagUpdatedInNotes to ibmUpdated, onDeletedFromNotes to ibmDeleted. startSync resets them.
   */
  @Override
  public final void onAddedToGoogle() {
    synchronized (this) {
      // Pre-increment, so the label shows the new count; the first call after startSync shows 1.
      this.googleAddedLabel.setText(Integer.toString(++this.googleAddedCount));
    }
  }
  
  @Override
  public final void onUpdatedInGoogle() {
    synchronized (this) {
      this.googleUpdatedLabel.setText(Integer.toString(++this.googleUpdatedCount));
    }
  }
  
  @Override
  public final void onRemovedFromGoogle() {
    synchronized (this) {
      this.googleDeletedLabel.setText(Integer.toString(++this.googleDeletedCount));
    }
  }
  
  @Override
  public final void onReadFlagUpdatedInNotes() {
    synchronized (this) {
      this.ibmUpdatedLabel.setText(Integer.toString(++this.ibmUpdatedCount));
    }
  }
  
  @Override
  public final void onDeletedFromNotes() {
    synchronized (this) {
      this.ibmDeletedLabel.setText(Integer.toString(++this.ibmDeletedCount));
    }
  }
  
  @Override
  public final void setChildWindow(Window window) {
    // Records window as openWindow. Auto sync then skips its ticks until a helper or
    // closeOpenWindow clears it, and windowShown stays true for the rest of the process.
    this.windowShown = true;
    openWindow = window;
  }
  
  /**
   * Two modes. With -exit it writes exit.txt into the data directory for the running instance's
   * ExitFileWatcher, and every path of that mode returns false. Otherwise it tries an exclusive
   * lock on lock.txt: true means this process now holds the lock, and false means another process
   * holds it or the data directory could not be read.
   */
  public static boolean acquireInstanceLock(String[] args)
  {
    try
    {
      String dirPath = Settings.getDataDir();
      
      boolean shutdown = false;
      // args may be null; only the exact string -exit selects the shutdown mode.
      if ((args != null) && (Arrays.asList(args).contains("-exit"))) {
        shutdown = true;
      }
      
      if (shutdown) {
        getLogger().info("Trying to stop another instance.");
        File exitFile = new File(dirPath, "exit.txt");
        FileOutputStream fos = new FileOutputStream(exitFile);
        fos.write("Need exit".getBytes());
        fos.close();
        
        // Polls every 500 ms until the running instance deletes the file. After more than 5,000 ms
        // it deletes the file itself, so an unanswered request is not left behind for the next
        // start. The watcher also ignores files older than 60 seconds.
        Date started = new Date();
        while (exitFile.exists()) {
          Date curDate = new Date();
          if (curDate.getTime() - started.getTime() > 5000L) {
            try {
              exitFile.delete();
              return false;
            } catch (Exception ignored) {
              return false;
            }
          }
          
          Thread.sleep(500L);
        }
        // The file is gone, so the request was handled; returning false makes main exit this
        // second process.
        return false; }
      RandomAccessFile file; File lockFile; FileLock lock; String fileName = dirPath + "lock.txt";
      try
      {
        lockFile = new File(fileName);
        file = new RandomAccessFile(lockFile, "rw");
        
        // tryLock returns null at once, without waiting, when another process holds the lock.
        lock = file.getChannel().tryLock();
        if (lock != null)
        {
          // The RandomAccessFile stays open for the life of the process because the lock lives on
          // its channel. The hook releases the lock, closes the file and deletes lock.txt when the
          // JVM shuts down, including through System.exit in exitApplication.
          Runtime.getRuntime().addShutdownHook(new Thread() {
            public final void run() {
              try {
                lock.release();
                file.close();
                lockFile.delete();
              } catch (Exception e) {
                MainForm.getLogger().error("Unable to remove lock file: " + fileName, e);
              }
            }
          });
          return true;
        }
        // Lock held elsewhere: the message is logged and control falls through to the final return
        // false.
        getLogger().error("Another instance of this application is already running, exiting.");
      }
      catch (Exception e) {
        getLogger().error("Unable to create and/or lock file: " + fileName, e);
        return true;
      }
      
    }
    catch (Exception e) {
      getLogger().warn(GeneralUtils.getErrorMessage(e), e);
    }
    return false;
  }
  
  /**
   * Hides the current child window rather than disposing it, then forgets it. Any Throwable is
   * swallowed, so callers such as main carry on.
   */
  public static void closeOpenWindow() {
    try {
      if (openWindow != null) {
        openWindow.setVisible(false);
        openWindow = null;
      }
    } catch (Throwable ignored) {
    }
  }
  
  /**
   * Contacts counterparts: onContactAddedToGoogle to contactsGoogleAdded, onContactUpdatedInGoogle to
   * contactsGoogleUpdated, onContactRemovedFromGoogle to contactsGoogleDeleted, onAddedToNotes to contactsIbmAdded,
   * onUpdatedInNotes to contactsIbmUpdated, onRemovedFromNotes to contactsIbmDeleted.
   */
  @Override
  public final void onContactAddedToGoogle()
  {
    synchronized (this) {
      this.contactsGoogleAddedLabel.setText(Integer.toString(++this.contactsGoogleAddedCount));
    }
  }
  
  @Override
  public final void onContactUpdatedInGoogle() {
    synchronized (this) {
      this.contactsGoogleUpdatedLabel.setText(Integer.toString(++this.contactsGoogleUpdatedCount));
    }
  }
  
  @Override
  public final void onContactRemovedFromGoogle() {
    synchronized (this) {
      this.contactsGoogleDeletedLabel.setText(Integer.toString(++this.contactsGoogleDeletedCount));
    }
  }
  
  @Override
  public final void onAddedToNotes() {
    synchronized (this) {
      this.contactsIbmAddedLabel.setText(Integer.toString(++this.contactsIbmAddedCount));
    }
  }
  
  @Override
  public final void onUpdatedInNotes() {
    synchronized (this) {
      this.contactsIbmUpdatedLabel.setText(Integer.toString(++this.contactsIbmUpdatedCount));
    }
  }
  
  @Override
  public final void onRemovedFromNotes() {
    synchronized (this) {
      this.contactsIbmDeletedLabel.setText(Integer.toString(++this.contactsIbmDeletedCount));
    }
  }
  
  /**
   * Checks for exit.txt on each exit-timer tick. A file modified within the last 60,000 ms ends
   * the program. An older one is only deleted, because the finally block also runs on that early
   * return: a file written 90 seconds ago gives 90,000 > 60,000, so it is removed and the program
   * keeps running.
   */
  final class ExitFileWatcher implements ActionListener
  {
    private MainForm owner = MainForm.this;
    /**
     * Must name the same directory as acquireInstanceLock's -exit path, or the request is never
     * seen.
     */
    private String exitFilePath = Settings.getDataDir();
    
    private ExitFileWatcher() {}
    
    public final void actionPerformed(ActionEvent arg0) {
      File exitFile = new File(this.exitFilePath, "exit.txt");
      if (!exitFile.exists()) {
        return;
      }
      
      try {
        Date curDate = new Date();
        if (curDate.getTime() - exitFile.lastModified() > 60000L) {
          return;
        }
        
        MainForm.logger.debug("Exit from program based on \"exit.txt\" file.");
      } finally {
        exitFile.delete();
      }
      // Reached only for a fresh file, after it has been deleted, so the next tick doesn't react
      // to the same request.
      this.owner.exitApplication();
    }
  }
  
  /**
   * Handles each 30-second tick in two independent steps: first it may start an automatic run,
   * then it may run an update check. The whole tick is skipped while openWindow is set or a
   * previous tick is still in progress.
   */
  final class AutoSyncListener
    implements ActionListener
  {
    private MainForm owner = MainForm.this;
    private volatile boolean autoSyncRunning = false;
    private volatile boolean updateCheckRunning = false;
    /**
     * Never reset, so the check-on-start happens at most once per process.
     */
    private boolean startCheckDone = false;
    
    private AutoSyncListener() {}
    
    public final void actionPerformed(ActionEvent e) {
      Thread.currentThread().setName("ASM AutoSync");
      if ((this.autoSyncRunning) || (MainForm.openWindow != null)) {
        return;
      }
      
      this.autoSyncRunning = true;
      Settings settings = null;
      try
      {
        settings = MainForm.loadSettings();
        // Until a run ends and onThreadFinished sets lastSyncDate, the interval is measured from
        // settings.minDate.
        if (this.owner.lastSyncDate == null) {
          this.owner.lastSyncDate = settings.minDate;
        }
        // A run starts only when auto sync is on or the process was started with -sync, no run is
        // in progress, and no helper has the form busy.
        if (((settings.isAutoSync()) || (this.owner.exitAfterSync)) && (this.owner.synchronizer == null) && (this.owner.formIdle)) {
          Date curDate = new Date();
          // Converts the interval from minutes to milliseconds. With a 15-minute interval the
          // limit is 15 × 60 × 1000 = 900,000 ms, so a tick 16 minutes after lastSyncDate starts a
          // run and a tick at 14 minutes does not. The 60L literal makes the product a long.
          if (curDate.getTime() - this.owner.lastSyncDate.getTime() > settings.getAutoSyncInterval() * 60L * 1000L)
          {
            // hiddenSync is true, so a failure to create the Synchronizer is only logged and shows
            // no dialog.
            MainForm.startSync(this.owner, Thread.currentThread().getName(), true, e, Synchronizer.SyncInitiator.Auto);
          }
        }
      } catch (Exception error) {
        MainForm.logger.error(GeneralUtils.getErrorMessage(error), error);
      } finally {
        // Cleared in finally, so an exception in the step above does not block later ticks.
        this.autoSyncRunning = false;
      }
      
      try
      {
        // Runs even when the step above has just started a run. settings is null if loadSettings
        // failed, and then no check is made.
        if ((settings != null) && (!this.updateCheckRunning)) {
          Date curDate = new Date();
          // 86,400,000 ms is 24 h. Check-on-start asks on the first tick only.
          if ((settings.isCheckUpdateWhenStarted() && !this.startCheckDone) || (
            ((settings.isCheckUpdateDaily()) && (curDate.getTime() - settings.getCheckUpdateLast().getTime() >= 86400000L))))
          {
            this.updateCheckRunning = true;
            this.startCheckDone = true;
            MainForm.checkForUpdate(this.owner, false);
          }
        }
      } finally {
        // Reset as soon as checkForUpdate returns, so the next tick is free to check again when
        // the schedule allows.
        this.updateCheckRunning = false; }
    }
  }
  
  /**
   * Shared by the button, the tray item and the auto-sync timer. The same call toggles: with a run
   * in progress it cancels, otherwise it starts a new run. Controls are disabled first in both
   * cases, and onSyncFinished re-enables them when the run or the cancel ends.
   */
  static void startSync(MainForm owner, String threadName, boolean hiddenSync, ActionEvent e, Synchronizer.SyncInitiator initiator) {
    // Names the calling thread, which for the button, tray and timer callers is the event dispatch
    // thread.
    Thread.currentThread().setName(threadName);
    
    // Disables Settings, About and the non-log tray items before branching. In the cancel branch
    // they stay disabled until the canceller calls onSyncFinished.
    owner.setControlsEnabled(false, true);
    
    // Either field being set counts as a run in progress. Both are set together below and cleared
    // together in onThreadFinished.
    if ((owner.syncThread != null) || (owner.synchronizer != null)) {
      owner.cancelSync();
    } else {
      // Text and icon are saved before being replaced, so onSyncFinished can restore them after
      // either ending.
      owner.savedButtonText = owner.syncButton.getText();
      owner.syncButton.setText("Cancel");
      owner.savedButtonIcon = owner.syncButton.getIcon();
      
      BufferedImage buttonIcon = null;
      try {
        buttonIcon = ImageIO.read(owner.getClass().getResource("/res/cancel.png"));
      } catch (IOException ioe) {
        logger.warn("Can't read image. Error: " + GeneralUtils.getErrorMessage(ioe), ioe);
      }
      ImageIcon icon = new ImageIcon(buttonIcon);
      owner.syncButton.setIcon(icon);
      
      owner.adjustStatus(IMainFormListener.SyncStatus.PREPARING);
      // The chained assignment sets all five mail counters to 0, and the labels below are reset to
      // match, so each run's table starts at zero.
      owner.ibmDeletedCount = (owner.ibmUpdatedCount = owner.googleDeletedCount = owner.googleUpdatedCount = owner.googleAddedCount = 0);
      owner.googleAddedLabel.setText("0");
      owner.googleUpdatedLabel.setText("0");
      owner.googleDeletedLabel.setText("0");
      owner.ibmUpdatedLabel.setText("0");
      owner.ibmDeletedLabel.setText("0");
      
      // Same reset for the six contacts counters and their labels.
      owner.contactsIbmDeletedCount = (owner.contactsIbmUpdatedCount = owner.contactsIbmAddedCount = owner.contactsGoogleDeletedCount = owner.contactsGoogleUpdatedCount = owner.contactsGoogleAddedCount = 0);
      owner.contactsGoogleAddedLabel.setText("0");
      owner.contactsGoogleUpdatedLabel.setText("0");
      owner.contactsGoogleDeletedLabel.setText("0");
      owner.contactsIbmAddedLabel.setText("0");
      owner.contactsIbmUpdatedLabel.setText("0");
      owner.contactsIbmDeletedLabel.setText("0");
      
      try {
        // Both fields are assigned before the thread starts. onThreadFinished clears them at the
        // end of a run, so setting them afterwards could leave a finished run still marked as in
        // progress.
        owner.synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, initiator);
        // Adds this form as the Synchronizer's listener, so the IMainFormListener callbacks for
        // this run reach this form.
        owner.synchronizer.addListener(owner);
        owner.syncThread = new Thread(owner.synchronizer);
      } catch (Exception ex) {
        logger.error(GeneralUtils.getErrorMessage(ex), ex);
        // Timer-started runs log the failure without a dialog. onSyncFinished then restores the
        // button and controls, and exits when exitAfterSync is set.
        if (!hiddenSync) {
          JOptionPane.showMessageDialog(owner, "Error: " + GeneralUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
        }
        owner.onSyncFinished(IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR);
        return;
      }
      // Started last, after the fields, labels and listener are in place.
      owner.syncThread.start();
    }
  }
  
  /**
   * Falls back to a fresh Settings object when none is passed. If that fails, it shows the error
   * and returns before marking the form busy. Otherwise the form stays busy, and the dialog stays
   * recorded as openWindow, until setVisible returns.
   */
  static void showAboutDialog(MainForm owner, Component parent, Settings settings, boolean checkRegistration, ActionEvent e) {
    if (settings == null) {
      try {
        settings = new Settings();
      } catch (Throwable error) {
        logger.error(GeneralUtils.getErrorMessage(error), error);
        JOptionPane.showMessageDialog(parent, GeneralUtils.getErrorMessage(error), "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
    try {
      owner.formIdle = false;
      owner.setControlsEnabled(false, false);
      openWindow = new AboutDialog(settings, checkRegistration);
      openWindow.setLocationRelativeTo(owner);
      openWindow.pack();
      openWindow.setVisible(true);
    } catch (Exception ex) {
      logger.error(GeneralUtils.getErrorMessage(ex), ex);
    } finally {
      // Runs even when building the dialog throws, so the form is never left marked busy with
      // controls disabled.
      openWindow = null;
      owner.formIdle = true;
      owner.setControlsEnabled(true, false);
    }
  }
  
  /**
   * Opens the log viewer over most of the screen and keeps the form busy until setVisible returns.
   */
  static void showFullLog(MainForm owner, ActionEvent e) {
    try {
      owner.formIdle = false;
      owner.setControlsEnabled(false, false);
      openWindow = new LogViewer(loadSettings());
      openWindow.pack();
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      // Sizes the viewer to 80% of the screen and offsets it by 10% on each axis, which centres
      // it. On a 1920 by 1080 screen that gives 1536 by 864 at (192, 108).
      openWindow.setSize((int)(screen.getWidth() * 0.8D), (int)(screen.getHeight() * 0.8D));
      openWindow.setLocation((int)(screen.getWidth() / 10.0D), (int)(screen.getHeight() / 10.0D));
      openWindow.setVisible(true);
    } catch (Exception ex) {
      logger.error(GeneralUtils.getErrorMessage(ex), ex);
    } finally {
      openWindow = null;
      owner.formIdle = true;
      owner.setControlsEnabled(true, false);
    }
  }
  
  /**
   * Opens the settings dialog near the form, shifted to fit on screen, and keeps the form busy
   * until setVisible returns.
   */
  static void showSettingsDialog(MainForm owner, ActionEvent ev)
  {
    try {
      owner.formIdle = false;
      owner.setControlsEnabled(false, false);
      openWindow = new SettingsDialog(owner);
      openWindow.setLocationRelativeTo(owner);
      openWindow.pack();
      
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      Point location = openWindow.getLocation();
      Dimension size = openWindow.getSize();
      double x = location.getX();
      double y = location.getY();
      // Keeps the dialog within 93% of the screen and at least 50 pixels from the top-left. For a
      // 1920-wide screen and a 900-wide dialog at x = 1000: 1900 > 1785.6, so x becomes 885.6,
      // cast to 885. The 50-pixel floor is applied last, so it wins when the dialog is too large
      // for both limits.
      if (x + size.getWidth() > screen.getWidth() * 0.93D) {
        x = screen.getWidth() * 0.93D - size.getWidth();
      }
      if (x < 50.0D) {
        x = 50.0D;
      }
      if (y + size.getHeight() > screen.getHeight() * 0.93D) {
        y = screen.getHeight() * 0.93D - size.getHeight();
      }
      if (y < 50.0D) {
        y = 50.0D;
      }
      openWindow.setLocation((int)x, (int)y);
      
      openWindow.setVisible(true);

    }
    catch (Throwable t1)
    {
      // Any Throwable, not only Exception, is caught here, and the error is shown to the user as
      // well as logged.
      logger.error(GeneralUtils.getErrorMessage(t1), t1);
      JOptionPane.showMessageDialog(owner, GeneralUtils.getErrorMessage(t1), "Error", JOptionPane.ERROR_MESSAGE);
    } finally {
      openWindow = null;
      owner.formIdle = true;
      owner.setControlsEnabled(true, false);
    }
  }
  
  static void switchLookAndFeel(MainForm owner) {
    // With four installed looks and feels, an index of 5 selects entry 5 % 4 = 1. The index is
    // advanced before the switch is tried.
    UIManager.LookAndFeelInfo info = owner.lookAndFeels[(owner.lookAndFeelIndex % owner.lookAndFeels.length)];
    owner.lookAndFeelIndex += 1;
    logger.debug(info.getName());
    owner.lookAndFeelButton.setText("Current L&F:" + info.getName());
    try {
      UIManager.setLookAndFeel(info.getClassName());
    } catch (Exception ex) {
      // A failed switch is only logged at debug level, and the component tree is refreshed either
      // way.
      logger.debug(ex);
    }
    SwingUtilities.updateComponentTreeUI(owner);
  }
  
  /**
   * forceCheck is true from the tray item and false from the timer. Settings are saved only when
   * UpdateChecker.checkForUpdates asked the server, which sets the last check date.
   */
  static void checkForUpdate(MainForm owner, boolean forceCheck) {
    // The form is marked busy during the check, so AutoSyncListener starts no run meanwhile; the
    // finally block frees it again even when the check throws.
    try {
      Settings settings = loadSettings();
      owner.formIdle = false;
      owner.setControlsEnabled(false, false);
      
      // The same Settings object is passed for both of the settings parameters.
      boolean isNewVersionAvailable = UpdateChecker.checkForUpdates(owner, forceCheck, settings, settings);
      if (isNewVersionAvailable) {
        settings.save();
      }
    } catch (Exception ex) {
      logger.error(GeneralUtils.getErrorMessage(ex), ex);
    } finally {
      openWindow = null;
      owner.formIdle = true;
      owner.setControlsEnabled(true, false);
    }
  }
  
  /**
   * Unlike the other helpers, this one disposes the restore form in the finally block after
   * setVisible returns or construction fails, so each call builds a new form.
   */
  static void showRestoreForm(MainForm owner, Component parent, Settings settings, RestoreForm.RestoreType type, ActionEvent e) {
    RestoreForm restoreForm = null;
    try {
      owner.formIdle = false;
      owner.setControlsEnabled(false, false);
      openWindow = (restoreForm = new RestoreForm(settings, type));
      restoreForm.setLocationRelativeTo(owner);
      restoreForm.pack();
      restoreForm.setVisible(true);
    } catch (Exception ex) {
      logger.error(GeneralUtils.getErrorMessage(ex), ex);
    } finally {
      if (restoreForm != null) {
        restoreForm.dispose();
      }
      openWindow = null;
      owner.formIdle = true;
      owner.setControlsEnabled(true, false);
    }
  }
}
