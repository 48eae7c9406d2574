/*
 * Runs real syncs of the sample Notes mailbox against the IMAP and Contacts services that the test
 * environment provides. It then deletes items on one side and checks that RestoreForm brings them
 * back from the backups. setUp copies the sample data into a temporary folder and replaces a fixed
 * marker in every file with a random token, so each test's Message-IDs and Gmail folder differ
 * from those of other runs. sync runs a Synchronizer on the test thread with a minimal listener.
 * restore passes every backup file of one kind to RestoreForm.restore and waits for its thread.
 */
package Forms;

import static org.junit.jupiter.api.Assertions.*;

import Syncronization.ImapSupport;
import Syncronization.Settings;
import Syncronization.Synchronizer;

import Contacts.ContactConverter;

import Utils.GeneralUtils;
import Utils.LotusHelper;
import Utils.google.oauth.GoogleAuthorizer;

import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.util.common.xml.XmlWriter;

import interfaces.IMainFormListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URL;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.SubjectTerm;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tray's restore forms on backups that a sync wrote (sample mailbox stubs/notes-data, Gmail
 * stand-in stubs/imap started by .ci/run).
 */
class RestoreFormTest {
    @TempDir
    Path tmp;
    /**
     * JUnit creates a new instance for each test method, so every test gets its own token.
     */
    private final String token = GeneralUtils.randomHexId();

    private Settings setUp() throws Exception {
        Path from = Paths.get("stubs/notes-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = tmp.resolve("notes").resolve(from.relativize(p).toString());
                // Directories come out of the walk before their contents and are created first.
                // Each file is read as UTF-8 text, gets the token, and is written back.
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.write(to, new String(Files.readAllBytes(p), StandardCharsets.UTF_8).replace(".standin@", "." + token + "@").getBytes(StandardCharsets.UTF_8));
            }
        }
        System.setProperty("notes.data", tmp.resolve("notes").toString());
        System.setProperty("awesync.dataDir", tmp.resolve("app").toString());
        Settings settings = new Settings();
        settings.setUserAbbr("John Doe/Acme");
        settings.setUserCanon("CN=John Doe/O=Acme");
        settings.setLotusLocalDb(true);
        settings.setLotusFilePath("mail\\jdoe.nsf");
        settings.setImapUser("user@gmail.com");
        settings.setImapPassword("secret");
        // The folder name carries the token, so messages from other runs never fall under it.
        settings.setImapFolder("T" + token);
        settings.setDeleteLotusEmails(true);
        settings.save();
        return settings;
    }

    private void sync() throws Exception {
        // Closing the session first makes the sync open a new one on the notes.data folder chosen
        // in setUp.
        LotusHelper.closeSession(false);
        Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button);
        // A dynamic proxy stands in for the main form. adjustStatus returns its first argument,
        // and every other listener method returns null.
        synchronizer.addListener((IMainFormListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMainFormListener.class },
                (proxy, method, args) -> method.getName().equals("adjustStatus") ? args[0] : null));
        // run is called directly, not through a new thread, so the whole sync has finished when
        // this returns.
        synchronizer.run();
    }

    /** Restores all backups of the kind as the form does and waits for the end. */
    private void restore(Settings settings, RestoreForm.RestoreType type, String dir) throws Exception {
        ArrayList<String> files = new ArrayList<String>();
        // getBackupDir names the folder for one kind of backup; every entry in it is handed to the
        // form.
        for (File file : new File(Settings.getBackupDir(dir)).listFiles()) files.add(file.getPath());
        // restore returns the thread doing the work. It gets up to 30 s, and isAlive then shows
        // whether it finished.
        Thread thread = new RestoreForm(settings, type).restore(files);
        thread.join(30000);
        assertFalse(thread.isAlive());
    }

    private Message find(Folder folder, int doc) throws Exception {
        Message[] found = folder.search(new MessageIDTerm("<OFA100000" + doc + "." + token + "@example.com>"));
        return found.length > 0 ? found[0] : null;
    }

    @Test
    void deletedMailGoesBackToNotesAndToGmail() throws Exception {
        Settings settings = setUp();
        sync();
        Store store = ImapSupport.connectStore(ImapSupport.createSession(), "user@gmail.com", "secret");
        Folder all = store.getFolder("[Gmail]/All Mail");
        all.open(Folder.READ_WRITE);
        // Marks message 4 deleted in All Mail, and close(true) expunges it, so the next sync finds
        // it gone on the Gmail side.
        find(all, 4).setFlag(Flags.Flag.DELETED, true);
        all.close(true);
        Database db = LotusHelper.openDatabase(LotusHelper.openSession("", settings), "", "mail\\jdoe.nsf");
        // Takes document 5 out of the Notes inbox, so the second sync sees a change on each side.
        db.getDocumentByUNID("A1000000000000000000000000000005").removeFromFolder("($Inbox)");
        sync();

        restore(settings, RestoreForm.RestoreType.Lotus, "Lotus");
        db = LotusHelper.openDatabase(LotusHelper.openSession("", settings), "", "mail\\jdoe.nsf");
        String subject = db.getDocumentByUNID("A1000000000000000000000000000004").getItemValueString("Subject");
        int copies = 0;
        DocumentCollection docs = db.getAllDocuments();
        // Walks every document from last to first, counting those whose subject matches the
        // restored message's.
        for (Document doc = docs.getLastDocument(); doc != null; doc = docs.getPrevDocument())
            if (subject.equals(doc.getItemValueString("Subject"))) copies++;
        // the deleted one in ($Trash) and the restored one
        assertEquals(2, copies);

        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        // Before the Google restore, message 5 must be missing from the Gmail inbox.
        assertNull(find(inbox, 5));
        // more backups than the 15 tasks that the queue holds at a time
        File eml = new File(Settings.getBackupDir("Google")).listFiles()[0];
        String text = new String(Files.readAllBytes(eml.toPath()), StandardCharsets.UTF_8);
        // Adds 16 copies named 0.eml to 15.eml, each with a Message-ID of its own; for example, i
        // = 3 yields OFA1000003x.
        for (int i = 0; i < 16; i++)
            Files.write(new File(eml.getParent(), i + ".eml").toPath(), text.replace("OFA1000005.", "OFA100000" + i + "x.").getBytes(StandardCharsets.UTF_8));
        restore(settings, RestoreForm.RestoreType.Google, "Google");
        // The folder is reopened so its message list includes what the restore appended.
        inbox.close(false);
        inbox.open(Folder.READ_ONLY);
        assertNotNull(find(inbox, 5));
        store.close();
    }

    @Test
    void deletedContactGoesBackToGoogle() throws Exception {
        Settings settings = setUp();
        settings.setMailSyncEnabled(false);
        settings.setContactsSyncEnabled(true);
        settings.save();
        // Set before authorize runs, so the Google calls below use this local address.
        System.setProperty("awesync.google.url", "http://127.0.0.1:8480");
        // the stand-in approves at once: "opening" the page follows its redirect
        Field browser = GoogleAuthorizer.class.getDeclaredField("browser");
        browser.setAccessible(true);
        // browser is static, hence the null target. Opening and closing the stream sends the
        // request, and the connection follows the redirect by default.
        browser.set(null, (AuthorizationCodeInstalledApp.Browser) url -> new URL(url).openStream().close());
        GoogleAuthorizer.authorize(settings, false, false, null);
        ContactsService google = ContactConverter.createService(settings);
        URL feedUrl = settings.getContactsUrl("https://www.google.com/m8/feeds/contacts/%s/full");
        ContactEntry entry = new ContactEntry();
        entry.setName(new Name());
        entry.getName().setFullName(new FullName("Erin " + token, null));
        // insert returns the entry as the server stored it, including the edit link that the
        // delete below needs.
        entry = google.insert(feedUrl, entry);
        // the backup as the sync writes it before deleting the contact
        try (Writer w = new OutputStreamWriter(new FileOutputStream(Settings.getBackupDir("Contacts") + token + ".xml"), "UTF-8")) {
            // The Atom XML goes into the Contacts backup folder as token.xml, where restore will
            // list it.
            entry.generateAtom(new XmlWriter(w), google.getExtensionProfile());
        }
        // An etag of "*" matches any version of the entry, so the delete is unconditional.
        google.delete(new URL(entry.getEditLink().getHref()), "*");

        restore(settings, RestoreForm.RestoreType.Cont, "Contacts");
        // hasName skips entries without a name before their full name is read; the contact must be
        // present again after the restore.
        assertTrue(google.query(new ContactQuery(feedUrl), ContactFeed.class).getEntries().stream()
                .anyMatch(e -> e.hasName() && ("Erin " + token).equals(e.getName().getFullName().getValue())));
    }
}
