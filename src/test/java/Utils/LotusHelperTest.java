/*
 * Exercises LotusHelper against a copy of the sample Notes data made fresh before each test, with
 * settings pointing at a local mail database. Tests open a session and database through
 * LotusHelper, read items, dates, folders and read marks, and write changes that must hold after
 * the session is closed and reopened. One test exports a document to DXL in a second JVM running
 * this class's main, deletes it, and imports it back. The session is closed after each test, so
 * the next one starts on its own copy.
 */
package Utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Syncronization.Settings;

/** The Notes mail database as Synchronizer opens it, on a copy of the sample data in stubs/notes-data. */
class LotusHelperTest {
    /**
     * UNIDs of sample documents: an unread inbox message, a read one also filed in Projects, a
     * sent one without DeliveredDate, and one the tests delete.
     */
    private static final String INBOX_UNREAD = "A1000000000000000000000000000001", INBOX_READ = "A1000000000000000000000000000002",
            SENT = "A1000000000000000000000000000004", LUNCH = "A1000000000000000000000000000005";

    @TempDir
    Path tmp;
    private Settings settings;

    @BeforeEach
    void copySampleData() throws Exception {
        Path from = Paths.get("stubs/notes-data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, and Files.copy of a directory
            // creates it empty, so each file's parent exists when the file is copied.
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, tmp.resolve("notes").resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Set before Settings and the Notes session are created, since both read these paths.
        System.setProperty("notes.data", tmp.resolve("notes").toString());
        System.setProperty("awesync.dataDir", tmp.resolve("app").toString());
        settings = new Settings();
        settings.setUserAbbr("John Doe/Acme");
        settings.setUserCanon("CN=John Doe/O=Acme");
        settings.setLotusLocalDb(true);
        settings.setLotusFilePath("mail\\jdoe.nsf");
    }

    @AfterEach
    void close() {
        LotusHelper.closeSession(false);
    }

    private Database open() throws Exception {
        Session session = LotusHelper.openSession(settings.getLotusPassword(), settings);
        return LotusHelper.openDatabase(session, "", settings.getLotusFilePath());
    }

    private Database reopen() throws Exception {
        // Closing first forces a new session, so what follows must come from what was saved.
        LotusHelper.closeSession(false);
        return open();
    }

    @Test
    void readsDocumentsItemsFoldersAndReadMarks() throws Exception {
        Database db = open();
        Document inbox = LotusHelper.getDocumentByUnid(db, INBOX_UNREAD, false);
        assertEquals(List.of("Quarterly numbers"), LotusHelper.getItemStringList(inbox, "Subject"));
        // For a delivered message the document date is its first DeliveredDate value.
        assertEquals(LotusHelper.getDateItemValues(inbox, "DeliveredDate")[0], LotusHelper.getDocumentDate(inbox));
        assertFalse(inbox.getRead("CN=John Doe/O=Acme"));
        assertEquals(List.of("($Inbox)"), inbox.getFolderReferences());

        Document read = LotusHelper.getDocumentByUnid(db, INBOX_READ, false);
        assertTrue(read.getRead("CN=John Doe/O=Acme"));
        assertEquals(List.of("($Inbox)", "Projects"), read.getFolderReferences());
        assertEquals("CN=John Doe/O=Acme, CN=Carla Diaz/O=Acme", LotusHelper.getItemStringJoined(read, "SendTo"));

        Document sent = LotusHelper.getDocumentByUnid(db, SENT, false);
        assertNull(LotusHelper.getDateItemValues(sent, "DeliveredDate"));
        // Without DeliveredDate, the document date falls back to the first PostedDate value.
        assertEquals(LotusHelper.getDateItemValues(sent, "PostedDate")[0], LotusHelper.getDocumentDate(sent));

        // An unknown UNID gives null, not an exception.
        assertNull(LotusHelper.getDocumentByUnid(db, "0123456789ABCDEF0123456789ABCDEF", false));
        assertTrue(LotusHelper.isReadMarksSupported(0));
        assertEquals("mail\\jdoe.nsf", LotusHelper.createMailInfo(LotusHelper.openSession("", settings)).getMailFile());
    }

    @Test
    void changesAreThereWhenTheDatabaseIsOpenedAgain() throws Exception {
        Database db = open();
        Document doc = LotusHelper.getDocumentByUnid(db, INBOX_UNREAD, false);
        doc.markRead("CN=John Doe/O=Acme");
        doc.removeFromFolder("($Inbox)");
        doc.putInFolder("Projects\\Alpha", false);
        doc.replaceItemValue("ExcludeFromView", new Vector<String>(Arrays.asList("A", "D", "T", "S")));
        // The save and the removal below must both still hold after the reopen.
        doc.save(true, false);
        LotusHelper.getDocumentByUnid(db, LUNCH, false).remove(true);

        db = reopen();
        doc = LotusHelper.getDocumentByUnid(db, INBOX_UNREAD, false);
        assertTrue(doc.getRead("CN=John Doe/O=Acme"));
        assertEquals(List.of("Projects\\Alpha"), doc.getFolderReferences());
        assertEquals(List.of("A", "D", "T", "S"), LotusHelper.getItemStringList(doc, "ExcludeFromView"));
        assertEquals(List.of("Quarterly numbers"), LotusHelper.getItemStringList(doc, "Subject"));
        // After the reopen the removed document no longer counts as valid.
        assertFalse(LotusHelper.isDocumentValid(LotusHelper.getDocumentByUnid(db, LUNCH, false)));
    }

    /** Writes the backup of a document as a deletion does, in a JVM of its own: args are the UNID. */
    public static void main(String[] args) throws Exception {
        // The child JVM gets notes.data and awesync.dataDir from the parent's command line, so it
        // works on the same copied data.
        Session session = NotesFactory.createSessionWithFullAccess(null);
        LotusHelper.exportDocumentToFile(session, session.getDatabase("", "mail\\jdoe.nsf").getDocumentByUNID(args[0]));
    }

    @Test
    void aBackupWrittenUnderAnotherCharsetIsRestoredInTheOpenSession() throws Exception {
        Session session = LotusHelper.openSession(settings.getLotusPassword(), settings);
        Database db = LotusHelper.openDatabase(session, "", settings.getLotusFilePath());
        Document doc = LotusHelper.getDocumentByUnid(db, LUNCH, false);
        doc.replaceItemValue("Subject", "Grüße aus Köln");
        doc.save(true, false);
        // The child JVM runs with ISO-8859-1 as its default encoding, and the umlauts in the
        // subject check that the import reads the file back unchanged whatever encoding wrote it.
        Process export = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1",
                "-Dnotes.data=" + System.getProperty("notes.data"), "-Dawesync.dataDir=" + System.getProperty("awesync.dataDir"),
                "-cp", System.getProperty("java.class.path"), getClass().getName(), LUNCH).inheritIO().start();
        // Exit code 0 means the export finished; the backup lands in the Lotus backup directory as
        // UNID plus .dxl.
        assertEquals(0, export.waitFor());
        // Removing the document means the subject checked afterwards can only come from the
        // import.
        doc.remove(true);

        // as the restore form does
        LotusHelper.importDxlFile(Settings.getBackupDir("Lotus") + LUNCH + ".dxl", settings);
        assertEquals("Grüße aus Köln", LotusHelper.getDocumentByUnid(db, LUNCH, false).getItemValueString("Subject"));
        // The import must keep using the session that is already open rather than replace it.
        assertSame(session, LotusHelper.openSession(settings.getLotusPassword(), settings));
    }
}
