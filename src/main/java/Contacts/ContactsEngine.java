/*
 * Runs one two-way contact synchronization between a Lotus Notes database and a Google Contacts
 * feed, started through sync(). sync() opens the database, picks a ContactIndex file for this
 * database and user, and may run a one-time overwrite. It then pulls changed and deleted Google
 * entries into googleEntries and deletedIds and walks the Lotus contacts view to fill fullNames
 * and choose changed documents. Deletions are resolved next, and finally the remaining Google
 * entries are paired with Lotus documents through ContactWriter and ContactMerger. The shared
 * collections are filled by earlier steps for later ones, so the call order inside sync() must be
 * kept.
 */
package Contacts;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.AbortException;
import Utils.SyncException;
import Utils.google.auth.AuthException;

import Xml.Index.ContactIndex;

import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.util.ServiceException;

import interfaces.IMainFormListener;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;

import org.apache.log4j.Logger;

public final class ContactsEngine {

    /**
     * One static logger named "mainlogger" is shared by every instance.
     */
    private static Logger log = Logger.getLogger("mainlogger");

    public Settings settings;
    private Synchronizer synchronizer;

    private Database notesDatabase;
    private ContactsService contactsService;
    public ContactIndex index;
    /**
     * Set to false in the constructor and passed unchanged to settings.loadContactsSyncTimes.
     */
    private boolean firstRun;
    /**
     * Feed URL used both by the overwrite query and by the change query in fetchGoogleChanges.
     */
    URL feedUrl;
    /**
     * contactWriter and contactMerger are created at the end of fetchGoogleChanges, so they are
     * null until that step has run.
     */
    private ContactWriter contactWriter;
    private ContactMerger contactMerger;
    /**
     * Package-visible, so other classes in the package can reach the same instance; created in
     * fetchGoogleChanges and flushed at the end of sync().
     */
    FeedSyncer feedSyncer;

    /**
     * Created in sync() before handleFirstTimeMode, because the GoogleOverwrites branch reads its
     * contactsView.
     */
    LotusSource lotusSource;
    /**
     * Google entries changed since the last window, keyed by entry id; addUnprocessedContact keeps
     * the first entry seen for an id.
     */
    private HashMap<String, ContactEntry> googleEntries = new HashMap<String, ContactEntry>();
    /**
     * Ids passed by reference to ContactMerger and ContactWriter; both contact loops skip any id
     * found here.
     */
    private ArrayList<String> skippedIds = new ArrayList<String>();
    /**
     * Maps each Lotus UNID met in the contacts view to its upper-case FullName, or to null when
     * that name is empty; membership means the document was seen in the view this run.
     */
    private HashMap<String, String> fullNames = new HashMap<String, String>();
    /**
     * Ids of Google entries the feed reports as deleted, without duplicates.
     */
    private List<String> deletedIds = new ArrayList<String>();

    /**
     * Set in each sync() from hasEmailItem; public so other classes can read it.
     */
    public boolean lotusHasEmail;

    /**
     * Only creates the Google service and resolves the feed URL; the Notes database is not opened
     * until sync() runs.
     */
    public ContactsEngine(Settings settings, Synchronizer synchronizer, boolean skipLog) throws IOException, GeneralSecurityException, ServiceException, AuthException {
        this.synchronizer = synchronizer;
        contactsService = ContactConverter.createService(settings);
        this.settings = settings;
        firstRun = false;

        feedUrl = settings.getContactsUrl("https://www.google.com/m8/feeds/contacts/%s/full");
    }

    /**
     * Creates a temporary Person document and runs the form's computations on it, then reports
     * whether the form produced an email_1 item. The document is never saved and is recycled in
     * the finally block even when a call throws.
     */
    private static boolean hasEmailItem(Database database) throws NotesException {
        final Document doc = database.createDocument();
        try {
            doc.replaceItemValue("Form", "Person");
            doc.computeWithForm(false, false);
            return doc.hasItem("email_1");
        } finally {
            doc.recycle();
        }
    }


    /**
     * The order matters. Google changes are fetched before the Lotus pass because that pass reads
     * deletedIds and googleEntries. processRemovals relies on fullNames, which syncLotusContacts
     * fills. Sync times are saved only at the end, so an exception leaves the old window for the
     * next run.
     */
    public IMainFormListener.SyncStatus sync() throws NotesException, SyncException, IOException, ServiceException, AbortException {

        log.info(Messages.SyncStarted);
        synchronizer.notifyProgress(10);

        // The database is opened again on every run, and every later step uses this handle.
        notesDatabase = DatabaseOpener.openDatabase(settings);
        log.debug(String.format(Messages.DatabaseOpened + ", replicaID: " + notesDatabase.getReplicaID(), notesDatabase.getServer(), notesDatabase.getFilePath()));

        log.debug("replicaID: " + notesDatabase.getReplicaID() + ", srv:" + notesDatabase.getServer() + ", path:" + notesDatabase.getFilePath());

        lotusHasEmail = hasEmailItem(notesDatabase); //email_1

        final StringBuffer accessError = new StringBuffer();
        // Checks access for the configured contact sync mode and writes any message into
        // accessError.
        DatabaseOpener.checkAccess(notesDatabase, settings.getContSyncMode(), true, accessError);

        // Hashing the replica ID with the lower-cased IMAP user gives each database and account
        // pairing its own index file, and the user's letter case does not change the name.
        String indexFileName = "contacts_" + Utils.CryptoUtil.hash((notesDatabase.getReplicaID() + "_" + settings.getImapUser().toLowerCase()).getBytes("UTF-8"));
        // the index file name is limited to 40 characters
        if (indexFileName.length() > 40) {
            // "contacts_" takes 9 characters, so only the first 31 characters of the hash are kept
            // in the name.
            indexFileName = indexFileName.substring(0, 40);
        }

        index = new ContactIndex(Settings.getDataDir() + indexFileName);
        lotusSource = new LotusSource(notesDatabase, fullNames, synchronizer, this, index, settings);

        // Stored sync times are loaded only when no overwrite mode ran in this call.
        if (!handleFirstTimeMode()) {
            settings.loadContactsSyncTimes(firstRun);
        }

        // The Lotus window end is read from a new document's creation time, so it uses the Notes
        // date, not the local clock. The same approach gives dateFin later.
        final Date dateCreated = getCreatedDate(notesDatabase);
        // currentDate is changed inside fetchGoogleChanges to the feed's updated time, and that
        // value becomes the next Google window start.
        final Date currentDate = new Date(System.currentTimeMillis());

        synchronizer.notifyProgress(30);

        synchronizer.notifySyncStatus(IMainFormListener.SyncStatus.SEARCHING_UNPR_CONTACTS);
        fetchGoogleChanges(currentDate);

        final HashMap<Document, String> googleDeletedDocs = new HashMap<Document, String>();

        // With no stored Lotus times, both bounds are the epoch, so almost every document's last
        // change is after 1970-01-01 00:00:01 and is treated as new.
        Date firstdate = new Date(0);
        Date lastdate = new Date(0);

        if (settings.contactSyncTimes.containsKey(DotNet.DocType.Lotus)) {
            firstdate = settings.contactSyncTimes.get(DotNet.DocType.Lotus).getKey();
            lastdate = settings.contactSyncTimes.get(DotNet.DocType.Lotus).getValue();
        }

        try {
            // Any exception from these three steps, checked or not, is logged and rethrown wrapped
            // in a RuntimeException.
            syncLotusContacts(googleDeletedDocs, firstdate, lastdate);
            lotusSource.syncChanges(firstdate, lastdate);

            processRemovals(googleDeletedDocs);

        } catch (Exception e) {
            log.warn(String.format(Messages.SyncFailed, e.getMessage(), "debug"));
            throw new RuntimeException(e);
        }

        synchronizer.notifyProgress(60);

        synchronizer.notifySyncStatus(IMainFormListener.SyncStatus.PROCESSING_CONTACTS);
        // Runs after processRemovals, which has already taken the Google entries it handled out of
        // googleEntries.
        processGoogleEntries();
        // Runs after the Lotus pass has filled fullNames, which decides which indexed documents
        // are skipped.
        removeNotesContacts();

        contactMerger.merge();
        feedSyncer.flush();

        synchronizer.notifyProgress(90);

        final Date dateFin = getCreatedDate(notesDatabase);
        final Date fin = new Date(System.currentTimeMillis());

        // The old windows are replaced only when the run reaches this point. The Lotus window runs
        // from dateCreated to dateFin, and the Google window runs from the feed time to local
        // time.
        settings.contactSyncTimes.clear();
        settings.contactSyncTimes.put(DotNet.DocType.Lotus, new AbstractMap.SimpleEntry<Date, Date>(dateCreated, dateFin));
        settings.contactSyncTimes.put(DotNet.DocType.Google, new AbstractMap.SimpleEntry<Date, Date>(currentDate, fin));

        return IMainFormListener.SyncStatus.COMPLETED;

    }

    /**
     * Returns true only when an overwrite mode ran. In that case the stored sync times are not
     * loaded. The initialized flag is set before any deletion, so a failed overwrite is
     * not repeated on the next run.
     */
    private boolean handleFirstTimeMode() throws IOException, ServiceException, SyncException, NotesException {

        // When the first run is already recorded, no overwrite happens and the stored sync times
        // are loaded as usual.
        if (settings.isContactsFirstRunDone()) return false;

        settings.setContactsFirstRunDone(true);

        if (settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.Merge) return false;

        if (settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.LotusOverwrites) {

            // Unfiltered query over the whole feed; any further pages are fetched by following
            // each page's next link.
            final ContactQuery query = new ContactQuery(feedUrl);

            final ContactFeed allEntries = contactsService.query(query, ContactFeed.class);

            log.debug(String.format(Messages.GoogleContactsFound, allEntries.getTotalResults()));

            final ArrayList<ContactEntry> itemsToRemove = new ArrayList<ContactEntry>();

            // The entries of every page are copied first so that deleting does not touch the feed
            // being iterated.
            for (ContactFeed page = allEntries; page != null; page = page.getNextLink() == null ? null
                    : contactsService.getFeed(new URL(page.getNextLink().getHref()), ContactFeed.class)) {
                for (ContactEntry curEntry : page.getEntries()) {
                    itemsToRemove.add(curEntry);
                }
            }

            int removed = 0;

            for (ContactEntry curEntry : itemsToRemove) {
                removed++;
                ContactConverter.getLotusIdents(curEntry);
                final URL editURL = new URL(curEntry.getEditLink().getHref());
                // The "*" value is sent as the If-Match tag, so each delete does not depend on the
                // entry's current version.
                contactsService.delete(editURL, "*");
            }

            log.debug(String.format(Messages.GoogleContactsRemoved, removed));

        } else if (settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.GoogleOverwrites) {

            // contactsView pairs a Database (key) with its View (value); the refresh makes the
            // count and walk reflect the current view contents.
            final View view = lotusSource.contactsView.getValue();

            view.refresh();

            log.debug(String.format(Messages.LotusContactsFound, view.getAllEntries().getCount()));

            Document doc = view.getFirstDocument();

            int removed = 0;

            while (doc != null) {

                // Each document is detached before it is removed.
                ContactConverter.detachLotusDocument(doc, lotusSource.contactsView.getKey().getReplicaID(), index, settings, lotusSource, this);

                final Document act = doc;
                // The next document is fetched before the current one is removed, so the walk does
                // not start from a removed document.
                doc = view.getNextDocument(doc);
                act.remove(true);
                removed++;
            }

            log.debug(String.format(Messages.LotusContactsRemoved, removed));

        } else
            throw new SyncException(String.format(Messages.UnknownFirstTimeMode, settings.getContactsFirstTimeMode()));

        return true;
    }

    /**
     * Fetches Google entries changed in the stored window, ordered oldest first. Deleted entries
     * go to deletedIds and changed ones to addUnprocessedContact. The page loop follows next links
     * until a page has none. It also creates feedSyncer, contactMerger and contactWriter, which
     * later steps use.
     */
    private void fetchGoogleChanges(Date processingStarted) throws SyncException {

        Date firstDate = new Date(0);
        Date lastDate = new Date(0);

        if (settings.contactSyncTimes.containsKey(DotNet.DocType.Google)){
            // The stored window is used only when its start is at most 2160000000 ms (25 days)
            // old; otherwise both bounds stay at the epoch and the whole feed is read again.
            if (System.currentTimeMillis() - settings.contactSyncTimes.get(DotNet.DocType.Google).getKey().getTime() <= 2160000000L) {
                firstDate = settings.contactSyncTimes.get(DotNet.DocType.Google).getKey();
                lastDate = settings.contactSyncTimes.get(DotNet.DocType.Google).getValue();
            }
        }

        final ContactQuery query = new ContactQuery(feedUrl);

        query.setOrderBy(ContactQuery.OrderBy.LAST_MODIFIED);
        query.setSortOrder(ContactQuery.SortOrder.ASCENDING);

        query.setShowDeleted(true);
        // With setShowDeleted, deleted entries come back with a non-null getDeleted(), which the
        // loop below relies on.
        query.setUpdatedMin(new DateTime(firstDate));

        ContactFeed resultFeed = null;

        feedSyncer = new FeedSyncer(synchronizer, contactsService, settings, index, lotusSource);
        feedSyncer.setEngine(this);

        try {

            do {

                // Only the first page is fetched from the query; later pages come from the
                // previous page's next link.
                if (resultFeed == null) {

                    // the first page is retried up to three times
                    for (int i = 0; i < 3; i++) {

                        try {
                            resultFeed = contactsService.getFeed(query, ContactFeed.class);
                            // The feed's own updated time becomes processingStarted, so the next
                            // Google window starts at the server's time, not the local one.
                            processingStarted.setTime(resultFeed.getUpdated().getValue());
                            break;
                        } catch (Exception ex) {

                            log.debug(String.format(Messages.FeedRetry, i + 1, ex.getMessage() + (ex.getCause() != null ? ", Cause: " + ex.getCause().getMessage() : ""), ex));

                            // The third failure is rethrown; the outer catch logs it and wraps it
                            // again.
                            if (i >= 2) throw new RuntimeException(ex);

                        }
                    }

                } else {
                    // Pages after the first are fetched once, with no retry.
                    final URL nextFeedUrl = new URL(resultFeed.getNextLink().getHref());
                    resultFeed = contactsService.getFeed(nextFeedUrl, ContactFeed.class);
                }

                for (ContactEntry curEntry : resultFeed.getEntries()) {
                    synchronizer.checkCancelled();

                    // Deleted entries go only into deletedIds, without duplicates, and are never
                    // queued as unprocessed contacts.
                    if (curEntry.getDeleted() != null) {
                        if (!deletedIds.contains(curEntry.getId())) deletedIds.add(curEntry.getId());
                    } else {

                        final String id = curEntry.getId();
                        Date lastModified = new Date(0);

                        if (index.googleModified.containsKey(id)) lastModified = index.googleModified.get(id);

                        // Example: with lastDate 10:00:00.000, an entry updated at 10:00:00.500
                        // fails the first test. It is still taken if it is at or after firstDate
                        // and its time differs from the googleModified time stored in the index.
                        if (curEntry.getUpdated().getValue() > lastDate.getTime() + 1000
                                || (curEntry.getUpdated().compareTo(firstDate) >= 0 && !Helpers.isSameTime(curEntry.getUpdated(), lastModified))) {
                            addUnprocessedContact(curEntry);
                        }

                    }
                }

            } while (resultFeed.getNextLink() != null);

        } catch (Exception ex) {
            log.debug(String.format(Messages.FeedFailed, ex));
            throw new RuntimeException(ex);
        }

        // resultFeed is the last page fetched here; both helpers are built only after the whole
        // fetch, so they cannot be used earlier in sync().
        contactMerger = new ContactMerger(synchronizer, resultFeed, settings, index, skippedIds, contactsService, feedSyncer, notesDatabase, lotusSource);
        contactWriter = new ContactWriter(index, settings, notesDatabase, lotusSource, feedSyncer, contactMerger, fullNames, skippedIds, feedSyncer, this, synchronizer);

    }

    /**
     * Adds a Google entry to googleEntries unless its id is already there. For an id with no index
     * record, it looks up the documents named in the entry's LotusContactUnid data. Each lookup
     * uses the address book whose replica ID matches, or notesDatabase when none does, and a
     * NotesException from a lookup is ignored. Any other exception is logged and rethrown wrapped.
     */
    public void addUnprocessedContact(ContactEntry contact) {
        try {
            if (!googleEntries.containsKey(contact.getId())) { googleEntries.put(contact.getId(), contact); }

            if (!index.googleToLotus.containsKey(contact.getId())) {

                final HashMap<Database, Database> addressBooks = lotusSource.getAddressBooks();
                final HashMap<String, String> linkedUnids = ContactConverter.getLinkedUnids(contact, "LotusContactUnid", addressBooks);

                for (Map.Entry<String, String> curItem : linkedUnids.entrySet()) {
                    Database database = notesDatabase;
                    for (Map.Entry<Database, Database> pair : addressBooks.entrySet()) {
                        if (pair.getKey().getReplicaID().equals(curItem.getKey())) {
                            database = pair.getKey();
                            break;
                        }
                    }
                    try {
                        database.getDocumentByUNID(curItem.getValue());
                    } catch (NotesException e) { //corresponding lotus contact doesn't exist
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Error in ContactsEngine.AddUnprocessedContact:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles each fetched Google entry not in skippedIds, in HashMap order, which is not fixed.
     * An indexed entry whose Lotus document is still usable is paired with it through syncPair; an
     * indexed entry without one goes to handleMissingLotus. An entry with no index record goes to
     * handleNewGoogle.
     */
    private void processGoogleEntries() throws AbortException, SyncException, NotesException {
        for (Map.Entry<String, ContactEntry> curEntry : googleEntries.entrySet()) {
            synchronizer.checkCancelled();
            final ContactEntry curGoogleContact = curEntry.getValue();
            if (skippedIds.contains(curGoogleContact.getId())) continue;

            final ContactInfo googleItem = new ContactInfo(curGoogleContact, index, contactMerger, feedSyncer, notesDatabase, settings);

            if (index.googleToLotus.containsKey(curGoogleContact.getId()))
            {
                //corresponding Lotus contact (or PAB entry) exists for this Google Contact
                final String lotusItemKey = index.googleToLotus.get(curGoogleContact.getId());
                final String sourceDbKey = index.googleToReplica.containsKey(curGoogleContact.getId()) ? index.googleToReplica.get(curGoogleContact.getId()) : null;
                //nsf or PAB replicaID

                Document lotusContact = null;
                boolean isPAB = false;

                // A UNID seen in the contacts view is read from the database recorded for the
                // entry, or from notesDatabase when that replica is unknown.
                if (fullNames.containsKey(lotusItemKey)) {
                    Database db = notesDatabase;
                    if (index.googleToReplica.containsKey(curGoogleContact.getId())) {

                        if (lotusSource.getDatabase(index.googleToReplica.get(curGoogleContact.getId())) != null) {
                            db = lotusSource.getDatabase(index.googleToReplica.get(curGoogleContact.getId()));
                        } else {
                            db = notesDatabase;
                        }
                    }

                    lotusContact = db.getDocumentByUNID(lotusItemKey);
                } else if (!Helpers.isEmpty(sourceDbKey) && lotusSource.getSources().containsKey(sourceDbKey)) {
                    // Otherwise a recorded replica that is another known source is read with
                    // getDocumentByUnid, which gives null for a bad UNID, and the contact is
                    // marked as a PAB entry.
                    lotusContact = getDocumentByUnid(lotusSource.getSources().get(sourceDbKey).getKey(), lotusItemKey);
                    isPAB = true;
                }

                // Invalid, deleted or itemless documents count as missing, so the entry goes to
                // handleMissingLotus.
                if (lotusContact != null && (!lotusContact.isValid() || lotusContact.isDeleted() || lotusContact.getItems() == null))
                    lotusContact = null;

                if (lotusContact != null) {
                    final NotesContact curNotesContact = new NotesContact(lotusContact, sourceDbKey, isPAB, index, feedSyncer, settings, lotusSource, this);
                    contactWriter.syncPair(curNotesContact, googleItem);
                } else {
                    //there is no Lotus contact for this Google one => it's been deleted since the last sync
                    contactWriter.handleMissingLotus(googleItem);
                }
            }
            else
            {
                //there is no index record for this Google Contact => it hasn't been synced yet
                contactWriter.handleNewGoogle(googleItem);
            }
        }
    }

    /**
     * Walks a copy of googleToLotus, so changes to the index during the loop do not affect the
     * iteration. Records are skipped when their document was seen in the view, is in skippedIds,
     * lies outside the main database, or is missing or invalid. Each remaining document is passed
     * to handleMissingGoogle.
     */
    private void removeNotesContacts() throws SyncException, AbortException {
        for (Map.Entry<String, String> curLotusItem : new HashMap<String, String>(index.googleToLotus).entrySet()) {
            try {
                synchronizer.checkCancelled();

                final String curLotusItemKey = curLotusItem.getValue();
                Database curDb = null;
                final Database sourceDb = lotusSource.getDatabase(index.googleToReplica.get(curLotusItem.getKey()));
                // A replica ID that lotusSource does not know falls back to the main database.
                if (sourceDb == null) { curDb = notesDatabase; } else { curDb = sourceDb; }

                if (fullNames.containsKey(curLotusItemKey)) continue;
                if (skippedIds.contains(curLotusItemKey)) continue;

                if (!curDb.getReplicaID().equals(notesDatabase.getReplicaID())) continue;

                Document curLotusContact = getDocumentByUnid(curDb, curLotusItemKey); //nsf or PAB
                if (curLotusContact == null) continue;
                if (!curLotusContact.isValid() || curLotusContact.isDeleted() || curLotusContact.getItems() == null) continue;

                final NotesContact curNotesContact = new NotesContact(curLotusContact, curDb.getReplicaID(), false, index, feedSyncer, settings, lotusSource, this);

                contactWriter.handleMissingGoogle(curNotesContact);
            } catch (NotesException ex) {
                log.error("Error during Notes contacts remove", ex);
                // A NotesException stops the whole loop and is rethrown wrapped.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Walks the contacts view once and records each UNID in fullNames. Documents whose linked
     * Google entry was deleted go into googleDeletedDocs; documents changed inside the window [fd,
     * ld] are then synced through syncLotusContact. Any exception is logged and rethrown wrapped.
     */
    private void syncLotusContacts(HashMap<Document, String> googleDeletedDocs, Date fd, Date ld)
    {
        try {
            final ArrayList<Map.Entry<Document, String>> localContacts = new ArrayList<Map.Entry<Document, String>>();

            final View contactsView = lotusSource.contactsView.getValue();
            if (contactsView == null) throw new SyncException(Messages.ViewNotFound);

            contactsView.refresh();
            final boolean autoUpdate = contactsView.isAutoUpdate();
            // Auto-update is turned off during the walk and the earlier setting is restored
            // afterwards, so the view is not refreshed while it is being navigated.
            contactsView.setAutoUpdate(false);
            final ArrayList<String> processedUnids = new ArrayList<String>();

            synchronizer.checkCancelled();

            final int recordCount = contactsView.getAllEntries().getCount();

            log.debug(String.format(Messages.LotusContactsCount, recordCount));

            Document currentContactDoc = contactsView.getFirstDocument();

            while (currentContactDoc != null) {
                synchronizer.checkCancelled();
                Document curDocCopy = currentContactDoc;

                final String unid = currentContactDoc.getUniversalID();
                // Only the first FullName value is used; a document without one gets "".
                final ArrayList<String> prefName = new ArrayList<String>(currentContactDoc.getItemValue("FullName"));
                final String fullName = prefName.size() > 0 ? prefName.get(0) : "";

                // true when the document is kept for later processing
                boolean processThis = false;

                // Documents with an empty UNID are ignored, and a UNID met earlier in the walk is
                // skipped, so each document is handled at most once.
                if (!Helpers.isEmpty(unid) && !processedUnids.contains(unid)) {
                    fullNames.put(unid, Helpers.isEmpty(fullName) ? null : fullName.toUpperCase());

                    processedUnids.add(unid);
                    boolean googleDeleted = false;

                    if (index.googleToLotus.containsValue(unid)) {
                        final String googleId = index.getGoogleId(unid);

                        if (!Helpers.isEmpty(googleId) && deletedIds.contains(googleId))
                            googleDeleted = true;
                    }

                    if (googleDeleted) {
                        String key = lotusSource.contactsView.getKey().getReplicaID();
                        // The document is kept alive and removed later in processRemovals; it is
                        // stored with the replica ID of the view's database.
                        googleDeletedDocs.put(currentContactDoc, key); // Will be removed later
                        processThis = true;
                    } else {
                        Date lastModified = new Date(0);

                        if (index.lotusModified.containsKey(unid))
                            lastModified = index.lotusModified.get(unid);

                        // lastChange is the later of the change time LotusSource reports and the
                        // document's own last-modified time.
                        Date lastChange = lotusSource.getLastModified(fullName, null, unid);
                        final Date lastModificationTime = currentContactDoc.getLastModified().toJavaDate();
                        if (lastModificationTime.compareTo(lastChange) > 0) lastChange = lastModificationTime;

                        // Example: if ld is 10:00:00.000, lastChange must be after 10:00:01.000 to count
                        // as new. Otherwise it must fall at or after fd and differ from the date
                        // stored in the index.
                        if ((lastChange.compareTo(new Date(ld.getTime() + 1000L)) > 0) || (lastChange.compareTo(fd) >= 0 && !Helpers.isSameDate(lastChange, lastModified))) {
                            //adding item to localContacts list, after iterating of records will remove it
                            //we are using localContacts list, not contactsView
                            localContacts.add(new AbstractMap.SimpleEntry<Document, String>(currentContactDoc, lotusSource.contactsView.getKey().getReplicaID()));
                            processThis = true;
                        }
                    }
                }

                // The next document must be fetched before the current one is recycled. Only
                // documents kept for later processing are not recycled here.
                currentContactDoc = contactsView.getNextDocument(currentContactDoc);
                if (!processThis) {
                    curDocCopy.recycle();
                }
            }

            contactsView.setAutoUpdate(autoUpdate);

            // Chosen documents are synced in reverse walk order, and invalid or deleted ones are
            // skipped. A document is recycled only when syncLotusContact returns true, so
            // documents queued in the merger stay usable.
            for (int i = localContacts.size() - 1; i >= 0; i--) {
                synchronizer.checkCancelled();
                if (localContacts.get(i).getKey() == null) continue;
                if (!localContacts.get(i).getKey().isValid() || localContacts.get(i).getKey().isDeleted()) continue;

                boolean ok = syncLotusContact(localContacts.get(i).getKey(), localContacts.get(i).getValue(), false);

                if (!ok) continue;

                if (localContacts.get(i).getKey() != null) localContacts.get(i).getKey().recycle();
            }

        } catch (Exception ex) {
            log.warn("Error in SyncLotusLocalContacts: ", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Syncs one Lotus document and returns false when the document is invalid or was queued in
     * ContactMerger because its Google entry was not fetched this run. It returns true when the
     * UNID is in skippedIds or the document was handled directly. Any exception is rethrown
     * wrapped, with the UNID and replica in the message.
     */
    public boolean syncLotusContact(Document currentContactDoc, String replicaID, boolean isPAB) throws NotesException, SyncException, IOException, ServiceException {
        boolean ok = true;

        try {

            final String unidCheck = currentContactDoc.getUniversalID();
            if (skippedIds.contains(unidCheck)) return true;

            if (!currentContactDoc.isValid() || currentContactDoc.isDeleted()) {
                log.warn("ContactsEngine.SyncLotusContact. NotesDocument is invalid, unid: " + unidCheck);
                return false;
            }

            // rebuild a missing index record from the Google link stored in the document
            if (!index.googleToLotus.containsValue(unidCheck)) {
                final ArrayList<String> checkUnid = new ArrayList<String>(currentContactDoc.getItemValue("GoogleContactUnid"));
                // The record is rebuilt only when the first GoogleContactUnid value equals this
                // document's own UNID and both the prefixed Google id and URI items are non-empty.
                if (checkUnid.size() > 0 && checkUnid.get(0).equals(unidCheck)) {

                    final String googleContactId = DatabaseOpener.findPrefixedItem(settings, currentContactDoc, "GoogleContactId");
                    final String googleContactUri = DatabaseOpener.findPrefixedItem(settings, currentContactDoc, "GoogleContactUri");

                    if (!Helpers.isEmpty(googleContactId) && !Helpers.isEmpty(googleContactUri)) {
                        final ContactEntry linkedEntry = contactMerger.findEntry(googleContactUri);

                        // The linked entry must still exist in the merger's data and must not be
                        // marked deleted.
                        if (linkedEntry != null && linkedEntry.getDeleted() == null) {
                            final String fullName = currentContactDoc.getItemValueString("FullName");
                            index.addRecord(linkedEntry.getId(), unidCheck, linkedEntry.getSelfLink().getHref(), fullName, replicaID, lotusSource.resolveName(fullName, true));
                        }
                    }
                }
            }

            final NotesContact curItem = new NotesContact(currentContactDoc, replicaID, isPAB, index, feedSyncer, settings, lotusSource, this);

            // The index is checked again because the block above may have just added a record.
            if (!index.googleToLotus.containsValue(currentContactDoc.getUniversalID())) {

                contactWriter.handleNewLotus(curItem);

            } else {

                final String googleId = index.getGoogleId(currentContactDoc.getUniversalID());

                if (googleEntries.containsKey(googleId)) {
                    final ContactInfo googleItem = new ContactInfo(googleEntries.get(googleId), index, contactMerger, feedSyncer, notesDatabase, settings);
                    contactWriter.syncPair(curItem, googleItem);
                } else {
                    ok = false;
                    // Queued with the linked Google id; the false result tells syncLotusContacts
                    // not to recycle this document.
                    contactMerger.queue(curItem, googleId);
                }
            }

        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder("Doc:").append(currentContactDoc.getUniversalID()).append(" replica:").append(replicaID).toString(), ex);
        }

        return ok;
    }

    /**
     * Sorts each index record whose Lotus document was not seen in the view. Records from a source
     * that is not synced, whose Google entry was deleted, either lose their index record or have
     * their document removed through googleDeletedDocs. For synced sources, a deleted Google entry
     * drops the index record, a fetched entry goes to handleMissingLotus, and any other id is
     * queued in the merger. mergeRemove starts from lotusSource.pendingGoogleIds.
     */
    private void processRemovals(HashMap<Document, String> googleDeletedDocs) throws NotesException, IOException, ServiceException, SyncException, AbortException {
        final ArrayList<String> indexRemove = new ArrayList<String>();
        final ArrayList<ContactEntry> googleRemove = new ArrayList<ContactEntry>();
        final ArrayList<String> mergeRemove = new ArrayList<String>(lotusSource.pendingGoogleIds);

        for (Map.Entry<String, String> curLotusItem : index.googleToLotus.entrySet()) {
            synchronizer.checkCancelled();
            final String curLotusSyncDatabaseId = index.googleToReplica.containsKey(curLotusItem.getKey()) ? index.googleToReplica.get(curLotusItem.getKey()) : null;

            if (!lotusSource.isSyncedSource(curLotusSyncDatabaseId)) {
                if (!Helpers.isEmpty(curLotusSyncDatabaseId) && lotusSource.getSources().containsKey(curLotusSyncDatabaseId)) {
                    if (deletedIds.contains(curLotusItem.getKey())) {
                        Document checkLotusItem = null;
                        Database database = lotusSource.getSources().get(curLotusSyncDatabaseId).getKey();
                        checkLotusItem = database.getDocumentByUNID(curLotusItem.getValue());

                        // An invalid, deleted or itemless document is recycled and treated as
                        // absent, which sends its record to indexRemove.
                        if (checkLotusItem != null && (!checkLotusItem.isValid() || checkLotusItem.isDeleted() || checkLotusItem.getItems() == null)) {
                            checkLotusItem.recycle();
                            checkLotusItem = null;
                        }

                        if (checkLotusItem == null) indexRemove.add(curLotusItem.getKey());
                        else googleDeletedDocs.put(checkLotusItem, curLotusSyncDatabaseId);
                    }
                }
            }

            if (!fullNames.containsKey(curLotusItem.getValue()) && lotusSource.isSyncedSource(curLotusSyncDatabaseId))
            {
                if (deletedIds.contains(curLotusItem.getKey())) {
                    indexRemove.add(curLotusItem.getKey());
                } else if (googleEntries.containsKey(curLotusItem.getKey())) {

                    if (!googleRemove.contains(googleEntries.get(curLotusItem.getKey()))) {
                        googleRemove.add(googleEntries.get(curLotusItem.getKey()));
                    }
                } else {
                    if (!mergeRemove.contains(curLotusItem.getKey())) mergeRemove.add(curLotusItem.getKey());
                }
            }

        }

        // Each handled entry is taken out of googleEntries first, so processGoogleEntries does not
        // handle it again.
        for (int i = googleRemove.size() - 1; i >= 0; i--) {
            synchronizer.checkCancelled();

            final ContactInfo curItem = new ContactInfo(googleRemove.get(i), index, contactMerger, feedSyncer, notesDatabase, settings);

            if (googleEntries.containsKey(curItem.googleId)) {
                googleEntries.remove(curItem.googleId);
            }

            contactWriter.handleMissingLotus(curItem);
        }

        // Index records are removed only after the loop over googleToLotus, so that map is not
        // changed while it is iterated.
        for (String curIndex : indexRemove) {
            if (index.googleToLotus.containsKey(curIndex)) index.removeRecord(curIndex);
        }

        // Removes documents collected both here and in syncLotusContacts; each is handled as a
        // contact whose Google side is gone.
        for (Map.Entry<Document, String> curItem : googleDeletedDocs.entrySet()) {
            synchronizer.checkCancelled();
            final NotesContact curNotesContact = new NotesContact(curItem.getKey(), curItem.getValue(), false, index, feedSyncer, settings, lotusSource, this);
            contactWriter.handleMissingGoogle(curNotesContact);
        }

        for (String curItem : mergeRemove) {
            // Each id is queued with a null contact, since no Lotus document is linked to it.
            contactMerger.queue(null, curItem);
        }

        contactMerger.finish();

    }

    /**
     * Returns null instead of throwing when the NotesException id is 4091, which is logged as a
     * bad UNID; any other id is rethrown.
     */
    private static Document getDocumentByUnid(Database db, String unid) throws NotesException {
        Document currentContactDoc = null;

        try {
            currentContactDoc = db.getDocumentByUNID(unid);
        } catch (NotesException ex) {
            if (ex.id != 4091) {
                throw ex;
            }
            log.warn("Bad UNID:  \"" + unid +"\"");
        }

        return currentContactDoc;
    }

    /**
     * Returns the creation time of a new unsaved document, which is then recycled. If a
     * NotesException occurs, it falls back to the local time taken at entry.
     */
    private static Date getCreatedDate(Database db) {

        Date result = new Date();

        try {
            Document doc = null;
            try {
                doc = db.createDocument();
                result = doc.getCreated().toJavaDate();
            } finally {
                if (doc != null) {
                    doc.recycle();
                }
            }
        } catch (NotesException e) { }

        return result;
    }
}
