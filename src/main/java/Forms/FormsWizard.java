/*
 * Runs a setup window that walks the user through nine panels and writes their answers into a
 * shared Settings object. StepNavigator owns the ordered WizardStep list and the current index;
 * each Next or Back click calls navigate, which asks the current step to validateAndSave, moves
 * the index, passes over panels listed in skippedPanels, then calls loadValues, shows only the new
 * step's panel and calls focusInput. Steps read and write the outer class's Swing fields and
 * settings directly, and ContactsSettingsStep edits the navigator's skip list to hide the
 * first-sync step. On Done the last step triggers finish, which saves the settings, and then close
 * disposes the frame, which ends the polling loop in show. A background ConnectionChecker started
 * in the constructor supplies the proxy default.
 */
package Forms;

import Syncronization.Settings;

import Contacts.OsDetector;
import Forms.dialogs.BaseWindow;
import Utils.GeneralUtils;
import Utils.LicenseUtils;
import Utils.LotusHelper;
import Utils.StartupManager;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.log4j.Logger;

public final class FormsWizard
{
  /**
   * Shared by every inner class and by the static showError, which has no instance to reach.
   */
  protected static Logger logger = Logger.getLogger("mainlogger");
  /**
   * Holds every step panel and the button bar; show installs it as the frame's content pane and
   * finish uses it as the parent of error dialogs.
   */
  private JPanel rootPanel;
  public JButton cancelButton;
  public JPanel welcomePanel;
  public JPanel licensePanel;
  public JTextPane licenseText;
  public JPanel notesAccountPanel;
  public JLabel notesNameLabel;
  public JPasswordField notesPasswordField;
  private JButton verifyButton;
  public JLabel notesErrorLabel;
  public JPanel proxyPanel;
  public JCheckBox useProxyAuthCheckBox;
  private JLabel proxyUserLabel;
  private JLabel proxyPasswordLabel;
  public JTextField proxyUserField;
  public JPasswordField proxyPasswordField;
  public JTextField proxyServerField;
  public JTextField proxyPortField;
  private JLabel proxyServerLabel;
  public JCheckBox useOsProxyCheckBox;
  public JCheckBox useSslCheckBox;
  public JCheckBox useProxyCheckBox;
  private JLabel proxyAuthLabel;
  public JButton nextButton;
  public JButton backButton;
  public JPanel mailSettingsPanel;
  public JPanel contactsPanel;
  public JPanel activationPanel;
  public JPanel googleCredentialsPanel;
  public JTextField googleEmailField;
  public JPasswordField googlePasswordField;
  public JCheckBox enableMailCheckBox;
  private JLabel databaseLocationLabel;
  public JRadioButton localRadio;
  public JRadioButton serverRadio;
  public JTextField serverField;
  private JLabel databasePathLabel;
  public JTextField databasePathField;
  public JLabel googlePasswordLabel;
  private JPanel databaseLocationPanel;
  private JLabel serverLabel;
  public JCheckBox enableContactsCheckBox;
  public JRadioButton twoWayRadio;
  public JRadioButton oneWayGoogleToNotesRadio;
  public JRadioButton oneWayNotesToGoogleRadio;
  public JRadioButton lotusOverwritesRadio;
  public JRadioButton mergeRadio;
  public JRadioButton googleOverwritesRadio;
  public JPanel contactsFirstSyncPanel;
  public JLabel activationDescriptionLabel;
  public JTextField activationCodeField;
  public JTextField productKeyField;
  private JButton buyNowButton;
  private JButton activateButton;
  /**
   * The WizardFrame that hosts rootPanel; navigate switches its cursor, Notes connection calls use
   * it as parent, and close disposes it, which ends the loop in show.
   */
  private JFrame mainFrame;
  /**
   * Passed in by show; steps write into it on each validateAndSave, but it is written out only by
   * settings.save() in finish.
   */
  private Settings settings;
  /**
   * Set by navigate each time a step is shown and true only while the final step is on screen;
   * finish reads it to decide whether to mark the wizard as completed.
   */
  private volatile boolean onLastStep;
  /**
   * True once a Notes session opened with the current password text, through Verify or through
   * Next on the account step; any character typed in the password field clears it, so the next
   * Next tries the connection again.
   */
  private volatile boolean passwordVerified = false;
  /**
   * Background check started by the constructor; ProxyStep waits for it only when the settings
   * hold no stored proxy choice.
   */
  private ConnectionChecker connectionChecker = null;
  /**
   * Fields that already carry an EnterKeyListener. focusInput runs every time a step is shown, so
   * without this list each visit would add another listener and one Enter would click Next several
   * times.
   */
  private ArrayList<JComponent> keyListenedComponents;
  /**
   * Created last in the constructor; ContactsSettingsStep reaches the skip list through this
   * field.
   */
  private StepNavigator navigator;
  /**
   * Exact product key texts that activated successfully during this run, compared untrimmed by
   * activateProductKey.
   */
  private ArrayList<String> activatedKeys;
  /**
   * Always true here. It makes WizardFrame.setVisible raise the window above other windows.
   */
  private boolean bringToFrontOnShow;

  /**
   * Frame that hosts the wizard. It raises itself above other windows when shown and, as a
   * Dialogs.DialogOwner, keeps track of one child window opened over it.
   */
  final class WizardFrame extends JFrame implements Dialogs.DialogOwner
  {
    private FormsWizard owner;
    /**
     * Last window registered through setChildWindow; null until one is registered.
     */
    private Window childWindow = null;

    public WizardFrame(String title)
    {
      super(title);
      // The enclosing wizard, read in setVisible for its bringToFrontOnShow flag.
      owner = FormsWizard.this;
    }

    @Override
    public final void setChildWindow(Window childWindow)
    {
      // Only one child is tracked; registering another replaces the previous one.
      this.childWindow = childWindow;
    }

    @Override
    public final void setVisible(boolean isVisible)
    {
      try
      {
        // The frame is hidden first in both cases. When showing, it is made visible, pinned
        // always-on-top just long enough for toFront, then unpinned so it does not stay above
        // other windows, and finally asked for focus.
        if (owner.bringToFrontOnShow)
        {
          super.setVisible(false);
          if (!isVisible)
          {
            // Hiding stops here, so the child-window step below runs only when the frame is being
            // shown.
            return;
          }
          super.setVisible(true);
          super.setAlwaysOnTop(true);
          super.toFront();
          super.setAlwaysOnTop(false);
          this.requestFocus();
        }

        // Calling setVisible(true) on a window that is already visible brings it to the front, so
        // a visible child ends up above the freshly raised frame.
        if (childWindow != null && childWindow.isVisible())
        {
          childWindow.setVisible(isVisible);
        }
      } catch (Throwable th)
      {
        logger.warn("Error in MainDialog.setVisible: " + GeneralUtils.getErrorMessage(th));
      }
    }
  }

  /**
   * Owns the step list and the current index and performs every move between steps. Its
   * constructor builds the steps and shows the first one, so it can only be created after the UI
   * fields, mainFrame and keyListenedComponents exist.
   */
  final class StepNavigator
  {
    /**
     * Index into steps of the step on screen; it stays between 0 and steps.size() - 1, because
     * navigate refuses to go below 0 and finishes instead of moving past the end.
     */
    private int currentStep;
    private ArrayList<WizardStep> steps;
    // panels of the steps that navigation skips
    private ArrayList<JPanel> skippedPanels;
    private FormsWizard owner;

    StepNavigator()
    {
      super();
      owner = FormsWizard.this;
      this.currentStep = 0;
      this.steps = new ArrayList<WizardStep>();
      this.skippedPanels = new ArrayList<JPanel>();

      // The index passed to each step is not stored by WizardStep; only the position in this list
      // counts. ContactsSettingsStep must come before ContactsFirstSyncStep, because it decides
      // whether ContactsFirstSyncStep is skipped.
      this.steps.add(new WelcomeStep(this, 0, "", welcomePanel));
      this.steps.add(new LicenseStep(this, 1, "", licensePanel));
      this.steps.add(new NotesAccountStep(this, 2, "", notesAccountPanel));
      this.steps.add(new MailSettingsStep(this, 3, "", mailSettingsPanel));
      this.steps.add(new ContactsSettingsStep(this, 4, "", contactsPanel));
      this.steps.add(new ProxyStep(this, 5, "", proxyPanel));
      this.steps.add(new GoogleCredentialsStep(this, 6, "", googleCredentialsPanel));
      this.steps.add(new ContactsFirstSyncStep(this, 7, "", contactsFirstSyncPanel));
      this.steps.add(new ActivationStep(this, 8, "", activationPanel));
      // Direction 0 validates nothing and moves nowhere; it only loads and shows step 0 and sets
      // up the buttons.
      this.navigate(0);
    }

    /**
     * A negative direction goes one step back; a positive one validates and saves the current step
     * and goes one forward; zero redisplays the current step. A panel in skippedPanels is passed
     * over by calling navigate again with the same direction. A positive move on the last step
     * calls finish and close instead of moving.
     */
    public final void navigate(int direction)
    {
      // Validating or loading a step can open Notes sessions or wait on the connection check, so
      // the wait cursor is shown meanwhile; the finally block puts back the cursor captured here.
      Cursor prevCursor = this.owner.mainFrame.getCursor();
      try
      {
        this.owner.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        boolean skipStep = false;
        if (direction < 0)
        {
          // Back from the first step does nothing.
          if (this.currentStep <= 0)
              return;

          // The index moves before the skip check, so a skipped previous step is detected at its
          // new position.
          this.currentStep -= 1;
        }
        if (direction > 0)
        {
          // A step that returns false keeps the wizard where it is, for example when the Notes
          // password fails to connect or the database path is empty.
          if (!this.steps.get(this.currentStep).validateAndSave())
          {
            return;
          }
          // Next on the last step, whose button then reads Done, saves and closes the wizard
          // instead of moving.
          if (this.currentStep >= this.steps.size() - 1)
          {
            this.owner.finish();
            this.owner.close();
            return;
          }

          this.currentStep += 1;
        }
        if (direction != 0)
        {
          // Skipping recurses with the same direction. Example: with the first-sync step skipped,
          // Back from step 8 sets the index to 7, the recursive call moves it to 6 and shows that
          // step, and skipStep stops this call from showing step 7. Going forward, the recursive
          // call also runs the skipped step's validateAndSave before it moves on.
          if (this.skippedPanels.contains(this.steps.get(this.currentStep).panel))
          {
            this.navigate(direction);
            skipStep = true;
          }
        }

        // loadValues runs before the panel becomes visible and focusInput after, so focus requests
        // reach a component that is already showing.
        if (!skipStep)
        {
          this.steps.get(this.currentStep).loadValues();
          for (int i = 0; i < this.steps.size(); i++)
          {
            // Every panel's visibility is set on each move, so exactly one panel shows even after
            // a chain of skips.
            this.steps.get(i).panel.setVisible(i == this.currentStep);
          }
          // Back is hidden on the first step, matching the guard above that ignores Back there.
          if (this.currentStep <= 0)
          {
            this.owner.backButton.setVisible(false);
          } else
          {
            this.owner.backButton.setVisible(true);
          }

          // On the last step Cancel is hidden and Next turns into Done; onLastStep records this
          // for finish.
          if (this.currentStep < this.steps.size() - 1)
          {
            this.owner.onLastStep = false;
            this.owner.cancelButton.setVisible(true);
            this.owner.nextButton.setText("Next >");
          } else
          {
            this.owner.onLastStep = true;
            this.owner.cancelButton.setVisible(false);
            this.owner.nextButton.setText("Done");
          }
          // Next takes focus first; steps with an input field then move focus in focusInput, while
          // steps whose focusInput is empty leave it on Next.
          this.owner.nextButton.requestFocus();

          this.steps.get(this.currentStep).focusInput();
        }
      } finally
      {
        // Restores the cursor captured at entry, also after the early returns and on the recursive
        // skip path.
        this.owner.mainFrame.setCursor(prevCursor);
      }
    }

  }

  /**
   * Static text only: nothing to load, focus or check, so Next always proceeds.
   */
  final class WelcomeStep extends WizardStep
  {
    public WelcomeStep(StepNavigator owner, int index, String title, JPanel panel)
    {
      super(owner, index, title, panel);
    }

    @Override
    public final void loadValues()
    {

    }

    @Override
    public final void focusInput()
    {

    }

    @Override
    public final boolean validateAndSave()
    {
      return true;
    }

  }

  /**
   * Shows the licence text from a bundled resource; it offers no accept control, so Next always
   * proceeds.
   */
  final class LicenseStep extends WizardStep
  {
    private FormsWizard wizard;

    public LicenseStep(StepNavigator owner, int index, String title, JPanel panel)
    {
      super(owner, index, title, panel);
      wizard = FormsWizard.this;
    }

    @Override
    public final void loadValues()
    {
      // The text is read again every time the step is shown. readLine strips each line ending and
      // the separator from GeneralUtils is appended instead, so the pane shows that separator
      // whatever the resource used.
      try
      {
        InputStream stream = StartupManager.openResource("/res/EULA.txt");
        InputStreamReader streamReader = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(streamReader);
        StringBuilder sb = new StringBuilder();
        String s;
        String lineSeparator = GeneralUtils.getLineSeparator();
        while ((s = reader.readLine()) != null)
        {
          sb.append(s).append(lineSeparator);
        }
        // Closing the reader closes the resource stream under it.
        reader.close();
        this.wizard.licenseText.setText(sb.toString());
        // setText leaves the caret at the end; moving it to 0 makes the scroll pane start at the
        // top of the text.
        this.wizard.licenseText.setCaretPosition(0);
      } catch (Exception e)
      {
        // A failure while reading is only logged; the step stays usable with whatever the pane
        // already held.
        logger.warn("Can't show EULA: " + GeneralUtils.getErrorMessage(e), e);
      }
    }

    @Override
    public final void focusInput()
    {

    }

    @Override
    public final boolean validateAndSave()
    {
      return true;
    }
  }

  /**
   * Asks for the Notes ID password; Next is allowed only after a Notes session opens with it, and
   * the stored password and user name come from that successful session.
   */
  final class NotesAccountStep extends WizardStep
  {
    private FormsWizard wizard;
    private String cachedPassword = "";

    public NotesAccountStep(StepNavigator owner, int index, String title, JPanel panel)
    {
      super(owner, index, title, panel);
      this.wizard = FormsWizard.this;
    }

    @Override
    public final void loadValues()
    {
      try
      {
        // The field is refilled from the stored password each time the step is shown; setText
        // fires no key events, so passwordVerified keeps its value.
        cachedPassword = this.wizard.settings.getLotusPassword();
        this.wizard.notesPasswordField.setText(cachedPassword);
        this.wizard.notesErrorLabel.setText("");
      } catch (Exception e)
      {
        // A failure reading the stored password is logged with its stack trace and shown in an
        // error dialog.
        showError(this.panel, "WizardMain.StepLotus.onShowStep", e, true);
      }
    }

    @Override
    public final void focusInput()
    {
      // Focus goes to the password field, and Enter in it is tied to Next once, tracked through
      // keyListenedComponents.
      this.wizard.notesPasswordField.requestFocus();

      if (!this.wizard.keyListenedComponents.contains(this.wizard.notesPasswordField))
      {
        this.wizard.keyListenedComponents.add(this.wizard.notesPasswordField);
        this.wizard.notesPasswordField.addKeyListener(new EnterKeyListener(this.wizard));
      }
    }

    /**
     * No new session is opened if the password was already verified and not retyped since.
     * Otherwise a session is opened. On success the password is stored, the abbreviated user
     * name saved and the session recycled. On failure the placeholder text is shown and false
     * keeps the wizard on this step.
     */
    @Override
    public final boolean validateAndSave()
    {
      // Skips the connection when Verify or an earlier Next already succeeded with the current
      // password text.
      if (!this.wizard.passwordVerified)
      {
        String password = new String(this.wizard.notesPasswordField.getPassword());
        // A null session means the connection failed; the flag stays false and the placeholder
        // text replaces the user name label.
        Session session = AppSupport.connectNotes(this.wizard.mainFrame, this.wizard.settings, password, false);
        String name = "Please define password first.";
        if (session != null)
        {
          canAccessNotes(session);

          this.wizard.passwordVerified = true;
          try
          {
            // The password is stored only after it opened a session; a GeneralSecurityException
            // while storing it is logged and does not block the step.
            this.wizard.settings.setLotusPassword(password);
          } catch (GeneralSecurityException e)
          {
            logger.warn("Can't save IBM Notes password: " + GeneralUtils.getErrorMessage(e), e);
          }
          try
          {
            // The label and the saved user abbreviation take the abbreviated form of the session's
            // user name; if the lookup throws, the placeholder text is used for both.
            name = LotusHelper.getNameComponent(session, session.getUserName(), LotusHelper.LotusNameType.Abbreviated);
          } catch (NotesException ne)
          {
          }
          this.wizard.settings.setUserAbbr(name);
          try
          {
            // Nothing uses the session after the name lookup.
            session.recycle();
          } catch (NotesException ne)
          {
          }
        }
        this.wizard.notesNameLabel.setText(name);
      }

      // Returns the shared flag rather than a local result, so a password already verified with
      // the Verify button also lets Next through.
      return this.wizard.passwordVerified;
    }

    /**
     * Probes the session by asking for its address books; true when that call throws no
     * NotesException.
     */
    private boolean canAccessNotes(Session session)
    {
      try
      {
        session.getAddressBooks();
        return true;
      } catch (NotesException e)
      {
        return false;
      }
    }

  }

  /**
   * Edits the proxy and protocol settings. A stored enable flag wins; when none is stored, the
   * result of the background ConnectionChecker becomes the default for Use proxy.
   */
  final class ProxyStep extends WizardStep
  {
    private FormsWizard wizard;

    public ProxyStep(StepNavigator owner, int index, String title, JPanel panel)
    {
      super(owner, index, title, panel);
      this.wizard = FormsWizard.this;
    }

    @Override
    public final void loadValues()
    {
      // The SSL box is ticked when the stored protocol equals https in any letter case;
      // validateAndSave writes back exactly https or http.
      this.wizard.useSslCheckBox.setSelected(this.wizard.settings.getProxyServiceProtocol().equalsIgnoreCase("https"));

      // A null result means no proxy choice is stored; only then does the step wait on join until
      // the background check thread finishes.
      Boolean useProxy = this.wizard.settings.getProxyEnabled(false);
      if (useProxy == null)
      {
        try
        {
          this.wizard.connectionChecker.join();
        } catch (InterruptedException e)
        {
        }
        // If the wait was interrupted, isPassed reports what the thread has set so far, which is
        // false until the check returns.
        useProxy = this.wizard.connectionChecker.isPassed();
      }
      this.wizard.useProxyCheckBox.setSelected(useProxy);
      // The OS proxy option is offered only on Windows; elsewhere it is unticked and hidden, so
      // validateAndSave stores false through setProxyUseIE.
      if (OsDetector.getCurrentSystem() == Settings.CurrentOS.System.WINDOWS)
      {
        this.wizard.useOsProxyCheckBox.setSelected(this.wizard.settings.isProxyUseIE());
      } else
      {
        this.wizard.useOsProxyCheckBox.setSelected(false);
        this.wizard.useOsProxyCheckBox.setVisible(false);
      }
      this.wizard.proxyServerField.setText(this.wizard.settings.getProxyServer());
      // The stored port is an int shown as text; validateAndSave passes the trimmed text back to
      // setProxyPort.
      this.wizard.proxyPortField.setText(Integer.toString(this.wizard.settings.getProxyPort()));
      this.wizard.useProxyAuthCheckBox.setSelected(this.wizard.settings.isProxyUseAuth());
      this.wizard.proxyUserField.setText(this.wizard.settings.getProxyUsername());
      try
      {
        // A failure reading the stored proxy password is logged and leaves the field as it was.
        this.wizard.proxyPasswordField.setText(this.wizard.settings.getProxyPassword());
      } catch (Exception e)
      {
        logger.warn("Can't set password: " + GeneralUtils.getErrorMessage(e), e);
      }

      // setSelected fires no ActionEvent, so the enabling that the checkbox listeners perform on a
      // click is repeated here after loading, including the two helper calls below.
      boolean isEnabled = this.wizard.useProxyCheckBox.isSelected();
      this.wizard.useSslCheckBox.setEnabled(isEnabled);
      this.wizard.useOsProxyCheckBox.setEnabled(isEnabled);
      this.wizard.proxyAuthLabel.setEnabled(isEnabled);
      this.wizard.useProxyAuthCheckBox.setEnabled(isEnabled);

      updateManualProxyState();
      updateAuthFieldsState();
    }

    @Override
    public final void focusInput()
    {

    }

    @Override
    public final boolean validateAndSave()
    {
      // Every field is saved whether or not it is enabled, so server, port and credentials are
      // kept even while the proxy is switched off.
      this.wizard.settings.setProxyServiceProtocol(wizard.useSslCheckBox.isSelected() ? "https" : "http");
      this.wizard.settings.setProxyEnabled(this.wizard.useProxyCheckBox.isSelected());
      this.wizard.settings.setProxyUseIE(this.wizard.useOsProxyCheckBox.isSelected());
      this.wizard.settings.setProxyServer(this.wizard.proxyServerField.getText().trim());
      this.wizard.settings.setProxyPort(this.wizard.proxyPortField.getText().trim());
      this.wizard.settings.setProxyUseAuth(this.wizard.useProxyAuthCheckBox.isSelected());
      this.wizard.settings.setProxyUsername(this.wizard.proxyUserField.getText().trim());
      try
      {
        // A GeneralSecurityException while storing the proxy password is logged without its stack
        // trace and does not stop the step.
        this.wizard.settings.setProxyPassword(new String(this.wizard.proxyPasswordField.getPassword()));
      } catch (GeneralSecurityException e)
      {
        logger.warn("Can't set proxy password: " + GeneralUtils.getErrorMessage(e));
      }
      return true;
    }

  }

  /**
   * Chooses the Notes mail database to sync. An empty stored path is filled from the user's mail
   * settings read through a Notes session, and Next needs a path plus either a database that opens
   * or the user's choice to keep it anyway.
   */
  final class MailSettingsStep extends WizardStep
  {
    private FormsWizard wizard;

    public MailSettingsStep(StepNavigator owner, int index, String title, JPanel panel)
    {
      super(owner, index, title, panel);
      this.wizard = FormsWizard.this;
    }

    @Override
    public final void loadValues()
    {
      this.wizard.enableMailCheckBox.setSelected(this.wizard.settings.isMailSyncEnabled());
      // Local and Server are set as opposites of the stored local-database flag, so exactly one of
      // them is selected.
      this.wizard.serverRadio.setSelected(!this.wizard.settings.isLotusLocalDb());
      this.wizard.localRadio.setSelected(!this.wizard.serverRadio.isSelected());
      this.wizard.serverField.setText(this.wizard.settings.getLotusServer());
      this.wizard.databasePathField.setText(this.wizard.settings.getLotusFilePath());

      // With no stored path, a session is opened with the text in the account step's password
      // field and LotusHelper.createMailInfo supplies the defaults.
      if (GeneralUtils.isEmpty(this.wizard.databasePathField.getText()))
      {
        Session session = AppSupport.connectNotes(wizard.mainFrame, this.wizard.settings, new String(this.wizard.notesPasswordField.getPassword()), false);
        LotusHelper.LotusMailInfo mailInfo = LotusHelper.createMailInfo(session);
        try
        {
          // The mail info holds the values read, so the session is no longer needed.
          session.recycle();
        } catch (NotesException e)
        {
        }
        // When mailInfo is null the fields keep the stored values; otherwise isNotesMailType picks
        // Server over Local, and the mail server and mail file fill the two fields.
        if (mailInfo != null)
        {
          this.wizard.serverRadio.setSelected(mailInfo.isNotesMailType());
          this.wizard.localRadio.setSelected(!this.wizard.serverRadio.isSelected());
          this.wizard.serverField.setText(mailInfo.getMailServer());
          this.wizard.databasePathField.setText(mailInfo.getMailFile());
        }
      }
    }

    @Override
    public final void focusInput()
    {
      // Recomputes the enabled state after loadValues, because setSelected fires no ActionEvent
      // for the listeners that normally do this; the server label and field are enabled only when
      // mail sync is on and Server is selected.
      boolean enabled = this.wizard.enableMailCheckBox.isSelected();
      this.wizard.databaseLocationLabel.setEnabled(enabled);
      this.wizard.databaseLocationPanel.setEnabled(enabled);
      this.wizard.localRadio.setEnabled(enabled);
      this.wizard.serverRadio.setEnabled(enabled);
      boolean isServerSelected = this.wizard.serverRadio.isSelected();
      this.wizard.serverLabel.setEnabled(enabled && isServerSelected);
      this.wizard.serverField.setEnabled(enabled && isServerSelected);

      this.wizard.databasePathLabel.setEnabled(enabled);
      this.wizard.databasePathField.setEnabled(enabled);

      // Enter in the server or path field clicks Next; each field gets its listener only once.
      if (!this.wizard.keyListenedComponents.contains(this.wizard.serverField))
      {
        this.wizard.keyListenedComponents.add(this.wizard.serverField);
        this.wizard.serverField.addKeyListener(new EnterKeyListener(this.wizard));
      }

      if (!this.wizard.keyListenedComponents.contains(this.wizard.databasePathField))
      {
        this.wizard.keyListenedComponents.add(this.wizard.databasePathField);
        this.wizard.databasePathField.addKeyListener(new EnterKeyListener(this.wizard));
      }
    }

    @Override
    public final boolean validateAndSave()
    {
      // An empty path blocks Next with a warning, whether or not mail sync is ticked.
      if (GeneralUtils.isEmpty(this.wizard.databasePathField.getText()))
      {
        JOptionPane.showMessageDialog(this.panel, "Enter IBM Notes database path.", "Warning", JOptionPane.WARNING_MESSAGE, null);
        return false;
      }

      // The values are stored before the database check, so they stay in settings even when the
      // user then chooses to stay and edit the path.
      this.wizard.settings.setMailSyncEnabled(enableMailCheckBox.isSelected());
      this.wizard.settings.setLotusLocalDb(this.wizard.localRadio.isSelected());
      this.wizard.settings.setLotusServer(this.wizard.serverField.getText());
      this.wizard.settings.setLotusFilePath(this.wizard.databasePathField.getText());

      Session session = null;
      Database db = null;
      try
      {
        // A fresh session checks that the chosen database opens; an empty server name is passed
        // when Local is selected.
        session = AppSupport.connectNotes(wizard.mainFrame, this.wizard.settings, new String(this.wizard.notesPasswordField.getPassword()), false);

        db = LotusHelper.openDatabase(session, this.wizard.localRadio.isSelected() ? "" : this.wizard.serverField.getText(), this.wizard
                .databasePathField.getText());
        if (db == null)
        {
          // A null database takes the same route as an exception, to the confirmation dialog.
          throw new Exception();
        }

      } catch (Exception e)
      {
        int result = JOptionPane.showConfirmDialog(this.panel,
                "Can't open defined database. Would you define another path?", "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

        // OK keeps the user on this step to correct the path; Cancel or closing the dialog falls
        // through, and the step accepts the path that did not open.
        if (result == JOptionPane.OK_OPTION)
        {
          return false;
        }
      } finally
      {
        // The database is recycled before the session that opened it; a NotesException from
        // recycling is ignored.
        try
        {
          if (db != null)
          {
            db.recycle();
          }
          if (session != null)
          {
            session.recycle();
          }
        } catch (NotesException e1)
        {
        }
      }

      return true;
    }

  }

  /**
   * Google account used for IMAP. Moving on requires credentials that
   * SettingsDialog.verifyAccount accepts.
   */
  final class GoogleCredentialsStep extends WizardStep
  {
    private FormsWizard wizard;

    public GoogleCredentialsStep(StepNavigator owner, int index, String title, JPanel panel)
    {
      super(owner, index, title, panel);
      this.wizard = FormsWizard.this;
    }

    @Override
    public final void loadValues()
    {
      // The stored IMAP user fills the email field; a failure reading the stored IMAP password is
      // ignored and leaves the password field as it was.
      this.wizard.googleEmailField.setText(this.wizard.settings.getImapUser());
      try
      {
        this.wizard.googlePasswordField.setText(this.wizard.settings.getImapPassword());
      } catch (Exception e)
      {
      }
      // The password label and field are shown only when mail sync is enabled in settings; the
      // email field is always shown.
      boolean mailSyncEnabled = this.wizard.settings.isMailSyncEnabled();
      this.wizard.googlePasswordLabel.setVisible(mailSyncEnabled);
      this.wizard.googlePasswordField.setVisible(mailSyncEnabled);
    }

    @Override
    public final void focusInput()
    {
      // Focus goes to the email field, but the Enter listener is attached to the password field
      // only.
      this.wizard.googleEmailField.requestFocus();

      if (!this.wizard.keyListenedComponents.contains(this.wizard.googlePasswordField))
      {
        this.wizard.keyListenedComponents.add(this.wizard.googlePasswordField);
        this.wizard.googlePasswordField.addKeyListener(new EnterKeyListener(this.wizard));
      }
    }

    @Override
    public final boolean validateAndSave()
    {
      // Both values are stored before the check, since verifyAccount is given the settings object
      // and not the fields; they stay stored even when the check fails and the step stays on
      // screen.
      this.wizard.settings.setImapUser(this.wizard.googleEmailField.getText());
      try
      {
        // A GeneralSecurityException while storing the password is ignored.
        this.wizard.settings.setImapPassword(new String(this.wizard.googlePasswordField.getPassword()));
      } catch (GeneralSecurityException e)
      {
      }
      // A failed check keeps the wizard on this step.
      boolean verified = SettingsDialog.verifyAccount(this.wizard.mainFrame, this.wizard.settings, false, null);
      if (!verified)
      {
        return false;
      } else
      {
        // After a successful check, an empty IMAP folder defaults to Settings.getDefaultImapFolder().
        String sFolder = this.wizard.settings.getImapFolder();
        if (GeneralUtils.isEmpty(sFolder))
            this.wizard.settings.setImapFolder(Settings.getDefaultImapFolder());
      }
      return true;
    }

  }

  /**
   * Maps the stored contact sync mode onto three radio buttons, each standing for a group of
   * ContSyncMode values, and decides whether the first-sync step is shown.
   */
  final class ContactsSettingsStep extends WizardStep
  {
    private FormsWizard wizard;

    public ContactsSettingsStep(StepNavigator owner, int index, String title, JPanel panel)
    {
      super(owner, index, title, panel);
      this.wizard = FormsWizard.this;
    }

    @Override
    public final void loadValues()
    {
      this.wizard.enableContactsCheckBox.setSelected(this.wizard.settings.isContactsSyncEnabled());
      // Each radio is ticked when the stored mode is in its group; a mode outside all three groups
      // leaves every radio unticked.
      this.wizard.twoWayRadio.setSelected(isTwoWayMode(this.wizard.settings.getContSyncMode()));
      this.wizard.oneWayNotesToGoogleRadio.setSelected(isOneWayLotusToGoogleMode(this.wizard.settings.getContSyncMode()));
      this.wizard.oneWayGoogleToNotesRadio.setSelected(isOneWayGoogleToLotusMode(this.wizard.settings.getContSyncMode()));
    }

    private boolean isTwoWayMode(Settings.ContSyncMode mode)
    {
      return mode == Settings.ContSyncMode.TwoWaySelectNewer || mode == Settings.ContSyncMode.TwoWayLotusToGoogle
              || mode == Settings.ContSyncMode.TwoWayGoogleToLotus;
    }

    private boolean isOneWayLotusToGoogleMode(Settings.ContSyncMode mode)
    {
      return mode == Settings.ContSyncMode.OneWayLotusToGoogle || mode == Settings.ContSyncMode.OneWayLotusToGoogleIfOlder;
    }

    private boolean isOneWayGoogleToLotusMode(Settings.ContSyncMode mode)
    {
      return mode == Settings.ContSyncMode.OneWayGoogleToLotus || mode == Settings.ContSyncMode.OneWayGoogleToLotusIfOlder;
    }

    @Override
    public final void focusInput()
    {
      // Same enabling as the checkbox listener, repeated here because loading with setSelected
      // fires no ActionEvent.
      boolean enabled = this.wizard.enableContactsCheckBox.isSelected();
      this.wizard.twoWayRadio.setEnabled(enabled);
      this.wizard.oneWayNotesToGoogleRadio.setEnabled(enabled);
      this.wizard.oneWayGoogleToNotesRadio.setEnabled(enabled);
    }

    @Override
    public final boolean validateAndSave()
    {
      this.wizard.settings.setContactsSyncEnabled(this.wizard.enableContactsCheckBox.isSelected());
      // A mode already inside the chosen group is kept, and only a change of group writes that
      // group's default. Example: a stored OneWayLotusToGoogleIfOlder with the Notes to Google
      // radio ticked stays as is, while ticking two-way writes TwoWaySelectNewer. With no radio
      // ticked, the mode is left unchanged.
      if (this.wizard.twoWayRadio.isSelected())
      {
        if (!isTwoWayMode(this.wizard.settings.getContSyncMode()))
        {
          this.wizard.settings.setContSyncMode(Settings.ContSyncMode.TwoWaySelectNewer);
        }
      } else if (this.wizard.oneWayNotesToGoogleRadio.isSelected())
      {
        if (!isOneWayLotusToGoogleMode(this.wizard.settings.getContSyncMode()))
        {
          this.wizard.settings.setContSyncMode(Settings.ContSyncMode.OneWayLotusToGoogle);
        }
      } else if (this.wizard.oneWayGoogleToNotesRadio.isSelected())
      {
        if (!isOneWayGoogleToLotusMode(this.wizard.settings.getContSyncMode()))
        {
          this.wizard.settings.setContSyncMode(Settings.ContSyncMode.OneWayGoogleToLotus);
        }
      }

      // Contacts sync off adds the first-sync panel to the navigator's skip list and contacts sync
      // on removes it; the contains checks keep at most one entry.
      if (this.wizard.settings.isContactsSyncEnabled())
      {
        if (this.wizard.navigator.skippedPanels.contains(this.wizard.contactsFirstSyncPanel))
        {
          this.wizard.navigator.skippedPanels.remove(this.wizard.contactsFirstSyncPanel);
        }
      } else
      {
        if (!this.wizard.navigator.skippedPanels.contains(this.wizard.contactsFirstSyncPanel))
        {
          this.wizard.navigator.skippedPanels.add(this.wizard.contactsFirstSyncPanel);
        }
      }
      return true;
    }

  }

  /**
   * Chooses how contacts are treated on the first sync; navigate skips it while contacts sync is
   * disabled.
   */
  final class ContactsFirstSyncStep extends WizardStep
  {
    private FormsWizard wizard;

    public ContactsFirstSyncStep(StepNavigator owner, int index, String title, JPanel panel)
    {
      super(owner, index, title, panel);
      this.wizard = FormsWizard.this;
    }

    @Override
    public final void loadValues()
    {
      // Each radio is ticked when the stored first-time mode matches it; the three share one
      // ButtonGroup, so at most one is selected.
      this.wizard.mergeRadio.setSelected(this.wizard.settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.Merge);
      this.wizard.lotusOverwritesRadio.setSelected(this.wizard.settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.LotusOverwrites);
      this.wizard.googleOverwritesRadio.setSelected(this.wizard.settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.GoogleOverwrites);
    }

    @Override
    public final void focusInput()
    {

    }

    @Override
    public final boolean validateAndSave()
    {
      // Passes the three radio states to setContactsFirstTimeMode, which decides the stored mode.
      this.wizard.settings.setContactsFirstTimeMode(this.wizard.mergeRadio.isSelected(),
              this.wizard.lotusOverwritesRadio.isSelected(),
              this.wizard.googleOverwritesRadio.isSelected());
      return true;
    }

  }

  /**
   * Last step: shows the activation status and code and accepts an optional product key. Done with
   * an empty key finishes without activating; a non-empty key must activate first.
   */
  final class ActivationStep extends WizardStep
  {
    private FormsWizard wizard;

    public ActivationStep(StepNavigator owner, int index, String title, JPanel panel)
    {
      super(owner, index, title, panel);
      this.wizard = FormsWizard.this;
    }

    @Override
    public final void loadValues()
    {
      // The status label and the read-only code are filled by SettingsDialog's static helpers from
      // the settings.
      SettingsDialog.showActivationStatus(this.wizard.settings, this.wizard.activationDescriptionLabel);

      // The activation code is read-only text derived by SettingsDialog from the settings.
      this.wizard.activationCodeField.setText(SettingsDialog.getActivationCode(this.wizard.settings));

      // The stored key is trimmed for display, and the Activate button is then re-evaluated for
      // it.
      this.wizard.productKeyField.setText(this.wizard.settings.getProductKey().trim());
      this.wizard.updateActivateButton();
    }

    @Override
    public final void focusInput()
    {
      this.wizard.productKeyField.requestFocus();
      if (!this.wizard.keyListenedComponents.contains(this.wizard.productKeyField))
      {
        this.wizard.keyListenedComponents.add(this.wizard.productKeyField);
        this.wizard.productKeyField.addKeyListener(new EnterKeyListener(this.wizard));
      }

    }

    @Override
    public final boolean validateAndSave()
    {
      // A non-empty key that fails to activate keeps the wizard here; a key text already activated
      // in this run passes without another request.
      if (!GeneralUtils.isEmpty(this.wizard.productKeyField.getText()))
      {
        if (!this.wizard.activateProductKey())
        {
          return false;
        }
      }

      return true;
    }

  }

  /**
   * Server and port are editable only when a proxy is used and the OS settings are not. Example:
   * Use proxy ticked with OS proxy unticked enables them; ticking OS proxy disables them again.
   */
  private void updateManualProxyState()
  {
    boolean enabled = this.useProxyCheckBox.isSelected() && !this.useOsProxyCheckBox.isSelected();
    this.proxyServerLabel.setEnabled(enabled);
    this.proxyServerField.setEnabled(enabled);
    this.proxyPortField.setEnabled(enabled);
  }

  /**
   * Credentials are editable only when a proxy is used and authentication is ticked; the enabled
   * state of the auth checkbox itself is set by the callers from Use proxy.
   */
  private void updateAuthFieldsState()
  {
    boolean enabled = this.useProxyCheckBox.isSelected() && this.useProxyAuthCheckBox.isSelected();
    this.proxyUserLabel.setEnabled(enabled);
    this.proxyUserField.setEnabled(enabled);
    this.proxyPasswordLabel.setEnabled(enabled);
    this.proxyPasswordField.setEnabled(enabled);
  }

  /**
   * Enables Activate only for a key that LicenseManager.isValidKeyFormat accepts after trimming.
   * If the check throws, the button keeps its previous state.
   */
  private void updateActivateButton()
  {
    try
    {
      String key = this.productKeyField.getText().trim();
      this.activateButton.setEnabled(Utils.license.LicenseManager.isValidKeyFormat(key));
    } catch (Exception e)
    {
    }
  }

  /**
   * Returns true without contacting the licence server again when this exact key text was already
   * activated in this run. That lets Done follow a successful Activate.
   */
  private boolean activateProductKey()
  {
    if (this.activatedKeys.contains(this.productKeyField.getText()))
    {
      return true;
    }

    // On success the button and status label are refreshed and the key text recorded; on failure
    // false keeps Done on this step.
    if (SettingsDialog.activate(this.settings, this.mainFrame, this.productKeyField))
    {
      updateActivateButton();
      SettingsDialog.showActivationStatus(this.settings, this.activationDescriptionLabel);

      this.activatedKeys.add(this.productKeyField.getText());
      return true;
    }

    return false;
  }

  /**
   * Called by navigate after the last step validates. The completed flag is set only when the last
   * step is on screen; auto-start is then applied from the settings and the settings are saved.
   */
  public final void finish()
  {
    if (onLastStep)
    {
      settings.setWizardRan(true);
    }
    try
    {
      // Auto-start is applied before save, so an IOException from setAutoStart skips the save;
      // either failure is logged with its stack trace and shown.
      StartupManager.setAutoStart(settings.isAutoStart());
      settings.save();
    } catch (IOException e)
    {
      showError(this.rootPanel, "completeWizard", e, true);
    }
  }

  /**
   * Logs at error level with the context name, attaching the exception only when logStackTrace is
   * true, then shows the message in a modal error dialog over panel.
   */
  private static void showError(JPanel panel, String context, Throwable e, boolean logStackTrace)
  {
    logger.error("Error in " + context + ": " + GeneralUtils.getErrorMessage(e), logStackTrace ? e : null);
    JOptionPane.showMessageDialog(panel, "Error: " + GeneralUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
  }

  /**
   * Disposes the frame without saving; used by Cancel and after finish. Disposal makes isVisible
   * false, which lets show return.
   */
  public final void close()
  {
    this.mainFrame.dispose();
  }

  /**
   * Contract for a step: navigate calls loadValues before the panel is shown, focusInput after,
   * and validateAndSave on Next, where false keeps the wizard on the step. The base keeps only the
   * panel, which navigate uses to show, hide and skip the step.
   */
  abstract class WizardStep
  {
    protected JPanel panel;

    public WizardStep(StepNavigator owner, int index, String title, JPanel panel)
    {
      this.panel = panel;
    }

    public abstract void loadValues();

    public abstract void focusInput();

    public abstract boolean validateAndSave();
  }

  /**
   * Builds the UI first, since every listener below and every step refers to fields that
   * $$$setupUI$$$ creates. The frame, settings and lists must exist before the StepNavigator,
   * whose constructor shows the first step, and the connection check starts before it so ProxyStep
   * can wait on it.
   */
  private FormsWizard(Settings settings)
  {
    super();
    $$$setupUI$$$();
    this.keyListenedComponents = new ArrayList<JComponent>();
    this.activatedKeys = new ArrayList<String>();
    this.bringToFrontOnShow = true;

    // The title passed here is replaced straight away by setTitle.
    this.mainFrame = new WizardFrame("WizardMain");
    this.settings = settings;

    this.mainFrame.setTitle("Awesync.Mail Wizard");
    this.mainFrame.setIconImages(AppSupport.loadAppIcons());
    this.cancelButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        // Cancel closes without calling finish, so settings.save() does not run.
        close();
      }
    });
    this.backButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent ev)
      {
        // Back and Next both go through navigate; Enter in a registered field reaches Next through
        // doClick.
        navigator.navigate(-1);
      }
    });
    this.nextButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        navigator.navigate(+1);
      }
    });
    // Verify opens a session with its last argument true, unlike the Next path. Like Next, it
    // stores the password and user name it verified, as Next then opens no new session.
    this.verifyButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent ev)
      {
        String password = new String(notesPasswordField.getPassword());
        Session s = AppSupport.connectNotes(mainFrame, FormsWizard.this.settings, password, true);
        String name = "Please define password first.";
        if (s != null)
        {
          passwordVerified = true;
          try
          {
            FormsWizard.this.settings.setLotusPassword(password);
          } catch (GeneralSecurityException e)
          {
            logger.warn("Can't save IBM Notes password: " + GeneralUtils.getErrorMessage(e), e);
          }
          try
          {
            name = LotusHelper.getNameComponent(s, s.getUserName(), LotusHelper.LotusNameType.Abbreviated);
          } catch (NotesException ne)
          {
          }
          FormsWizard.this.settings.setUserAbbr(name);
          try
          {
            // Nothing uses the session after the name lookup.
            s.recycle();
          } catch (NotesException ne)
          {
          }
        } else
        {
          // A failed Verify clears the flag, so Next will try the connection again.
          passwordVerified = false;
        }
        notesNameLabel.setText(name);
      }
    });
    // Any typed character, Enter included, clears an earlier verification, because the field may
    // no longer hold the text that was checked.
    this.notesPasswordField.addKeyListener(new KeyAdapter()
    {
      @Override
      public final void keyTyped(KeyEvent ev)
      {
        super.keyTyped(ev);
        passwordVerified = false;
      }
    });

    this.mainFrame.addWindowListener(new WindowAdapter()
    {
      @Override
      public final void windowOpened(WindowEvent e)
      {
        super.windowOpened(e);
        // Focus starts on Next when the window first opens, so the keyboard can move on from the
        // welcome step.
        nextButton.requestFocus();
      }
    });

    // Use proxy enables or disables every dependent control, then both helpers recompute the
    // server and credential fields, which also depend on other boxes.
    this.useProxyCheckBox.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent ev)
      {
        boolean isEnabled = useProxyCheckBox.isSelected();
        useSslCheckBox.setEnabled(isEnabled);
        useOsProxyCheckBox.setEnabled(isEnabled);
        proxyAuthLabel.setEnabled(isEnabled);
        useProxyAuthCheckBox.setEnabled(isEnabled);
        updateManualProxyState();
        updateAuthFieldsState();
      }
    });
    // The OS proxy box affects only the server and port fields.
    this.useOsProxyCheckBox.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        updateManualProxyState();
      }
    });
    // The auth box affects only the proxy user and password fields.
    this.useProxyAuthCheckBox.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        updateAuthFieldsState();
      }
    });
    // The mail checkbox and both location radios run the same recomputation as
    // MailSettingsStep.focusInput: the server field is enabled only when mail sync is on and
    // Server is picked.
    this.enableMailCheckBox.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        boolean enabled = enableMailCheckBox.isSelected();
        databaseLocationLabel.setEnabled(enabled);
        databaseLocationPanel.setEnabled(enabled);
        localRadio.setEnabled(enabled);
        serverRadio.setEnabled(enabled);
        boolean isServerSelected = serverRadio.isSelected();
        serverLabel.setEnabled(enabled && isServerSelected);
        serverField.setEnabled(enabled && isServerSelected);

        databasePathLabel.setEnabled(enabled);
        databasePathField.setEnabled(enabled);
      }
    });

    // Same recomputation when the user switches to Local, which disables the server field.
    this.localRadio.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        boolean enabled = enableMailCheckBox.isSelected();
        databaseLocationLabel.setEnabled(enabled);
        databaseLocationPanel.setEnabled(enabled);
        localRadio.setEnabled(enabled);
        serverRadio.setEnabled(enabled);
        boolean isServerSelected = serverRadio.isSelected();
        serverLabel.setEnabled(enabled && isServerSelected);
        serverField.setEnabled(enabled && isServerSelected);

        databasePathLabel.setEnabled(enabled);
        databasePathField.setEnabled(enabled);
      }
    });

    // Same recomputation when the user switches to Server, which enables the server field if mail
    // sync is on.
    this.serverRadio.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        boolean enabled = enableMailCheckBox.isSelected();
        databaseLocationLabel.setEnabled(enabled);
        databaseLocationPanel.setEnabled(enabled);
        localRadio.setEnabled(enabled);
        serverRadio.setEnabled(enabled);
        boolean isServerSelected = serverRadio.isSelected();
        serverLabel.setEnabled(enabled && isServerSelected);
        serverField.setEnabled(enabled && isServerSelected);

        databasePathLabel.setEnabled(enabled);
        databasePathField.setEnabled(enabled);
      }
    });
    // The sync mode radios are enabled only while contacts sync is ticked.
    this.enableContactsCheckBox.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        boolean enabled = enableContactsCheckBox.isSelected();
        twoWayRadio.setEnabled(enabled);
        oneWayNotesToGoogleRadio.setEnabled(enabled);
        oneWayGoogleToNotesRadio.setEnabled(enabled);
      }
    });
    // Every insert, removal or attribute change in the key field re-checks its format, so Activate
    // follows the text as it is typed.
    this.productKeyField.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public final void insertUpdate(DocumentEvent e)
      {
        updateActivateButton();
      }

      @Override
      public final void removeUpdate(DocumentEvent e)
      {
        updateActivateButton();
      }

      @Override
      public final void changedUpdate(DocumentEvent e)
      {
        updateActivateButton();
      }
    });
    this.buyNowButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        SettingsDialog.buyNow();
      }
    });
    this.activateButton.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(ActionEvent e)
      {
        // The result is not used here; on success the key text is recorded, so a later Done with
        // the same text does not activate again.
        activateProductKey();
      }
    });

    // Started now so the check runs while the user reads the first steps; ProxyStep joins it only
    // if no proxy choice is stored.
    this.connectionChecker = new ConnectionChecker(this.settings);
    this.connectionChecker.start();

    this.navigator = new StepNavigator();
  }

  /**
   * Thread that runs LicenseUtils.ServiceCheck.check once with the settings and keeps its boolean
   * result. passed is volatile so the value written here is visible to the event thread that reads
   * it; join in ProxyStep also guarantees that.
   */
  final class ConnectionChecker extends Thread
  {
    private Settings settings;
    private volatile boolean passed = false;

    ConnectionChecker(Settings settings)
    {
      super();
      this.settings = settings;
    }

    public final boolean isPassed()
    {
      return this.passed;
    }

    @Override
    public final void run()
    {
      // Runs once; passed stays false until the check returns.
      this.passed = LicenseUtils.ServiceCheck.check(this.settings, true);
    }
  }

  /**
   * Entry point: builds the wizard, registers its frame with mainForm and as the BaseWindow owner,
   * shows it, then blocks the calling thread until the frame is no longer visible, and finally
   * clears the BaseWindow owner.
   */
  public static void show(Settings settings, MainForm mainForm)
  {
    // Constructing the wizard also starts the connection check and prepares the first step inside
    // the frame, which is not yet visible.
    FormsWizard wizard = new FormsWizard(settings);
    JFrame frame = wizard.mainFrame;

    Toolkit kit = Toolkit.getDefaultToolkit();
    Dimension screen = kit.getScreenSize();
    // The frame is placed before pack, so getWidth and getHeight are still those of the unsized
    // frame; for a 1920 by 1080 screen and a frame still at zero size the corner lands at 320,
    // 180.
    frame.setLocation((screen.width - frame.getWidth()) / 6, (screen.height - frame.getHeight()) / 6);

    // The wizard frame is registered with mainForm through setChildWindow.
    mainForm.setChildWindow(frame);
    // Windows that SettingsDialog's static helpers open from the wizard become its child window.
    BaseWindow.setOwner((WizardFrame) frame);

    frame.setContentPane(wizard.rootPanel);
    // Closing the window from its title bar exits the JVM, whereas Cancel and Done only dispose
    // the frame.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.setVisible(true);

    // Polls visibility every 300 ms; an interrupt is logged and the loop keeps waiting.
    while (frame.isVisible())
    {
      try
      {
        Thread.sleep(300L);
      } catch (InterruptedException e)
      {
        logger.warn(GeneralUtils.getErrorMessage(e), e);
      }
    }
    // Clears the owner set above once the frame is no longer visible.
    BaseWindow.setOwner(null);
  }

  /**
   * Builds every component on GridLayoutManager grids; each GridConstraints call lists row,
   * column, row span, column span, anchor, fill, horizontal and vertical size policy, then
   * minimum, preferred and maximum size. The radio buttons become mutually exclusive through the
   * three ButtonGroups at the end.
   */
  private void $$$setupUI$$$() {
    final JPanel outerPanel = new JPanel();
    outerPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel = new JPanel();
    // rootPanel has 11 rows in one column: the step panels take rows 0 to 8 in layout order, which
    // differs from the step order in StepNavigator, and the button bar sits in row 10.
    rootPanel.setLayout(new GridLayoutManager(11, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    outerPanel.add(rootPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    welcomePanel = new JPanel();
    welcomePanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The welcome panel has a fixed 600 by 330 minimum and preferred size.
    rootPanel.add(welcomePanel, new GridConstraints(0, 0, 1, 1, 0, 3, 6, 6, new Dimension(600, 330), new Dimension(600, 330), null));
    welcomePanel.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JTextPane textPane1 = new JTextPane();
    textPane1.setEditable(false);
    textPane1.setText("\nThis wizard will guide you through the installation of AweSync.Mail Software.\n\nClick Next to continue.");
    textPane1.setBackground(UIManager.getColor("control"));
    textPane1.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.FALSE);
    welcomePanel.add(textPane1, new GridConstraints(2, 0, 1, 1, 0, 3, 0, 1, null, new Dimension(150, -1), null));
    welcomePanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 2, 1, 3, new Dimension(-1, 20), new Dimension(-1, 20), new Dimension(-1, 20)));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 2, 0, 0), -1, -1, false, false));
    welcomePanel.add(panel1, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setHorizontalTextPosition(11);
    label1.setText("Welcome to AweSync.Mail Setup Wizard");
    Font label1Font = label1.getFont();
    label1.setFont(new Font(label1Font.getName(), Font.BOLD, 14));
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    licensePanel = new JPanel();
    licensePanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(licensePanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("License Agreement");
    Font label2Font = label2.getFont();
    label2.setFont(new Font(label2Font.getName(), Font.BOLD, 14));
    licensePanel.add(label2, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JScrollPane scrollPane1 = new JScrollPane();
    licensePanel.add(scrollPane1, new GridConstraints(1, 0, 1, 1, 0, 3, 7, 7, null, null, null));
    licenseText = new JTextPane();
    licenseText.setEditable(false);
    // Plain-text content type, so the licence text is shown as written without markup handling.
    licenseText.setContentType("text/plain");
    scrollPane1.setViewportView(licenseText);
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Button bar: Cancel in column 0, a spacer in column 1, then Back and Next in columns 2 and 3.
    rootPanel.add(panel2, new GridConstraints(10, 0, 1, 1, 0, 3, 3, 1, null, null, null));
    cancelButton = new JButton();
    cancelButton.setText("Cancel");
    cancelButton.setMnemonic('C');
    cancelButton.setDisplayedMnemonicIndex(0);
    Font cancelButtonFont = cancelButton.getFont();
    cancelButton.setFont(new Font(cancelButtonFont.getName(), Font.PLAIN, cancelButtonFont.getSize()));
    panel2.add(cancelButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
    nextButton = new JButton();
    nextButton.setSelected(true);
    nextButton.setText("Next >");
    nextButton.setMnemonic('N');
    nextButton.setDisplayedMnemonicIndex(0);
    Font nextButtonFont = nextButton.getFont();
    nextButton.setFont(new Font(nextButtonFont.getName(), Font.PLAIN, nextButtonFont.getSize()));
    panel2.add(nextButton, new GridConstraints(0, 3, 1, 1, 0, 1, 3, 0, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel2.add(spacer1, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    backButton = new JButton();
    backButton.setText("< Back");
    backButton.setMnemonic('B');
    backButton.setDisplayedMnemonicIndex(2);
    Font backButtonFont = backButton.getFont();
    backButton.setFont(new Font(backButtonFont.getName(), Font.PLAIN, backButtonFont.getSize()));
    panel2.add(backButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
    mailSettingsPanel = new JPanel();
    mailSettingsPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(mailSettingsPanel, new GridConstraints(5, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label3 = new JLabel();
    label3.setText("Mail Settings");
    Font label3Font = label3.getFont();
    label3.setFont(new Font(label3Font.getName(), Font.BOLD, 14));
    mailSettingsPanel.add(label3, new GridConstraints(0, 0, 1, 2, 8, 0, 0, 0, null, null, null));
    final Spacer spacer2 = new Spacer();
    mailSettingsPanel.add(spacer2, new GridConstraints(7, 0, 1, 2, 0, 2, 1, 6, null, null, null));
    enableMailCheckBox = new JCheckBox();
    enableMailCheckBox.setText("Enable mail synchronization");
    mailSettingsPanel.add(enableMailCheckBox, new GridConstraints(2, 0, 1, 2, 8, 0, 3, 0, null, null, null));
    final Spacer spacer3 = new Spacer();
    mailSettingsPanel.add(spacer3, new GridConstraints(1, 0, 1, 2, 0, 2, 1, 6, null, null, null));
    final Spacer spacer4 = new Spacer();
    mailSettingsPanel.add(spacer4, new GridConstraints(3, 0, 1, 2, 0, 2, 1, 6, null, null, null));
    databaseLocationLabel = new JLabel();
    databaseLocationLabel.setText("Database location:");
    mailSettingsPanel.add(databaseLocationLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    databaseLocationPanel = new JPanel();
    databaseLocationPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mailSettingsPanel.add(databaseLocationPanel, new GridConstraints(4, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    localRadio = new JRadioButton();
    localRadio.setText("Local");
    localRadio.setMnemonic('L');
    localRadio.setDisplayedMnemonicIndex(0);
    databaseLocationPanel.add(localRadio, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 3, null, null, null));
    serverRadio = new JRadioButton();
    serverRadio.setText("Server");
    serverRadio.setMnemonic('S');
    serverRadio.setDisplayedMnemonicIndex(0);
    databaseLocationPanel.add(serverRadio, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 3, null, null, null));
    final Spacer spacer5 = new Spacer();
    databaseLocationPanel.add(spacer5, new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
    databasePathLabel = new JLabel();
    databasePathLabel.setText("Database path:");
    databasePathLabel.setDisplayedMnemonic('B');
    databasePathLabel.setDisplayedMnemonicIndex(4);
    mailSettingsPanel.add(databasePathLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    databasePathField = new JTextField();
    mailSettingsPanel.add(databasePathField, new GridConstraints(6, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    serverField = new JTextField();
    mailSettingsPanel.add(serverField, new GridConstraints(5, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    serverLabel = new JLabel();
    serverLabel.setText("Server");
    mailSettingsPanel.add(serverLabel, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    contactsPanel = new JPanel();
    contactsPanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(contactsPanel, new GridConstraints(6, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label4 = new JLabel();
    label4.setText("Contacts Settings");
    Font label4Font = label4.getFont();
    label4.setFont(new Font(label4Font.getName(), Font.BOLD, 14));
    contactsPanel.add(label4, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final Spacer spacer6 = new Spacer();
    contactsPanel.add(spacer6, new GridConstraints(7, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final Spacer spacer7 = new Spacer();
    contactsPanel.add(spacer7, new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    enableContactsCheckBox = new JCheckBox();
    enableContactsCheckBox.setText("Enable contacts synchronization");
    contactsPanel.add(enableContactsCheckBox, new GridConstraints(4, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final Spacer spacer8 = new Spacer();
    contactsPanel.add(spacer8, new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JLabel label5 = new JLabel();
    label5.setText("Please select desired contacts synchronization mode.");
    contactsPanel.add(label5, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final Spacer spacer9 = new Spacer();
    contactsPanel.add(spacer9, new GridConstraints(5, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(3, 1, new Insets(0, 20, 0, 0), -1, -1, false, false));
    contactsPanel.add(panel3, new GridConstraints(6, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    twoWayRadio = new JRadioButton();
    twoWayRadio.setText("Two way: Notes <-> Google");
    panel3.add(twoWayRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    oneWayGoogleToNotesRadio = new JRadioButton();
    oneWayGoogleToNotesRadio.setText("One way: Google -> Notes");
    panel3.add(oneWayGoogleToNotesRadio, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    oneWayNotesToGoogleRadio = new JRadioButton();
    oneWayNotesToGoogleRadio.setText("One way: Notes -> Google");
    panel3.add(oneWayNotesToGoogleRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    activationPanel = new JPanel();
    activationPanel.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(activationPanel, new GridConstraints(8, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label6 = new JLabel();
    label6.setText("AweSync.Mail Activation");
    Font label6Font = label6.getFont();
    label6.setFont(new Font(label6Font.getName(), Font.BOLD, 14));
    activationPanel.add(label6, new GridConstraints(0, 0, 1, 2, 8, 0, 0, 0, null, null, null));
    final Spacer spacer10 = new Spacer();
    activationPanel.add(spacer10, new GridConstraints(8, 0, 1, 2, 0, 2, 1, 6, null, null, null));
    activationDescriptionLabel = new JLabel();
    activationDescriptionLabel.setEnabled(true);
    activationDescriptionLabel.setText("Activation Description");
    activationPanel.add(activationDescriptionLabel, new GridConstraints(3, 0, 1, 2, 8, 0, 3, 3, null, null, null));
    final Spacer spacer11 = new Spacer();
    activationPanel.add(spacer11, new GridConstraints(1, 0, 1, 2, 0, 2, 1, 6, null, null, null));
    final JLabel label7 = new JLabel();
    label7.setText("Activation code:");
    activationPanel.add(label7, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    activationCodeField = new JTextField();
    // Read-only; filled by ActivationStep.loadValues.
    activationCodeField.setEditable(false);
    activationPanel.add(activationCodeField, new GridConstraints(4, 1, 1, 1, 8, 1, 6, 0, null, null, null));
    final JLabel label8 = new JLabel();
    label8.setText("Product key:");
    label8.setDisplayedMnemonic('D');
    label8.setDisplayedMnemonicIndex(3);
    activationPanel.add(label8, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    activationPanel.add(panel4, new GridConstraints(6, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    buyNowButton = new JButton();
    buyNowButton.setEnabled(true);
    buyNowButton.setText("Buy Now");
    buyNowButton.setMnemonic('N');
    buyNowButton.setDisplayedMnemonicIndex(4);
    panel4.add(buyNowButton, new GridConstraints(0, 1, 1, 1, 4, 0, 3, 0, new Dimension(100, -1), null, null));
    final JLabel label9 = new JLabel();
    label9.setText("If you don't have product key yet, you can purchase it now:");
    panel4.add(label9, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JTextPane textPane2 = new JTextPane();
    textPane2.setEditable(false);
    textPane2.setText("Your product key will be activated with an activation code based on your Lotus Notes user name. You will be able to activate another copy of AweSync.Mail with the same product key only if you are using the same Lotus Notes user name.\nPlease note, that your Lotus Notes user name is NOT sent to our activation server. Only the activation code and respective product key are used in the activation process.");
    textPane2.setBackground(UIManager.getColor("control"));
    textPane2.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.FALSE);
    activationPanel.add(textPane2, new GridConstraints(7, 0, 1, 2, 0, 3, 0, 1, null, new Dimension(150, -1), null));
    final JTextPane textPane3 = new JTextPane();
    textPane3.setEditable(false);
    textPane3.setText("If you have already purchased AweSync.Mail license key, you can activate it right now. Otherwise you can skip this screen by clicking Done to use the program in evaluation mode.");
    textPane3.setBackground(UIManager.getColor("control"));
    textPane3.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.FALSE);
    activationPanel.add(textPane3, new GridConstraints(2, 0, 1, 2, 0, 3, 0, 1, null, new Dimension(150, -1), null));
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    activationPanel.add(panel5, new GridConstraints(5, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    productKeyField = new JTextField();
    productKeyField.setEnabled(true);
    panel5.add(productKeyField, new GridConstraints(0, 0, 1, 1, 8, 1, 6, 0, null, null, null));
    activateButton = new JButton();
    activateButton.setText("Activate");
    activateButton.setMnemonic('T');
    activateButton.setDisplayedMnemonicIndex(2);
    panel5.add(activateButton, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, new Dimension(100, -1), null, null));
    notesAccountPanel = new JPanel();
    notesAccountPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(notesAccountPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label10 = new JLabel();
    label10.setText("Enter your password to IBM Notes ID: ");
    Font label10Font = label10.getFont();
    label10.setFont(new Font(label10Font.getName(), Font.PLAIN, label10Font.getSize()));
    notesAccountPanel.add(label10, new GridConstraints(2, 0, 1, 2, 8, 0, 0, 0, null, null, null));
    final Spacer spacer12 = new Spacer();
    notesAccountPanel.add(spacer12, new GridConstraints(6, 0, 1, 2, 0, 2, 1, 6, null, null, null));
    final JLabel label11 = new JLabel();
    label11.setText("Username:");
    Font label11Font = label11.getFont();
    label11.setFont(new Font(label11Font.getName(), Font.PLAIN, label11Font.getSize()));
    notesAccountPanel.add(label11, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    notesNameLabel = new JLabel();
    notesNameLabel.setText("Please define password first");
    Font notesNameLabelFont = notesNameLabel.getFont();
    notesNameLabel.setFont(new Font(notesNameLabelFont.getName(), Font.PLAIN, notesNameLabelFont.getSize()));
    notesAccountPanel.add(notesNameLabel, new GridConstraints(4, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel label12 = new JLabel();
    label12.setText("Password:");
    Font label12Font = label12.getFont();
    label12.setFont(new Font(label12Font.getName(), Font.PLAIN, label12Font.getSize()));
    notesAccountPanel.add(label12, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel label13 = new JLabel();
    label13.setText("IBM Notes Account");
    Font label13Font = label13.getFont();
    label13.setFont(new Font(label13Font.getName(), Font.BOLD, 14));
    notesAccountPanel.add(label13, new GridConstraints(0, 0, 1, 2, 8, 0, 0, 0, null, null, null));
    final JPanel panel6 = new JPanel();
    panel6.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    notesAccountPanel.add(panel6, new GridConstraints(5, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    notesPasswordField = new JPasswordField();
    Font notesPasswordFieldFont = notesPasswordField.getFont();
    notesPasswordField.setFont(new Font(notesPasswordFieldFont.getName(), Font.PLAIN, notesPasswordFieldFont.getSize()));
    panel6.add(notesPasswordField, new GridConstraints(0, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(100, -1), null));
    verifyButton = new JButton();
    verifyButton.setText("Verify");
    verifyButton.setMnemonic('V');
    verifyButton.setDisplayedMnemonicIndex(0);
    Font verifyButtonFont = verifyButton.getFont();
    verifyButton.setFont(new Font(verifyButtonFont.getName(), Font.PLAIN, verifyButtonFont.getSize()));
    panel6.add(verifyButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
    final Spacer spacer13 = new Spacer();
    notesAccountPanel.add(spacer13, new GridConstraints(1, 1, 1, 1, 0, 2, 1, 6, null, null, null));
    final Spacer spacer14 = new Spacer();
    notesAccountPanel.add(spacer14, new GridConstraints(3, 1, 1, 1, 0, 2, 1, 3, new Dimension(-1, 20), new Dimension(-1, 20), new Dimension(-1, 20)));
    notesErrorLabel = new JLabel();
    notesErrorLabel.setText(" ");
    Font notesErrorLabelFont = notesErrorLabel.getFont();
    notesErrorLabel.setFont(new Font(notesErrorLabelFont.getName(), Font.PLAIN, notesErrorLabelFont.getSize()));
    notesAccountPanel.add(notesErrorLabel, new GridConstraints(7, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    googleCredentialsPanel = new JPanel();
    googleCredentialsPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(googleCredentialsPanel, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label14 = new JLabel();
    label14.setText("Google Settings - Credentials");
    Font label14Font = label14.getFont();
    label14.setFont(new Font(label14Font.getName(), Font.BOLD, 14));
    googleCredentialsPanel.add(label14, new GridConstraints(0, 0, 1, 2, 8, 0, 0, 0, null, null, null));
    final Spacer spacer15 = new Spacer();
    googleCredentialsPanel.add(spacer15, new GridConstraints(7, 0, 1, 2, 0, 2, 1, 6, null, null, null));
    final JLabel label15 = new JLabel();
    label15.setText("Please enter your Google credentials:");
    googleCredentialsPanel.add(label15, new GridConstraints(2, 0, 1, 2, 8, 0, 0, 0, null, null, null));
    final JLabel label16 = new JLabel();
    label16.setText("Google email address:");
    googleCredentialsPanel.add(label16, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    googleEmailField = new JTextField();
    googleCredentialsPanel.add(googleEmailField, new GridConstraints(4, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final JLabel label17 = new JLabel();
    label17.setText("Example: johndoe@gmail.com");
    label17.setForeground(SystemColor.textInactiveText);
    googleCredentialsPanel.add(label17, new GridConstraints(5, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    googlePasswordLabel = new JLabel();
    googlePasswordLabel.setText("Password:");
    googleCredentialsPanel.add(googlePasswordLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    googlePasswordField = new JPasswordField();
    googleCredentialsPanel.add(googlePasswordField, new GridConstraints(6, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final Spacer spacer16 = new Spacer();
    googleCredentialsPanel.add(spacer16, new GridConstraints(1, 1, 1, 1, 0, 2, 1, 6, null, null, null));
    final Spacer spacer17 = new Spacer();
    googleCredentialsPanel.add(spacer17, new GridConstraints(3, 1, 1, 1, 0, 2, 1, 3, new Dimension(-1, 20), new Dimension(-1, 20), new Dimension(-1, 20)));
    proxyPanel = new JPanel();
    proxyPanel.setLayout(new GridLayoutManager(11, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The proxy panel's preferred size is given explicitly as 24 by 161.
    rootPanel.add(proxyPanel, new GridConstraints(3, 0, 1, 1, 1, 1, 6, 3, null, new Dimension(24, 161), null));
    useProxyAuthCheckBox = new JCheckBox();
    useProxyAuthCheckBox.setVisible(true);
    useProxyAuthCheckBox.setText("Use proxy authentication");
    useProxyAuthCheckBox.setMnemonic('R');
    useProxyAuthCheckBox.setDisplayedMnemonicIndex(5);
    Font useProxyAuthCheckBoxFont = useProxyAuthCheckBox.getFont();
    useProxyAuthCheckBox.setFont(new Font(useProxyAuthCheckBoxFont.getName(), Font.PLAIN, useProxyAuthCheckBoxFont.getSize()));
    proxyPanel.add(useProxyAuthCheckBox, new GridConstraints(7, 0, 1, 3, 8, 0, 3, 0, null, null, null));
    proxyUserLabel = new JLabel();
    proxyUserLabel.setVisible(true);
    proxyUserLabel.setText("Proxy user:");
    proxyUserLabel.setDisplayedMnemonic('U');
    proxyUserLabel.setDisplayedMnemonicIndex(6);
    Font proxyUserLabelFont = proxyUserLabel.getFont();
    proxyUserLabel.setFont(new Font(proxyUserLabelFont.getName(), Font.PLAIN, proxyUserLabelFont.getSize()));
    proxyPanel.add(proxyUserLabel, new GridConstraints(8, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    proxyPasswordLabel = new JLabel();
    proxyPasswordLabel.setVisible(true);
    proxyPasswordLabel.setText("Proxy password:");
    proxyPasswordLabel.setDisplayedMnemonic('P');
    proxyPasswordLabel.setDisplayedMnemonicIndex(6);
    Font proxyPasswordLabelFont = proxyPasswordLabel.getFont();
    proxyPasswordLabel.setFont(new Font(proxyPasswordLabelFont.getName(), Font.PLAIN, proxyPasswordLabelFont.getSize()));
    proxyPanel.add(proxyPasswordLabel, new GridConstraints(9, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    proxyUserField = new JTextField();
    proxyUserField.setVisible(true);
    Font proxyUserFieldFont = proxyUserField.getFont();
    proxyUserField.setFont(new Font(proxyUserFieldFont.getName(), Font.PLAIN, proxyUserFieldFont.getSize()));
    proxyPanel.add(proxyUserField, new GridConstraints(8, 2, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    proxyPasswordField = new JPasswordField();
    proxyPasswordField.setVisible(true);
    Font proxyPasswordFieldFont = proxyPasswordField.getFont();
    proxyPasswordField.setFont(new Font(proxyPasswordFieldFont.getName(), Font.PLAIN, proxyPasswordFieldFont.getSize()));
    proxyPanel.add(proxyPasswordField, new GridConstraints(9, 2, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final JPanel panel7 = new JPanel();
    panel7.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    proxyPanel.add(panel7, new GridConstraints(5, 2, 1, 1, 0, 3, 3, 1, null, null, null));
    proxyServerField = new JTextField();
    Font proxyServerFieldFont = proxyServerField.getFont();
    proxyServerField.setFont(new Font(proxyServerFieldFont.getName(), Font.PLAIN, proxyServerFieldFont.getSize()));
    panel7.add(proxyServerField, new GridConstraints(0, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(200, -1), null));
    final JLabel label18 = new JLabel();
    label18.setHorizontalTextPosition(0);
    label18.setText(":");
    Font label18Font = label18.getFont();
    label18.setFont(new Font(label18Font.getName(), Font.PLAIN, label18Font.getSize()));
    panel7.add(label18, new GridConstraints(0, 1, 1, 1, 0, 0, 1, 0, null, new Dimension(2, -1), null));
    proxyPortField = new JTextField();
    // Default port text, replaced by the stored port when the proxy step loads.
    proxyPortField.setText("8080");
    Font proxyPortFieldFont = proxyPortField.getFont();
    proxyPortField.setFont(new Font(proxyPortFieldFont.getName(), Font.PLAIN, proxyPortFieldFont.getSize()));
    panel7.add(proxyPortField, new GridConstraints(0, 2, 1, 1, 8, 1, 0, 0, null, new Dimension(50, -1), new Dimension(50, -1)));
    proxyServerLabel = new JLabel();
    proxyServerLabel.setVisible(true);
    proxyServerLabel.setText("Proxy server:");
    proxyServerLabel.setDisplayedMnemonic('X');
    proxyServerLabel.setDisplayedMnemonicIndex(3);
    Font proxyServerLabelFont = proxyServerLabel.getFont();
    proxyServerLabel.setFont(new Font(proxyServerLabelFont.getName(), Font.PLAIN, proxyServerLabelFont.getSize()));
    proxyPanel.add(proxyServerLabel, new GridConstraints(5, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    useOsProxyCheckBox = new JCheckBox();
    // Ticked at build time, but ProxyStep.loadValues overwrites it from settings or unticks it
    // when not on Windows.
    useOsProxyCheckBox.setSelected(true);
    useOsProxyCheckBox.setText("Use Operation System proxy settings");
    useOsProxyCheckBox.setMnemonic('O');
    useOsProxyCheckBox.setDisplayedMnemonicIndex(4);
    Font useOsProxyCheckBoxFont = useOsProxyCheckBox.getFont();
    useOsProxyCheckBox.setFont(new Font(useOsProxyCheckBoxFont.getName(), Font.PLAIN, useOsProxyCheckBoxFont.getSize()));
    proxyPanel.add(useOsProxyCheckBox, new GridConstraints(4, 0, 1, 3, 8, 0, 3, 0, null, null, null));
    final Spacer spacer18 = new Spacer();
    proxyPanel.add(spacer18, new GridConstraints(10, 1, 1, 1, 0, 2, 1, 6, null, null, null));
    useProxyCheckBox = new JCheckBox();
    useProxyCheckBox.setText("Use proxy");
    useProxyCheckBox.setMnemonic('E');
    useProxyCheckBox.setDisplayedMnemonicIndex(2);
    Font useProxyCheckBoxFont = useProxyCheckBox.getFont();
    useProxyCheckBox.setFont(new Font(useProxyCheckBoxFont.getName(), Font.PLAIN, useProxyCheckBoxFont.getSize()));
    proxyPanel.add(useProxyCheckBox, new GridConstraints(2, 0, 1, 3, 8, 0, 3, 0, null, null, null));
    final JPanel panel8 = new JPanel();
    panel8.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    proxyPanel.add(panel8, new GridConstraints(6, 1, 1, 2, 0, 3, 3, 3, null, null, null));
    proxyAuthLabel = new JLabel();
    proxyAuthLabel.setText("Proxy Authentication");
    panel8.add(proxyAuthLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JSeparator separator1 = new JSeparator();
    panel8.add(separator1, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    final Spacer spacer19 = new Spacer();
    proxyPanel.add(spacer19, new GridConstraints(5, 0, 1, 1, 0, 1, 0, 1, new Dimension(3, -1), new Dimension(3, -1), new Dimension(3, -1)));
    final JLabel label19 = new JLabel();
    label19.setText("Proxy Settings");
    Font label19Font = label19.getFont();
    label19.setFont(new Font(label19Font.getName(), Font.BOLD, 14));
    proxyPanel.add(label19, new GridConstraints(0, 1, 1, 2, 8, 0, 0, 0, null, null, null));
    final Spacer spacer20 = new Spacer();
    proxyPanel.add(spacer20, new GridConstraints(1, 1, 1, 1, 0, 2, 1, 6, null, null, null));
    useSslCheckBox = new JCheckBox();
    useSslCheckBox.setVisible(true);
    useSslCheckBox.setText("Use secure connection (SSL) to AweSync.Mail web service");
    useSslCheckBox.setMnemonic('S');
    useSslCheckBox.setDisplayedMnemonicIndex(4);
    Font useSslCheckBoxFont = useSslCheckBox.getFont();
    useSslCheckBox.setFont(new Font(useSslCheckBoxFont.getName(), Font.PLAIN, useSslCheckBoxFont.getSize()));
    proxyPanel.add(useSslCheckBox, new GridConstraints(3, 0, 1, 3, 8, 0, 3, 0, null, null, null));
    contactsFirstSyncPanel = new JPanel();
    contactsFirstSyncPanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(contactsFirstSyncPanel, new GridConstraints(7, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label20 = new JLabel();
    label20.setText("Contacts First Synchronization");
    Font label20Font = label20.getFont();
    label20.setFont(new Font(label20Font.getName(), Font.BOLD, 14));
    contactsFirstSyncPanel.add(label20, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final Spacer spacer21 = new Spacer();
    contactsFirstSyncPanel.add(spacer21, new GridConstraints(7, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final Spacer spacer22 = new Spacer();
    contactsFirstSyncPanel.add(spacer22, new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JLabel label21 = new JLabel();
    label21.setText("Please select how to process contacts on the first run.");
    contactsFirstSyncPanel.add(label21, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final Spacer spacer23 = new Spacer();
    contactsFirstSyncPanel.add(spacer23, new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel9 = new JPanel();
    panel9.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    contactsFirstSyncPanel.add(panel9, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    lotusOverwritesRadio = new JRadioButton();
    lotusOverwritesRadio.setText("<html>Remove all Google contacts and overwrite with contacts from <br>IBM Notes</html>");
    lotusOverwritesRadio.setLabel("<html>Remove all Google contacts and overwrite with contacts from <br>IBM Notes</html>");
    panel9.add(lotusOverwritesRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    mergeRadio = new JRadioButton();
    mergeRadio.setText("<html>Merge IBM Notes and Google contacts. Note, if you have <br>the same contacts on both sides, they will be duplicated, and you'll <br>need to clean them up manually</html>");
    mergeRadio.setLabel("<html>Merge IBM Notes and Google contacts. Note, if you have <br>the same contacts on both sides, they will be duplicated, and you'll <br>need to clean them up manually</html>");
    panel9.add(mergeRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    googleOverwritesRadio = new JRadioButton();
    googleOverwritesRadio.setInheritsPopupMenu(true);
    googleOverwritesRadio.setText("<html>Remove all IBM Notes contacts and overwrite with contacts <br>from Google</html>");
    googleOverwritesRadio.setLabel("<html>Remove all IBM Notes contacts and overwrite with contacts <br>from Google</html>");
    panel9.add(googleOverwritesRadio, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JTextPane textPane4 = new JTextPane();
    textPane4.setEditable(false);
    textPane4.setText("If you select Merge option, and have the same contacts on both sides, they will be duplicated, and you'll need to clean them up manually.");
    textPane4.setBackground(UIManager.getColor("control"));
    textPane4.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.FALSE);
    contactsFirstSyncPanel.add(textPane4, new GridConstraints(6, 0, 1, 1, 0, 3, 0, 1, null, new Dimension(150, -1), null));
    final Spacer spacer24 = new Spacer();
    contactsFirstSyncPanel.add(spacer24, new GridConstraints(5, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    // One variable serves three groups: each new ButtonGroup collects only the radios added after
    // it, and each radio's model keeps a reference to its group, so all three groups stay in
    // effect.
    ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(localRadio);
    buttonGroup.add(serverRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(oneWayGoogleToNotesRadio);
    buttonGroup.add(oneWayNotesToGoogleRadio);
    buttonGroup.add(twoWayRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(mergeRadio);
    buttonGroup.add(lotusOverwritesRadio);
    buttonGroup.add(googleOverwritesRadio);
  }
}
