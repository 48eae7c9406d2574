/*
 * Connects to imap.gmail.com, opens the folder "Lotus" read-only, and searches it for unread
 * messages whose Message-ID matches any entry in a fixed list. It prints how many messages were
 * found and requests two headers of the first match.
 */
package Temp1;

import Syncronization.Settings;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.OrTerm;

public class Test1 {
    public static void main(String args[]) throws Exception {
        Settings settings = new Settings();
        Properties props = System.getProperties();
        props.put("mail.smtp.host", "imap.gmail.com");

        // getInstance creates a new session each call, with no authenticator, so credentials come
        // only from the connect calls.
        Session session = Session.getInstance(props, null);
        session.setDebug(true);

        Store store = session.getStore("imap");

        store.connect("imap.gmail.com", "testuser", "password");
        // Retries with the Settings user and an empty password only when the first connect left
        // the store disconnected.
        if (!store.isConnected()) {
            store.connect("imap.gmail.com", settings.getImapUser(), "");
        }

        // Lotus
        Folder f1 = store.getFolder("Lotus");
        // Opening a folder that is already open throws IllegalStateException, hence the guard.
        if (!f1.isOpen()) {
            f1.open(Folder.READ_ONLY);
        }

        String[] ids = {
                "<201212070729.qB77T7YV028849@worker-extended-1>"
                ,"<4BCE733C4AF5E06ECA32D89CD347E0F5E0CC@lanxing1992.com>"
                ,"<1354833443.414225@stardealmail.com>"
                ,"<2099797987.43821043.1354820571045.JavaMail.app@ela4-app3504.prod>"
                ,"<045d01cdd3a874a8fa105dfaee30@com>"
                ,"<1453610660.1050951354790117395.JavaMail.rrstream@npaxa150>"
                ,"<1813539864.1050971354790117510.JavaMail.rrstream@npaxa150>"
                ,"<OF8A09795A.860F151D-ON472579BA.001718C8-47257ACC.0037259B@LocalDomain>"};
        // One MessageIDTerm per listed id; the eight terms are combined below.
        MessageIDTerm[] mis = new MessageIDTerm[ids.length];
        for (int i = 0; i<ids.length; i++) {
            mis[i] = new MessageIDTerm(ids[i]);
        }
        // OrTerm matches a message if any one of the id terms matches.
        OrTerm mit = new OrTerm(mis);

        // A SEEN flag with the value false matches messages that lack the Seen flag, that is,
        // unread ones.
        FlagTerm newMessageFilter = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
        // A message must match both an id and the unread filter to be returned.
        Message[] ms = f1.search(new AndTerm(mit, newMessageFilter));
        System.out.println("Found: " + ms.length);

        // Guards the index below; the search returns an empty array when nothing matches.
        if (ms.length > 0) {
            // Asks for the first match's Message-ID and Subject headers; with debug on, the
            // session traces this exchange.
            ms[0].getMatchingHeaders(new String[]{"Message-ID", "Subject"});
        }
        System.out.println(" ");
    }
}
