package Syncronization;

import Contacts.DatabaseOpener;
import Contacts.DotNet;
import Utils.CryptoUtil;
import Utils.GeneralUtils;
import lotus.domino.Document;
import lotus.domino.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The program's settings, kept in a properties file in the data directory. Every private instance
 * field is a stored setting, written under its own name; the passwords are stored encrypted.
 */
public class Settings implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ContSyncMode {
		TwoWayGoogleToLotus, TwoWayLotusToGoogle, TwoWaySelectNewer, OneWayGoogleToLotus, OneWayGoogleToLotusIfOlder,
		OneWayLotusToGoogle, OneWayLotusToGoogleIfOlder
	}

	public enum AddrBookType { LocalMainAddressBook, MailDatabase, ManualDatabase }

	public enum ContactsGroupType { Categories, Groups, Both }

	public enum ContactsFirstTimeMode { Merge, LotusOverwrites, GoogleOverwrites }

	public static class CurrentOS {
		public enum System { WINDOWS, MAC, LINUX, OTHER }
	}

	/** A date never set. */
	public static final Date minDate = new Date(0);

	/** A date with no end (9999-12-31 UTC). */
	public static final Date maxDate = new Date(253402214400000L);

	private static final String SETTINGS_FILE = "settings.properties";

	private static final String CONTACT_TIMES_FILE = "contactSyncTimes.properties";

	/** Google system groups: id suffix and the name the settings dialog shows. */
	private static final String[][] SYSTEM_GROUPS = { { "/base/6", "My Contacts" }, { "/base/d", "Friends" },
			{ "/base/e", "Family" }, { "/base/f", "Coworkers" } };

	// general
	private boolean wizardRan = false;
	private boolean autoSync = false;
	private int autoSyncInterval = 15;
	private boolean autoStart = true;
	private boolean minimizeOnStart = false;
	private boolean checkUpdateWhenStarted = false;
	private boolean checkUpdateDaily = true;
	private Date checkUpdateLast = minDate;

	// network
	private Boolean proxyEnabled = null;
	private boolean proxyUseIE = true;
	private String proxyServer = "";
	private int proxyPort = 8080;
	private boolean proxyUseAuth = false;
	private String proxyUsername = "";
	private String proxyPassword = "";
	private String proxyServiceProtocol = "https";

	// IBM Notes
	private String lotusPassword = "";
	private String userAbbr = "";
	private String userCanon = "";
	private int lotusBuildVersion = 0;

	// Google account
	private boolean defaultOAuth = true;
	private String storedClientId = "";
	private String storedClientSecret = "";
	private String imapUser = "";
	private String imapPassword = "";

	// contacts
	private boolean contactsSyncEnabled = false;
	private ContSyncMode contSyncMode = ContSyncMode.TwoWaySelectNewer;
	private ContactsFirstTimeMode contactsFirstTimeMode = ContactsFirstTimeMode.Merge;
	private boolean contactsFirstRunDone = false;
	private boolean syncRemovedContacts = true;
	private boolean restoreRemovedContacts = false;
	private boolean skipEmptyNameContacts = false;
	private AddrBookType addrBookType = AddrBookType.LocalMainAddressBook;
	private boolean addrBookOnServer = false;
	private String addrBookServer = "";
	private String addrBookPath = "";
	private ContactsGroupType contactsGroupType = ContactsGroupType.Categories;
	private boolean moveToMyContacts = true;
	private ArrayList<String> selectedGroups = new ArrayList<String>();
	private boolean syncAllContacts = true;
	private boolean syncNoCategory = true;
	private boolean syncUnlistedCategories = false;
	private ArrayList<String> categories = new ArrayList<String>();
	private ArrayList<String> selectedCategories = new ArrayList<String>();

	// mail
	private boolean mailSyncEnabled = true;
	private String lotusServer = "";
	private String lotusFilePath = "";
	private boolean lotusLocalDb = false;
	private boolean syncFoldersAll = true;
	private ArrayList<String> syncFoldersList = null;
	private int syncOldEmailsDays = 30;
	private boolean putMessageToInbox = true;
	private boolean syncLotusEncryptedMails = false;
	private boolean markAsReadAlways = false;
	private boolean syncReadMark = true;
	private int syncReadMarkDays = 30;
	private boolean deleteLotusEmails = false;
	private int deleteLotusEmailsDays = 30;
	private String imapFolder = "";
	/** Until the list is fetched, it holds the folder the wizard picks by default (getDefaultImapFolder). */
	private String[] imapFolders = { "Lotus|Lotus" };
	private boolean resyncRequired = false;
	private Date lastSyncStart = minDate;
	private Date lastSyncEnd = minDate;

	/** Working copy of the selected Notes folders while the settings dialog is open (not stored). */
	public ArrayList<String> syncFolders = null;

	/** Contact sync windows (start, end) per side; stored by saveContactsSyncTimes. */
	public HashMap<DotNet.DocType, Map.Entry<Date, Date>> contactSyncTimes = new HashMap<DotNet.DocType, Map.Entry<Date, Date>>();

	/**
	 * Loads the stored settings; defaults where nothing is stored.
	 */
	public Settings() throws IOException {
		File file = new File(getDataDir() + SETTINGS_FILE);
		if (file.exists()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
			try {
				for (Field field : storedFields()) {
					String value = properties.getProperty(field.getName());
					if (value != null) {
						field.set(this, fromText(field.getType(), value));
					}
				}
			} catch (IllegalAccessException e) {
				throw new IOException(e);
			}
		}
	}

	public void save() throws IOException {
		Properties properties = new Properties();
		try {
			for (Field field : storedFields()) {
				Object value = field.get(this);
				if (value != null) {
					properties.setProperty(field.getName(), toText(value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
		try (OutputStream out = new FileOutputStream(getDataDir() + SETTINGS_FILE)) {
			properties.store(out, "Settings");
		}
	}

	/**
	 * A deep copy, working fields included.
	 */
	public Settings copy() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(this);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (Settings) in.readObject();
		}
	}

	private static ArrayList<Field> storedFields() {
		ArrayList<Field> fields = new ArrayList<Field>();
		for (Field field : Settings.class.getDeclaredFields()) {
			if (Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		return fields;
	}

	@SuppressWarnings("unchecked")
	private static String toText(Object value) {
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		} else if (value instanceof String[]) {
			return String.join("\n", (String[]) value);
		} else if (value instanceof ArrayList) {
			return String.join("\n", (ArrayList<String>) value);
		}
		return value.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object fromText(Class<?> type, String text) {
		String[] items = text.length() > 0 ? text.split("\n", -1) : new String[0];
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (type == int.class) {
			return Integer.valueOf(text);
		} else if (type == Date.class) {
			return new Date(Long.parseLong(text));
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text);
		} else if (type == String[].class) {
			return items;
		} else if (type == ArrayList.class) {
			return new ArrayList<String>(Arrays.asList(items));
		}
		return text;
	}

	/**
	 * The number in the text, or the fallback when it is none.
	 */
	private static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Where the settings, indexes, logs and backups live: the folder named by the system property
	 * awesync.dataDir, else .awesync in the user's home. Created if missing; ends with a separator.
	 */
	public static String getDataDir() {
		String dir = System.getProperty("awesync.dataDir");
		File folder = dir != null && dir.length() > 0 ? new File(dir) : new File(System.getProperty("user.home"), ".awesync");
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	/**
	 * Backup folder for one kind of item ("Lotus", "Google"), created if missing.
	 */
	public static String getBackupDir(String kind) {
		File folder = new File(getDataDir() + "Backup", kind);
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	public static String getFolderSeparator() {
		return "/";
	}

	/**
	 * The Gmail folder that Notes mail goes to when none is chosen.
	 */
	public static String getDefaultImapFolder() {
		return "Lotus";
	}

	/**
	 * The name of a Google system group, given its id; empty for any other group.
	 */
	public static String getCategoryName(String groupId) {
		for (String[] group : SYSTEM_GROUPS) {
			if (groupId != null && groupId.endsWith(group[0])) {
				return group[1];
			}
		}
		return "";
	}

	/**
	 * The id suffix of a Google system group (e.g. "/base/6"), given its name; empty for any other group.
	 */
	public static String getCategoryId(String name) {
		for (String[] group : SYSTEM_GROUPS) {
			if (group[1].equals(name)) {
				return group[0];
			}
		}
		return "";
	}

	/**
	 * Called before a pusher is chosen (FilePusher.createPusher); it has nothing to do.
	 */
	public static void supportsFeature() {
	}

	/**
	 * The current time and its hash, sent with each web-service request.
	 */
	public static String[] createStampWithHash() {
		String stamp = GeneralUtils.formatDate(new Date());
		return new String[] { stamp, CryptoUtil.hash(stamp.getBytes(StandardCharsets.UTF_8)) };
	}

	/**
	 * A Google URL, with its https://host replaced by the system property awesync.google.url when
	 * that is set (e.g. http://127.0.0.1:8480 for a local server).
	 */
	private static String toGoogleUrl(String url) {
		String base = System.getProperty("awesync.google.url");
		return base == null || base.length() <= 0 ? url : base + url.substring(url.indexOf('/', "https://".length()));
	}

	/**
	 * The contacts feed of the Google account: the format's %s is the encoded email.
	 */
	public URL getContactsUrl(String format) throws IOException {
		return new URL(toGoogleUrl(String.format(format, GeneralUtils.urlEncode(imapUser))));
	}

	/**
	 * Nothing to sync: neither mail nor contacts is enabled.
	 */
	public boolean isNotConfigured() {
		return !mailSyncEnabled && !contactsSyncEnabled;
	}

	public boolean isFirstRun() {
		return !wizardRan;
	}

	public void setWizardRan(boolean wizardRan) {
		this.wizardRan = wizardRan;
	}

	public boolean isAutoSync() {
		return autoSync;
	}

	public void setAutoSync(boolean autoSync) {
		this.autoSync = autoSync;
	}

	/**
	 * In minutes.
	 */
	public int getAutoSyncInterval() {
		return autoSyncInterval;
	}

	public void setAutoSyncInterval(String autoSyncInterval) {
		this.autoSyncInterval = parseInt(autoSyncInterval, this.autoSyncInterval);
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isMinimizeOnStart() {
		return minimizeOnStart;
	}

	public void setMinimizeOnStart(boolean minimizeOnStart) {
		this.minimizeOnStart = minimizeOnStart;
	}

	public boolean isCheckUpdateWhenStarted() {
		return checkUpdateWhenStarted;
	}

	public void setCheckUpdateWhenStarted(boolean checkUpdateWhenStarted) {
		this.checkUpdateWhenStarted = checkUpdateWhenStarted;
	}

	public boolean isCheckUpdateDaily() {
		return checkUpdateDaily;
	}

	public void setCheckUpdateDaily(boolean checkUpdateDaily) {
		this.checkUpdateDaily = checkUpdateDaily;
	}

	public Date getCheckUpdateLast() {
		return checkUpdateLast;
	}

	public void setCheckUpdateLast(Date checkUpdateLast) {
		this.checkUpdateLast = checkUpdateLast;
	}

	/**
	 * Also sends mail through the web service instead of direct IMAP.
	 */
	public boolean isProxyEnabled() {
		return proxyEnabled != null && proxyEnabled;
	}

	/**
	 * Null while no choice is stored, unless useDefault asks for false then.
	 */
	public Boolean getProxyEnabled(boolean useDefault) {
		return proxyEnabled == null && useDefault ? Boolean.FALSE : proxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}

	/**
	 * Take the proxy from the operating system.
	 */
	public boolean isProxyUseIE() {
		return proxyUseIE;
	}

	public void setProxyUseIE(boolean proxyUseIE) {
		this.proxyUseIE = proxyUseIE;
	}

	public String getProxyServer() {
		return proxyServer;
	}

	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = parseInt(proxyPort, this.proxyPort);
	}

	public boolean isProxyUseAuth() {
		return proxyUseAuth;
	}

	public void setProxyUseAuth(boolean proxyUseAuth) {
		this.proxyUseAuth = proxyUseAuth;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() throws GeneralSecurityException {
		return CryptoUtil.decrypt(proxyPassword);
	}

	public void setProxyPassword(String proxyPassword) throws GeneralSecurityException {
		this.proxyPassword = CryptoUtil.encrypt(proxyPassword);
	}

	/**
	 * "http" or "https", for the web service.
	 */
	public String getProxyServiceProtocol() {
		return proxyServiceProtocol;
	}

	public void setProxyServiceProtocol(String proxyServiceProtocol) {
		this.proxyServiceProtocol = proxyServiceProtocol;
	}

	public String getLotusPassword() throws GeneralSecurityException {
		return CryptoUtil.decrypt(lotusPassword);
	}

	public void setLotusPassword(String lotusPassword) throws GeneralSecurityException {
		this.lotusPassword = CryptoUtil.encrypt(lotusPassword);
	}

	/**
	 * The Notes user name, abbreviated (e.g. John Doe/Org).
	 */
	public String getUserAbbr() {
		return userAbbr;
	}

	public void setUserAbbr(String userAbbr) {
		this.userAbbr = userAbbr;
	}

	/**
	 * The Notes user name, canonical (e.g. CN=John Doe/O=Org).
	 */
	public String getUserCanon() {
		return userCanon;
	}

	public void setUserCanon(String userCanon) {
		this.userCanon = userCanon;
	}

	/**
	 * The Notes build last verified; 0 or less when unknown.
	 */
	public int getLotusBuildVersion() {
		return lotusBuildVersion;
	}

	public void setLotusBuildVersion(int lotusBuildVersion) {
		this.lotusBuildVersion = lotusBuildVersion;
	}

	public boolean isDefaultOAuth() {
		return defaultOAuth;
	}

	public void setDefaultOAuth(boolean defaultOAuth) {
		this.defaultOAuth = defaultOAuth;
	}

	public String getStoredClientId() {
		return storedClientId;
	}

	public void setStoredClientId(String storedClientId) {
		this.storedClientId = storedClientId;
	}

	public String getStoredClientSecret() {
		return storedClientSecret;
	}

	public void setStoredClientSecret(String storedClientSecret) {
		this.storedClientSecret = storedClientSecret;
	}

	/**
	 * The Google account's email.
	 */
	public String getImapUser() {
		return imapUser;
	}

	public void setImapUser(String imapUser) {
		this.imapUser = imapUser;
	}

	public String getImapPassword() throws GeneralSecurityException {
		return CryptoUtil.decrypt(imapPassword);
	}

	public void setImapPassword(String imapPassword) throws GeneralSecurityException {
		this.imapPassword = CryptoUtil.encrypt(imapPassword);
	}

	public boolean isContactsSyncEnabled() {
		return contactsSyncEnabled;
	}

	public void setContactsSyncEnabled(boolean contactsSyncEnabled) {
		this.contactsSyncEnabled = contactsSyncEnabled;
	}

	public ContSyncMode getContSyncMode() {
		return contSyncMode;
	}

	public void setContSyncMode(ContSyncMode contSyncMode) {
		this.contSyncMode = contSyncMode;
	}

	public ContactsFirstTimeMode getContactsFirstTimeMode() {
		return contactsFirstTimeMode;
	}

	/**
	 * The mode of the first flag set; unchanged when none is.
	 */
	public void setContactsFirstTimeMode(boolean merge, boolean lotusOverwrites, boolean googleOverwrites) {
		if (merge) {
			contactsFirstTimeMode = ContactsFirstTimeMode.Merge;
		} else if (lotusOverwrites) {
			contactsFirstTimeMode = ContactsFirstTimeMode.LotusOverwrites;
		} else if (googleOverwrites) {
			contactsFirstTimeMode = ContactsFirstTimeMode.GoogleOverwrites;
		}
	}

	public boolean isContactsFirstRunDone() {
		return contactsFirstRunDone;
	}

	public void setContactsFirstRunDone(boolean contactsFirstRunDone) {
		this.contactsFirstRunDone = contactsFirstRunDone;
	}

	public boolean isSyncRemovedContacts() {
		return syncRemovedContacts;
	}

	public void setSyncRemovedContacts(boolean syncRemovedContacts) {
		this.syncRemovedContacts = syncRemovedContacts;
	}

	public boolean isRestoreRemovedContacts() {
		return restoreRemovedContacts;
	}

	public void setRestoreRemovedContacts(boolean restoreRemovedContacts) {
		this.restoreRemovedContacts = restoreRemovedContacts;
	}

	public boolean isSkipEmptyNameContacts() {
		return skipEmptyNameContacts;
	}

	public void setSkipEmptyNameContacts(boolean skipEmptyNameContacts) {
		this.skipEmptyNameContacts = skipEmptyNameContacts;
	}

	public AddrBookType getAddrBookType() {
		return addrBookType;
	}

	public void setAddrBookType(AddrBookType addrBookType) {
		this.addrBookType = addrBookType;
	}

	public boolean isAddrBookOnServer() {
		return addrBookOnServer;
	}

	public void setAddrBookOnServer(boolean addrBookOnServer) {
		this.addrBookOnServer = addrBookOnServer;
	}

	public String getAddrBookServer() {
		return addrBookServer;
	}

	public void setAddrBookServer(String addrBookServer) {
		this.addrBookServer = addrBookServer;
	}

	public String getAddrBookPath() {
		return addrBookPath;
	}

	public void setAddrBookPath(String addrBookPath) {
		this.addrBookPath = addrBookPath;
	}

	public ContactsGroupType getContactsGroupType() {
		return contactsGroupType;
	}

	public void setContactsGroupType(ContactsGroupType contactsGroupType) {
		this.contactsGroupType = contactsGroupType;
	}

	public boolean isMoveToMyContacts() {
		return moveToMyContacts;
	}

	public void setMoveToMyContacts(boolean moveToMyContacts) {
		this.moveToMyContacts = moveToMyContacts;
	}

	/**
	 * Names of the selected Google system groups, as the settings dialog shows them.
	 */
	public ArrayList<String> getSelectedGroups() {
		return selectedGroups;
	}

	public void setSelectedGroups(ArrayList<String> selectedGroups) {
		this.selectedGroups = selectedGroups;
	}

	/**
	 * The selected Google system groups as group id suffixes (e.g. "/base/6").
	 */
	public ArrayList<String> getSelectedSystemGroupIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (String[] group : SYSTEM_GROUPS) {
			if (selectedGroups.contains(group[1])) {
				ids.add(group[0]);
			}
		}
		return ids;
	}

	public boolean isSyncAllContacts() {
		return syncAllContacts;
	}

	public void setSyncAllContacts(boolean syncAllContacts) {
		this.syncAllContacts = syncAllContacts;
	}

	/**
	 * Sync contacts that have no category.
	 */
	public boolean isSyncNoCategory() {
		return syncNoCategory;
	}

	public void setSyncNoCategory(boolean syncNoCategory) {
		this.syncNoCategory = syncNoCategory;
	}

	/**
	 * Select categories met for the first time.
	 */
	public boolean isSyncUnlistedCategories() {
		return syncUnlistedCategories;
	}

	public void setSyncUnlistedCategories(boolean syncUnlistedCategories) {
		this.syncUnlistedCategories = syncUnlistedCategories;
	}

	public ArrayList<String> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<String> categories) {
		this.categories = categories;
	}

	public ArrayList<String> getSelectedCategories() {
		return selectedCategories;
	}

	public void setSelectedCategories(ArrayList<String> selectedCategories) {
		this.selectedCategories = selectedCategories;
	}

	/**
	 * The categories of the contacts in the address book these settings name ("Retrieve
	 * Categories"), sorted, each once.
	 */
	public ArrayList<String> loadContactCategories() throws Exception {
		TreeSet<String> found = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		View view = DatabaseOpener.openDatabase(this).getView("People");
		for (Document doc = view.getFirstDocument(); doc != null; doc = view.getNextDocument(doc)) {
			for (Object category : doc.getItemValue("Categories")) {
				if (String.valueOf(category).trim().length() > 0) {
					found.add(String.valueOf(category).trim());
				}
			}
		}
		return new ArrayList<String>(found);
	}

	/**
	 * Reads the stored contact sync windows; with firstRun none are.
	 */
	public void loadContactsSyncTimes(boolean firstRun) throws IOException {
		contactSyncTimes.clear();
		File file = new File(getDataDir() + CONTACT_TIMES_FILE);
		if (firstRun || !file.exists()) {
			return;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		for (String side : properties.stringPropertyNames()) {
			String[] times = properties.getProperty(side).split(",");
			contactSyncTimes.put(DotNet.DocType.valueOf(side), new AbstractMap.SimpleEntry<Date, Date>(
					new Date(Long.parseLong(times[0])), new Date(Long.parseLong(times[1]))));
		}
	}

	public void saveContactsSyncTimes() throws IOException {
		Properties properties = new Properties();
		for (Map.Entry<DotNet.DocType, Map.Entry<Date, Date>> times : contactSyncTimes.entrySet()) {
			properties.setProperty(times.getKey().name(),
					times.getValue().getKey().getTime() + "," + times.getValue().getValue().getTime());
		}
		try (OutputStream out = new FileOutputStream(getDataDir() + CONTACT_TIMES_FILE)) {
			properties.store(out, "Contact sync times");
		}
	}

	public boolean isMailSyncEnabled() {
		return mailSyncEnabled;
	}

	public void setMailSyncEnabled(boolean mailSyncEnabled) {
		this.mailSyncEnabled = mailSyncEnabled;
	}

	public String getLotusServer() {
		return lotusServer;
	}

	public void setLotusServer(String lotusServer) {
		this.lotusServer = lotusServer;
	}

	public String getLotusFilePath() {
		return lotusFilePath;
	}

	public void setLotusFilePath(String lotusFilePath) {
		this.lotusFilePath = lotusFilePath;
	}

	public boolean isLotusLocalDb() {
		return lotusLocalDb;
	}

	public void setLotusLocalDb(boolean lotusLocalDb) {
		this.lotusLocalDb = lotusLocalDb;
	}

	public boolean isSyncFoldersAll() {
		return syncFoldersAll;
	}

	public void setSyncFoldersAll(boolean syncFoldersAll) {
		this.syncFoldersAll = syncFoldersAll;
	}

	/**
	 * The Notes folders to sync; null for all.
	 */
	public ArrayList<String> getSyncFoldersList() {
		return syncFoldersList;
	}

	public void setSyncFoldersList(ArrayList<String> syncFoldersList) {
		this.syncFoldersList = syncFoldersList;
	}

	/**
	 * How far back the first sync reaches, in days; 200 or more for all mail.
	 */
	public int getSyncOldEmailsDays() {
		return syncOldEmailsDays;
	}

	public void setSyncOldEmailsDays(String syncOldEmailsDays) {
		this.syncOldEmailsDays = parseInt(syncOldEmailsDays, this.syncOldEmailsDays);
	}

	public boolean isPutMessageToInbox() {
		return putMessageToInbox;
	}

	public void setPutMessageToInbox(boolean putMessageToInbox) {
		this.putMessageToInbox = putMessageToInbox;
	}

	public boolean isSyncLotusEncryptedMails() {
		return syncLotusEncryptedMails;
	}

	public void setSyncLotusEncryptedMails(boolean syncLotusEncryptedMails) {
		this.syncLotusEncryptedMails = syncLotusEncryptedMails;
	}

	/**
	 * Synced mail counts as read where Notes can't tell its read state.
	 */
	public boolean isMarkAsReadAlways() {
		return markAsReadAlways;
	}

	public void setMarkAsReadAlways(boolean markAsReadAlways) {
		this.markAsReadAlways = markAsReadAlways;
	}

	public boolean isSyncReadMark() {
		return syncReadMark;
	}

	public void setSyncReadMark(boolean syncReadMark) {
		this.syncReadMark = syncReadMark;
	}

	/**
	 * In days; 0 for no limit.
	 */
	public int getSyncReadMarkDays() {
		return syncReadMarkDays;
	}

	public void setSyncReadMarkDays(int syncReadMarkDays) {
		this.syncReadMarkDays = syncReadMarkDays;
	}

	public boolean isDeleteLotusEmails() {
		return deleteLotusEmails;
	}

	public void setDeleteLotusEmails(boolean deleteLotusEmails) {
		this.deleteLotusEmails = deleteLotusEmails;
	}

	public int getDeleteLotusEmailsDays() {
		return deleteLotusEmailsDays;
	}

	public void setDeleteLotusEmailsDays(int deleteLotusEmailsDays) {
		this.deleteLotusEmailsDays = deleteLotusEmailsDays;
	}

	/**
	 * The path of the Gmail folder that Notes mail goes to.
	 */
	public String getImapFolder() {
		return imapFolder;
	}

	public void setImapFolder(String imapFolder) {
		this.imapFolder = imapFolder;
	}

	/**
	 * The display name of the chosen Gmail folder, from its "name|path" entry; the path when no
	 * entry has it.
	 */
	public String getImapFolderPath() {
		for (String folder : imapFolders) {
			int split = folder.indexOf('|');
			if (split >= 0 && folder.substring(split + 1).equals(imapFolder)) {
				return folder.substring(0, split);
			}
		}
		return imapFolder;
	}

	/**
	 * The Gmail folders last listed, each "name|path".
	 */
	public String[] getImapFolders() {
		return imapFolders;
	}

	public void setImapFolders(String[] imapFolders) {
		this.imapFolders = imapFolders;
	}

	public boolean isResyncRequired() {
		return resyncRequired;
	}

	public void setResyncRequired(boolean resyncRequired) {
		this.resyncRequired = resyncRequired;
	}

	public Date getLastSyncStart() {
		return lastSyncStart;
	}

	public void setLastSyncStart(Date lastSyncStart) {
		this.lastSyncStart = lastSyncStart;
	}

	public void setLastSyncEnd(Date lastSyncEnd) {
		this.lastSyncEnd = lastSyncEnd;
	}

	// Licence: the trial, the product key and its activation (see Utils.license.LicenseManager).

	private String productKey = "";
	/** The licence code the licence server gave; kept with the key, never taken as proof of it. */
	private String licenseKey = "";
	/** Start of the trial: the first run, or an earlier date stamped in mail already in Gmail. */
	private Date trialStart = new Date();
	private boolean notifyExpiry = true;
	private int notifyExpiryDays = 14;

	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public Date getTrialStart() {
		return trialStart;
	}

	public boolean isNotifyExpiry() {
		return notifyExpiry;
	}

	public void setNotifyExpiry(boolean notifyExpiry) {
		this.notifyExpiry = notifyExpiry;
	}

	public int getNotifyExpiryDays() {
		return notifyExpiryDays;
	}

	public void setNotifyExpiryDays(int notifyExpiryDays) {
		this.notifyExpiryDays = notifyExpiryDays;
	}

	/**
	 * True while no key is activated, i.e. the licence server confirmed none in this run.
	 */
	public boolean isTrial() {
		return getLicenseExpiry() == null;
	}

	public boolean isTrialExpired() {
		return Utils.LicenseUtils.TrialCalculator.getTrialDaysLeft(this) <= 0;
	}

	/**
	 * The expiry of the activated key as the licence server confirmed it in this run (maxDate or
	 * later: none); null when no key is activated.
	 */
	public Date getLicenseExpiry() {
		try {
			return Utils.license.LicenseManager.getConfirmedExpiry(productKey,
					Utils.license.LicenseManager.getActivationCode(userCanon, true));
		} catch (java.security.NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Activates the product key for the Notes user's activation code with the licence server,
	 * keeps the licence code it gives and returns the key's expiry. A refusal throws
	 * LicenseManager's exceptions. newActivation is false when the licence is only fetched again.
	 */
	public Date activateProductKey(boolean newActivation) throws Exception {
		licenseKey = Utils.license.LicenseManager.activate(productKey,
				Utils.license.LicenseManager.getActivationCode(userCanon, true), newActivation);
		return getLicenseExpiry();
	}

	/**
	 * Keeps the earlier of the trial start and a date found in the stamp of mail in Gmail.
	 */
	public void checkAndUpdateLicenseDate(Date date) {
		if (date != null && date.before(trialStart)) {
			trialStart = date;
		}
	}

	/**
	 * Asks the licence server for its time when the last answer is stale, or always when forced.
	 */
	public void fetchServerTime(boolean force) throws IOException {
		if (force || isServerTimeStale()) {
			Utils.license.LicenseManager.fetchServerTime();
		}
	}

	public boolean isServerTimeStale() {
		return Utils.license.LicenseManager.isServerTimeStale();
	}

	/**
	 * Host and path of the maker's mail web service that "Use proxy" sends mail through: the system
	 * property awesync.serviceAddress (e.g. 127.0.0.1:8490/mail for the stand-in in stubs/maker).
	 */
	public String getServiceAddress() {
		return System.getProperty("awesync.serviceAddress", "");
	}

	/** URL of the maker's update server: the system property awesync.updateUrl. */
	public String getUpdateUrl() {
		return System.getProperty("awesync.updateUrl", "");
	}

	/**
	 * Google's OAuth 2.0 endpoints for the contacts sign-in: authorization, token and userinfo.
	 * With the system property awesync.google.url set, the same paths on that server instead.
	 */
	public String getOAuthAuthorizationUrl() {
		return toGoogleUrl("https://accounts.google.com/o/oauth2/auth");
	}

	public String getOAuthTokenUrl() {
		return toGoogleUrl("https://oauth2.googleapis.com/token");
	}

	public String getOAuthUserInfoUrl() {
		return toGoogleUrl("https://www.googleapis.com/oauth2/v3/userinfo");
	}
}
