/*
 * Shows a modal settings window in which a navigation tree picks one of twelve tab pages whose tab
 * strip is hidden, and whose fields edit one Settings object loaded when the window is built. The
 * constructor builds the widgets, fills them from Settings and only then adds listeners, so
 * loading fires none of them and each update method is called by hand after its fields are set. OK
 * runs storeSettings, which copies the form back through pushFields, storeContactsFields and
 * saveProxySettings, and save writes the result to storage only when validation passes. Google
 * Verify, Refresh, Create folder and Retrieve Categories copy the form into a copy or a fresh
 * Settings, so their checks use unsaved input.
 */
package Forms;

import Syncronization.FilePusher;
import Syncronization.ImapSupport;
import Syncronization.FolderRegistry;
import Syncronization.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;
import Syncronization.Pushers.Pusher;

import Utils.GeneralUtils;
import Utils.LotusHelper;
import Utils.StartupManager;
import Utils.UpdateChecker;
import Utils.google.oauth.GoogleAuthorizer;
import Utils.google.oauth.OAuthFlow;
import Utils.license.LicenseManager;
import Utils.LicenseUtils;

import Contacts.OsDetector;

import Forms.dialogs.BaseDialog;
import Forms.dialogs.BaseWindow;
import Forms.dialogs.CreateFolderDialog;
import Forms.dialogs.FolderSelectionDialog;
import Forms.dialogs.LinkMessageDialog;

import com.google.api.client.auth.oauth2.Credential;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.mail.AuthenticationFailedException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import lotus.domino.Database;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.log4j.Logger;

/**
 * Widget fields are assigned in initComponents, which runs first in the constructor. tabs,
 * passwordField, activationLabel and productKeyField are public, so code outside the class can
 * read or change them. The live Settings, the tree nodes that get detached and re-attached, and
 * the Notes and Google verification state are instance fields. The icon cache is static and shared
 * by every instance.
 */
public class SettingsDialog extends BaseDialog {
	/**
	 * One static logger named mainlogger serves both the instance methods and the static helpers
	 * such as verifyAccount, activate and loadAppIcons.
	 */
	private static Logger logger = Logger.getLogger("mainlogger");

	/**
	 * Copies the parent's background, so the component must already sit in a container: without a
	 * parent, getParent() returns null and the call throws NullPointerException. This is why
	 * showCategories adds each check box before calling it.
	 */
	private static void inheritBackground(Component component) {
		component.setBackground(component.getParent().getBackground());
	}

	/**
	 * The leading slash makes the path absolute, so it resolves from the classpath root and not
	 * from this class's package; for example "res/Update.png" is looked up as "/res/Update.png". A
	 * missing resource is logged and gives null. TreeItem passes that null on as its icon, so the
	 * tree row and the tab header then show no icon.
	 */
	protected final ImageIcon loadIcon(String path, String description) {
		URL imgURL = getClass().getResource("/" + path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			logger.error("Couldn't find file: " + path);
			return null;
		}
	}

	private JPanel mainPanel;
	private JButton okButton;
	private JButton cancelButton;
	private JTree navigationTree;
	private JCheckBox contactsEnabledCheck;

	private JRadioButton oneWayRadio;
	private JRadioButton latestWinsRadio;
	private JRadioButton googleWinsRadio;
	private JRadioButton notesWinsRadio;
	private JPanel conflictPanel;

	/**
	 * Page order is fixed by the addTab calls in initComponents, and each TreeItem.index is a
	 * position in that order. The tree selection listener selects the page by that index, so
	 * moving a tab in initComponents must be matched in initNavigationTree.
	 */
	public JTabbedPane tabs;
	private JLabel syncModeLabel;
	private JCheckBox removedContactsCheck;
	private JCheckBox skipEmptyNameCheck;
	private JRadioButton processRemoveGoogleRadio;
	private JRadioButton processRemoveNotesRadio;
	private JRadioButton processMergeRadio;
	private JCheckBox moveToGoogleGroupCheck;
	private JCheckBox syncAllContactsCheck;
	private JCheckBox syncNoCategoryCheck;
	private JCheckBox syncUnlistedCategoriesCheck;
	private JButton retrieveCategoriesButton;
	private JRadioButton addrMainRadio;
	private JRadioButton addrMailDbRadio;
	private JRadioButton addrManualRadio;
	private JRadioButton addrServerRadio;
	private JRadioButton addrLocalRadio;
	private JTextField dbServerField;
	private JTextField dbPathField;

	private JRadioButton categoriesRadio;
	private JRadioButton groupsRadio;
	private JRadioButton bothGroupsRadio;

	private JRadioButton notesToGoogleRadio;
	private JRadioButton googleToNotesRadio;
	private JRadioButton alwaysOverwriteRadio;
	private JRadioButton newerOverwriteRadio;

	private JPanel directionPanel;
	private JPanel conflictDirectionPanel;
	private JPanel contactsOptionsPanel;
	private JRadioButton twoWayRadio;
	private JPanel addrBookPathPanel;
	private JPanel emailFilterPanel;
	private JPanel contactsListPanel;
	private JPanel categoriesPanel;
	private JCheckBox restoreRemovedCheck;
	private JPanel firstRunPanel;
	private JCheckBox autoSyncCheck;
	private JSpinner autoSyncSpinner;
	private JCheckBox autorunCheck;

	public JPasswordField passwordField;
	private JButton verifyPasswordButton;
	private JRadioButton dbLocalRadio;
	private JRadioButton dbServerRadio;
	private JTextField notesServerField;
	private JCheckBox allFoldersCheck;
	private JButton selectFoldersButton;

	private JSpinner syncDaysSpinner;
	private JCheckBox encryptedEmailCheck;
	private JCheckBox markReadCheck;
	private JTextField notesDbPathField;
	private JPanel proxyPanel;
	private JCheckBox useProxyCheck;

	private JLabel emailPasswordLabel;
	private JComboBox folderCombo;
	private JButton refreshFoldersButton;
	private JButton createFolderButton;
	private JCheckBox addToInboxCheck;
	private JPanel unreadPanel;
	private JCheckBox syncUnreadCheck;
	private JLabel unreadForLabel;
	private JSpinner unreadDaysSpinner;
	private JLabel unreadDaysLabel;
	private JCheckBox deletionsCheck;
	private JLabel deletionForLabel;
	private JSpinner deletionDaysSpinner;
	private JLabel deletionDaysLabel;

	private JPasswordField googlePasswordField;
	private JButton verifyGoogleButton;
	private JTextField googleEmailField;

	private JButton checkUpdateNowButton;
	private JLabel lastCheckedLabel;
	private JCheckBox checkOnStartCheck;
	private JCheckBox checkDailyCheck;

	public JLabel activationLabel;
	public JTextField productKeyField;
	private JButton activateButton;
	private JButton buyNowButton;
	private JPanel expiryPanel;
	private JCheckBox notifyExpiryCheck;
	private JSpinner expiryDaysSpinner;
	private JTextField activationCodeField;

	private JButton aboutButton;

	private JCheckBox proxyAuthCheck;
	private JTextField proxyUserField;
	private JPasswordField proxyPasswordField;
	private JTextField proxyServerField;
	private JTextField proxyPortField;
	private JCheckBox sslCheck;
	private JCheckBox useOsProxyCheck;

	private JCheckBox emailSyncCheck;
	private JLabel credentialsStatusLabel;
	private JCheckBox minimizeOnStartCheck;

	private JCheckBox useDefaultOAuthCheck;
	private JButton oauthHelpButton;
	private JLabel clientIdLabel;
	private JTextField clientIdField;
	private JLabel clientSecretLabel;
	private JTextField clientSecretField;
	
    /**
     * Keep the child nodes of the Contacts and Mail branches while they are out of the tree.
     * updateContactsTree and updateEmailSection detach them when that sync is off and add them
     * back, in list order, when it is turned on again.
     */
    private ArrayList<DefaultMutableTreeNode> contactsTreeNodes = new ArrayList<DefaultMutableTreeNode>();
    private ArrayList<DefaultMutableTreeNode> emailTreeNodes    = new ArrayList<DefaultMutableTreeNode>();

	/**
	 * The live settings this dialog edits. They are read when the window is built, written by
	 * storeSettings on OK and then saved. Google Verify, Refresh and Create folder store the form
	 * into a copy for their checks. refreshFolders and createFolder still write the folder list
	 * back into this object.
	 */
	private Settings settings = null;
	private DefaultMutableTreeNode contactsNode = null;
	private DefaultMutableTreeNode emailNode    = null;
	/**
	 * Header panels registered by TreeItem. setEnabledRecursive does not descend into them, so
	 * enabling or disabling a page leaves its title and icon as they are.
	 */
	private ArrayList<JPanel> skippedPanels = new ArrayList<JPanel>();

    /**
     * Tells whether the Google email now in Settings has passed a check. pushFields asks it before
     * a save of the live settings is allowed.
     */
    private AccountVerifier accountVerifier;
    /**
     * The Notes password last confirmed: the stored one at load, or the one the Notes Verify
     * button accepted. pushFields refuses to save while the password field differs from it, so an
     * edited password has to be verified before OK works.
     */
    private String lastPassword = "";
    /**
     * Notes build number that decides between the mark-as-read check box and the unread-sync
     * panel. It is loaded from Settings, replaced after a successful Notes Verify, and written
     * back by pushFields.
     */
    private int notesBuildVersion = 0;
	/**
	 * The last contact sync mode the radio buttons produced. getSelectedSyncMode returns it when
	 * the group that matters has no radio selected; it starts as null.
	 */
	private Settings.ContSyncMode syncMode;
	/**
	 * Window icons shared by every instance. The first successful loadAppIcons call fills it and
	 * later calls reuse it.
	 */
	private static ArrayList<Image> iconCache = null;

	/**
	 * The order of steps matters: widgets first, then the navigation tree, whose TreeItems write
	 * into the tab headers, then Settings, whose values fill the widgets, and the listeners last.
	 * The inner try lets a failure while loading mail and account fields still load contacts and
	 * proxy fields. The outer try shows any other failure but keeps the dialog built, and the
	 * listeners after it are added either way.
	 */
	public SettingsDialog(Window parent) {
		super(parent, "Settings");
		// Creates and lays out the widgets and assigns the widget fields; every step below reads
		// those fields, so this call has to come first.
		initComponents();
		try {
			// loadAppIcons can return null when an icon file cannot be read; the cache then stays
			// empty and the next window tries again.
			setIconImages(loadAppIcons());
			// Needs tabs to exist, because each titled TreeItem fills the header of the page it
			// points at. It also sets contactsNode and emailNode, which updateContactsTree and
			// updateEmailSection use while the fields load.
			initNavigationTree();
            // Every field below is filled from this object's getters, and the same object is what
            // OK later writes and saves.
            settings = new Settings();
            // load up the form from settings
	        try {
				setTitle("Postbridge Settings");
				// Created only after settings exists, because it reads the stored Google user when
				// it is constructed.
				accountVerifier = new AccountVerifier(this, settings);

				// Auto sync is shown as on for a first run even when the stored flag is off, so
				// the first OK turns it on unless the user clears the box.
				autoSyncCheck.setSelected(settings.isFirstRun() || settings.isAutoSync());
				autoSyncSpinner.setValue(settings.getAutoSyncInterval());
				// No listener is attached yet, so the spinner's enabled state has to be set by
				// hand from the check box it belongs to.
				updateAutoSyncSpinner();

				autorunCheck.setSelected(settings.isAutoStart());
				minimizeOnStartCheck.setSelected(settings.isMinimizeOnStart());

				checkOnStartCheck.setSelected(settings.isCheckUpdateWhenStarted());
				checkDailyCheck.setSelected(settings.isCheckUpdateDaily());
				// The last update check is shown as a medium-style date only when it is later than
				// settings.minDate; a value at or before minDate shows "never".
				lastCheckedLabel.setText(settings.getCheckUpdateLast().getTime() > settings.minDate.getTime() ?
						SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(settings.getCheckUpdateLast()) : "never");

				useDefaultOAuthCheck.setSelected(settings.isDefaultOAuth());
				// Sets only the enabled state of the client ID and secret fields. The stored
				// values are still put into them below, even when the default OAuth client is
				// chosen.
				updateOAuthFields();
				clientIdField.setText(settings.getStoredClientId());
				clientSecretField.setText(settings.getStoredClientSecret());

				googleEmailField.setText(settings.getImapUser());
				googlePasswordField.setText(settings.getImapPassword());
				// The combo lists the display names of the stored "name|path" entries.
				// setSelectedItem then picks the value of getImapFolderPath; since the combo is
				// not editable, a value missing from the list leaves the selection unchanged.
				fillFolderCombo(settings.getImapFolders(), folderCombo);
				folderCombo.setSelectedItem(settings.getImapFolderPath());

				passwordField.setText(settings.getLotusPassword());
				// Treating the stored password as already verified lets OK succeed without
				// pressing Verify, as long as the password field is not edited.
				lastPassword = settings.getLotusPassword();
				notesServerField.setText(settings.getLotusServer());
				notesDbPathField.setText(settings.getLotusFilePath());
				dbLocalRadio.setSelected(settings.isLotusLocalDb());
				dbServerRadio.setSelected(!settings.isLotusLocalDb());
				allFoldersCheck.setSelected(settings.isSyncFoldersAll());

				// syncFolders is the working folder selection, handed with settings to
				// FolderSelectionDialog. pushFields later compares it with the stored list to
				// decide whether a resync is needed.
				settings.syncFolders = settings.getSyncFoldersList();
				updateFolderButton();

				syncDaysSpinner.setValue(settings.getSyncOldEmailsDays());
				addToInboxCheck.setSelected(settings.isPutMessageToInbox());

				encryptedEmailCheck.setSelected(settings.isSyncLotusEncryptedMails());
				markReadCheck.setSelected(settings.isMarkAsReadAlways());
				syncUnreadCheck.setSelected(settings.isSyncReadMark());
				unreadDaysSpinner.setValue(settings.getSyncReadMarkDays());
				// Each of these update calls shows or hides the "for", spinner and "days" controls
				// that belong to its check box.
				updateUnreadControls();

				deletionsCheck.setSelected(settings.isDeleteLotusEmails());
				deletionDaysSpinner.setValue(settings.getDeleteLotusEmailsDays());
				updateDeletionControls();

				updateDatabaseControls();
				// The stored build number decides, through updateLotusControls, which read-mark
				// control is visible until a Notes Verify replaces it.
				notesBuildVersion = settings.getLotusBuildVersion();
				updateLotusControls();

				emailSyncCheck.setSelected(settings.isMailSyncEnabled());

	            // populateFields fills the Notes user label and the activation area. It also
	            // clears the product and license keys in Settings when either one is missing.
	            populateFields(settings);
	            updateEmailSection();
	        } catch (Exception e) {
	            // A failure here skips the rest of the mail and account fields but not the
	            // contacts and proxy loading below, and the dialog still opens.
	            logger.error(GeneralUtils.getErrorMessage(e), e);
				JOptionPane.showMessageDialog(this, GeneralUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
	        }

			// Runs before any listener is attached, so setting the contacts radios and check boxes
			// triggers nothing; loadContactsFields calls the update methods it needs itself.
			loadContactsFields();

			useProxyCheck.setSelected(settings.isProxyEnabled());
			updateProxyControls();

			// The operating-system proxy choice is offered only on Windows. Elsewhere the box is
			// cleared and hidden, so saveProxySettings writes false for it.
			if (OsDetector.getCurrentSystem() == Settings.CurrentOS.System.WINDOWS) {
				useOsProxyCheck.setSelected(settings.isProxyUseIE());
			} else {
				useOsProxyCheck.setSelected(false);
				useOsProxyCheck.setVisible(false);
			}

			// The SSL box is checked when the stored protocol is "https" in any letter case;
			// saveProxySettings writes back exactly "https" or "http".
			sslCheck.setSelected(settings.getProxyServiceProtocol().equalsIgnoreCase("https"));
			proxyServerField.setText(settings.getProxyServer());
			// The port is kept as text; saveProxySettings later passes the trimmed text to
			// setProxyPort without parsing it here.
			proxyPortField.setText(Integer.toString(settings.getProxyPort()));

			proxyAuthCheck.setSelected(settings.isProxyUseAuth());
			proxyUserField.setText(settings.getProxyUsername());
			// A proxy password that cannot be read is logged and the field stays empty, so loading
			// goes on.
			try {
				proxyPasswordField.setText(settings.getProxyPassword());
			} catch (Exception e) {
				logger.warn("Can't set password: " + GeneralUtils.getErrorMessage(e), e);
			}

			// Called again now that the OS-proxy and authentication boxes hold their stored
			// values, because their state decides which proxy fields are enabled.
			updateProxyControls();

			updateSyncModeVisibility();
			// Row 0 is General, whose page index is 0, the page the tab pane already shows. The
			// selection listener is not attached yet, so no page change is needed here.
			navigationTree.setSelectionRow(0);

			setContentPane(mainPanel);
			setModal(true);
			// Enter triggers OK, which runs save().
			getRootPane().setDefaultButton(okButton);

			// add action listeners
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					save();
				}
			});

			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancel();
				}
			});

			// call cancel() on ESCAPE
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			// The default close action is switched off just above, so the window's close button
			// goes through cancel(). Cancel, Escape and the close button all end in dispose
			// without storing anything.
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					cancel();
				}
			});

			// Escape is bound for as long as focus is anywhere inside mainPanel.
			mainPanel.registerKeyboardAction(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancel();
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

			navigationTree.addTreeSelectionListener(new TreeSelectionListener() {
				@Override
				public void valueChanged(TreeSelectionEvent e) {
					// The last node of the new lead path carries a TreeItem, and its index selects
					// the matching tab page. A null path, as after the selection is cleared,
					// leaves the current page showing.
					TreePath path = e.getNewLeadSelectionPath();
					if (path != null) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(path.getPathCount() - 1);
						TreeItem item = (TreeItem)node.getUserObject();
						tabs.setSelectedIndex(item.index);
					}
				}
			});

			// The One-way and Two-way radios each refresh which mode panels are visible and the
			// mode description.
			twoWayRadio.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateSyncModeVisibility();
				}
			});

			oneWayRadio.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateSyncModeVisibility();
				}
			});

			// Toggling contacts sync adds or removes the Contacts sub-pages in the tree and
			// enables or disables the contacts options page.
			contactsEnabledCheck.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateContactsTree();
				}
			});

			notesToGoogleRadio.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateSyncModeVisibility();
				}
			});
			googleToNotesRadio.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateSyncModeVisibility();
				}
			});

			// The direction and overwrite radios use the same refresh so the description label
			// follows every choice.
			ChangeListener overwriteListener = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateSyncModeVisibility();
				}
			};
			alwaysOverwriteRadio.addChangeListener(overwriteListener);
			newerOverwriteRadio.addChangeListener(overwriteListener);

			ChangeListener conflictListener = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateSyncModeVisibility();
				}
			};
			latestWinsRadio.addChangeListener(conflictListener);
			googleWinsRadio.addChangeListener(conflictListener);
			notesWinsRadio.addChangeListener(conflictListener);

			// Any change of address book type or location refreshes the path fields; the server
			// field needs both Defined Manually and Server.
			ChangeListener addressBookType = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateAddressBookControls();
				}
			};
			addrMainRadio.addChangeListener(addressBookType);
			addrMailDbRadio.addChangeListener(addressBookType);
			addrManualRadio.addChangeListener(addressBookType);

			ChangeListener addrServer = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateAddressBookControls();
				}
			};
			addrServerRadio.addChangeListener(addrServer);
			addrLocalRadio.addChangeListener(addrServer);

			ChangeListener groupType = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
				}
			};
			categoriesRadio.addChangeListener(groupType);
			groupsRadio.addChangeListener(groupType);
			bothGroupsRadio.addChangeListener(groupType);

			// Checking Sync all contacts disables the category filter controls.
			syncAllContactsCheck.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateCategoryVisibility();
				}
			});

			// Retrieve Categories stores the form into a fresh Settings and reloads the category
			// list from it.
			retrieveCategoriesButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					retrieveCategories();
				}
			});

			restoreRemovedCheck.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
				}
			});

			// Action listeners on check boxes fire for user clicks but not for setSelected calls
			// made in code, so loading values never triggers them.
			autoSyncCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateAutoSyncSpinner();
				}
			});

			useProxyCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateProxyControls();
				}
			});

			// Passes the live settings; checkUpdateNow makes its own copy that carries the form's
			// proxy fields.
			checkUpdateNowButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					checkUpdateNow(e, SettingsDialog.this.settings);
				}
			});

			// Checks the typed Notes password by opening a session with it after closing the
			// shared session. On success an empty database path is filled from the user's mail
			// information, the password becomes lastPassword and the Notes build number is
			// refreshed. Any failure shows a message, returns focus to the button and leaves
			// lastPassword unchanged, so OK still refuses the new password.
			verifyPasswordButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					String user = null;
					String password = new String(passwordField.getPassword());
					Session session = null;
					try {
						LotusHelper.closeSession(false);
						session = LotusHelper.openSession(password, settings);
						user = session.getCommonUserName();

						// Only an empty path is filled in, so a path the user typed stays.
						// dbLocalRadio is set to the opposite of the server choice so that exactly
						// one of the two is on.
						if (notesDbPathField.getText().trim().length() <= 0) {
							LotusHelper.LotusMailInfo notesMail = LotusHelper.createMailInfo(session);
							if (notesMail != null) {
								dbServerRadio.setSelected(notesMail.isNotesMailType());
								dbLocalRadio.setSelected(!dbServerRadio.isSelected());
								notesServerField.setText(notesMail.getMailServer());
								notesDbPathField.setText(notesMail.getMailFile());
							}
						}

						// Recording the password here is what lets pushFields accept it on OK.
						lastPassword = password;
						notesBuildVersion = LotusHelper.getNotesVersion();
						updateLotusControls();
						// The session is closed before the database controls are refreshed to
						// match the radios set above.
						LotusHelper.closeSession(false);
						updateDatabaseControls();

					} catch (Throwable e1) {
						String message = GeneralUtils.getErrorMessage(e1);
						// An error text containing that scheduling constant is shown as a
						// wrong-password message instead of the raw text.
						if (message.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING"))
							message = "IBM Notes ID password you entered is incorrect.";
						// The message box is modal; after it closes, focus goes back to the Verify
						// button.
						JOptionPane.showMessageDialog(SettingsDialog.this, "Error: " + message, "Error", JOptionPane.ERROR_MESSAGE);
						((Component) e.getSource()).requestFocus();
						return;
					} finally {
						// The session object is recycled on every path; a NotesException from
						// recycle is ignored so it cannot replace the real outcome.
						if (session != null) {
							try { session.recycle(); } catch (NotesException ex) {}
						}
					}

					// Reached only on success. It refreshes the status label and the activation
					// area from settings, then sets the label to the common user name read from
					// the session.
					populateFields(settings);
					credentialsStatusLabel.setText(user);
					JOptionPane.showMessageDialog(SettingsDialog.this,
							"Entered IBM Notes password is correct, IBM Notes user name is " + user + ".", "Verifying", JOptionPane.INFORMATION_MESSAGE, null);
				}
			});

			verifyGoogleButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					verifyGoogleAccount();
				}
			});

			// Either database-location radio refreshes which Notes mail fields are enabled.
			dbLocalRadio.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateDatabaseControls();
				}
			});

			dbServerRadio.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateDatabaseControls();
				}
			});

			// Checking All Folders disables Select Folders.
			allFoldersCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateFolderButton();
				}
			});

			selectFoldersButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					selectFolders(e);
				}
			});

			markReadCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
				}
			});

			// Refresh reads the Google folder list using the form's current values; Create folder
			// needs that list first.
			refreshFoldersButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					refreshFolders();
				}
			});

			createFolderButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					createFolder(SettingsDialog.this.settings);
				}
			});

			syncUnreadCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateUnreadControls();
				}
			});

			deletionsCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateDeletionControls();
				}
			});

			// Writes the form's proxy fields into the live settings first, so activation uses them
			// even before OK; saveProxySettings as written returns true, so the early return is
			// not taken. After a successful activation the button, status label and expiry panel
			// are refreshed.
			activateButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Settings current = SettingsDialog.this.settings;
					if (!saveProxySettings(current)) {
						return;
					}
					if (activate(current, SettingsDialog.this, productKeyField)) {
						updateActivateButton();
						showActivationStatus(current, activationLabel);
						updateExpiryPanel();
					}
				}
			});

			buyNowButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					buyNow();
				}
			});

			notifyExpiryCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateExpiryControls();
				}
			});

			// showAbout gets a null dialog and the live settings, so it does not build new
			// settings.
			aboutButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showAbout(null, SettingsDialog.this.settings);
				}
			});
		} catch (Exception e) {
			logger.error(GeneralUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(this,
					"Error: " + GeneralUtils.getErrorMessage(e), "Error",
					JOptionPane.ERROR_MESSAGE);
		}

		// These listeners sit outside the try, so they are added even when loading failed.
		useOsProxyCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateProxyControls();
			}
		});

		proxyAuthCheck.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateProxyControls();
			}
		});

		// Turning email sync on or off adds or removes the Mail sub-pages and shows or hides the
		// Google password row.
		emailSyncCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEmailSection();
			}
		});

		// Every edit to the key text checks its format again, so Activate follows the text as the
		// user types.
		productKeyField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateActivateButton();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateActivateButton();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateActivateButton();
			}
		});

		// The help button opens the link dialog with no message and no URL.
		oauthHelpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showLinkDialog(null, null, SettingsDialog.this);
			}
		});

		// Switching between the default and a custom OAuth client enables or disables the client
		// ID and secret fields.
		useDefaultOAuthCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateOAuthFields();
			}
		});
	}

	/**
	 * Opens the order page in the default browser. If the desktop cannot browse, for example when
	 * Desktop is not supported on the platform, the address is shown in a message so the user can
	 * open it by hand.
	 */
	public static void buyNow() {
		String url = "http://www.vendor.example/order_mail";
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
					"Please open the following URL to buy a key: \n\n" + url,
					"Buy Now", JOptionPane.INFORMATION_MESSAGE, null);
		}
	}

	/**
	 * With Sync all contacts checked, the Filtering page's controls are disabled, except that
	 * check box, which stays usable so the user can clear it again.
	 */
	private void updateCategoryVisibility() {
		setEnabledRecursive(emailFilterPanel, !syncAllContactsCheck.isSelected(), syncAllContactsCheck);
	}

	/**
	 * Two-way mode shows only the conflict panel; one-way mode shows the direction and overwrite
	 * choices plus Restore Removed Contacts. The description is refreshed last, which also updates
	 * the remembered syncMode.
	 */
	private void updateSyncModeVisibility() {
		conflictPanel.setVisible(twoWayRadio.isSelected());
		conflictDirectionPanel.setVisible(!twoWayRadio.isSelected());
		directionPanel.setVisible(!twoWayRadio.isSelected());
		restoreRemovedCheck.setVisible(!twoWayRadio.isSelected());
		updateSyncModeDescription();
	}

	/**
	 * Attaches the two Contacts sub-pages under contactsNode when contacts sync is on and detaches
	 * them when it is off, then enables or disables the contacts options page to match while
	 * keeping the enable check box usable.
	 */
	private void updateContactsTree() {
		if (contactsEnabledCheck.isSelected()) {
			// DefaultMutableTreeNode.add moves a node that is already a child to the end, so
			// adding both in list order restores Notes then Filtering whether or not they were
			// attached.
			for (DefaultMutableTreeNode node : contactsTreeNodes) {
				contactsNode.add(node);
			}
			setEnabledRecursive(contactsOptionsPanel, true, contactsEnabledCheck);
			// The first-run choices stay editable only until the first contacts run has completed;
			// after that they remain disabled even with contacts on.
			setEnabledRecursive(firstRunPanel, !settings.isContactsFirstRunDone(), null);
		} else {
			// removeFromParent does nothing for a node that has no parent, so turning contacts off
			// twice is harmless.
			for (DefaultMutableTreeNode node : contactsTreeNodes) {
				node.removeFromParent();
			}
			setEnabledRecursive(contactsOptionsPanel, false, contactsEnabledCheck);
		}
		reloadTree();
	}

	/**
	 * Reloading the model collapses the tree, so every row is expanded again. Expanding a branch
	 * adds rows below it, and getRowCount is read on each pass, so those new rows are expanded
	 * too.
	 */
	private void reloadTree() {
		int selectedRow = navigationTree.getLeadSelectionRow();
		((DefaultTreeModel) navigationTree.getModel()).reload();
		for (int i = 0; i < navigationTree.getRowCount(); i++) {
			navigationTree.expandRow(i);
		}
		// The row that was selected before the reload is selected again by its row number.
		navigationTree.setSelectionRow(selectedRow);
	}

	// Enables or disables the children of a panel or scroll pane, skipping the section header panels
	private void setEnabledRecursive(Component component, boolean enabled, JComponent excluded) {
		// Only panels and scroll panes are walked; for a scroll pane the viewport's components are
		// the children. A child panel is never enabled or disabled itself, only its contents. The
		// excluded component is compared by identity at every level and keeps its state. Example:
		// disabling the contacts page with contactsEnabledCheck excluded greys every option except
		// that check box.
		if (!(component instanceof JPanel) && !(component instanceof JScrollPane)) {
			return;
		}
		Component[] children = null;
		if (component instanceof JScrollPane) {
			children = ((JScrollPane) component).getViewport().getComponents();
		}
		if (component instanceof JPanel) {
			children = ((JPanel) component).getComponents();
		}
		for (Component child : children) {
			// setEnabled is called only when the state actually differs.
			if (excluded != child && child.isEnabled() != enabled && !(child instanceof JPanel)) {
				child.setEnabled(enabled);
			}
			if ((child instanceof JPanel || child instanceof JScrollPane) && skippedPanels.indexOf(child) == -1) {
				setEnabledRecursive(child, enabled, excluded);
			}
		}
	}

	/**
	 * Maps the radios to a ContSyncMode. Example: One-way, Google to Notes, Overwrite with newer
	 * data gives OneWayGoogleToLotusIfOlder; Two-way with Notes overwrites Google gives
	 * TwoWayLotusToGoogle. The direction and overwrite radios count only in one-way mode, the
	 * conflict radios only in two-way mode.
	 */
	private Settings.ContSyncMode getSelectedSyncMode() {
		Settings.ContSyncMode mode = null;
		// Anything other than One-way, including neither radio selected, is read as two-way. In
		// one-way mode any direction other than Notes to Google, including none, is read as Google
		// to Notes.
		if (oneWayRadio.isSelected()) {
			if (notesToGoogleRadio.isSelected()) {
				if (alwaysOverwriteRadio.isSelected()) {
					mode = Settings.ContSyncMode.OneWayLotusToGoogle;
				} else {
					mode = Settings.ContSyncMode.OneWayLotusToGoogleIfOlder;
				}
			} else if (alwaysOverwriteRadio.isSelected()) {
				mode = Settings.ContSyncMode.OneWayGoogleToLotus;
			} else {
				mode = Settings.ContSyncMode.OneWayGoogleToLotusIfOlder;
			}
		} else {
			// The three conflict radios share a ButtonGroup, so at most one of these assignments
			// applies; with none selected, mode stays null.
			if (latestWinsRadio.isSelected()) {
				mode = Settings.ContSyncMode.TwoWaySelectNewer;
			}
			if (notesWinsRadio.isSelected()) {
				mode = Settings.ContSyncMode.TwoWayLotusToGoogle;
			}
			if (googleWinsRadio.isSelected()) {
				mode = Settings.ContSyncMode.TwoWayGoogleToLotus;
			}
		}
		// keep the previous mode when nothing is selected
		Settings.ContSyncMode result = mode == null ? syncMode : mode;
		// Storing the result makes the fallback last: once a mode has been produced, later calls
		// with nothing selected keep returning it, and before that they return null.
		syncMode = result;
		return result;
	}

	private void updateSyncModeDescription() {
		Settings.ContSyncMode mode = getSelectedSyncMode();
		String text;
		// A null mode, which happens while no mode has been produced yet, leaves the label empty.
		if (mode == null) {
			text = "";
		} else {
			switch (mode) {
				case TwoWayGoogleToLotus:
					text = "Two-way synchronization, update to Google data on conflict";
					break;
				case TwoWayLotusToGoogle:
					text = "Two-way synchronization, update to Notes data on conflict";
					break;
				case TwoWaySelectNewer:
					text = "Two-way synchronization, update to newer data on conflict";
					break;
				case OneWayGoogleToLotus:
					text = "One-way synchronization, always update with Google data";
					break;
				case OneWayGoogleToLotusIfOlder:
					text = "One-way synchronization, update with Google data if it's newer";
					break;
				case OneWayLotusToGoogle:
					text = "One-way synchronization, always update with Notes data";
					break;
				case OneWayLotusToGoogleIfOlder:
					text = "One-way synchronization, update with Notes data if it's newer";
					break;
				default:
					text = "No description";
					break;
			}
		}
		syncModeLabel.setText(text);
	}

	/**
	 * Copies the Contacts and Filtering pages into the given settings. It checks nothing and
	 * returns true in every case, and storeSettings does not use the result.
	 */
	private boolean storeContactsFields(Settings settings) {
		settings.setContactsSyncEnabled(contactsEnabledCheck.isSelected());
		settings.setContSyncMode(getSelectedSyncMode());
		settings.setSyncRemovedContacts(removedContactsCheck.isSelected());
		// Main address book, then mail database are tested; with neither selected the type is
		// stored as ManualDatabase.
		settings.setAddrBookType(addrMainRadio.isSelected() ? Settings.AddrBookType.LocalMainAddressBook
				: addrMailDbRadio.isSelected() ? Settings.AddrBookType.MailDatabase : Settings.AddrBookType.ManualDatabase);
		// An empty server field forces the Local radio on, which also changes the visible form, so
		// the address book is then stored as local.
		if (dbServerField.getText().isEmpty()) {
			addrServerRadio.setSelected(false);
			addrLocalRadio.setSelected(true);
		}
		settings.setAddrBookOnServer(addrServerRadio.isSelected());
		// For the mail database the location comes from the Notes environment, not from the
		// fields. A session is opened with the Notes password in settings, which pushFields has
		// just written if it got that far. MailServer becomes the abbreviated server name and
		// MailFile the path; a missing MailServer stores the book as local, a missing MailFile an
		// empty path.
		if (addrMailDbRadio.isSelected()) {
			try {
				Session session = LotusHelper.openSession(settings.getLotusPassword(), settings);
				String mailServer = session.getEnvironmentString("MailServer", true);
				if (mailServer != null) {
					String serverName = mailServer.trim();
					Name name = null;
					try {
						// The Name object turns the raw server name into its abbreviated form and
						// is recycled in finally even when getAbbreviated throws.
						name = session.createName(serverName);
						settings.setAddrBookServer(name.getAbbreviated());
						settings.setAddrBookOnServer(true);
					} finally {
						if (name != null) {
							name.recycle();
						}
					}
				} else {
					settings.setAddrBookOnServer(false);
				}
				String mailFile = session.getEnvironmentString("MailFile", true);
				settings.setAddrBookPath(mailFile == null ? "" : mailFile);
			} catch (Exception e) {
				// A failure is only logged: the address book settings keep what was written before
				// it, and the caller is not told.
				logger.error(e);
			}
		} else {
			// For the other types both path fields are stored as typed, even when the Main
			// Personal Address Book choice leaves them disabled.
			settings.setAddrBookServer(dbServerField.getText());
			settings.setAddrBookPath(dbPathField.getText());
		}
		// The group type is read in the same way: Categories, then Groups, and anything else is
		// stored as Both.
		settings.setContactsGroupType(categoriesRadio.isSelected() ? Settings.ContactsGroupType.Categories
				: groupsRadio.isSelected() ? Settings.ContactsGroupType.Groups : Settings.ContactsGroupType.Both);
		settings.setMoveToMyContacts(moveToGoogleGroupCheck.isSelected());
		settings.setSyncNoCategory(syncNoCategoryCheck.isSelected());
		settings.setSyncUnlistedCategories(syncUnlistedCategoriesCheck.isSelected());
		settings.setSyncAllContacts(syncAllContactsCheck.isSelected());
		settings.setContactsFirstTimeMode(processMergeRadio.isSelected(), processRemoveGoogleRadio.isSelected(),
				processRemoveNotesRadio.isSelected());
		// Selected groups come from the check boxes placed directly on categoriesPanel, the four
		// fixed group boxes built in initComponents; their text is what gets stored.
		ArrayList<String> groups = new ArrayList<String>();
		for (Component component : categoriesPanel.getComponents()) {
			if (component instanceof JCheckBox && ((JCheckBox) component).isSelected()) {
				groups.add(((JCheckBox) component).getText());
			}
		}
		settings.setSelectedGroups(groups);
		settings.setRestoreRemovedContacts(restoreRemovedCheck.isSelected());
		settings.setSkipEmptyNameContacts(skipEmptyNameCheck.isSelected());
		// Every category box in the list is stored, checked or not, so the list comes back when
		// the dialog reopens; the checked ones form the selection. Example: boxes A (checked) and
		// B give categories [A, B] and selected [A].
		ArrayList<String> categories = new ArrayList<String>();
		ArrayList<String> selectedCategories = new ArrayList<String>();
		for (Component component : contactsListPanel.getComponents()) {
			if (component instanceof JCheckBox) {
				JCheckBox box = (JCheckBox) component;
				categories.add(box.getText());
				if (box.isSelected()) {
					selectedCategories.add(box.getText());
				}
			}
		}
		settings.setCategories(categories);
		settings.setSelectedCategories(selectedCategories);
		return true;
	}

	/**
	 * Fills the Contacts and Filtering pages from settings. An exception is logged and shown, and
	 * the fields after it stay as they were.
	 */
	private void loadContactsFields() {
		try {
			contactsEnabledCheck.setSelected(settings.isContactsSyncEnabled());
			// Runs right after the check box is set, while no listener exists yet, to attach or
			// detach the tree nodes and enable or disable the page.
			updateContactsTree();
			Settings.ContSyncMode mode = settings.getContSyncMode();
			// The stored mode is spread over three radio groups, and each group the mode says
			// nothing about gets a default below. Example: OneWayGoogleToLotus selects One-way,
			// Google to Notes and Always overwrite; since no conflict radio matches, Latest wins
			// becomes the default. A null mode ends as One-way, Notes to Google, Always overwrite.
			twoWayRadio.setSelected(mode == Settings.ContSyncMode.TwoWayGoogleToLotus
					|| mode == Settings.ContSyncMode.TwoWayLotusToGoogle
					|| mode == Settings.ContSyncMode.TwoWaySelectNewer);
			oneWayRadio.setSelected(!twoWayRadio.isSelected());
			restoreRemovedCheck.setSelected(settings.isRestoreRemovedContacts());
			googleToNotesRadio.setSelected(mode == Settings.ContSyncMode.OneWayGoogleToLotus
					|| mode == Settings.ContSyncMode.OneWayGoogleToLotusIfOlder);
			notesToGoogleRadio.setSelected(mode == Settings.ContSyncMode.OneWayLotusToGoogle
					|| mode == Settings.ContSyncMode.OneWayLotusToGoogleIfOlder);
			newerOverwriteRadio.setSelected(mode == Settings.ContSyncMode.OneWayGoogleToLotusIfOlder
					|| mode == Settings.ContSyncMode.OneWayLotusToGoogleIfOlder);
			alwaysOverwriteRadio.setSelected(!newerOverwriteRadio.isSelected());
			latestWinsRadio.setSelected(mode == Settings.ContSyncMode.TwoWaySelectNewer);
			notesWinsRadio.setSelected(mode == Settings.ContSyncMode.TwoWayLotusToGoogle);
			googleWinsRadio.setSelected(mode == Settings.ContSyncMode.TwoWayGoogleToLotus);
			// Defaults apply only when the mode chose nothing in a group, so the hidden controls
			// of the other mode already hold a choice if the user switches modes.
			if (!notesToGoogleRadio.isSelected() && !googleToNotesRadio.isSelected()) {
				notesToGoogleRadio.setSelected(true);
			}
			if (!alwaysOverwriteRadio.isSelected() && !newerOverwriteRadio.isSelected()) {
				newerOverwriteRadio.setSelected(true);
			}
			if (!latestWinsRadio.isSelected() && !notesWinsRadio.isSelected() && !googleWinsRadio.isSelected()) {
				latestWinsRadio.setSelected(true);
			}
			// Both calls go through getSelectedSyncMode, so they also store the mode just loaded
			// in syncMode.
			updateSyncModeDescription();
			updateSyncModeVisibility();
			// A first-time mode that matches none of the three leaves all three radios unselected.
			processMergeRadio.setSelected(settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.Merge);
			processRemoveGoogleRadio.setSelected(settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.LotusOverwrites);
			processRemoveNotesRadio.setSelected(settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.GoogleOverwrites);
			removedContactsCheck.setSelected(settings.isSyncRemovedContacts());
			skipEmptyNameCheck.setSelected(settings.isSkipEmptyNameContacts());
			addrMainRadio.setSelected(settings.getAddrBookType() == Settings.AddrBookType.LocalMainAddressBook);
			addrMailDbRadio.setSelected(settings.getAddrBookType() == Settings.AddrBookType.MailDatabase);
			addrManualRadio.setSelected(settings.getAddrBookType() == Settings.AddrBookType.ManualDatabase);
			addrServerRadio.setSelected(settings.isAddrBookOnServer());
			addrLocalRadio.setSelected(!addrServerRadio.isSelected());
			dbServerField.setText(settings.getAddrBookServer());
			dbPathField.setText(settings.getAddrBookPath());
			updateAddressBookControls();
			categoriesRadio.setSelected(settings.getContactsGroupType() == Settings.ContactsGroupType.Categories);
			groupsRadio.setSelected(settings.getContactsGroupType() == Settings.ContactsGroupType.Groups);
			bothGroupsRadio.setSelected(settings.getContactsGroupType() == Settings.ContactsGroupType.Both);
			syncAllContactsCheck.setSelected(settings.isSyncAllContacts());
			moveToGoogleGroupCheck.setSelected(settings.isMoveToMyContacts());
			syncNoCategoryCheck.setSelected(settings.isSyncNoCategory());
			syncUnlistedCategoriesCheck.setSelected(settings.isSyncUnlistedCategories());
			// Stored group names are matched by exact text against the fixed group boxes; a stored
			// name with no box is ignored, and this loop only checks boxes, it never clears one.
			for (Component component : categoriesPanel.getComponents()) {
				if (component instanceof JCheckBox) {
					JCheckBox box = (JCheckBox) component;
					inheritBackground(box);
					if (settings.getSelectedGroups().contains(box.getText())) {
						box.setSelected(true);
					}
				}
			}
			// showCategories rebuilds the category list from the stored names.
			// updateCategoryVisibility runs after it so the new boxes are disabled too when Sync
			// all is checked.
			showCategories(settings.getCategories(), settings.getSelectedCategories());
			updateCategoryVisibility();
		} catch (Exception e) {
			logger.error(GeneralUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(this, GeneralUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * Builds the tree: General with Network, Notes ID, Google Account, Updates and Activation;
	 * Mail with its Notes and Google pages; Contacts with its Notes and Filtering pages. Each
	 * number is a tab index from initComponents, so tree order differs from tab order; for example
	 * Mail is page 9 but comes before Contacts, page 6.
	 */
	private void initNavigationTree() {
		// The root has an empty title and icon path, so it loads no icon and fills no header; it
		// is hidden below.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new TreeItem("", 0, ""));
		DefaultMutableTreeNode general = new DefaultMutableTreeNode(new TreeItem("General", 0, "res/05.GeneralOptions-Var2-24x24.png"));
		general.add(new DefaultMutableTreeNode(new TreeItem("Network", 1, "res/network_24x24.png")));
		general.add(new DefaultMutableTreeNode(new TreeItem("IBM Notes ID", 2, "res/06.LotusNotesOptions-Var2-24x24.png")));
		general.add(new DefaultMutableTreeNode(new TreeItem("Google Account", 3, "res/07.GoogleOptions-Var2-24x24.png")));
		general.add(new DefaultMutableTreeNode(new TreeItem("Updates", 4, "res/Update.png")));
		general.add(new DefaultMutableTreeNode(new TreeItem("Activation", 5, "res/activation_icona.png")));
		root.add(general);
		DefaultMutableTreeNode mail = new DefaultMutableTreeNode(new TreeItem("Mail", 9, "res/letter_24x24.png"));
		DefaultMutableTreeNode mailNotes = new DefaultMutableTreeNode(new TreeItem("IBM Notes", 10,
				"res/06.LotusNotesOptions-Var2-24x24.png"));
		DefaultMutableTreeNode mailGoogle = new DefaultMutableTreeNode(new TreeItem("Google", 11,
				"res/07.GoogleOptions-Var2-24x24.png"));
		mail.add(mailNotes);
		mail.add(mailGoogle);
		root.add(mail);
		// The Mail and Contacts branch nodes and their children are kept in fields so the children
		// can be detached and restored later.
		emailNode = mail;
		emailTreeNodes.add(mailNotes);
		emailTreeNodes.add(mailGoogle);
		DefaultMutableTreeNode contacts = new DefaultMutableTreeNode(new TreeItem("Contacts", 6, "res/Contacts.png"));
		DefaultMutableTreeNode contactsNotes = new DefaultMutableTreeNode(new TreeItem("IBM Notes", 7,
				"res/06.LotusNotesOptions-Var2-24x24.png"));
		DefaultMutableTreeNode contactsFiltering = new DefaultMutableTreeNode(new TreeItem("Filtering", 8, "res/Contacts.png"));
		contacts.add(contactsNotes);
		contacts.add(contactsFiltering);
		root.add(contacts);
		contactsNode = contacts;
		contactsTreeNodes.add(contactsNotes);
		contactsTreeNodes.add(contactsFiltering);
		// Rows are expanded one at a time; the loop bound is read again on each pass, so rows
		// added by expanding a branch are expanded as well.
		navigationTree.setModel(new DefaultTreeModel(root));
		for (int i = 0; i < navigationTree.getRowCount(); i++) {
			navigationTree.expandRow(i);
		}
		navigationTree.setRootVisible(false);
		// the tree replaces the tab headers, so the tabs are not drawn
		tabs.setUI(new BasicTabbedPaneUI() {
			@Override
			protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
				return 0;
			}

			@Override
			protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {}

			@Override
			protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {}
		});
		// The renderer keeps the default text, which comes from TreeItem.toString, and replaces
		// the icon with the item's own, so the default leaf and folder icons never show.
		navigationTree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				TreeItem item = (TreeItem) node.getUserObject();
				setIcon(item.icon);
				return this;
			}
		});
		// A row height of zero lets each row take the renderer's preferred height, so rows fit
		// their icons.
		navigationTree.setRowHeight(0);
	}

	/**
	 * The path panel is active only for Defined Manually, and inside it the server field also
	 * needs the Server radio. Example: Defined Manually plus Local Workstation enables the
	 * database field but not the server field.
	 */
	private void updateAddressBookControls() {
		if (addrManualRadio.isSelected()) {
			setEnabledRecursive(addrBookPathPanel, true, null);
			dbServerField.setEnabled(addrServerRadio.isSelected());
			return;
		}
		setEnabledRecursive(addrBookPathPanel, false, null);
	}

	/**
	 * Replaces the list contents with one check box per category and checks those found in
	 * selected; a null selected checks none. The layout is switched to a vertical BoxLayout each
	 * time.
	 */
	private void showCategories(ArrayList<String> categories, ArrayList<String> selected) {
		contactsListPanel.removeAll();
		contactsListPanel.setLayout(new BoxLayout(contactsListPanel, BoxLayout.Y_AXIS));
		for (String category : categories) {
			JCheckBox box = new JCheckBox(category);
			// An X alignment of 0 lines every box up on the left edge of the BoxLayout.
			box.setAlignmentX(0.0F);
			if (selected != null && selected.contains(category)) {
				box.setSelected(true);
			}
			contactsListPanel.add(box);
			// Capping the maximum size at the preferred size keeps BoxLayout from stretching the
			// boxes.
			box.setMaximumSize(box.getPreferredSize());
			// Called after add, because inheritBackground reads the parent.
			inheritBackground(box);
		}
		// revalidate lays out the replaced children so the scroll pane shows them.
		contactsListPanel.revalidate();
	}

	// Copies the form into the given settings; returns false when a required value is missing
	private boolean storeSettings(Settings settings, boolean validate) {
		boolean result;
		try {
			// pushFields may stop early, but the contacts and proxy fields below are stored
			// regardless, and the result reflects only pushFields. A failed validation therefore
			// still leaves the given settings partly updated, which matters when they are the live
			// ones.
			result = pushFields(settings, validate);
		} catch (GeneralSecurityException e) {
			result = false;
			logger.warn("Can't push fields: " + GeneralUtils.getErrorMessage(e), e);
		}
		storeContactsFields(settings);
		saveProxySettings(settings);
		return result;
	}

	/**
	 * Writes the general, Notes, Google and mail fields in page order and returns false at the
	 * first missing or unverified value, after a warning that focuses the field. Values before
	 * that point are already written, values after it are not.
	 */
	private boolean pushFields(Settings settings, boolean validate) throws GeneralSecurityException {
		settings.setMailSyncEnabled(emailSyncCheck.isSelected());
		settings.setAutoSync(autoSyncCheck.isSelected());
		settings.setAutoSyncInterval(String.valueOf(autoSyncSpinner.getValue()));
		settings.setAutoStart(autorunCheck.isSelected());
		settings.setMinimizeOnStart(minimizeOnStartCheck.isSelected());
		settings.setCheckUpdateWhenStarted(checkOnStartCheck.isSelected());
		settings.setCheckUpdateDaily(checkDailyCheck.isSelected());
		settings.setProxyEnabled(useProxyCheck.isSelected());
		// An empty folder combo means no Google folder list is available, so the user is told to
		// refresh it.
		if (validate && folderCombo.getItemCount() <= 0) {
			JOptionPane.showMessageDialog(this, "Refresh list of Google folders.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			folderCombo.requestFocus();
			return false;
		}
		// The combo holds only names; the matching stored entry supplies the path.
		String selectedFolder = (String) folderCombo.getSelectedItem();
		if (validate && !checkNotEmpty(folderCombo, selectedFolder, "Select Google folder to sync IBM Notes emails.")) {
			return false;
		}
		// folder entries are stored as "name|path"
		String folderPath = selectedFolder;
		// Example: with entries "Work|Projects/Work" and "Inbox|INBOX", choosing Work stores
		// "Projects/Work". The name is matched together with the separator, so "Work" does not
		// match an entry that starts with "Workshop|". When no entry matches, the display name
		// itself is stored.
		for (String folder : settings.getImapFolders()) {
			if (folder.startsWith(selectedFolder + "|")) {
				folderPath = folder.substring(selectedFolder.length() + 1);
				break;
			}
		}
		// Changing the target folder, ignoring letter case, marks a resync as required.
		if (!folderPath.equalsIgnoreCase(settings.getImapFolder())) {
			settings.setResyncRequired(true);
		}
		settings.setImapFolder(folderPath);
		String password = new String(passwordField.getPassword());
		// When validating, a password that differs from the last verified one blocks the save
		// until Verify succeeds.
		if (validate && !lastPassword.equals(password)) {
			JOptionPane.showMessageDialog(this, "Please verify entered IBM Notes password.", "Warning",
					JOptionPane.WARNING_MESSAGE, null);
			passwordField.requestFocus();
			return false;
		}
		settings.setLotusPassword(password);
		settings.setLotusLocalDb(dbLocalRadio.isSelected());
		settings.setLotusServer(notesServerField.getText());
		settings.setLotusFilePath(notesDbPathField.getText());
		// The server is required only for a server database; the path is required in both cases.
		if (dbServerRadio.isSelected() && validate && !checkNotEmpty(notesServerField, notesServerField.getText(), "Enter IBM Notes server.")) {
			return false;
		}
		if (validate && !checkNotEmpty(notesDbPathField, notesDbPathField.getText(), "Enter IBM Notes database path.")) {
			return false;
		}
		settings.setSyncFoldersAll(allFoldersCheck.isSelected());
		// A resync is flagged when the working selection holds a folder missing from the stored
		// list; removing folders alone flags none. A null working list clears the stored list.
		if (settings.syncFolders != null) {
			if (settings.getSyncFoldersList() != null && !settings.getSyncFoldersList().containsAll(settings.syncFolders)) {
				settings.setResyncRequired(true);
			}
			// A new list is stored, so later edits to syncFolders do not reach the list passed
			// here.
			settings.setSyncFoldersList(new ArrayList<String>(settings.syncFolders));
		} else {
			settings.setSyncFoldersList(null);
		}
		// Both flags are false when not validating, which also switches off the service-dependent
		// checks in pushGoogleFields.
		boolean mailEnabled = validate && emailSyncCheck.isSelected();
		boolean contactsEnabled = validate && contactsEnabledCheck.isSelected();
		if (!pushGoogleFields(settings, contactsEnabled, mailEnabled, validate)) {
			return false;
		}
		// This is checked after the Google fields are written, so isVerified compares against the
		// email just entered. Only a save of the live settings needs it: Verify, Refresh and Create
		// folder store into copies and must work with an email not verified yet, also after a
		// failed save has written that email into the live settings.
		if (validate && settings == this.settings && !accountVerifier.isVerified()) {
			JOptionPane.showMessageDialog(this, "Verify Google credentials.", "Warning", JOptionPane.WARNING_MESSAGE, null);
			verifyGoogleButton.requestFocus();
			return false;
		}
		// Only a longer history forces a resync. Example: stored 30 days with the spinner at 60
		// flags a resync; the spinner at 15 does not.
		int days = (Integer) syncDaysSpinner.getValue();
		if (days > settings.getSyncOldEmailsDays()) {
			settings.setResyncRequired(true);
		}
		settings.setSyncOldEmailsDays(String.valueOf(syncDaysSpinner.getValue()));
		settings.setPutMessageToInbox(addToInboxCheck.isSelected());
		settings.setSyncLotusEncryptedMails(encryptedEmailCheck.isSelected());
		settings.setMarkAsReadAlways(markReadCheck.isSelected());
		settings.setSyncReadMark(syncUnreadCheck.isSelected());
		// The unread and deletion day counts are written only while their check boxes are on;
		// otherwise the stored counts stay.
		if (syncUnreadCheck.isSelected()) {
			settings.setSyncReadMarkDays(((Integer) unreadDaysSpinner.getValue()).intValue());
		}
		settings.setDeleteLotusEmails(deletionsCheck.isSelected());
		if (deletionsCheck.isSelected()) {
			settings.setDeleteLotusEmailsDays(((Integer) deletionDaysSpinner.getValue()).intValue());
		}
		// notesBuildVersion comes from the last successful Verify, or from the stored value.
		settings.setLotusBuildVersion(notesBuildVersion);
		// The expiry notice settings from the Activation page are written here as well;
		// populateFields is what loads them.
		settings.setNotifyExpiry(notifyExpiryCheck.isSelected());
		settings.setNotifyExpiryDays(((Integer) expiryDaysSpinner.getValue()).intValue());
		return true;
	}

	/**
	 * Every value is written right after its own check, so a failure leaves the earlier Google
	 * values stored. Client ID and secret are required only for contacts with a custom OAuth
	 * client, the email whenever validating, and the password only for mail sync.
	 */
	private boolean pushGoogleFields(Settings settings, boolean contactsEnabled, boolean mailEnabled, boolean validate)
			throws GeneralSecurityException {
		boolean useDefault = useDefaultOAuthCheck.isSelected();
		settings.setDefaultOAuth(useDefault);
		if (contactsEnabled && !useDefault && !checkNotEmpty(clientIdField, clientIdField.getText(), "Enter Google client ID.")) {
			return false;
		}
		settings.setStoredClientId(clientIdField.getText());
		if (contactsEnabled && !useDefault && !checkNotEmpty(clientSecretField, clientSecretField.getText(), "Enter Google client secret.")) {
			return false;
		}
		settings.setStoredClientSecret(clientSecretField.getText());
		if (validate && !checkNotEmpty(googleEmailField, googleEmailField.getText(), "Enter Google email.")) {
			return false;
		}
		settings.setImapUser(googleEmailField.getText());
		if (mailEnabled && !checkNotEmpty(googlePasswordField, new String(googlePasswordField.getPassword()),
				"Enter Google password.")) {
			return false;
		}
		settings.setImapPassword(new String(googlePasswordField.getPassword()));
		return true;
	}

	private void updateAutoSyncSpinner() {
		autoSyncSpinner.setEnabled(autoSyncCheck.isSelected());
	}

	/**
	 * The whole proxy panel follows Use proxy. When it is on, server and port stay enabled only
	 * without the operating-system proxy, and user and password only with authentication. Use
	 * proxy sits outside proxyPanel, so this never disables it.
	 */
	private void updateProxyControls() {
		setEnabledRecursive(proxyPanel, useProxyCheck.isSelected(), null);
		if (useProxyCheck.isSelected()) {
			boolean manual = !useOsProxyCheck.isSelected();
			proxyServerField.setEnabled(manual);
			proxyPortField.setEnabled(manual);
			boolean auth = proxyAuthCheck.isSelected();
			proxyUserField.setEnabled(auth);
			proxyPasswordField.setEnabled(auth);
		}
	}

	/**
	 * Returns the given settings, or new ones when null; if building them fails the error is shown
	 * and null is returned, so callers have to check.
	 */
	private static Settings ensureSettings(Settings settings, Component parent) {
		if (settings == null) {
			try {
				settings = new Settings();
			} catch (Throwable e) {
				logger.error(GeneralUtils.getErrorMessage(e), e);
				JOptionPane.showMessageDialog(parent, GeneralUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		return settings;
	}

	/**
	 * Exactly one of the two read-mark controls is visible, chosen by the Notes build number.
	 */
	private void updateLotusControls() {
		boolean unreadSupported = LotusHelper.isReadMarksSupported(notesBuildVersion);
		markReadCheck.setVisible(!unreadSupported);
		unreadPanel.setVisible(unreadSupported);
	}

	/**
	 * Everything in the database part of the Notes mail page is enabled, except the server field
	 * without the Server radio and Select Folders while All Folders is checked.
	 */
	private void updateDatabaseControls() {
		dbLocalRadio.setEnabled(true);
		dbServerRadio.setEnabled(true);
		notesServerField.setEnabled(dbServerRadio.isSelected());
		notesDbPathField.setEnabled(true);
		allFoldersCheck.setEnabled(true);
		selectFoldersButton.setEnabled(!allFoldersCheck.isSelected());
	}

	/**
	 * Called at load and again after a Notes Verify, so the status label and activation code
	 * follow the current settings.
	 */
	private void populateFields(Settings settings) {
		if (!settings.getUserAbbr().isEmpty()) {
			credentialsStatusLabel.setText(settings.getUserAbbr());
		}
		// Product and license keys are kept as a pair: if either one is empty, both end up empty.
		// Example: a product key with an empty license key fails the first test but the second
		// clears the product key too.
		if (settings.getProductKey().length() <= 0) {
			settings.setLicenseKey("");
		}
		if (settings.getLicenseKey().length() <= 0) {
			settings.setProductKey("");
		}
		showActivationStatus(settings, activationLabel);
		activationCodeField.setText(getActivationCode(settings));
		productKeyField.setText(settings.getProductKey().trim());
		updateActivateButton();
		notifyExpiryCheck.setSelected(settings.isNotifyExpiry());
		expiryDaysSpinner.setValue(settings.getNotifyExpiryDays());
		updateExpiryControls();
	}

	/**
	 * The activation code is derived from the canonical Notes user name; with no name the field
	 * stays empty. A NoSuchAlgorithmException is logged and also gives an empty code.
	 */
	public static String getActivationCode(Settings settings) {
		try {
			if (GeneralUtils.isEmpty(settings.getUserCanon())) {
				return "";
			}
			return LicenseManager.getActivationCode(settings.getUserCanon(), true);
		} catch (NoSuchAlgorithmException e) {
			logger.error(GeneralUtils.getErrorMessage(e), e);
			return "";
		}
	}

	/**
	 * Trial users see the days left or an expired notice. For a key, no expiry or one at or beyond
	 * settings.maxDate counts as unlimited; otherwise a past expiry reads as expired and a future
	 * one shows its date.
	 */
	public static void showActivationStatus(Settings settings, JLabel label) {
		String text;
		if (settings.isTrial()) {
			if (settings.isTrialExpired()) {
				text = "Trial period expired...";
			} else {
				text = "Trial period will expire in " + LicenseUtils.TrialCalculator.getTrialDaysLeft(settings) + " days.";
			}
		} else {
			Date expiry = settings.getLicenseExpiry();
			Date now = GeneralUtils.now();
			if (expiry != null && expiry.getTime() < settings.maxDate.getTime()) {
				if (expiry.getTime() < now.getTime()) {
					text = "Product key expired.";
				} else {
					text = "Software is activated until " + GeneralUtils.formatDate(expiry) + ".";
				}
			} else {
				text = "Software is already activated.";
			}
		}
		label.setText(text);
	}

	/**
	 * Activate is enabled only while the trimmed key text has a valid key format.
	 */
	private void updateActivateButton() {
		try {
			boolean valid = LicenseManager.isValidKeyFormat(productKeyField.getText().trim());
			activateButton.setEnabled(valid);
		} catch (Exception e) {
			// the button keeps its state when the key can't be checked
		}
	}

	/**
	 * The notify check box is excluded, so it stays usable while the rest of the expiry panel
	 * follows it.
	 */
	private void updateExpiryControls() {
		boolean selected = notifyExpiryCheck.isSelected();
		setEnabledRecursive(expiryPanel, selected, notifyExpiryCheck);
		updateExpiryPanel();
	}

	/**
	 * The panel shows only for an expiry strictly between minDate and maxDate; no expiry or one
	 * outside that range hides it. setVisible is skipped when the state would not change.
	 */
	private void updateExpiryPanel() {
		Date expiry = settings.getLicenseExpiry();
		boolean visible = expiry != null && expiry.getTime() > settings.minDate.getTime()
				&& expiry.getTime() < settings.maxDate.getTime();
		if (expiryPanel.isVisible() == visible) {
			return;
		}
		expiryPanel.setVisible(visible);
	}

	/**
	 * Runs the Google check on a copy so the live settings stay as they are. The form is stored
	 * into the copy with validation; a failure to make the copy is logged and gives false.
	 */
	private boolean verifyGoogleAccount() {
		Settings copy;
		try {
			copy = settings.copy();
		} catch (Exception e) {
			logger.warn(GeneralUtils.getErrorMessage(e), e);
			return false;
		}
		if (!storeSettings(copy, true)) {
			return false;
		}
		return verifyAccount(this, copy, true, accountVerifier);
	}

	/**
	 * Static, so it needs no dialog instance. An email is required, and at least one of mail and
	 * contacts sync must be on. Mail is checked by connecting through a pusher, contacts by an
	 * OAuth authorization whose callback confirms the browser account. On success the verifier
	 * records the email and, if asked, a confirmation appears; any failure returns false.
	 */
	public static boolean verifyAccount(final Window owner, Settings settings, boolean showSuccess,
			final AccountVerifier verifier) {
		try {
			// The wait cursor is reset in finally, which covers every return path.
			owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (GeneralUtils.isEmpty(settings.getImapUser())) {
				JOptionPane.showMessageDialog(owner, "Enter email address.", "Warning", JOptionPane.WARNING_MESSAGE, null);
				return false;
			}
			boolean mailEnabled = settings.isMailSyncEnabled();
			boolean contactsEnabled = settings.isContactsSyncEnabled();
			boolean verified = true;
			if (!mailEnabled && !contactsEnabled) {
				JOptionPane.showMessageDialog(owner, "Please select at least one synchronization service.", "Warning",
						JOptionPane.WARNING_MESSAGE, null);
				return false;
			}
			if (mailEnabled) {
				Pusher pusher = createPusher(owner, settings);
				// A null pusher ends the check with false and no message from this method.
				if (pusher == null) {
					return false;
				}
				pusher.checkConnection();
			}
			if (contactsEnabled) {
				// Contacts start unverified and pass only when authorization returns a credential.
				verified = false;
				Credential credential = GoogleAuthorizer.authorize(settings, false, true, new OAuthFlow.AccountCallback() {
					@Override
					public final boolean confirmAccount(String expectedAccount, String acceptedAccount) {
						// Toggling always-on-top brings the owner window forward; any error doing
						// so is ignored so it cannot stop the check.
						try {
							// bring the dialog back in front of the browser
							owner.setAlwaysOnTop(true);
							owner.setAlwaysOnTop(false);
						} catch (Throwable e) {}
						// An empty expected account skips the comparison. Otherwise the accepted
						// account must equal it, ignoring case; a mismatch tells the user which
						// account to log in with and rejects the accepted one.
						if (!GeneralUtils.isEmpty(expectedAccount) && !expectedAccount.equalsIgnoreCase(acceptedAccount)) {
							JOptionPane.showMessageDialog(owner,
									String.format("You are trying to synchronize Google account %s,\nbut the account accepted in the browser is %s.\nPlease try again: log out from the current browser account,\nlog in with account %s and allow Postbridge to synchronize.",
									expectedAccount, acceptedAccount, expectedAccount), "Warning", JOptionPane.WARNING_MESSAGE);
							return false;
						}
						// The accepted account is recorded here and replaced by the verified
						// email once every check has passed.
						if (verifier != null) {
							verifier.acceptedEmail = acceptedAccount;
						}
						return true;
					}
				});
				if (credential != null) {
					verified = true;
				}
			}
			if (!verified) {
				return false;
			}
			// The email that passed counts as verified at save, also when only mail is synced.
			if (verifier != null) {
				verifier.acceptedEmail = settings.getImapUser();
			}
			if (showSuccess) {
				JOptionPane.showConfirmDialog(owner, "Entered Google credentials are valid.", "Verifying",
						JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Throwable e) {
			owner.setCursor(Cursor.getDefaultCursor());
			// An IOException whose message contains access_denied is logged as a warning without a
			// stack trace; other errors are logged in full.
			if (e instanceof IOException && e.getMessage().contains("access_denied")) {
				logger.warn(GeneralUtils.getErrorMessage(e));
			} else {
				logger.error(GeneralUtils.getErrorMessage(e), e);
			}
			// Cancelled and aborted checks skip the error dialogs. Other errors with
			// AUTHENTICATIONFAILED in their text offer to open the Google unlock page in the
			// browser; the rest show their message, with an unknown host explained as a proxy
			// problem.
			if (!(e instanceof ImapSupport.CancelledException) && !(e instanceof ImapSupport.AbortedException)) {
				if (GeneralUtils.getErrorMessage(e).contains("AUTHENTICATIONFAILED")) {
					int answer = JOptionPane.showConfirmDialog(owner,
							"Invalid credentials. Enter correct Google email and password.\nAlso please visit the following site to make sure Google allows you to connect to the IMAP service:\nhttps://accounts.google.com/b/0/DisplayUnlockCaptcha. \nWould you like to open this page now?",
							"Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					if (answer == JOptionPane.OK_OPTION) {
						try {
							Desktop.getDesktop().browse(new URI("https://accounts.google.com/b/0/DisplayUnlockCaptcha"));
						} catch (Exception e2) {
							logger.error(e2);
						}
					}
					return false;
				}
				String message;
				if (GeneralUtils.getErrorMessage(e).contains("AUTHENTICATIONFAILED")) {
					message = "Invalid credentials. Enter correct Google email and password.\nAlso please visit the following site to make sure Google allows you to connect to the IMAP service:\nhttps://accounts.google.com/b/0/DisplayUnlockCaptcha";
				} else if (e instanceof UnknownHostException) {
					message = "Can't resolve target service host, please define correct proxy settings.";
				} else {
					message = GeneralUtils.getErrorMessage(e);
				}
				// showLinkMessage returns false when it finds no URL, and then a plain error
				// dialog is shown.
				if (!showLinkMessage(message, owner)) {
					JOptionPane.showMessageDialog(owner, message, "Error", JOptionPane.ERROR_MESSAGE, null);
				}
				return false;
			}
			// A cancelled or aborted check shows a message only when the exception is also a
			// ReportedException, using its userMessage.
			if (e instanceof ImapSupport.ReportedException) {
				JOptionPane.showMessageDialog(owner, ((ImapSupport.ReportedException) e).userMessage, "Error",
						JOptionPane.ERROR_MESSAGE, null);
			}
			return false;
		} finally {
			owner.setCursor(Cursor.getDefaultCursor());
		}
		return true;
	}

	// Shows the message with its first URL as a link; returns false when the message has no URL
	private static boolean showLinkMessage(String message, Window owner) {
		int start = message.indexOf("http://");
		if (start <= 0) {
			start = message.indexOf("https://");
		}
		if (start <= 0) {
			return false;
		}
		// The URL runs from its start to the earliest space, line break, tab or quote. Each
		// terminator is applied to what the previous ones left, which gives the same cut as taking
		// the earliest.
		String url = message.substring(start);
		String[] terminators = {" ", "\r", "\n", "\t", "\"", "'"};
		for (String terminator : terminators) {
			int end = url.indexOf(terminator);
			if (end > 0) {
				url = url.substring(0, end);
			}
		}
		// The link text and target are the same URL, and the text on both sides of it is kept
		// unchanged.
		String html = message.substring(0, start) + "<a href=\"" + url + "\">" + url + "</a>"
				+ message.substring(start + url.length());
		showLinkDialog(html, url, owner);
		return true;
	}

	/**
	 * A throwaway Synchronizer marked as started from Settings is wrapped with the given settings,
	 * so the pusher works with the values being checked. FilePusher.createPusher may return null,
	 * and every caller here checks for that.
	 */
	private static Pusher createPusher(Component parent, Settings settings) throws Exception {
		Synchronizer synchronizer = new Synchronizer(null, Synchronizer.SyncInitiator.Settings);
		return FilePusher.createPusher(parent, synchronizer,
				new SyncFilesToGoogle(synchronizer, settings, null, GeneralUtils.getDefaultLoggerName()),
				null, settings, null, true, GeneralUtils.getDefaultLoggerName(), null);
	}

	/**
	 * Null and whitespace-only values fail. The warning is then shown and focus moves to the field
	 * so the user can fix it.
	 */
	private boolean checkNotEmpty(JComponent component, String value, String warning) {
		if (value != null && value.trim().length() > 0) {
			return true;
		}
		JOptionPane.showMessageDialog(this, warning, "Warning", JOptionPane.WARNING_MESSAGE, null);
		component.requestFocus();
		return false;
	}

	private void updateFolderButton() {
		selectFoldersButton.setEnabled(!allFoldersCheck.isSelected());
	}

	/**
	 * Lists the folder names of the Notes mail database using the typed password, which need not
	 * be verified yet. The shared session is closed before and after. Errors show a message and
	 * give null, which selectFolders takes as a reason to stop.
	 */
	private ArrayList<String> readNotesFolders() {
		LotusHelper.closeSession(false);
		Database database = null;
		try {
			Session session = LotusHelper.openSession(new String(passwordField.getPassword()), settings);
			// For a local database an empty server name is passed.
			database = LotusHelper.openDatabase(session,
					dbLocalRadio.isSelected() ? "" : notesServerField.getText(), notesDbPathField.getText());
			FolderRegistry lister = new FolderRegistry(database, null);
			return lister.getAllFolderNames();
		} catch (NotesException e) {
			// The message of a NotesException is shown from its text field.
			JOptionPane.showMessageDialog(this, "Error: " + e.text, "Error", JOptionPane.ERROR_MESSAGE, null);
			return null;
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, "Error: " + GeneralUtils.getErrorMessage(e), "Error",
					JOptionPane.ERROR_MESSAGE, null);
			return null;
		} finally {
			// Errors while recycling or closing are ignored, so they cannot replace the list or
			// the error already produced.
			try {
				if (database != null) {
					database.recycle();
				}
				LotusHelper.closeSession(false);
			} catch (NotesException e) {}
		}
	}

	// Folder entries are stored as "name|path"; the combo shows the names
	private static void fillFolderCombo(String[] folders, JComboBox box) {
		// The selection is remembered because removeAllItems clears it; it comes back only if the
		// same name is listed again, since the combo is not editable.
		String selected = (String) box.getSelectedItem();
		box.removeAllItems();
		for (String folder : folders) {
			// Each entry must contain '|': the part before it is displayed, and without one
			// indexOf gives -1 and substring throws. Example: "Work|Projects/Work" adds "Work".
			int separator = folder.indexOf("|");
			box.addItem(folder.substring(0, separator));
		}
		if (selected != null) {
			box.setSelectedItem(selected);
		}
	}

	/**
	 * The "for", spinner and "days" controls are shown only while unread marks are synced.
	 */
	private void updateUnreadControls() {
		boolean selected = syncUnreadCheck.isSelected();
		unreadForLabel.setVisible(selected);
		unreadDaysSpinner.setVisible(selected);
		unreadDaysLabel.setVisible(selected);
	}

	/**
	 * The deletion days row is shown only while deletions are synced.
	 */
	private void updateDeletionControls() {
		boolean selected = deletionsCheck.isSelected();
		deletionForLabel.setVisible(selected);
		deletionDaysSpinner.setVisible(selected);
		deletionDaysLabel.setVisible(selected);
	}

	/**
	 * Needs a canonical Notes user name and a non-empty key. The trimmed key is written into
	 * settings before activation, so it stays there even when activation fails. Each licence
	 * exception gets its own warning; anything else is logged and shown.
	 */
	public static boolean activate(Settings settings, Component parent, JTextComponent keyField) {
		try {
			if (settings.getUserCanon().length() <= 0) {
				JOptionPane.showMessageDialog(parent, "Enter and validate IBM Notes password.", "Warning",
						JOptionPane.WARNING_MESSAGE, null);
				return false;
			}
			String key = keyField.getText().trim();
			if (key.length() <= 0) {
				JOptionPane.showMessageDialog(parent, "Enter product key.", "Warning", JOptionPane.WARNING_MESSAGE, null);
				keyField.requestFocus();
				return false;
			}
			settings.setProductKey(key);
			Date expiry = settings.activateProductKey(true);
			// The success text names the end date only for keys that expire before maxDate.
			JOptionPane.showMessageDialog(parent,
					"Congratulations! You have successfully activated Postbridge license"
					+ (expiry.getTime() < settings.maxDate.getTime() ? " until " + GeneralUtils.formatDate(expiry) : "")
					+ "!",
					"Congratulation", JOptionPane.INFORMATION_MESSAGE, null);
			return true;
		} catch (LicenseManager.WrongKeyException e) {
			JOptionPane.showMessageDialog(parent, "Wrong product key!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		} catch (LicenseManager.RevokedKeyException e) {
			JOptionPane.showMessageDialog(parent, "This product key is revoked!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		} catch (LicenseManager.ForeignKeyException e) {
			JOptionPane.showMessageDialog(parent, "This product key belongs to another user!", "Warning",
					JOptionPane.WARNING_MESSAGE, null);
		} catch (LicenseManager.ExpiredKeyException e) {
			// When the exception has a message, it is shown after "on" as the expiry.
			JOptionPane.showMessageDialog(parent,
					"This product key expired"
					+ (e.getMessage() != null && e.getMessage().length() > 0 ? " on " + e.getMessage() : "") + "!",
					"Warning", JOptionPane.WARNING_MESSAGE, null);
		} catch (Exception e) {
			logger.error(GeneralUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(parent, GeneralUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
		}
		return false;
	}

	/**
	 * A null settings gets new ones; if building them fails, the About window is not shown. The
	 * window is registered as the child window while it is shown, and the registration is cleared
	 * in finally.
	 */
	public static void showAbout(SettingsDialog dialog, Settings settings) {
		Settings current = ensureSettings(settings, null);
		if (current == null) {
			return;
		}
		try {
			AboutDialog about = new AboutDialog(current, false);
			BaseWindow.setChildWindow(about);
			about.setLocationRelativeTo(null);
			about.pack();
			about.setVisible(true);
		} finally {
			BaseWindow.setChildWindow(null);
		}
	}

	/**
	 * Loads the five window icon sizes once. Any failure, such as a missing resource, is logged,
	 * leaves the cache null and returns null, so the next call tries again.
	 */
	public static ArrayList<Image> loadAppIcons() {
		if (iconCache == null) {
			try {
				ArrayList<Image> icons = new ArrayList<Image>();
				icons.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon16x16.png")));
				icons.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon20x20.png")));
				icons.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon32x32.png")));
				icons.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon48x48.png")));
				icons.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon64x64.png")));
				iconCache = icons;
			} catch (Exception e) {
				logger.error(GeneralUtils.getErrorMessage(e), e);
			}
		}
		return iconCache;
	}

	/**
	 * Writes the proxy fields without checking them and returns true in every case; server, port
	 * and user are trimmed. A password that cannot be stored is logged and skipped.
	 */
	private boolean saveProxySettings(Settings settings) {
		settings.setProxyUseIE(useOsProxyCheck.isSelected());
		settings.setProxyServer(proxyServerField.getText().trim());
		settings.setProxyPort(proxyPortField.getText().trim());
		settings.setProxyServiceProtocol(sslCheck.isSelected() ? "https" : "http");
		settings.setProxyUseAuth(proxyAuthCheck.isSelected());
		settings.setProxyUsername(proxyUserField.getText().trim());
		try {
			settings.setProxyPassword(new String(proxyPasswordField.getPassword()));
		} catch (GeneralSecurityException e) {
			logger.warn("Can't set proxy password: " + GeneralUtils.getErrorMessage(e));
		}
		return true;
	}

	/**
	 * Detaches or re-attaches the Mail sub-pages like the contacts branch, then shows the Google
	 * password row only with mail sync, since pushGoogleFields requires the password only then.
	 */
	private void updateEmailSection() {
		boolean enabled = false;
		if (emailSyncCheck.isSelected()) {
			enabled = true;
			for (DefaultMutableTreeNode node : emailTreeNodes) {
				emailNode.add(node);
			}
		} else {
			for (DefaultMutableTreeNode node : emailTreeNodes) {
				node.removeFromParent();
			}
		}
		reloadTree();
		emailPasswordLabel.setVisible(enabled);
		googlePasswordField.setVisible(enabled);
	}

	/**
	 * The dialog is registered as the child window while it is prepared and shown, and the
	 * registration is cleared in finally even if showing throws.
	 */
	private static void showLinkDialog(String html, String url, Window owner) {
		try {
			LinkMessageDialog dialog = new LinkMessageDialog(owner, html, url);
			BaseWindow.setChildWindow(dialog);
			dialog.prepare();
			dialog.setLocationRelativeTo(owner);
			dialog.setVisible(true);
		} finally {
			BaseWindow.setChildWindow(null);
		}
	}

	/**
	 * The client ID and secret fields and their labels are usable only with a custom OAuth client.
	 */
	private void updateOAuthFields() {
		boolean custom = !useDefaultOAuthCheck.isSelected();
		clientIdLabel.setEnabled(custom);
		clientIdField.setEnabled(custom);
		clientSecretLabel.setEnabled(custom);
		clientSecretField.setEnabled(custom);
	}

	/**
	 * Stores the form into the live settings with validation; a refusal leaves the dialog open
	 * with focus on the field at fault. The autostart flag goes to StartupManager before the
	 * settings are saved, and the dialog closes only when both succeed.
	 */
	private void save() {
		try {
			if (!storeSettings(settings, true)) {
				return;
			}
			StartupManager.setAutoStart(settings.isAutoStart());
			settings.save();
		} catch (Exception e) {
			logger.error("Error: " + GeneralUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(this, "Error: " + GeneralUtils.getErrorMessage(e), "Error",
					JOptionPane.ERROR_MESSAGE, null);
			return;
		}
		dispose();
	}

	/**
	 * Closes without storing. Values a failed OK already wrote into the live settings, and folders
	 * Create folder saved, stay as they are.
	 */
	private void cancel() {
		dispose();
	}

	/**
	 * A fresh Settings, not a copy, takes the form with validation and is then asked for the
	 * contact categories. The list is redrawn with the live settings' selected categories still
	 * checked.
	 */
	private void retrieveCategories() {
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Settings current = new Settings();
			if (!storeSettings(current, true)) {
				return;
			}
			showCategories(current.loadContactCategories(), settings.getSelectedCategories());
		} catch (Throwable e) {
			logger.error(GeneralUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(this, GeneralUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * The copy carries the proxy fields as typed, so an unsaved proxy is used for the check; the
	 * live settings are passed as well. The label shows today's date only when the checker returns
	 * true.
	 */
	private void checkUpdateNow(ActionEvent event, Settings settings) {
		try {
			Settings copy = settings.copy();
			saveProxySettings(copy);
			DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
			if (UpdateChecker.checkForUpdates(this, true, copy, settings)) {
				lastCheckedLabel.setText(dateFormat.format(new Date()));
			}
		} catch (Exception e) {
			logger.error("Error: " + GeneralUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(this, "Error: " + GeneralUtils.getErrorMessage(e), "Error",
					JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * Reads the Notes folders under a wait cursor, then opens the selection dialog with the normal
	 * cursor. A null list ends quietly, because readNotesFolders has already shown the error.
	 */
	private void selectFolders(ActionEvent event) {
		Thread.currentThread().setName("showFolders");
		ArrayList<String> folders;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			folders = readNotesFolders();
			if (folders == null) {
				return;
			}
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		try {
			FolderSelectionDialog dialog = new FolderSelectionDialog(folders, settings);
			// Caps the dialog at 80% of the screen height; on a 1080-pixel screen, for example, a
			// taller dialog is cut to 864 pixels.
			int maxHeight = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() * 0.8);
			dialog.pack();
			if (dialog.getHeight() > maxHeight) {
				dialog.setSize(dialog.getWidth(), maxHeight);
			}
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		} catch (Exception e) {
			// A failure to build or show the dialog is only logged.
			logger.error(GeneralUtils.getErrorMessage(e), e);
		}
	}

	/**
	 * Validates the form into a copy, builds a pusher from it and asks for the folder list. The
	 * combo is refilled and the live settings get the new list, which reaches storage with OK or
	 * Create folder. A cancelled request shows nothing, a failed login a short credentials
	 * message, other errors their text.
	 */
	private void refreshFolders() {
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Settings copy = settings.copy();
			if (!storeSettings(copy, true)) {
				return;
			}
			Pusher pusher = createPusher(this, copy);
			if (pusher == null) {
				return;
			}
			String[] folders = pusher.getFolders();
			fillFolderCombo(folders, folderCombo);
			settings.setImapFolders(folders);
		} catch (Exception e) {
			logger.error(GeneralUtils.getErrorMessage(e), e);
			if (!(e instanceof ImapSupport.CancelledException)) {
				JOptionPane.showMessageDialog(this,
						e instanceof AuthenticationFailedException
						? "Invalid credentials. Enter correct Google email and password." : GeneralUtils.getErrorMessage(e),
						"Error", JOptionPane.ERROR_MESSAGE, null);
			}
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Needs a loaded folder list. Shows CreateFolderDialog in a loop: cancelling returns, a
	 * created folder ends the loop, a failed login ends it after a message, and any other error
	 * shows a message and opens the dialog again.
	 */
	private void createFolder(Settings settings) {
		if (settings.getImapFolders().length <= 0) {
			JOptionPane.showMessageDialog(this, "Please refresh list of folders before creating new folder.", "Warning",
					JOptionPane.WARNING_MESSAGE, null);
			return;
		}
		while (true) {
			try {
				CreateFolderDialog dialog = new CreateFolderDialog(this, settings, Settings.getFolderSeparator());
				dialog.setLocationRelativeTo(this);
				dialog.pack();
				// After pack the dialog is widened to at least 350 pixels.
				if (dialog.getWidth() < 350) {
					dialog.setSize(350, dialog.getHeight());
				}
				dialog.setVisible(true);
				if (!dialog.confirmed) {
					return;
				}
				// The form is validated into a copy for the connection, while the new folder is
				// recorded in the settings passed in, which are the live ones.
				Settings copy = settings.copy();
				if (!storeSettings(copy, true)) {
					return;
				}
				Pusher pusher = createPusher(this, copy);
				if (pusher == null) {
					return;
				}
				String path = pusher.createFolder(dialog.getFolderName(), dialog.getParentFolder());
				if (path != null) {
					ArrayList<String> folders = new ArrayList<String>(Arrays.asList(settings.getImapFolders()));
					// The new entry uses the same "name|path" format as the stored list; if that
					// entry already exists nothing is added or saved, and the loop still ends.
					String name = ImapSupport.formatFolderPath(path);
					String entry = name + "|" + path;
					if (!folders.contains(entry)) {
						folders.add(entry);
						settings.setImapFolders(folders.toArray(new String[folders.size()]));
						if (!path.equalsIgnoreCase(settings.getImapFolder())) {
							settings.setResyncRequired(true);
						}
						settings.setImapFolder(path);
						// The new folder becomes the target and the settings are saved at once,
						// outside OK, so Cancel does not undo it.
						settings.save();
						folderCombo.addItem(name);
						folderCombo.setSelectedItem(name);
					}
				}
				return;
			} catch (Exception e) {
				logger.error(GeneralUtils.getErrorMessage(e), e);
				if (!(e instanceof ImapSupport.CancelledException)) {
					JOptionPane.showMessageDialog(this,
							e instanceof AuthenticationFailedException
							? "Invalid credentials. Enter correct username and password." : GeneralUtils.getErrorMessage(e),
							"Error", JOptionPane.ERROR_MESSAGE, null);
				}
				if (!(e instanceof AuthenticationFailedException)) {
					continue;
				}
				return;
			}
		}
	}

	/**
	 * Builds the widget tree by hand: a grid with the navigation tree on the left, the tab pane on
	 * the right and the button row across the bottom. Twelve pages are added as tabs "0" to "11"
	 * in index order, each with a header panel whose East label reads Placeholder and whose West
	 * label holds a title and icon that TreeItem later replaces. Radio groups are set up at the
	 * end.
	 */
	private void initComponents() {
		JPanel panel = new JPanel();
		mainPanel = panel;
		panel.setLayout(new GridLayoutManager(2, 2, new Insets(10, 10, 10, 10), 5, 0, false, false));
		panel.setOpaque(true);
		JPanel container = new JPanel();
		container.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel.add(container, new GridConstraints(0, 0, 1, 1, 0, 3, 0, 3, null, null, null));
		JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel1.setOpaque(false);
		container.add(panel1, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JScrollPane pane = new JScrollPane();
		panel1.add(pane, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
		JTree tree = new JTree();
		navigationTree = tree;
		tree.setFocusable(true);
		tree.putClientProperty("JTree.lineStyle", "");
		pane.setViewportView(tree);
		JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel.add(panel2, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
		panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, 0, 0, null, null));
		JTabbedPane pane1 = new JTabbedPane();
		tabs = pane1;
		pane1.setName("tab1");
		panel2.add(pane1, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		pane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));

		// Page 0, General: auto sync interval, autorun and minimize on start.
		JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel3.setEnabled(true);
		panel3.setName("tab0");
		pane1.addTab("0", null, panel3, null);
		// The header pattern repeated on every page: a BorderLayout panel with the title label
		// East, a separator South and an icon label West. TreeItem finds it by that layout and the
		// Placeholder text, so both must stay for the header to be filled.
		JPanel panel4 = new JPanel();
		panel4.setLayout(new BorderLayout(-1, 10));
		panel3.add(panel4, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
		panel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label = new JLabel();
		label.setText("Placeholder");
		label.setHorizontalTextPosition(11);
		label.setHorizontalAlignment(11);
		Font font = label.getFont();
		label.setFont(new Font(font.getName(), 1, 14));
		panel4.add(label, "East");
		JSeparator separator = new JSeparator();
		separator.setOrientation(0);
		panel4.add(separator, "South");
		panel4.add(new Spacer(), "Center");
		JLabel label1 = new JLabel();
		label1.setText("General");
		label1.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel4.add(label1, "West");
		JPanel container1 = new JPanel();
		container1.setLayout(new GridLayoutManager(3, 4, new Insets(5, 0, 0, 0), -1, 5, false, false));
		panel3.add(container1, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JCheckBox box = new JCheckBox();
		autoSyncCheck = box;
		box.setText("Auto sync every");
		box.setMnemonic('A');
		box.setDisplayedMnemonicIndex(0);
		container1.add(box, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		container1.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
		JLabel label2 = new JLabel();
		label2.setText("minute(s)");
		container1.add(label2, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
		JSpinner spinner = new JSpinner();
		autoSyncSpinner = spinner;
		container1.add(spinner,
				new GridConstraints(0, 1, 1, 1, 8, 1, 1, 0, new Dimension(40, -1), new Dimension(50, -1),
				new Dimension(50, -1)));
		JCheckBox box1 = new JCheckBox();
		autorunCheck = box1;
		// Autorun starts checked, but the constructor overwrites it from settings.
		box1.setSelected(true);
		box1.setText("Autorun on computer startup");
		box1.setMnemonic('N');
		box1.setDisplayedMnemonicIndex(6);
		container1.add(box1, new GridConstraints(1, 0, 1, 4, 8, 0, 3, 0, null, null, null));
		JCheckBox box2 = new JCheckBox();
		minimizeOnStartCheck = box2;
		box2.setText("Miminize when started");
		container1.add(box2, new GridConstraints(2, 0, 1, 4, 8, 0, 3, 0, null, null, null));
		panel3.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

		// Page 1, Network: SSL, the operating-system proxy choice, server and port, and proxy
		// authentication, all inside proxyPanel.
		JPanel container2 = new JPanel();
		container2.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		pane1.addTab("1", null, container2, null);
		JPanel panel5 = new JPanel();
		panel5.setLayout(new BorderLayout(-1, 10));
		container2.add(panel5, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label3 = new JLabel();
		label3.setText("Placeholder");
		label3.setHorizontalTextPosition(11);
		label3.setHorizontalAlignment(11);
		Font font1 = label3.getFont();
		label3.setFont(new Font(font1.getName(), 1, 14));
		panel5.add(label3, "East");
		JSeparator separator1 = new JSeparator();
		separator1.setOrientation(0);
		panel5.add(separator1, "South");
		panel5.add(new Spacer(), "Center");
		JLabel label4 = new JLabel();
		label4.setText("Network");
		label4.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel5.add(label4, "West");
		JPanel panel6 = new JPanel();
		proxyPanel = panel6;
		panel6.setLayout(new GridLayoutManager(6, 4, new Insets(5, 0, 0, 0), -1, 5, false, false));
		container2.add(panel6, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JCheckBox box3 = new JCheckBox();
		useOsProxyCheck = box3;
		box3.setSelected(true);
		box3.setText("Use Operation System proxy settings");
		box3.setMnemonic('O');
		box3.setDisplayedMnemonicIndex(4);
		panel6.add(box3, new GridConstraints(1, 0, 1, 4, 8, 0, 3, 0, null, null, null));
		JLabel label5 = new JLabel();
		label5.setText("Proxy server:");
		label5.setDisplayedMnemonic('X');
		label5.setDisplayedMnemonicIndex(3);
		label5.setVisible(true);
		panel6.add(label5, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JTextField field = new JTextField();
		proxyServerField = field;
		panel6.add(field, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 20), null));
		JTextField field1 = new JTextField();
		proxyPortField = field1;
		// The port text 8080 is only a starting value; the constructor replaces it with the stored
		// port.
		field1.setText("8080");
		panel6.add(field1, new GridConstraints(2, 3, 1, 1, 8, 1, 0, 0, null, new Dimension(50, -1), new Dimension(50, -1)));
		JLabel label6 = new JLabel();
		label6.setText(":");
		label6.setHorizontalTextPosition(0);
		panel6.add(label6, new GridConstraints(2, 2, 1, 1, 0, 0, 1, 0, null, new Dimension(2, -1), null));
		JLabel label7 = new JLabel();
		label7.setText("Proxy authentication:");
		label7.setVisible(true);
		panel6.add(label7, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JCheckBox box4 = new JCheckBox();
		proxyAuthCheck = box4;
		box4.setText("Use proxy authentication");
		box4.setMnemonic('A');
		box4.setDisplayedMnemonicIndex(10);
		box4.setVisible(true);
		panel6.add(box4, new GridConstraints(3, 1, 1, 1, 8, 0, 3, 0, null, new Dimension(112, 22), null));
		JLabel label8 = new JLabel();
		label8.setText("Proxy user:");
		label8.setDisplayedMnemonic('U');
		label8.setDisplayedMnemonicIndex(6);
		label8.setVisible(true);
		panel6.add(label8, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JTextField field2 = new JTextField();
		proxyUserField = field2;
		field2.setVisible(true);
		panel6.add(field2, new GridConstraints(4, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 20), null));
		JLabel label9 = new JLabel();
		label9.setText("Proxy password:");
		label9.setDisplayedMnemonic('P');
		label9.setDisplayedMnemonicIndex(6);
		label9.setVisible(true);
		panel6.add(label9, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JPasswordField field3 = new JPasswordField();
		proxyPasswordField = field3;
		field3.setVisible(true);
		panel6.add(field3, new GridConstraints(5, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 22), null));
		JCheckBox box5 = new JCheckBox();
		sslCheck = box5;
		box5.setText("Use secure connection (SSL) to Postbridge web service");
		box5.setMnemonic('S');
		box5.setDisplayedMnemonicIndex(4);
		box5.setVisible(true);
		panel6.add(box5, new GridConstraints(0, 0, 1, 4, 8, 0, 3, 0, null, null, null));
		container2.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
		// Use proxy sits in its own container above proxyPanel, which keeps it usable when
		// updateProxyControls disables the panel.
		JPanel container3 = new JPanel();
		container3.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
		container2.add(container3, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JCheckBox box6 = new JCheckBox();
		useProxyCheck = box6;
		box6.setText("Use proxy");
		box6.setMnemonic('X');
		box6.setDisplayedMnemonicIndex(7);
		container3.add(box6, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

		// Page 2, Notes ID: the password field, its Verify button and the status label that later
		// shows the Notes user name.
		JPanel panel7 = new JPanel();
		panel7.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel7.setName("tab2");
		pane1.addTab("2", null, panel7, null);
		JPanel panel8 = new JPanel();
		panel8.setLayout(new BorderLayout(-1, 10));
		panel7.add(panel8, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
		panel8.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label10 = new JLabel();
		label10.setText("Placeholder");
		label10.setHorizontalTextPosition(11);
		label10.setHorizontalAlignment(11);
		Font font2 = label10.getFont();
		label10.setFont(new Font(font2.getName(), 1, 14));
		panel8.add(label10, "East");
		JSeparator separator2 = new JSeparator();
		separator2.setOrientation(0);
		panel8.add(separator2, "South");
		panel8.add(new Spacer(), "Center");
		JLabel label11 = new JLabel();
		label11.setText("IBM Notes id");
		label11.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel8.add(label11, "West");
		panel7.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
		JPanel container4 = new JPanel();
		container4.setLayout(new GridLayoutManager(3, 3, new Insets(5, 0, 0, 0), -1, 5, false, false));
		panel7.add(container4, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 7, null, null, null));
		JLabel label12 = new JLabel();
		label12.setText("Username:");
		container4.add(label12, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JButton button = new JButton();
		verifyPasswordButton = button;
		button.setText("Verify");
		button.setMnemonic('V');
		button.setDisplayedMnemonicIndex(0);
		container4.add(button, new GridConstraints(1, 2, 1, 1, 4, 0, 3, 0, null, null, null));
		JPasswordField field4 = new JPasswordField();
		passwordField = field4;
		container4.add(field4, new GridConstraints(1, 1, 1, 1, 8, 1, 7, 0, null, null, null));
		JLabel label13 = new JLabel();
		label13.setText("Password:");
		label13.setDisplayedMnemonic('W');
		label13.setDisplayedMnemonicIndex(4);
		container4.add(label13, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		container4.add(new Spacer(), new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, null, null, null));
		JLabel label14 = new JLabel();
		credentialsStatusLabel = label14;
		label14.setText("Please define and verify password first");
		container4.add(label14, new GridConstraints(0, 1, 1, 2, 8, 0, 0, 0, null, null, null));

		// Page 3, Google Account: OAuth client settings and the Google email and password, with
		// the Verify button that runs verifyGoogleAccount.
		JPanel panel9 = new JPanel();
		panel9.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel9.setName("tab3");
		pane1.addTab("3", null, panel9, null);
		JPanel panel10 = new JPanel();
		panel10.setLayout(new BorderLayout(-1, 10));
		panel9.add(panel10, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel10.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label15 = new JLabel();
		label15.setText("Placeholder");
		label15.setHorizontalTextPosition(11);
		label15.setHorizontalAlignment(11);
		Font font3 = label15.getFont();
		label15.setFont(new Font(font3.getName(), 1, 14));
		panel10.add(label15, "East");
		JSeparator separator3 = new JSeparator();
		separator3.setOrientation(0);
		panel10.add(separator3, "South");
		panel10.add(new Spacer(), "Center");
		JLabel label16 = new JLabel();
		label16.setText("Google Account");
		label16.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel10.add(label16, "West");
		panel9.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
		JPanel panel11 = new JPanel();
		panel11.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, 10, false, false));
		panel11.setToolTipText("");
		panel9.add(panel11, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel11.setBorder(BorderFactory.createTitledBorder(null, "OAuth Settings", 0, 0, null, null));
		JPanel container5 = new JPanel();
		container5.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel11.add(container5, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		JCheckBox box7 = new JCheckBox();
		useDefaultOAuthCheck = box7;
		box7.setText("Use default");
		box7.setMnemonic('U');
		box7.setDisplayedMnemonicIndex(0);
		container5.add(box7, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		container5.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
		JButton button1 = new JButton();
		oauthHelpButton = button1;
		button1.setText("?");
		button1.setMnemonic('?');
		button1.setDisplayedMnemonicIndex(0);
		container5.add(button1, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
		JLabel label17 = new JLabel();
		clientIdLabel = label17;
		label17.setText("Client ID:");
		label17.setDisplayedMnemonic('C');
		label17.setDisplayedMnemonicIndex(0);
		panel11.add(label17, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JTextField field5 = new JTextField();
		clientIdField = field5;
		panel11.add(field5, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
		JLabel label18 = new JLabel();
		clientSecretLabel = label18;
		label18.setText("Client secret:");
		label18.setDisplayedMnemonic('S');
		label18.setDisplayedMnemonicIndex(7);
		panel11.add(label18, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JTextField field6 = new JTextField();
		clientSecretField = field6;
		panel11.add(field6, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
		JPanel panel12 = new JPanel();
		panel12.setLayout(new GridLayoutManager(5, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
		panel9.add(panel12, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel12.setBorder(BorderFactory.createTitledBorder(null, "Credentials", 0, 0, null, null));
		JLabel label19 = new JLabel();
		label19.setText("Google email:");
		label19.setDisplayedMnemonic('G');
		label19.setDisplayedMnemonicIndex(0);
		panel12.add(label19, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JLabel label20 = new JLabel();
		emailPasswordLabel = label20;
		label20.setText("Password:");
		label20.setDisplayedMnemonic('P');
		label20.setDisplayedMnemonicIndex(0);
		panel12.add(label20, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JTextField field7 = new JTextField();
		googleEmailField = field7;
		panel12.add(field7, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, null, null));
		JPanel container6 = new JPanel();
		container6.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel12.add(container6, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
		container6.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
		JButton button2 = new JButton();
		verifyGoogleButton = button2;
		button2.setText("Verify");
		button2.setMnemonic('I');
		button2.setDisplayedMnemonicIndex(3);
		container6.add(button2, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null));
		JPasswordField field8 = new JPasswordField();
		googlePasswordField = field8;
		panel12.add(field8, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, null, null));
		panel12.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 2, 1, 6, new Dimension(-1, 10), null, null));

		// Page 4, Updates: check on start, check daily, the last-checked date and Check for Update
		// Now.
		JPanel panel13 = new JPanel();
		panel13.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel13.setName("tab4");
		pane1.addTab("4", null, panel13, null);
		JPanel panel14 = new JPanel();
		panel14.setLayout(new BorderLayout(-1, 10));
		panel13.add(panel14, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel14.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label21 = new JLabel();
		label21.setText("Placeholder");
		label21.setHorizontalTextPosition(11);
		label21.setHorizontalAlignment(11);
		Font font4 = label21.getFont();
		label21.setFont(new Font(font4.getName(), 1, 14));
		panel14.add(label21, "East");
		JSeparator separator4 = new JSeparator();
		separator4.setOrientation(0);
		panel14.add(separator4, "South");
		panel14.add(new Spacer(), "Center");
		JLabel label22 = new JLabel();
		label22.setText("Updates");
		label22.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel14.add(label22, "West");
		JPanel container7 = new JPanel();
		container7.setLayout(new GridLayoutManager(6, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
		panel13.add(container7, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JLabel label23 = new JLabel();
		label23.setText("Last checked on:");
		label23.setHorizontalAlignment(11);
		container7.add(label23, new GridConstraints(3, 0, 1, 1, 4, 0, 3, 3, null, null, null));
		JCheckBox box8 = new JCheckBox();
		checkOnStartCheck = box8;
		box8.setText("Check for Update when started");
		box8.setMnemonic('C');
		box8.setDisplayedMnemonicIndex(0);
		container7.add(box8, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));
		JCheckBox box9 = new JCheckBox();
		checkDailyCheck = box9;
		box9.setText("Check for Update Daily");
		box9.setMnemonic('H');
		box9.setDisplayedMnemonicIndex(1);
		container7.add(box9, new GridConstraints(1, 0, 1, 2, 8, 0, 3, 0, null, null, null));
		JButton button3 = new JButton();
		checkUpdateNowButton = button3;
		button3.setHorizontalTextPosition(0);
		button3.setHideActionText(false);
		button3.setText("Check for Update Now");
		button3.setMnemonic('E');
		button3.setDisplayedMnemonicIndex(2);
		container7.add(button3, new GridConstraints(5, 0, 1, 2, 0, 0, 3, 0, null, null, null));
		JLabel label24 = new JLabel();
		lastCheckedLabel = label24;
		label24.setText("not yet");
		container7.add(label24, new GridConstraints(3, 1, 1, 1, 8, 0, 4, 0, null, null, null));
		panel13.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

		// Page 5, Activation: the read-only activation code, the product key, Activate and Buy
		// Now, and the expiry notice panel.
		JPanel panel15 = new JPanel();
		panel15.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel15.setName("tab5");
		pane1.addTab("5", null, panel15, null);
		JPanel panel16 = new JPanel();
		panel16.setLayout(new BorderLayout(-1, 10));
		panel15.add(panel16, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel16.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label25 = new JLabel();
		label25.setText("Placeholder");
		label25.setHorizontalTextPosition(11);
		label25.setHorizontalAlignment(11);
		Font font5 = label25.getFont();
		label25.setFont(new Font(font5.getName(), 1, 14));
		panel16.add(label25, "East");
		JSeparator separator5 = new JSeparator();
		separator5.setOrientation(0);
		panel16.add(separator5, "South");
		panel16.add(new Spacer(), "Center");
		JLabel label26 = new JLabel();
		label26.setText("Activation");
		label26.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel16.add(label26, "West");
		JPanel container8 = new JPanel();
		container8.setLayout(new GridLayoutManager(6, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
		panel15.add(container8, new GridConstraints(1, 0, 2, 1, 0, 3, 3, 3, null, null, null));
		JLabel label27 = new JLabel();
		label27.setText("Activation code:");
		container8.add(label27, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JLabel label28 = new JLabel();
		label28.setText("Product key:");
		label28.setDisplayedMnemonic('D');
		label28.setDisplayedMnemonicIndex(3);
		container8.add(label28, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JPanel container9 = new JPanel();
		container9.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		container8.add(container9, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		JButton button4 = new JButton();
		activateButton = button4;
		button4.setText("Activate");
		button4.setMnemonic('T');
		button4.setDisplayedMnemonicIndex(2);
		container9.add(button4, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 0, null, null, null));
		container9.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
		JButton button5 = new JButton();
		buyNowButton = button5;
		button5.setText("Buy Now");
		button5.setMnemonic('N');
		button5.setDisplayedMnemonicIndex(4);
		button5.setEnabled(true);
		container9.add(button5, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
		JLabel label29 = new JLabel();
		activationLabel = label29;
		label29.setText("Activation Description");
		label29.setEnabled(true);
		container8.add(label29, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 3, null, null, null));
		// expiryPanel; updateExpiryPanel hides it for keys without a limited expiry.
		JPanel panel17 = new JPanel();
		expiryPanel = panel17;
		panel17.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
		container8.add(panel17, new GridConstraints(4, 0, 2, 2, 0, 3, 3, 3, null, null, null));
		panel17.setBorder(BorderFactory.createTitledBorder(null, "Notify for expiring product key", 0, 0, null,
				new Color(-16777216)));
		JCheckBox box10 = new JCheckBox();
		notifyExpiryCheck = box10;
		box10.setText("Yes");
		box10.setMnemonic('Y');
		box10.setDisplayedMnemonicIndex(0);
		panel17.add(box10, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JLabel label30 = new JLabel();
		label30.setText("for");
		panel17.add(label30, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
		JSpinner spinner1 = new JSpinner();
		expiryDaysSpinner = spinner1;
		panel17.add(spinner1,
				new GridConstraints(0, 2, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1),
				new Dimension(50, -1)));
		JLabel label31 = new JLabel();
		label31.setText("days before expiring");
		panel17.add(label31, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null));
		panel17.add(new Spacer(), new GridConstraints(0, 4, 1, 1, 0, 1, 6, 1, null, null, null));
		JTextField field9 = new JTextField();
		activationCodeField = field9;
		field9.setEditable(false);
		container8.add(field9, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, null, null));
		JTextField field10 = new JTextField();
		productKeyField = field10;
		field10.setEnabled(true);
		container8.add(field10, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, null, null));
		panel15.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));

		// Page 6, Contacts. The whole panel is contactsOptionsPanel, which the enable check box
		// switches on and off while staying usable itself.
		JPanel panel18 = new JPanel();
		contactsOptionsPanel = panel18;
		panel18.setLayout(new GridLayoutManager(11, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel18.setName("tab6");
		pane1.addTab("6", null, panel18, null);
		JPanel panel19 = new JPanel();
		panel19.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel18.add(panel19, new GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		panel19.setBorder(BorderFactory.createTitledBorder(null, "Syncronization mode", 0, 0, null, null));
		JRadioButton button6 = new JRadioButton();
		twoWayRadio = button6;
		button6.setText("Two-way");
		button6.setMnemonic('T');
		button6.setDisplayedMnemonicIndex(0);
		button6.setSelected(false);
		panel19.add(button6, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button7 = new JRadioButton();
		oneWayRadio = button7;
		button7.setText("One-way");
		button7.setMnemonic('O');
		button7.setDisplayedMnemonicIndex(0);
		button7.setSelected(false);
		panel19.add(button7, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		// conflictPanel is shown only in two-way mode; the direction and overwrite panels below
		// only in one-way mode.
		JPanel panel20 = new JPanel();
		conflictPanel = panel20;
		panel20.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel18.add(panel20, new GridConstraints(5, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		panel20.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", 0, 0, null, null));
		JRadioButton button8 = new JRadioButton();
		latestWinsRadio = button8;
		button8.setText("Latest wins");
		button8.setMnemonic('W');
		button8.setDisplayedMnemonicIndex(7);
		button8.setSelected(false);
		panel20.add(button8, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		panel20.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
		JRadioButton button9 = new JRadioButton();
		googleWinsRadio = button9;
		button9.setText("Google overwrites Notes");
		button9.setMnemonic('I');
		button9.setDisplayedMnemonicIndex(13);
		panel20.add(button9, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button10 = new JRadioButton();
		notesWinsRadio = button10;
		button10.setText("Notes overwrites Google");
		button10.setMnemonic('S');
		button10.setDisplayedMnemonicIndex(4);
		panel20.add(button10, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		// firstRunPanel holds the choices for the first contacts run.
		JPanel panel21 = new JPanel();
		firstRunPanel = panel21;
		panel21.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel18.add(panel21, new GridConstraints(9, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		panel21.setBorder(BorderFactory.createTitledBorder(null, "Process contacts on the first run", 0, 0, null, null));
		JRadioButton button11 = new JRadioButton();
		processRemoveGoogleRadio = button11;
		button11.setText("<html>Remove all Google contacts and overwrite with contacts from <br>IBM Notes</html>");
		button11.setLabel("<html>Remove all Google contacts and overwrite with contacts from <br>IBM Notes</html>");
		panel21.add(button11, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button12 = new JRadioButton();
		processMergeRadio = button12;
		button12.setText("<html>Merge IBM Notes and Google contacts. Note, if you have <br>the same contacts on both sides, they will be duplicated, and you'll <br>need to clean them up manually</html>");
		button12.setLabel("<html>Merge IBM Notes and Google contacts. Note, if you have <br>the same contacts on both sides, they will be duplicated, and you'll <br>need to clean them up manually</html>");
		panel21.add(button12, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button13 = new JRadioButton();
		processRemoveNotesRadio = button13;
		button13.setText("<html>Remove all IBM Notes contacts and overwrite with contacts <br>from Google</html>");
		button13.setLabel("<html>Remove all IBM Notes contacts and overwrite with contacts <br>from Google</html>");
		button13.setInheritsPopupMenu(true);
		panel21.add(button13, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JPanel panel22 = new JPanel();
		directionPanel = panel22;
		panel22.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel18.add(panel22, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel22.setBorder(BorderFactory.createTitledBorder(null, "Direction", 0, 0, null, null));
		JRadioButton button14 = new JRadioButton();
		notesToGoogleRadio = button14;
		button14.setText("Notes to Google");
		button14.setMnemonic('N');
		button14.setDisplayedMnemonicIndex(0);
		panel22.add(button14, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button15 = new JRadioButton();
		googleToNotesRadio = button15;
		button15.setText("Google to Notes");
		button15.setMnemonic('G');
		button15.setDisplayedMnemonicIndex(0);
		panel22.add(button15, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JPanel panel23 = new JPanel();
		conflictDirectionPanel = panel23;
		panel23.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel18.add(panel23, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
		panel23.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", 0, 0, null, null));
		JRadioButton button16 = new JRadioButton();
		alwaysOverwriteRadio = button16;
		button16.setText("Always overwrite");
		button16.setMnemonic('A');
		button16.setDisplayedMnemonicIndex(0);
		panel23.add(button16, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button17 = new JRadioButton();
		newerOverwriteRadio = button17;
		button17.setText("Overwrite with newer data");
		button17.setMnemonic('V');
		button17.setDisplayedMnemonicIndex(1);
		panel23.add(button17, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JPanel container10 = new JPanel();
		container10.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
		panel18.add(container10, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		JCheckBox box11 = new JCheckBox();
		contactsEnabledCheck = box11;
		box11.setName("enableSync");
		box11.setOpaque(false);
		box11.setText("Enable contacts synchronization");
		box11.setMnemonic('E');
		box11.setDisplayedMnemonicIndex(0);
		box11.setHorizontalAlignment(10);
		container10.add(box11, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JPanel container11 = new JPanel();
		container11.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 0), -1, -1, false, false));
		panel18.add(container11, new GridConstraints(6, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		JLabel label32 = new JLabel();
		syncModeLabel = label32;
		label32.setText("Sync Mode Placeholder");
		container11.add(label32, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JPanel container12 = new JPanel();
		container12.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
		panel18.add(container12, new GridConstraints(7, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		JCheckBox box12 = new JCheckBox();
		removedContactsCheck = box12;
		box12.setText("Syncronize removed contacts");
		box12.setMnemonic('M');
		box12.setDisplayedMnemonicIndex(13);
		container12.add(box12, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JPanel container13 = new JPanel();
		container13.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
		panel18.add(container13, new GridConstraints(8, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		JCheckBox box13 = new JCheckBox();
		skipEmptyNameCheck = box13;
		box13.setText("Skip contacts with empty name");
		box13.setMnemonic('K');
		box13.setDisplayedMnemonicIndex(1);
		container13.add(box13, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JPanel container14 = new JPanel();
		container14.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
		panel18.add(container14, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JCheckBox box14 = new JCheckBox();
		restoreRemovedCheck = box14;
		box14.setText("Restore Removed Contacts");
		box14.setMnemonic('R');
		box14.setDisplayedMnemonicIndex(0);
		container14.add(box14, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JPanel panel24 = new JPanel();
		panel24.setLayout(new BorderLayout(-1, 10));
		panel18.add(panel24, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		panel24.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label33 = new JLabel();
		label33.setText("Placeholder");
		label33.setHorizontalTextPosition(11);
		label33.setHorizontalAlignment(11);
		Font font6 = label33.getFont();
		label33.setFont(new Font(font6.getName(), 1, 14));
		panel24.add(label33, "East");
		JSeparator separator6 = new JSeparator();
		separator6.setOrientation(0);
		panel24.add(separator6, "South");
		panel24.add(new Spacer(), "Center");
		JLabel label34 = new JLabel();
		label34.setText("Contacts");
		label34.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel24.add(label34, "West");
		panel18.add(new Spacer(), new GridConstraints(10, 0, 1, 1, 0, 2, 1, 6, null, null, null));

		// Page 7, the Notes address book used for contacts: type, location and path, and how
		// Google groups map to Notes.
		JPanel panel25 = new JPanel();
		panel25.setLayout(new GridLayoutManager(6, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel25.setName("tab7");
		pane1.addTab("7", null, panel25, null);
		panel25.add(new Spacer(), new GridConstraints(5, 0, 1, 1, 0, 2, 1, 6, null, null, null));
		JPanel panel26 = new JPanel();
		panel26.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel25.add(panel26, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel26.setBorder(BorderFactory.createTitledBorder(null, "Address Book type", 0, 0, null, null));
		JRadioButton button18 = new JRadioButton();
		addrMainRadio = button18;
		button18.setText("Main Personal Address Book");
		button18.setMnemonic('M');
		button18.setDisplayedMnemonicIndex(0);
		panel26.add(button18, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button19 = new JRadioButton();
		addrMailDbRadio = button19;
		button19.setText("Default Mail Database");
		button19.setMnemonic('D');
		button19.setDisplayedMnemonicIndex(0);
		panel26.add(button19, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button20 = new JRadioButton();
		addrManualRadio = button20;
		button20.setText("Defined Manually");
		button20.setMnemonic('E');
		button20.setDisplayedMnemonicIndex(1);
		panel26.add(button20, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		// addrBookPathPanel is active only for Defined Manually.
		JPanel panel27 = new JPanel();
		addrBookPathPanel = panel27;
		panel27.setLayout(new GridLayoutManager(1, 1, new Insets(0, 5, 5, 5), -1, -1, false, false));
		panel25.add(panel27, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel27.setBorder(BorderFactory.createTitledBorder(null, "Address Book path", 0, 0, null, null));
		JPanel container15 = new JPanel();
		container15.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, 5, false, false));
		panel27.add(container15, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, true));
		JLabel label35 = new JLabel();
		label35.setText("Database Location");
		container15.add(label35, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		container15.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
		JLabel label36 = new JLabel();
		label36.setText("Sever:");
		label36.setDisplayedMnemonic('V');
		label36.setDisplayedMnemonicIndex(2);
		container15.add(label36, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JTextField field11 = new JTextField();
		dbServerField = field11;
		container15.add(field11, new GridConstraints(2, 2, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
		JTextField field12 = new JTextField();
		dbPathField = field12;
		container15.add(field12, new GridConstraints(3, 2, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
		JLabel label37 = new JLabel();
		label37.setText("Database:");
		label37.setDisplayedMnemonic('T');
		label37.setDisplayedMnemonicIndex(2);
		container15.add(label37, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JPanel container16 = new JPanel();
		container16.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, 0, false, false));
		container15.add(container16, new GridConstraints(0, 2, 2, 1, 0, 3, 3, 3, null, null, null));
		JRadioButton button21 = new JRadioButton();
		addrLocalRadio = button21;
		button21.setText("Local Workstation");
		button21.setMnemonic('L');
		button21.setDisplayedMnemonicIndex(0);
		container16.add(button21, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		container16.add(new Spacer(), new GridConstraints(1, 1, 1, 1, 0, 1, 6, 1, null, null, null));
		JRadioButton button22 = new JRadioButton();
		addrServerRadio = button22;
		button22.setText("Server");
		button22.setMnemonic('S');
		button22.setDisplayedMnemonicIndex(0);
		container16.add(button22, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));
		container15.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
		JPanel panel28 = new JPanel();
		panel28.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel25.add(panel28, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel28.setBorder(BorderFactory.createTitledBorder(null, "Synchronize Google groups with IBM Notes ", 0, 0,
				null, null));
		JRadioButton button23 = new JRadioButton();
		categoriesRadio = button23;
		button23.setText("Categories");
		button23.setMnemonic('C');
		button23.setDisplayedMnemonicIndex(0);
		panel28.add(button23, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button24 = new JRadioButton();
		groupsRadio = button24;
		button24.setText("Groups");
		button24.setMnemonic('G');
		button24.setDisplayedMnemonicIndex(0);
		panel28.add(button24, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button25 = new JRadioButton();
		bothGroupsRadio = button25;
		button25.setText("Both");
		button25.setMnemonic('B');
		button25.setDisplayedMnemonicIndex(0);
		panel28.add(button25, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JPanel container17 = new JPanel();
		container17.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
		panel25.add(container17, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JCheckBox box15 = new JCheckBox();
		moveToGoogleGroupCheck = box15;
		box15.setText("Move IBM Notes contacts to My Contacts Google group");
		box15.setMnemonic('O');
		box15.setDisplayedMnemonicIndex(1);
		container17.add(box15, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JPanel panel29 = new JPanel();
		panel29.setLayout(new BorderLayout(-1, 10));
		panel25.add(panel29, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel29.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label38 = new JLabel();
		label38.setText("Placeholder");
		label38.setHorizontalTextPosition(11);
		label38.setHorizontalAlignment(11);
		Font font7 = label38.getFont();
		label38.setFont(new Font(font7.getName(), 1, 14));
		panel29.add(label38, "East");
		JSeparator separator7 = new JSeparator();
		separator7.setOrientation(0);
		panel29.add(separator7, "South");
		panel29.add(new Spacer(), "Center");
		JLabel label39 = new JLabel();
		label39.setText("IBM Notes");
		label39.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel29.add(label39, "West");

		// Page 8, Filtering, held in emailFilterPanel; Sync all contacts disables the rest of it.
		JPanel panel30 = new JPanel();
		emailFilterPanel = panel30;
		panel30.setLayout(new GridLayoutManager(8, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel30.setName("tab8");
		pane1.addTab("8", null, panel30, null);
		panel30.add(new Spacer(), new GridConstraints(7, 0, 1, 1, 0, 2, 1, 6, null, null, null));
		JPanel panel31 = new JPanel();
		panel31.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel31.setBackground(UIManager.getColor("Panel.background"));
		panel30.add(panel31, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel31.setBorder(BorderFactory.createTitledBorder(null, "Filter by categories", 0, 0, null, null));
		JCheckBox box16 = new JCheckBox();
		syncAllContactsCheck = box16;
		box16.setText("Syncronize all contacts");
		box16.setMnemonic('A');
		box16.setDisplayedMnemonicIndex(11);
		panel31.add(box16, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JCheckBox box17 = new JCheckBox();
		syncNoCategoryCheck = box17;
		box17.setText("Syncronize contacts without any category assigned");
		box17.setMnemonic('C');
		box17.setDisplayedMnemonicIndex(11);
		panel31.add(box17, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JPanel panel32 = new JPanel();
		panel32.setLayout(new GridLayoutManager(1, 2, new Insets(5, 0, 5, 0), -1, -1, false, false));
		panel30.add(panel32, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel32.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));
		JButton button26 = new JButton();
		retrieveCategoriesButton = button26;
		button26.setText("Retrieve Categories");
		button26.setMnemonic('R');
		button26.setDisplayedMnemonicIndex(0);
		panel32.add(button26, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
		panel32.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
		panel30.add(new Spacer(),
				new GridConstraints(3, 0, 1, 1, 0, 2, 1, 0, new Dimension(-1, 5), new Dimension(-1, 5), new Dimension(-1, 5)));
		JPanel panel33 = new JPanel();
		panel33.setLayout(new GridLayoutManager(1, 1, new Insets(0, 2, 0, 0), -1, -1, false, false));
		panel30.add(panel33, new GridConstraints(6, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel33.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));
		JCheckBox box18 = new JCheckBox();
		syncUnlistedCategoriesCheck = box18;
		box18.setSelected(false);
		box18.setText("<html>Synchronize contacts with categories not present <br>in this list (ex. created after this list is built)</html>");
		box18.setMnemonic('S');
		box18.setDisplayedMnemonicIndex(6);
		panel33.add(box18, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		// categoriesPanel holds four fixed group check boxes whose texts are the group names
		// stored in settings.
		JPanel panel34 = new JPanel();
		categoriesPanel = panel34;
		panel34.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel34.setBackground(UIManager.getColor("TextField.background"));
		panel30.add(panel34, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		Border border = BorderFactory.createEmptyBorder();
		Font font8 = panel34.getFont();
		panel34.setBorder(BorderFactory.createTitledBorder(border, null, 0, 0,
				new Font(font8.getName(), font8.getStyle(), font8.getSize()), new Color(-16777216)));
		JCheckBox box19 = new JCheckBox();
		box19.setText("My Contacts");
		panel34.add(box19, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JCheckBox box20 = new JCheckBox();
		box20.setText("Friends");
		panel34.add(box20, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JCheckBox box21 = new JCheckBox();
		box21.setText("Family");
		panel34.add(box21, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JCheckBox box22 = new JCheckBox();
		box22.setText("Coworkers");
		panel34.add(box22, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		// The viewport panel contactsListPanel starts empty with a GridBagLayout; showCategories
		// fills it and switches it to BoxLayout.
		JScrollPane pane2 = new JScrollPane();
		panel30.add(pane2, new GridConstraints(5, 0, 1, 1, 0, 3, 7, 7, new Dimension(-1, 100), new Dimension(-1, 100), null));
		Border border1 = BorderFactory.createEmptyBorder();
		Font font9 = pane2.getFont();
		pane2.setBorder(BorderFactory.createTitledBorder(border1, null, 0, 0,
				new Font(font9.getName(), font9.getStyle(), font9.getSize()), null));
		JPanel panel35 = new JPanel();
		contactsListPanel = panel35;
		panel35.setLayout(new GridBagLayout());
		panel35.setBackground(UIManager.getColor("TextField.background"));
		pane2.setViewportView(panel35);
		JPanel panel36 = new JPanel();
		panel36.setLayout(new BorderLayout(-1, 10));
		panel30.add(panel36, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel36.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label40 = new JLabel();
		label40.setText("Placeholder");
		label40.setHorizontalTextPosition(11);
		label40.setHorizontalAlignment(11);
		Font font10 = label40.getFont();
		label40.setFont(new Font(font10.getName(), 1, 14));
		panel36.add(label40, "East");
		JSeparator separator8 = new JSeparator();
		separator8.setOrientation(0);
		panel36.add(separator8, "South");
		panel36.add(new Spacer(), "Center");
		JLabel label41 = new JLabel();
		label41.setText("Filtering");
		label41.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel36.add(label41, "West");

		// Page 9, Mail: only the check box that enables email sync.
		JPanel panel37 = new JPanel();
		panel37.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel37.setName("tab9");
		pane1.addTab("9", null, panel37, null);
		JPanel panel38 = new JPanel();
		panel38.setLayout(new BorderLayout(-1, 10));
		panel37.add(panel38, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
		panel38.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label42 = new JLabel();
		label42.setText("Placeholder");
		label42.setHorizontalTextPosition(11);
		label42.setHorizontalAlignment(11);
		Font font11 = label42.getFont();
		label42.setFont(new Font(font11.getName(), 1, 14));
		panel38.add(label42, "East");
		JSeparator separator9 = new JSeparator();
		separator9.setOrientation(0);
		panel38.add(separator9, "South");
		panel38.add(new Spacer(), "Center");
		JLabel label43 = new JLabel();
		label43.setText("Mail");
		label43.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel38.add(label43, "West");
		JPanel container18 = new JPanel();
		container18.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
		panel37.add(container18, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JCheckBox box23 = new JCheckBox();
		emailSyncCheck = box23;
		box23.setName("");
		box23.setOpaque(false);
		box23.setText("Enable email synchronization");
		box23.setMnemonic('E');
		box23.setDisplayedMnemonicIndex(0);
		box23.setHorizontalAlignment(10);
		container18.add(box23, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		panel37.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

		// Page 10, Notes mail database: location, path, folders, history days, encrypted mail and
		// mark-as-read.
		JPanel panel39 = new JPanel();
		panel39.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel39.setName("tab10");
		pane1.addTab("10", null, panel39, null);
		JPanel panel40 = new JPanel();
		panel40.setLayout(new BorderLayout(-1, 10));
		panel39.add(panel40, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel40.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label44 = new JLabel();
		label44.setText("Placeholder");
		label44.setHorizontalTextPosition(11);
		label44.setHorizontalAlignment(11);
		Font font12 = label44.getFont();
		label44.setFont(new Font(font12.getName(), 1, 14));
		panel40.add(label44, "East");
		JSeparator separator10 = new JSeparator();
		separator10.setOrientation(0);
		panel40.add(separator10, "South");
		panel40.add(new Spacer(), "Center");
		JLabel label45 = new JLabel();
		label45.setText("Mail IBM Notes");
		label45.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel40.add(label45, "West");
		JPanel container19 = new JPanel();
		container19.setLayout(new GridLayoutManager(8, 3, new Insets(5, 0, 0, 0), -1, 5, false, false));
		panel39.add(container19, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JLabel label46 = new JLabel();
		label46.setText("Server:");
		label46.setDisplayedMnemonic('V');
		label46.setDisplayedMnemonicIndex(3);
		container19.add(label46, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JTextField field13 = new JTextField();
		notesServerField = field13;
		container19.add(field13, new GridConstraints(2, 2, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
		JLabel label47 = new JLabel();
		label47.setText("Database path:");
		label47.setDisplayedMnemonic('B');
		label47.setDisplayedMnemonicIndex(4);
		container19.add(label47, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JTextField field14 = new JTextField();
		notesDbPathField = field14;
		container19.add(field14, new GridConstraints(3, 2, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
		JLabel label48 = new JLabel();
		label48.setText("Folders to sync:");
		container19.add(label48, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JLabel label49 = new JLabel();
		label49.setText("Sync emails for:");
		label49.setDisplayedMnemonic('E');
		label49.setDisplayedMnemonicIndex(5);
		container19.add(label49, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JPanel container20 = new JPanel();
		container20.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		container19.add(container20, new GridConstraints(5, 2, 1, 1, 0, 3, 3, 3, null, null, null));
		JSpinner spinner2 = new JSpinner();
		syncDaysSpinner = spinner2;
		container20.add(spinner2,
				new GridConstraints(0, 0, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1),
				new Dimension(50, -1)));
		JLabel label50 = new JLabel();
		label50.setText("days");
		container20.add(label50, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
		container20.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
		JPanel container21 = new JPanel();
		container21.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
		container19.add(container21, new GridConstraints(4, 2, 1, 1, 0, 3, 3, 3, null, null, null));
		JCheckBox box24 = new JCheckBox();
		allFoldersCheck = box24;
		box24.setText("All Folders");
		box24.setMnemonic('A');
		box24.setDisplayedMnemonicIndex(0);
		container21.add(box24, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		container21.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), null, null));
		JButton button27 = new JButton();
		selectFoldersButton = button27;
		button27.setText("Select Folders");
		button27.setMnemonic('T');
		button27.setDisplayedMnemonicIndex(5);
		container21.add(button27, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
		container21.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
		JCheckBox box25 = new JCheckBox();
		encryptedEmailCheck = box25;
		box25.setText("Synchronize encrypted emails");
		box25.setMnemonic('Z');
		box25.setDisplayedMnemonicIndex(9);
		container19.add(box25, new GridConstraints(6, 0, 1, 3, 8, 0, 3, 0, null, null, null));
		JCheckBox box26 = new JCheckBox();
		markReadCheck = box26;
		box26.setText("Mark synchronized email as read");
		box26.setMnemonic('M');
		box26.setDisplayedMnemonicIndex(0);
		container19.add(box26, new GridConstraints(7, 0, 1, 3, 8, 0, 3, 0, null, null, null));
		JPanel container22 = new JPanel();
		container22.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, 0, false, false));
		container19.add(container22, new GridConstraints(0, 2, 2, 1, 0, 3, 3, 3, null, null, null));
		JRadioButton button28 = new JRadioButton();
		dbLocalRadio = button28;
		button28.setText("Local Workstation");
		button28.setMnemonic('L');
		button28.setDisplayedMnemonicIndex(0);
		container22.add(button28, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		JRadioButton button29 = new JRadioButton();
		dbServerRadio = button29;
		button29.setText("Server");
		button29.setMnemonic('S');
		button29.setDisplayedMnemonicIndex(0);
		container22.add(button29, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		container22.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
		JLabel label51 = new JLabel();
		label51.setText("Database location:");
		container19.add(label51, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		container19.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
		container19.add(new Spacer(), new GridConstraints(1, 1, 1, 1, 0, 1, 6, 1, null, null, null));
		panel39.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

		// Page 11, Google mail: target folder with Refresh and Create folder, Inbox option, unread
		// marks and deletions.
		JPanel panel41 = new JPanel();
		panel41.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
		panel41.setName("tab11");
		pane1.addTab("11", null, panel41, null);
		JPanel panel42 = new JPanel();
		panel42.setLayout(new BorderLayout(-1, 10));
		panel41.add(panel42, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		panel42.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null,
				new Color(-16777216)));
		JLabel label52 = new JLabel();
		label52.setText("Placeholder");
		label52.setHorizontalTextPosition(11);
		label52.setHorizontalAlignment(11);
		Font font13 = label52.getFont();
		label52.setFont(new Font(font13.getName(), 1, 14));
		panel42.add(label52, "East");
		JSeparator separator11 = new JSeparator();
		separator11.setOrientation(0);
		panel42.add(separator11, "South");
		panel42.add(new Spacer(), "Center");
		JLabel label53 = new JLabel();
		label53.setText("Mail google");
		label53.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
		panel42.add(label53, "West");
		JPanel container23 = new JPanel();
		container23.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
		panel41.add(container23, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JPanel container24 = new JPanel();
		container24.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		container23.add(container24, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JCheckBox box27 = new JCheckBox();
		addToInboxCheck = box27;
		box27.setText("Add emails to Inbox folder in Google");
		box27.setMnemonic('A');
		box27.setDisplayedMnemonicIndex(0);
		container24.add(box27, new GridConstraints(2, 0, 1, 2, 8, 0, 3, 0, null, null, null));
		JPanel container25 = new JPanel();
		container25.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
		container24.add(container25, new GridConstraints(0, 0, 2, 2, 0, 3, 3, 3, null, null, null));
		JComboBox box28 = new JComboBox();
		folderCombo = box28;
		box28.setModel(new DefaultComboBoxModel());
		container25.add(box28, new GridConstraints(0, 1, 1, 2, 8, 1, 2, 0, null, null, null));
		container25.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
		JButton button30 = new JButton();
		refreshFoldersButton = button30;
		button30.setHorizontalTextPosition(0);
		button30.setText("Refresh");
		button30.setMnemonic('R');
		button30.setDisplayedMnemonicIndex(0);
		button30.setVerticalAlignment(0);
		button30.setVerticalTextPosition(0);
		container25.add(button30, new GridConstraints(1, 1, 1, 1, 0, 0, 1, 0, null, null, null));
		JButton button31 = new JButton();
		createFolderButton = button31;
		button31.setText("Create folder");
		button31.setMnemonic('A');
		button31.setDisplayedMnemonicIndex(3);
		container25.add(button31, new GridConstraints(1, 2, 1, 1, 0, 1, 3, 0, null, null, null));
		container25.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 1, 6, 1, null, null, null));
		JLabel label54 = new JLabel();
		label54.setText("Target folder to sync: ");
		label54.setDisplayedMnemonic('F');
		label54.setDisplayedMnemonicIndex(7);
		container25.add(label54, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		// unreadPanel and markReadCheck on page 10 are alternatives; updateLotusControls shows
		// exactly one of them.
		JPanel panel43 = new JPanel();
		unreadPanel = panel43;
		panel43.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
		container24.add(panel43, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		JCheckBox box29 = new JCheckBox();
		syncUnreadCheck = box29;
		box29.setText("Syncronize unread marks");
		box29.setMnemonic('S');
		box29.setDisplayedMnemonicIndex(0);
		panel43.add(box29, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		panel43.add(new Spacer(),
				new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), new Dimension(10, -1),
				new Dimension(10, -1)));
		JLabel label55 = new JLabel();
		unreadForLabel = label55;
		label55.setText("for");
		panel43.add(label55, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
		panel43.add(new Spacer(), new GridConstraints(0, 5, 1, 1, 0, 1, 6, 1, null, null, null));
		JSpinner spinner3 = new JSpinner();
		unreadDaysSpinner = spinner3;
		panel43.add(spinner3,
				new GridConstraints(0, 3, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1),
				new Dimension(50, -1)));
		JLabel label56 = new JLabel();
		unreadDaysLabel = label56;
		label56.setText("days");
		panel43.add(label56, new GridConstraints(0, 4, 1, 1, 8, 0, 0, 0, null, null, null));
		JPanel container26 = new JPanel();
		container26.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
		container24.add(container26, new GridConstraints(4, 0, 1, 2, 0, 3, 3, 3, null, null, null));
		JCheckBox box30 = new JCheckBox();
		deletionsCheck = box30;
		box30.setText("Syncronize deletions to IBM Notes");
		box30.setMnemonic('Y');
		box30.setDisplayedMnemonicIndex(1);
		container26.add(box30, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		container26.add(new Spacer(),
				new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), new Dimension(10, -1),
				new Dimension(10, -1)));
		JLabel label57 = new JLabel();
		deletionForLabel = label57;
		label57.setText("for");
		container26.add(label57, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
		container26.add(new Spacer(), new GridConstraints(0, 5, 1, 1, 0, 1, 6, 1, null, null, null));
		JSpinner spinner4 = new JSpinner();
		deletionDaysSpinner = spinner4;
		container26.add(spinner4,
				new GridConstraints(0, 3, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1),
				new Dimension(50, -1)));
		JLabel label58 = new JLabel();
		deletionDaysLabel = label58;
		label58.setText("days");
		container26.add(label58, new GridConstraints(0, 4, 1, 1, 8, 0, 0, 0, null, null, null));
		panel41.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

		// Bottom row: About on the left, then a spacer, OK and Cancel.
		JPanel container27 = new JPanel();
		container27.setLayout(new GridLayoutManager(1, 4, new Insets(10, 0, 0, 0), -1, -1, false, false));
		panel.add(container27, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 1, null, null, null));
		JButton button32 = new JButton();
		okButton = button32;
		button32.setText("OK");
		container27.add(button32, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, new Dimension(70, -1), null));
		JButton button33 = new JButton();
		cancelButton = button33;
		button33.setText("Cancel");
		container27.add(button33, new GridConstraints(0, 3, 1, 1, 0, 1, 3, 0, null, new Dimension(70, -1), null));
		JButton button34 = new JButton();
		aboutButton = button34;
		button34.setText("About...");
		button34.setMnemonic('U');
		button34.setDisplayedMnemonicIndex(3);
		container27.add(button34, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, new Dimension(70, -1), null));
		container27.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
		label17.setLabelFor(field5);
		label18.setLabelFor(field6);
		label28.setLabelFor(field10);
		// The radio buttons become mutually exclusive only through these groups, and the load and
		// store code relies on at most one being selected in each group.
		ButtonGroup group = new ButtonGroup();
		group.add(button7);
		group.add(button6);
		ButtonGroup group1 = new ButtonGroup();
		group1.add(button8);
		group1.add(button10);
		group1.add(button9);
		ButtonGroup group2 = new ButtonGroup();
		group2.add(button11);
		group2.add(button12);
		group2.add(button13);
		ButtonGroup group3 = new ButtonGroup();
		group3.add(button18);
		group3.add(button19);
		group3.add(button20);
		ButtonGroup group4 = new ButtonGroup();
		group4.add(button22);
		group4.add(button21);
		ButtonGroup group5 = new ButtonGroup();
		group5.add(button23);
		group5.add(button24);
		group5.add(button25);
		ButtonGroup group6 = new ButtonGroup();
		group6.add(button14);
		group6.add(button15);
		ButtonGroup group7 = new ButtonGroup();
		group7.add(button16);
		group7.add(button17);
		new ButtonGroup();
		ButtonGroup group8 = new ButtonGroup();
		group8.add(button28);
		group8.add(button29);
	}

	// Remembers which Google account the browser accepted for the entered email
	final class AccountVerifier {
		/**
		 * The same live Settings the dialog edits, so isVerified sees the email exactly as
		 * pushFields has just written it.
		 */
		private Settings settings;
		public String acceptedEmail;

		/**
		 * acceptedEmail starts as the stored Google user, so an unchanged email counts as verified
		 * without a new check. It changes only through verifyAccount: its account callback and a
		 * passed check.
		 */
		AccountVerifier(Window owner, Settings settings) {
			this.settings = settings;
			acceptedEmail = this.settings.getImapUser();
		}

		/**
		 * Compares ignoring letter case, so an email that differs only in capitals still counts as
		 * verified.
		 */
		final boolean isVerified() {
			if (!acceptedEmail.equalsIgnoreCase(settings.getImapUser())) {
				return false;
			}
			return true;
		}
	}

	/**
	 * User object of each tree node: toString gives the row text, index the tab page, icon the row
	 * icon.
	 */
	final class TreeItem {
		private String title;
		public int index;
		public ImageIcon icon;

		@Override
		public final String toString() {
			return title;
		}

		/**
		 * Has to be built after initComponents, because an item with a title reads the page at its
		 * index from tabs. Besides holding its values, it writes into that page: the header panel
		 * is registered in skippedPanels and its labels get this item's title and icon.
		 */
		public TreeItem(String title, int index, String iconPath) {
			this.title = title;
			this.index = index;
			icon = iconPath.isEmpty() ? null : loadIcon(iconPath, "");
			if (!this.title.isEmpty()) {
				// fill the "Placeholder" header panel of the tab with this item's title and icon
				Component[] components = ((JPanel) tabs.getComponentAt(index)).getComponents();
				// Scans the page's direct children for the first BorderLayout panel whose East
				// label still reads Placeholder, ignoring case; once filled, the label no longer
				// matches.
				for (Component component : components) {
					if (!(component instanceof JPanel)) {
						continue;
					}
					JPanel panel = (JPanel) component;
					if (!(panel.getLayout() instanceof BorderLayout)) {
						continue;
					}
					BorderLayout layout = (BorderLayout) panel.getLayout();
					// The East component is cast to JLabel, so each header panel must keep a label
					// in that position.
					JLabel titleLabel = (JLabel) layout.getLayoutComponent("East");
					if (titleLabel == null || !titleLabel.getText().equalsIgnoreCase("Placeholder")) {
						continue;
					}
					skippedPanels.add(panel);
					((JLabel) layout.getLayoutComponent("East")).setText(this.title);
					// The West label loses its text from initComponents and shows only the icon; a
					// null icon leaves it blank.
					JLabel iconLabel = (JLabel) layout.getLayoutComponent("West");
					iconLabel.setIcon(icon);
					iconLabel.setText("");
					((JLabel) layout.getLayoutComponent("East")).setText(this.title);
					// Stops after the first matching header, so one panel per page is registered.
					return;
				}
			}
		}
	}

}
