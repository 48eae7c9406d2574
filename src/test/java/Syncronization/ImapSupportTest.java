/*
 * Exercises ImapSupport's session, folder and retry helpers against a local IMAP server that uses
 * Gmail-style special folders. The test connects, resolves All Mail and Trash, creates a label
 * folder, appends a fresh message to it, then searches, flags and expunges it through the retry
 * helpers, which take the session and store paired in one map entry. A last search shows the
 * message, removed from the label, still present and unread in All Mail. The store is closed in
 * finally, so a failed assertion does not leave the connection open.
 */
package Syncronization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.mail.imap.IMAPFolder;

import java.util.AbstractMap;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.OrTerm;

import org.junit.jupiter.api.Test;

/** Against the Gmail stand-in (stubs/imap) that .ci/run starts on 127.0.0.1:3993 (see pom.xml). */
class ImapSupportTest {

	@Test
	void labelledMessageStaysInAllMail() throws Exception {
		Session session = ImapSupport.createSession();
		Store store = ImapSupport.connectStore(session, "user@gmail.com", "secret");
		try {
			Map.Entry<Session, Store> conn = new AbstractMap.SimpleEntry<>(session, store);
			IMAPFolder allMail = ImapSupport.getAllMailFolder(store, null);
			assertEquals("[Gmail]/All Mail", allMail.getFullName());
			assertEquals("[Gmail]/Trash", ImapSupport.getTrashFolder(store, null).getFullName());
			IMAPFolder label = ImapSupport.ensureFolder(store, (IMAPFolder) store.getFolder("Label"), null);

			MimeMessage msg = new MimeMessage(session);
			msg.setText("body");
			msg.saveChanges();
			String id = msg.getMessageID();
			ImapSupport.appendMessageWithRetry(conn, label, msg, null);
			// The folder must be open before the retry helpers search or flag in it.
			label.open(Folder.READ_WRITE);
			Message[] found = ImapSupport.searchWithRetry(conn, label, new MessageIDTerm(id), null);
			assertEquals(1, found.length);
			ImapSupport.setFlagWithRetry(conn, label, (MimeMessage) found[0], Flags.Flag.DELETED, true, null);
			ImapSupport.expungeWithRetry(conn, label, found, null);
			assertEquals(0, ImapSupport.searchWithRetry(conn, label, new MessageIDTerm(id), null).length);

			allMail.open(Folder.READ_WRITE);
			// The unrelated Message-ID in the OrTerm shows the search matches on either term, and
			// combined with the unseen flag it still finds exactly one message.
			OrTerm ids = new OrTerm(new MessageIDTerm("<other@example.com>"), new MessageIDTerm(id));
			assertEquals(1, ImapSupport.searchWithRetry(conn, allMail, new AndTerm(ids, new FlagTerm(new Flags(Flags.Flag.SEEN), false)), null).length);
		} finally {
			ImapSupport.closeStore(store);
		}
	}
}
