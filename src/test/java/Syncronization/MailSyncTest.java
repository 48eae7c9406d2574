/*
 * Drives a full contacts-and-mail Synchronizer run, started as the main form starts it, against a
 * copied Notes mailbox and a local IMAP server, then checks both sides. setUp copies the sample
 * data with its Message-IDs tied to a per-instance token, saves Settings and opens a separate IMAP
 * store for checking. run starts the synchronizer on its own thread and records listener calls in
 * an Events object. find and notesDoc read the results back. Each run first closes the cached IMAP
 * folders and the Notes session, so later checks reopen them and see what the run left.
 */
package Syncronization;

import static org.junit.jupiter.api.Assertions.*;

import interfaces.IMainFormListener;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.MessageIDTerm;

import lotus.domino.Database;
import lotus.domino.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

import Syncronization.Pushers.Pusher;
import Utils.CryptoUtil;
import Utils.GeneralUtils;
import Utils.LotusHelper;

/**
 * "Sync Now!" as MainForm starts it, on a copy of the sample mailbox (stubs/notes-data, its Message-IDs
 * made unique for the run) and the local IMAP server that .ci/run starts (stubs/imap).
 */
class MailSyncTest {
    /**
     * Canonical Notes name used for read marks; it must match the canonical user saved in
     * Settings.
     */
    private static final String OWNER = "CN=John Doe/O=Acme";

    @TempDir
    Path tmp;
    /**
     * JUnit makes a new instance per test method, so each test gets its own token; it makes the
     * Message-IDs and the IMAP root folder unique, so messages from earlier runs on the same
     * server are not found.
     */
    private String token = GeneralUtils.randomHexId();
    /**
     * Root IMAP folder the sync writes to; the tests look for Projects, Projects/Alpha and Sent
     * beneath it.
     */
    private String root = "T" + token;
    private Store store;
    /**
     * Folders opened by find, cached by name; close(true) in closeFolders expunges what was
     * flagged deleted.
     */
    private final Map<String, Folder> folders = new ConcurrentHashMap<String, Folder>();

    /** useProxy: "Use proxy" on, mail through the web-service stand-in (stubs/maker, started by .ci/run). */
    private void setUp(boolean useProxy) throws Exception {
        Path from = Paths.get("stubs/notes-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = tmp.resolve("notes").resolve(from.relativize(p).toString());
                // Files.walk visits a directory before its contents, so directories exist before
                // their files are written; each file is read as UTF-8 text and its Message-ID
                // domain marker is replaced by the token, so the IDs match what id(doc) builds.
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.write(to, new String(Files.readAllBytes(p), StandardCharsets.UTF_8).replace(".standin@", "." + token + "@").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Settings and the Notes layer take their locations from these properties, so both are set
        // before new Settings() and any Notes session.
        System.setProperty("notes.data", tmp.resolve("notes").toString());
        System.setProperty("awesync.dataDir", tmp.resolve("app").toString());
        Settings settings = new Settings();
        settings.setUserAbbr("John Doe/Acme");
        settings.setUserCanon(OWNER);
        settings.setLotusLocalDb(true);
        settings.setLotusFilePath("mail\\jdoe.nsf");
        settings.setImapUser("user@gmail.com");
        settings.setImapPassword("secret");
        settings.setImapFolder(root);
        settings.setDeleteLotusEmails(true);
        settings.setProxyEnabled(useProxy);
        settings.setProxyUseIE(false);
        settings.setProxyServiceProtocol("http");
        // A serviceAddress given to the JVM is kept; only when none is set does the local one
        // apply.
        if (System.getProperty("awesync.serviceAddress") == null) System.setProperty("awesync.serviceAddress", "127.0.0.1:8490/mail");
        // Later new Settings() instances in the tests load these values from the data directory,
        // so they must be saved here.
        settings.save();
        // A separate connection used only by find to inspect results; tearDown closes it.
        store = ImapSupport.connectStore(ImapSupport.createSession(), "user@gmail.com", "secret");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Folders close before the store they belong to, and the Notes session closes so the next
        // test opens a new one.
        closeFolders();
        if (store != null) store.close();
        LotusHelper.closeSession(false);
    }

    /** Counts the listener's events and keeps the final status. */
    static final class Events {
        final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();
        /**
         * volatile because the listener writes these fields on the sync thread and the test thread
         * reads them after join.
         */
        volatile IMainFormListener.SyncStatus status;
        volatile String message;

        int count(String event) {
            return counts.getOrDefault(event, 0);
        }
    }

    private void closeFolders() throws Exception {
        for (Folder folder : folders.values()) folder.close(true);
        folders.clear();
    }

    private Events sync() throws Exception {
        Events events = run();
        // The last onMessage text is the failure message, so a failed run shows its error.
        assertEquals(IMainFormListener.SyncStatus.COMPLETED, events.status, events.message);
        return events;
    }

    private Events run() throws Exception {
        // Closed so the run opens its own; later find and notesDoc calls reopen and see what it
        // wrote.
        closeFolders();
        LotusHelper.closeSession(false);
        Events events = new Events();
        Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button);
        // A dynamic proxy implements the listener: each call is counted by method name,
        // onSyncFinished and onMessage keep their first argument, adjustStatus returns its
        // argument unchanged and any other method returns null.
        synchronizer.addListener((IMainFormListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IMainFormListener.class }, (proxy, method, args) -> {
                    events.counts.merge(method.getName(), 1, Integer::sum);
                    if (method.getName().equals("onSyncFinished")) events.status = (IMainFormListener.SyncStatus) args[0];
                    if (method.getName().equals("onMessage")) events.message = (String) args[0];
                    return method.getName().equals("adjustStatus") ? args[0] : null;
                }));
        Thread thread = new Thread(synchronizer);
        thread.start();
        // Waits at most two minutes; if the run is still going, status stays null and sync's
        // assertEquals fails rather than hanging.
        thread.join(120000);
        return events;
    }

    private String id(int doc) {
        return "<OFA100000" + doc + "." + token + "@example.com>";
    }

    /** The message in the folder, or null. */
    private Message find(String folderName, int doc) throws Exception {
        // A folder is opened READ_WRITE once and cached, so tests can set flags on what find
        // returns; a missing folder yields null and is not cached.
        Folder folder = folders.get(folderName);
        if (folder == null) {
            folder = store.getFolder(folderName);
            if (!folder.exists()) return null;
            folder.open(Folder.READ_WRITE);
            folders.put(folderName, folder);
        }
        // Only the first match is returned.
        Message[] found = folder.search(new MessageIDTerm(id(doc)));
        return found.length > 0 ? found[0] : null;
    }

    private Document notesDoc(int doc) throws Exception {
        // Opens the copied database through a fresh Settings, which loads the saved values; the
        // UNID is the fixed prefix plus doc, so doc is expected to be one digit.
        Database db = LotusHelper.openDatabase(LotusHelper.openSession("", new Settings()), "", "mail\\jdoe.nsf");
        return db.getDocumentByUNID("A100000000000000000000000000000" + doc);
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void mailGoesToGmailWithLabelsFlagsAndAttachmentsOnce(boolean useProxy) throws Exception {
        setUp(useProxy);
        Events first = sync();
        // Six documents are added on the first run.
        assertEquals(6, first.count("onAddedToGoogle"));

        assertNotNull(find(root, 1));
        assertNotNull(find(root, 2));
        assertNotNull(find("INBOX", 5));
        assertNotNull(find(root + "/Projects", 2));
        assertNotNull(find(root + "/Sent", 4));
        assertNull(find(root + "/Projects", 1));
        // Notes read marks arrive as SEEN: doc 1 stays unseen, doc 2 is seen.
        assertFalse(find(root, 1).isSet(Flags.Flag.SEEN));
        assertTrue(find(root, 2).isSet(Flags.Flag.SEEN));

        Message withFile = find(root + "/Projects/Alpha", 3);
        assertEquals("Re: Alpha budget", withFile.getSubject());
        // The X-AweSync-Hash header decrypts to a ~-separated value whose first field is the
        // user's abbreviated name.
        assertEquals("John Doe/Acme", CryptoUtil.decrypt(withFile.getHeader("X-AweSync-Hash")[0]).split("~")[0]);
        Part attachment = ((Multipart) withFile.getContent()).getBodyPart(1);
        assertEquals("budget.csv", attachment.getFileName());
        // The attachment's bytes must equal the file kept under the document's UNID in the copied
        // database.
        assertArrayEquals(Files.readAllBytes(tmp.resolve("notes/mail/jdoe.nsf/files/A1000000000000000000000000000003/budget.csv")),
                attachment.getInputStream().readAllBytes());

        // Doc 6 is nested: the first part of the outer multipart is itself a multipart whose first
        // part holds the text.
        Multipart mimeBody = (Multipart) ((Multipart) find(root, 6).getContent()).getBodyPart(0).getContent();
        assertEquals("Your order 1234 has shipped and arrives on Thursday.", mimeBody.getBodyPart(0).getContent());

        Events second = sync();
        // A second run that neither adds nor updates shows that uploaded messages are recognised.
        assertEquals(0, second.count("onAddedToGoogle") + second.count("onUpdatedInGoogle"));
    }

    @Test
    void aRefusedLoginEndsTheRunWithItsError() throws Exception {
        // A wrong password saved after setUp makes the run end with COMPLETED_WITH_ERROR, the
        // server's AUTHENTICATIONFAILED text reaches onMessage, and nothing is uploaded.
        setUp(false);
        Settings settings = new Settings();
        settings.setImapPassword("wrong");
        settings.save();
        Events events = run();
        assertEquals(IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR, events.status);
        assertTrue(events.message.contains("AUTHENTICATIONFAILED"), events.message);
        assertEquals(0, events.count("onAddedToGoogle"));
    }

    @Test
    void uploaderMakesNoLabelAtTheRootAndKeepsItsSessionCount() throws Exception {
        setUp(false);
        Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button);
        Settings settings = new Settings();
        SyncFilesToGoogle google = new SyncFilesToGoogle(synchronizer, settings, null, "test");
        // The server refuses a name that begins with "~", so the path ends there.
        assertNull(google.getFolder(new AbstractMap.SimpleEntry<Session, Store>(ImapSupport.createSession(), store), "~" + root + "/" + root, false));
        // No folder named by the root was created either.
        assertFalse(store.getFolder(root).exists());

        // A task that ends before it takes a session slot gives none back.
        google.recordError(new Exception("refused"));
        // The bye task runs after an error was recorded; four added sessions must then fill every
        // slot, which would not happen had this run handed back a slot it never took.
        new FilePusher(synchronizer.createByeTask(), google, synchronizer, null, settings, "test").run();
        for (int i = 0; i < 4; i++) google.addSessionsInUse(1);
        assertFalse(google.hasFreeSessionSlot());
    }

    @Test
    void sentMailStaysOutOfGmailWhenSentIsNotSelected() throws Exception {
        setUp(false);
        Settings settings = new Settings();
        settings.setSyncFoldersAll(false);
        settings.setSyncFoldersList(new ArrayList<String>(Arrays.asList("($Inbox)", "Projects\\Alpha")));
        settings.save();
        // Two runs with only the inbox and Projects\Alpha selected: doc 3 reaches Projects/Alpha,
        // while doc 2 under Projects and doc 4 under Sent never appear, and doc 4 is not moved to
        // Trash by the second run.
        sync();
        sync();
        assertNotNull(find(root + "/Projects/Alpha", 3));
        assertNull(find(root + "/Projects", 2));
        assertNull(find(root + "/Sent", 4));
        assertNull(find("[Gmail]/Trash", 4));
    }

    /** A pusher built with no emails index (as for a restore), on a task that carries a date. */
    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void aPushWithoutAnIndexStoresTheMessage(boolean useProxy) throws Exception {
        setUp(useProxy);
        Path eml = Files.write(tmp.resolve("9.eml"), ("Message-ID: " + id(9) + "\r\nSubject: Hi\r\n\r\nHello\r\n").getBytes(StandardCharsets.US_ASCII));
        Settings settings = new Settings();
        Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button);
        SyncFilesToGoogle google = new SyncFilesToGoogle(synchronizer, settings, null, token);
        // The task names the .eml file, the document's UNID and Message-ID, a date, the inbox
        // folder and the file size.
        Synchronizer.SyncTask task = synchronizer.new SyncTask(eml.toString(), "", "A1000000000000000000000000000009", id(9), null, new Date(),
                new String[] { "($Inbox)" }, true, false, Synchronizer.Action.Sync, Files.size(eml));
        Pusher pusher = FilePusher.createPusher(null, synchronizer, google, task, settings, null, true, token, null);
        try {
            // pushFile returning null is taken as success; the finally block closes the session
            // and finishes the sync even if the push throws.
            assertNull(pusher.pushFile(eml.toString()));
        } finally {
            pusher.closeSession();
            google.finishSync(token);
        }
        assertNotNull(find(root, 9));
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void foldersReadMarksAndDeletionsFollowBothSides(boolean useProxy) throws Exception {
        setUp(useProxy);
        sync();
        Document moved = notesDoc(2);
        moved.removeFromFolder("Projects");
        Document movedOver = notesDoc(3);
        movedOver.putInFolder("Projects", false);
        movedOver.removeFromFolder("Projects\\Alpha");
        Document leaving = notesDoc(5);
        leaving.removeFromFolder("($Inbox)");
        notesDoc(1).markRead(OWNER);
        find(root, 6).setFlag(Flags.Flag.SEEN, false);

        // After the first sync, both sides change: doc 2 leaves Projects, doc 3 moves from
        // Projects\Alpha to Projects, doc 5 leaves the inbox, doc 1 is read in Notes and doc 6 is
        // unread in IMAP.
        Events events = sync();

        assertNull(find(root + "/Projects", 2));
        assertNotNull(find(root + "/Projects", 3));
        assertNotNull(find(root, 2));
        // Doc 5 leaving the inbox takes it off the root label into Trash, the one
        // onRemovedFromGoogle of this run.
        assertNull(find(root, 5));
        assertNotNull(find("[Gmail]/Trash", 5));
        // The web service keeps no backup on this side.
        assertEquals(!useProxy, new File(Settings.getBackupDir("Google") + id(5).replaceAll("[<>]", "") + ".eml").isFile());
        assertTrue(find(root, 1).isSet(Flags.Flag.SEEN));
        // The Notes read mark reaches the message under every label, INBOX included.
        assertTrue(find("INBOX", 1).isSet(Flags.Flag.SEEN));
        // The unread flag set in IMAP reaches the Notes read mark.
        assertFalse(notesDoc(6).getRead(OWNER));
        assertEquals(1, events.count("onRemovedFromGoogle"));

        // deleted in Gmail after the move above
        find(root + "/Sent", 4).setFlag(Flags.Flag.DELETED, true);
        // Flagged deleted in Sent and in All Mail, so no label keeps it; the next run moves the
        // Notes document to ($Trash) and writes a DXL backup first.
        find("[Gmail]/All Mail", 4).setFlag(Flags.Flag.DELETED, true);
        events = sync();

        assertTrue(notesDoc(4).getFolderReferences().contains("($Trash)"));
        assertTrue(new File(Settings.getBackupDir("Lotus") + "A1000000000000000000000000000004.dxl").isFile());
        assertEquals(1, events.count("onDeletedFromNotes"));
    }
}
