/*
 * Runs whole contacts syncs between a fresh copy of the sample Notes data and a Google contacts
 * service on a local port, then reads both sides back to check the result. setUp copies the data
 * into a numbered folder, points the system properties at it and at the local servers, saves
 * settings, authorizes, and deletes the account's contacts from the feed. sync() saves the
 * settings, runs a Synchronizer on the calling thread with a proxy listener that counts callbacks
 * and can cancel, then reloads the settings the run saved. The side readers return TreeMaps keyed
 * by full name, so their toString has a fixed order to compare against.
 */
package Contacts;

import static org.junit.jupiter.api.Assertions.*;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.google.oauth.GoogleAuthorizer;

import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Name;

import interfaces.IMainFormListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.View;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The contacts sync between the sample address book (stubs/notes-data, names.nsf: Anna Smith,
 * Bob Jones, Carla Diaz, the group Book Club of Bob and Carla) and the Google stand-in on
 * 127.0.0.1:8480, which .ci/run starts with the Gmail stand-in; each setUp empties the account's
 * contacts.
 */
class ContactsSyncTest {

	/**
	 * JUnit gives each test its own folder; setUp may run several times in one test, so each call
	 * works in its own numbered subfolder.
	 */
	@TempDir
	Path tmp;
	private Settings settings;
	private ContactsService google;
	private URL feedUrl;
	/**
	 * Callback counts by listener method name; setUp does not clear them, so they add up over
	 * every run of a test until cleared.
	 */
	private final Map<String, Integer> events = new HashMap<String, Integer>();
	private int runs;
	/** the status at which the next run is cancelled */
	private IMainFormListener.SyncStatus cancelAt;

	/** Fresh copies of the sample data and a Google account of their own, on each call. */
	@BeforeEach
	void setUp() throws Exception {
		// The first call makes folder 1, a second setUp in the same test makes 2, so a later copy
		// never lands on an earlier one.
		Path dir = Files.createDirectories(tmp.resolve(String.valueOf(++runs)));
		Path from = Paths.get("stubs/notes-data");
		// Files.walk lists the root and each folder before its contents; copying a folder creates
		// it empty, so each file's parent exists before the file is copied.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, dir.resolve("notes").resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		// The Notes data folder is the fresh copy made just above.
		System.setProperty("notes.data", dir.resolve("notes").toString());
		// a Notes session left open by an earlier test is on another data folder
		Utils.LotusHelper.closeSession(false);
		// The program's own files for this call go under app, next to the notes copy.
		System.setProperty("awesync.dataDir", dir.resolve("app").toString());
		// A value given on the command line is kept; otherwise the local port 8480 is used, as for
		// the IMAP port below.
		System.setProperty("awesync.google.url", System.getProperty("awesync.google.url", "http://127.0.0.1:8480"));
		settings = new Settings();
		settings.setUserAbbr("John Doe/Acme");
		settings.setUserCanon("CN=John Doe/O=Acme");
		settings.setLotusLocalDb(true);
		settings.setLotusFilePath("mail\\jdoe.nsf");
		settings.setMailSyncEnabled(false);
		settings.setContactsSyncEnabled(true);
		// the trial check of a run reads the Gmail stand-in (stubs/imap), whose one account is also the Google one
		System.setProperty("awesync.imap.host", "127.0.0.1");
		System.setProperty("awesync.imap.port", System.getProperty("awesync.imap.port", "3993"));
		System.setProperty("awesync.imap.trustAll", "true");
		settings.setImapUser("User@gmail.com");
		settings.setImapPassword("secret");
		settings.setAddrBookType(Settings.AddrBookType.LocalMainAddressBook);
		settings.setContSyncMode(Settings.ContSyncMode.TwoWaySelectNewer);
		settings.setContactsFirstTimeMode(true, false, false);
		settings.setSyncAllContacts(true);
		settings.setSyncRemovedContacts(true);
		// Saved before authorizing, so the authorization starts from these settings on disk.
		settings.save();
		// the stand-in approves at once: "opening" the page follows its redirect
		Field browser = GoogleAuthorizer.class.getDeclaredField("browser");
		// The field is static, so it is set with a null target and keeps this lambda for later
		// tests in the same JVM.
		browser.setAccessible(true);
		browser.set(null, (com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp.Browser) url -> new URL(url).openStream().close());
		// A null authorization would leave no service for the queries below.
		assertNotNull(GoogleAuthorizer.authorize(settings, false, false, null));
		google = ContactConverter.createService(settings);
		feedUrl = settings.getContactsUrl("https://www.google.com/m8/feeds/contacts/%s/full");
		// The "*" passed to delete is an unconditional If-Match, so an entry is deleted whatever
		// its current version.
		for (ContactEntry e : google.query(new ContactQuery(feedUrl), ContactFeed.class).getEntries())
			google.delete(new URL(e.getEditLink().getHref()), "*");
	}

	/** Runs one contacts sync the way "Sync Now!" does, with the settings saved. */
	private IMainFormListener.SyncStatus sync() throws Exception {
		// The run works from the saved settings, so edits the test made in memory since the last
		// save are written first.
		settings.save();
		// The pauses before and after a run keep the run's times more than a second apart from the
		// edits made around it.
		Thread.sleep(1100);
		// Mail sync is disabled in setUp, so of this type only the contacts part has work.
		Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button);
		final IMainFormListener.SyncStatus[] status = new IMainFormListener.SyncStatus[1];
		// Every listener call is counted; when a call's first argument equals cancelAt the run is
		// cancelled from inside the callback.
		synchronizer.addListener((IMainFormListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMainFormListener.class },
				(proxy, method, args) -> {
					events.merge(method.getName(), 1, Integer::sum);
					if (args != null && args[0] == cancelAt) synchronizer.cancel();
					if (method.getName().equals("onSyncFinished")) status[0] = (IMainFormListener.SyncStatus) args[0];
					// A listener method that returns a status hands back the one it was given, so
					// the listener never changes a status.
					return method.getReturnType() == IMainFormListener.SyncStatus.class ? args[0] : null;
				}));
		// run() is called directly, so status[0] is set when it returns; it stays null if
		// onSyncFinished never came.
		synchronizer.run();
		// Reloaded so the test's later edits build on what the run saved.
		settings = new Settings();
		Thread.sleep(1100);
		return status[0];
	}

	/** Google contacts by full name -> "email|job title", or "deleted" */
	private Map<String, String> googleSide() throws Exception {
		Map<String, String> result = new TreeMap<String, String>();
		ContactQuery query = new ContactQuery(feedUrl);
		query.setMaxResults(1000);
		for (ContactEntry e : google.query(query, ContactFeed.class).getEntries()) {
			String title = e.getOrganizations().isEmpty() || !e.getOrganizations().get(0).hasOrgTitle() ? "" : e.getOrganizations().get(0).getOrgTitle().getValue();
			result.put(e.getName().getFullName().getValue(), (e.getEmailAddresses().isEmpty() ? "" : e.getEmailAddresses().get(0).getAddress()) + "|" + title);
		}
		return result;
	}

	private Database notes() throws Exception {
		// A new full-access session on every call; the empty server name opens the local
		// names.nsf.
		return NotesFactory.createSessionWithFullAccess(null).getDatabase("", "names.nsf");
	}

	/** Person documents by their plain full name -> "email|job title" */
	private Map<String, String> notesSide() throws Exception {
		Map<String, String> result = new TreeMap<String, String>();
		View view = notes().getView("People");
		for (Document d = view.getFirstDocument(); d != null; d = view.getNextDocument(d)) {
			// FullName holds several values; the last one is the name used as the key.
			ArrayList<?> names = new ArrayList<Object>(d.getItemValue("FullName"));
			result.put(String.valueOf(names.get(names.size() - 1)), d.getItemValueString("InternetAddress") + "|" + d.getItemValueString("JobTitle"));
		}
		return result;
	}

	private Document notesDoc(String lastName) throws Exception {
		View view = notes().getView("People");
		// The first person document with that last name, or null if none has it.
		for (Document d = view.getFirstDocument(); d != null; d = view.getNextDocument(d))
			if (d.getItemValueString("LastName").equals(lastName)) return d;
		return null;
	}

	/** the Google contact of a full name, or of an e-mail address when it has no name */
	private ContactEntry googleEntry(String fullName) throws Exception {
		for (ContactEntry e : google.query(new ContactQuery(feedUrl), ContactFeed.class).getEntries())
			if ((e.hasName() && e.getName().hasFullName() ? e.getName().getFullName().getValue() : e.getEmailAddresses().get(0).getAddress()).equals(fullName)) return e;
		return null;
	}

	private void setNotesTitle(String lastName, String title) throws Exception {
		Document d = notesDoc(lastName);
		d.replaceItemValue("JobTitle", title);
		d.save(true, false);
	}

	private void setGoogleTitle(String fullName, String title) throws Exception {
		ContactEntry e = googleEntry(fullName);
		// Clearing first leaves a single work organization, the one googleSide reads as the title.
		e.getOrganizations().clear();
		com.google.gdata.data.extensions.Organization org = new com.google.gdata.data.extensions.Organization();
		org.setOrgTitle(new com.google.gdata.data.extensions.OrgTitle(title));
		org.setRel(com.google.gdata.data.extensions.Organization.Rel.WORK);
		e.addOrganization(org);
		google.update(new URL(e.getEditLink().getHref()), e);
	}

	private void addGoogle(String given, String family) throws Exception {
		ContactEntry e = new ContactEntry();
		e.setName(new Name());
		e.getName().setFullName(new FullName(given + " " + family, null));
		e.getName().setGivenName(new GivenName(given, null));
		// No e-mail or title is set, so googleSide shows this contact as "Dan Brown=|".
		e.setContent(new PlainTextConstruct("from Google"));
		google.insert(feedUrl, e);
	}

	/** Google groups by id -> name: the system groups My Contacts and Friends, and the groups feed's */
	private Map<String, String> googleGroups() throws Exception {
		String url = feedUrl.toString().replace("/contacts/", "/groups/");
		Map<String, String> groups = new HashMap<String, String>();
		// The ids of the two system groups are built from the groups feed URL by replacing its
		// trailing "/full".
		for (String system : new String[] { "/base/6", "/base/d" })
			groups.put(url.replaceAll("/full$", system), Settings.getCategoryName(system));
		for (ContactGroupEntry g : google.getFeed(new URL(url), ContactGroupFeed.class).getEntries())
			groups.put(g.getId(), g.getTitle().getPlainText());
		return groups;
	}

	/** the names of a Google contact's groups */
	private String googleGroups(String fullName) throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		for (GroupMembershipInfo m : googleEntry(fullName).getGroupMembershipInfos())
			names.add(googleGroups().get(m.getHref()));
		return names.toString();
	}

	private void addToGoogleGroup(String fullName, String group) throws Exception {
		ContactEntry e = googleEntry(fullName);
		for (Map.Entry<String, String> g : googleGroups().entrySet())
			if (g.getValue().equals(group)) e.addGroupMembershipInfo(new GroupMembershipInfo(null, g.getKey()));
		google.update(new URL(e.getEditLink().getHref()), e);
	}

	/** the job title of a contact, "-" while it is the sample's own */
	private static String title(Map<String, String> side, String name) {
		// The title is what follows the first '|'; an empty one and Anna's sample title
		// "Controller" both show as "-", meaning the title was not changed.
		String title = side.get(name).substring(side.get(name).indexOf('|') + 1);
		return title.isEmpty() || title.equals("Controller") ? "-" : title;
	}

	@Test
	void syncNowCopiesNewAndChangedContactsBothWaysAndCountsThem() throws Exception {
		// The first run adds all three Notes people to Google and writes the Google ID back into
		// each person document.
		assertEquals(IMainFormListener.SyncStatus.COMPLETED, sync());
		assertEquals("{Anna Smith=anna.smith@example.com|Controller, Bob Jones=bob.jones@example.com|, Carla Diaz=carla.diaz@example.com|}", googleSide().toString());
		assertEquals(3, events.get("onContactAddedToGoogle"));
		assertTrue(notesDoc("Smith").getItemValueString("GoogleContactId").isEmpty() == false);

		addGoogle("Dan", "Brown");
		setNotesTitle("Smith", "CFO");
		assertEquals(IMainFormListener.SyncStatus.COMPLETED, sync());
		// Dan reaches Notes without address or title, and Anna's CFO reaches Google.
		assertEquals("{Anna Smith=anna.smith@example.com|CFO, Bob Jones=bob.jones@example.com|, Carla Diaz=carla.diaz@example.com|, Dan Brown=|}", googleSide().toString());
		assertEquals(googleSide().keySet(), notesSide().keySet());
		assertEquals(1, events.get("onAddedToNotes"));
		assertEquals(1, events.get("onContactUpdatedInGoogle"));

		// nothing changed: nothing is written
		events.clear();
		sync();
		assertEquals(null, events.get("onContactUpdatedInGoogle"));
		assertEquals(null, events.get("onUpdatedInNotes"));
	}

	@Test
	void eachModeSendsChangesItsWay() throws Exception {
		// Anna changes on both sides (Google later), Bob only in Google, Carla only in Notes:
		// the title each side ends with, as "Anna Notes/Google, Bob ..., Carla ..."
		String[][] modes = {
			{ "TwoWaySelectNewer", "G/G G/G N/N" },
			{ "TwoWayLotusToGoogle", "N/N G/G N/N" },
			{ "TwoWayGoogleToLotus", "G/G G/G N/N" },
			{ "OneWayLotusToGoogle", "N/N -/- N/N" },
			{ "OneWayLotusToGoogleIfOlder", "N/G -/G N/N" },
			{ "OneWayGoogleToLotus", "G/G G/G -/-" },
			{ "OneWayGoogleToLotusIfOlder", "G/G G/G N/-" } };
		// Each mode starts from fresh data, links all three people in TwoWaySelectNewer, then
		// makes the edits and runs once in that mode.
		for (String[] mode : modes) {
			setUp();
			settings.setContSyncMode(Settings.ContSyncMode.TwoWaySelectNewer);
			sync();
			setNotesTitle("Smith", "N");
			setNotesTitle("Diaz", "N");
			// Google's edits come more than a second after Notes', so for Anna the Google copy is
			// the newer one.
			Thread.sleep(1100);
			setGoogleTitle("Anna Smith", "G");
			setGoogleTitle("Bob Jones", "G");
			settings.setContSyncMode(Settings.ContSyncMode.valueOf(mode[0]));
			sync();
			Map<String, String> n = notesSide(), g = googleSide();
			String result = "";
			for (String name : new String[] { "Anna Smith", "Bob Jones", "Carla Diaz" })
				result += (result.isEmpty() ? "" : " ") + title(n, name) + "/" + title(g, name);
			// The mode's name is the failure message, so a failing row names its mode.
			assertEquals(mode[1], result, mode[0]);
		}
		// Anna's birthday went to Google and came back with Google's copy
		assertEquals("1980-05-01", String.format("%tF", ((lotus.domino.DateTime) notesDoc("Smith").getItemValue("Birthday").get(0)).toJavaDate()));
	}

	@Test
	void firstRunModes() throws Exception {
		addGoogle("Dan", "Brown");
		// First flag: both sides are merged, so Dan reaches Notes and the three people reach
		// Google, four each.
		settings.setContactsFirstTimeMode(true, false, false);
		sync();
		assertEquals(4, googleSide().size());
		assertEquals(4, notesSide().size());

		// more Google contacts than one feed page holds: all of them go
		setUp();
		// 26 contacts are more than one feed page holds.
		for (int i = 0; i < 26; i++)
			addGoogle("Dan", "Brown" + i);
		// Second flag: Notes replaces Google, so all 26 Google contacts go and Google ends with
		// the three Notes names in order.
		settings.setContactsFirstTimeMode(false, true, false);
		sync();
		assertEquals(Arrays.asList("Anna Smith", "Bob Jones", "Carla Diaz"), new ArrayList<String>(googleSide().keySet()));
		assertEquals(3, notesSide().size());

		setUp();
		addGoogle("Dan", "Brown");
		// Third flag: Google replaces Notes, so Notes ends with only Dan and Google keeps its one
		// contact.
		settings.setContactsFirstTimeMode(false, false, true);
		sync();
		assertEquals("[Dan Brown]", notesSide().keySet().toString());
		assertEquals(1, googleSide().size());
		// the removed documents were backed up
		assertEquals(3, new File(Settings.getBackupDir("Lotus")).list().length);
	}

	@Test
	void mailDatabaseOnItsServerIsTheAddressBook() throws Exception {
		// the mail file on the mail server holds the three people, the local mail file none
		Path names = Paths.get(System.getProperty("notes.data"), "names.nsf");
		// Walking a single file yields only that file, and relativizing it to itself gives an
		// empty path, so the copy lands at server itself.
		Path server = Files.createDirectories(names.resolveSibling("servers/Mail01_Acme/mail")).resolve("jdoe.nsf");
		try (Stream<Path> files = Files.walk(names)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, server.resolve(names.relativize(p).toString()));
		}
		settings.setAddrBookType(Settings.AddrBookType.MailDatabase);
		settings.setAddrBookOnServer(true);
		settings.setAddrBookServer("Mail01/Acme");
		settings.setAddrBookPath("mail\\jdoe.nsf");
		assertEquals(IMainFormListener.SyncStatus.COMPLETED, sync());
		assertEquals("[Anna Smith, Bob Jones, Carla Diaz]", googleSide().keySet().toString());
	}

	@Test
	void deletionsPassAcrossOrAreRestored() throws Exception {
		// The first run links the contacts, so each deletion below is one of a linked contact.
		sync();
		notesDoc("Smith").remove(true);
		google.delete(new URL(googleEntry("Bob Jones").getEditLink().getHref()), "*");
		sync();
		assertEquals("[Carla Diaz]", googleSide().keySet().toString());
		assertEquals("[Carla Diaz]", notesSide().keySet().toString());
		assertEquals(1, events.get("onRemovedFromNotes"));
		assertEquals(1, events.get("onContactRemovedFromGoogle"));
		// Exactly one Contacts backup exists after this run; its file is what is restored below.
		assertEquals(1, new File(Settings.getBackupDir("Contacts")).list().length);

		// the backup goes back to Google
		ContactUtil.restoreContacts(new ArrayList<String>(Arrays.asList(new File(Settings.getBackupDir("Contacts")).listFiles()[0].getPath())), settings);
		assertEquals("[Anna Smith, Carla Diaz]", googleSide().keySet().toString());

		// without "synchronize removed contacts" a deletion stays on its side
		setUp();
		sync();
		// Set after the linking run, so only the two deletions that follow are made with it off.
		settings.setSyncRemovedContacts(false);
		google.delete(new URL(googleEntry("Bob Jones").getEditLink().getHref()), "*");
		notesDoc("Smith").remove(true);
		sync();
		assertEquals("[Bob Jones, Carla Diaz]", notesSide().keySet().toString());
		assertEquals("[Anna Smith, Carla Diaz]", googleSide().keySet().toString());

		// one way with "restore removed contacts": the target gets it back
		settings.setContSyncMode(Settings.ContSyncMode.OneWayLotusToGoogle);
		settings.setRestoreRemovedContacts(true);
		google.delete(new URL(googleEntry("Carla Diaz").getEditLink().getHref()), "*");
		sync();
		assertTrue(googleSide().containsKey("Carla Diaz"));
		assertTrue(notesSide().containsKey("Carla Diaz"));
	}

	@Test
	void filtersChooseWhatIsSynced() throws Exception {
		// A person with an address and category Finance but no name; setSkipEmptyNameContacts
		// keeps it out of Google.
		Document empty = notes().createDocument();
		empty.replaceItemValue("Form", "Person");
		empty.replaceItemValue("InternetAddress", "nobody@example.com");
		empty.replaceItemValue("Categories", "Finance");
		empty.save(true, false);
		settings.setSkipEmptyNameContacts(true);
		// Only contacts in the selected category Finance pass, and contacts without a category do
		// not.
		settings.setSyncAllContacts(false);
		settings.setSyncNoCategory(false);
		settings.setSelectedCategories(new ArrayList<String>(Arrays.asList("Finance")));
		settings.setCategories(new ArrayList<String>(Arrays.asList("Finance", "Friends")));
		settings.setMoveToMyContacts(true);
		sync();
		assertEquals("[Anna Smith]", googleSide().keySet().toString());
		// "Move to My Contacts" puts new contacts into the system group 6
		assertTrue(googleEntry("Anna Smith").getGroupMembershipInfos().get(0).getHref().endsWith("/base/6"));
	}

	@Test
	void categoriesAreGoogleGroups() throws Exception {
		sync();
		// Each person gets a Google group per Notes category plus My Contacts.
		assertEquals("[Finance, My Contacts]", googleGroups("Anna Smith"));
		assertEquals("[Friends, My Contacts]", googleGroups("Bob Jones"));
		addToGoogleGroup("Carla Diaz", "Friends");
		sync();
		// Carla's Google groups come back as her Notes categories, My Contacts among them.
		assertEquals("[Friends, My Contacts]", notesDoc("Diaz").getItemValue("Categories").toString());

		// the filter picks a Google contact in the user group Finance by its name
		settings.setSyncAllContacts(false);
		settings.setSyncNoCategory(false);
		settings.setSelectedCategories(new ArrayList<String>(Arrays.asList("Finance")));
		settings.setCategories(new ArrayList<String>(Arrays.asList("Finance", "Friends")));
		addGoogle("Dan", "Brown");
		// Dan is in Google's Finance group, which matches the selected category by name, so the
		// filter lets him into Notes.
		addToGoogleGroup("Dan Brown", "Finance");
		sync();
		assertTrue(notesSide().containsKey("Dan Brown"));
	}

	@Test
	void groupsAreGroupDocuments() throws Exception {
		// Notes group documents, not categories, become Google groups.
		settings.setContactsGroupType(Settings.ContactsGroupType.Groups);
		sync();
		assertEquals("[Book Club, My Contacts]", googleGroups("Carla Diaz"));
		assertEquals("[My Contacts]", googleGroups("Anna Smith"));

		// Book Club edited in Notes: Anna added, Carla taken out
		Document group = notes().search("Form=\"Group\" & ListName=\"Book Club\"", null, 0).getLastDocument();
		group.replaceItemValue("Members", new java.util.Vector<String>(Arrays.asList("Bob Jones", "Anna Smith")));
		group.save(true, false);
		sync();
		assertEquals("[Book Club, My Contacts]", googleGroups("Anna Smith"));
		assertEquals("[My Contacts]", googleGroups("Carla Diaz"));

		// in Google: Carla joins Book Club, Bob is renamed, two people with only an address join Tennis and Golf
		addToGoogleGroup("Carla Diaz", "Book Club");
		ContactEntry bob = googleEntry("Bob Jones");
		bob.getName().setFullName(new FullName("Bob Miller", null));
		google.update(new URL(bob.getEditLink().getHref()), bob);
		for (String[] person : new String[][] { { "x1@example.com", "Tennis" }, { "x2@example.com", "Golf" } }) {
			ContactGroupEntry g = new ContactGroupEntry();
			g.setTitle(new PlainTextConstruct(person[1]));
			ContactEntry e = new ContactEntry();
			e.addEmailAddress(new com.google.gdata.data.extensions.Email());
			e.getEmailAddresses().get(0).setAddress(person[0]);
			e.addGroupMembershipInfo(new GroupMembershipInfo(null, google.insert(new URL(feedUrl.toString().replace("/contacts/", "/groups/")), g).getId()));
			google.insert(feedUrl, e);
		}
		sync();
		group = notes().search("Form=\"Group\" & ListName=\"Book Club\"", null, 0).getLastDocument();
		// Bob's rename in Google shows in the Book Club members, next to Carla's return.
		assertEquals("[Anna Smith, Bob Miller, Carla Diaz]", new TreeSet<Object>(group.getItemValue("Members")).toString());
		// With group documents, Bob's Notes categories stay as they were.
		assertEquals("[Friends]", notesDoc("Jones").getItemValue("Categories").toString());

		// a person without a name is listed by address, and only in its own groups
		Document x1 = notes().search("InternetAddress=\"x1@example.com\"", null, 0).getLastDocument();
		x1.replaceItemValue("JobTitle", "Coach");
		x1.save(true, false);
		sync();
		assertEquals("[My Contacts, Tennis]", googleGroups("x1@example.com"));
	}

	@Test
	void cancelStopsTheRunWithoutAnError() throws Exception {
		// The run is cancelled when the search for contacts to process is reported, before any
		// contact reaches Google.
		cancelAt = IMainFormListener.SyncStatus.SEARCHING_UNPR_CONTACTS;
		assertEquals(IMainFormListener.SyncStatus.CANCELLED, sync());
		assertEquals(null, events.get("onMessage"));
		assertEquals(0, googleSide().size());
	}
}
