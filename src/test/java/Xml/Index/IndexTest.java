/*
 * Checks that the mail and contact indexes keep their records across a reopen and recover changes
 * made after the last save from a journal kept at the index path plus ".log". Each test builds an
 * index in a JUnit temporary folder, changes it, and then opens a new instance on the same path to
 * read the data back. The crash tests leave changes unsaved on purpose. They expect the next open
 * to apply the journal, write the result into the index file and delete the journal.
 */
package Xml.Index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexTest {

    /**
     * JUnit gives each test method a fresh directory, so the fixed file names used below never
     * collide between tests.
     */
    @TempDir
    Path dir;

    /**
     * Returns a mutable ArrayList. List equality compares elements in order, so the folder
     * assertions also check that folder order is kept.
     */
    private static ArrayList<String> folders(String... names) {
        return new ArrayList<String>(Arrays.asList(names));
    }

    @Test
    void mailIndexSavesAndReloads() throws Exception {
        String path = dir.resolve("mail_x").toString();
        EmailsIndex index = new EmailsIndex(path);
        // U2 is added first but carries the later date, so the date-order check below cannot pass
        // just by keeping insertion order.
        index.putRecord("U2", new Date(2000), "<b@x>", null, folders("($Inbox)", "Work: 2014"), false);
        index.putRecord("U1", new Date(1000), "<a@x>", null, folders("($Sent)"), false);
        index.save();

        EmailsIndex reloaded = new EmailsIndex(path);
        // The folder name with a colon and a space must come back unchanged from the file.
        assertEquals(folders("($Inbox)", "Work: 2014"), reloaded.findByUnid("U2").getFolders());
        assertEquals("U1", reloaded.findByMessageId("<a@x>").getUid());
        // Date equality compares milliseconds, so the stored date must keep millisecond precision
        // to match Date(1000).
        assertEquals(new Date(1000), reloaded.findByUnid("U1").getLotusDate());
        // oldest first: the read-mark and deletion passes walk it from the end
        assertEquals(Arrays.asList("U1", "U2"), Arrays.asList(
                reloaded.getSortedEntries(EmailsIndex.SortType.ByLotusDate).get(0).getKey(),
                reloaded.getSortedEntries(EmailsIndex.SortType.ByLotusDate).get(1).getKey()));
    }

    @Test
    void journalIsReplayedAfterACrash() throws Exception {
        String path = dir.resolve("mail_y").toString();
        EmailsIndex index = new EmailsIndex(path);
        index.putRecord("U1", new Date(1000), "<a@x>", null, folders("($Inbox)"), false);
        index.putRecord("U2", new Date(2000), "<b@x>", null, folders("($Inbox)"), false);
        index.save();
        // changed after the last save, then the program ends without saving
        index.putRecord("U3", new Date(3000), "<c@x>", null, folders("A/B"), false);
        // Neither change is followed by save(), so the journal file is the only place they can
        // survive.
        index.removeRecord("U1");
        assertTrue(new File(path + ".log").exists());

        // The expected count comes from 2 saved records, plus U3, minus U1, which leaves 2.
        EmailsIndex reopened = new EmailsIndex(path);
        assertFalse(reopened.containsUnid("U1"));
        assertTrue(reopened.containsMessageId("<b@x>"));
        assertEquals(folders("A/B"), reopened.findByUnid("U3").getFolders());
        // the replayed journal is saved into the index file and removed
        assertFalse(new File(path + ".log").exists());
        // A third instance reads only the index file, because the journal is gone by now, so the
        // count proves the replay was saved.
        assertEquals(2, new EmailsIndex(path).getAll().size());
    }

    @Test
    void contactIndexSavesAndReloadsOnClose() throws Exception {
        String path = dir.resolve("contacts_x").toString();
        ContactIndex index = new ContactIndex(path);
        index.addRecord("G1", "N1", "http://self/G1", "Ann Lee", "R1", "Ann Lee/Org");
        index.addRecord("G2", "N2", "http://self/G2", "Bob Day", "R1", "Bob Day/Org");
        // The two modification maps are written directly rather than through a method, and close()
        // is expected to persist them as well.
        index.googleModified.put("G1", new Date(5000));
        index.lotusModified.put("N1", new Date(6000));
        index.removeRecord("G2");
        // close() is used instead of save(), so the test also checks that closing writes the file.
        // G2 was removed before closing and must not reappear.
        index.close();

        ContactIndex reloaded = new ContactIndex(path);
        assertEquals("N1", reloaded.googleToLotus.get("G1"));
        assertEquals("R1", reloaded.googleToReplica.get("G1"));
        assertEquals("G1", reloaded.getGoogleId("N1"));
        assertEquals(new Date(5000), reloaded.googleModified.get("G1"));
        assertEquals(new Date(6000), reloaded.lotusModified.get("N1"));
        assertFalse(reloaded.googleToLotus.containsKey("G2"));
    }

    @Test
    void contactJournalIsReplayedAfterACrash() throws Exception {
        String path = dir.resolve("contacts_y").toString();
        ContactIndex index = new ContactIndex(path);
        index.addRecord("G1", "N1", "http://self/G1", "Ann Lee", "R1", "Ann Lee/Org");
        index.save();
        // journalled after the last save: G2 linked to N2, G1 unlinked
        IndexFileWriter journal = new IndexFileWriter(path + ".log", index);
        journal.append(new IndexRecord("N2", null, "G2", null, null, false));
        IndexRecord removed = new IndexRecord("N1", null, "G1", null, null, false);
        removed.markRemoved(true);
        journal.append(removed);

        // Opening a writer on the existing journal together with a freshly loaded index is
        // expected to apply the records and delete the journal, as the assertions that follow
        // check.
        new IndexFileWriter(path + ".log", new ContactIndex(path));
        ContactIndex reloaded = new ContactIndex(path);
        assertEquals("N2", reloaded.googleToLotus.get("G2"));
        assertFalse(reloaded.googleToLotus.containsKey("G1"));
        assertFalse(new File(path + ".log").exists());
    }
}
