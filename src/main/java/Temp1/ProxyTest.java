/*
 * Standalone check that connects to imap.gmail.com over IMAPS through a SOCKS proxy at
 * localhost:1080, then prints the Inbox message count.
 */
package Temp1;

import Syncronization.Settings;

import Utils.SyncException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

public class ProxyTest {
    public static void main(String args[]) throws IOException, MessagingException, GeneralSecurityException, SyncException, ParseException {
    	// Set before Settings is constructed, so the property is already present while the
    	// Settings constructor runs.
    	System.setProperty("Application.SysInfo", "htymrfrfznj");
        Settings settings = new Settings();
        // These are the JVM-wide system properties, so every later reader in the process sees the
        // settings below.
        Properties props = System.getProperties();
        props.setProperty("mail.imaps.socks.host", "localhost");
        props.setProperty("mail.imaps.socks.port", "1080");
        // Timeouts are in milliseconds: 15000 is 15 seconds for connecting, for reads, and for
        // pooled connections.
        props.setProperty("mail.imaps.connectiontimeout", "15000");
        props.setProperty("mail.imaps.timeout", "15000");
        props.setProperty("mail.imaps.connectionpooltimeout", "15000");

        props.setProperty("mail.store.protocol", "imaps");
        props.setProperty("mail.imap.port", "993");
        props.setProperty("mail.imap.socketFactory.port", "993");

        // getDefaultInstance returns a session shared across the JVM. Because connect below is
        // given a user and password, those are used for the login.
        Session session = Session.getDefaultInstance(props, new FixedCredentialAuthenticator());
        session.setDebug(true);
        Store ims = session.getStore("imaps");
        // The login account comes from Settings, not from the authenticator's fixed values.
        ims.connect("imap.gmail.com", settings.getImapUser(), settings.getImapPassword());
        try {
            Folder f1 = ims.getFolder("Inbox");
            // Read-only, so counting messages changes no flags on the server.
            f1.open(Folder.READ_ONLY);
            System.out.println(f1.getMessageCount());
        } finally {
            // Closing the store also closes its open folder.
            ims.close();
        }
    }
}
