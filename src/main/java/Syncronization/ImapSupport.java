/*
 * Static helpers that open an IMAP session and store, find or create folders, and wrap single IMAP
 * operations (search, flag change, expunge, header read, copy, append) in retry loops. Each retry
 * loop catches the failure, then calls reopenFolder or reconnectStore before the next attempt, and
 * rethrows the last exception once its attempts run out. reconnectStore waits between connect
 * attempts through sleepUnlessCancelled, which polls the SyncFilesToGoogle object so that a stop
 * request cuts the wait short. createSession and connectStore both read the awesync.imap.host and
 * awesync.imap.port properties with the same defaults, so they connect to the same server.
 */
package Syncronization;

import Utils.GeneralUtils;
import Utils.SyncException;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.ListInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.StoreClosedException;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

import org.apache.log4j.Logger;

// Static IMAP helpers. The server is Gmail unless the system properties awesync.imap.host,
// awesync.imap.port and awesync.imap.trustAll (trust its certificate) point elsewhere.

public final class ImapSupport {

	private static Logger logger = Logger.getLogger("mainlogger");

	/** The user cancelled, e.g. the proxy credentials prompt. */
	public static class CancelledException extends Exception {
	}

	/** The check or run was aborted. */
	public static class AbortedException extends Exception {
		public AbortedException(String message) {
			super(message);
		}
	}

	/** An abort with a message to show the user. */
	public static class ReportedException extends AbortedException {
		public final String userMessage;

		public ReportedException(String userMessage) {
			super(userMessage);
			this.userMessage = userMessage;
		}
	}

    /**
     * Walks the folder tree depth first, appending one "display|fullName" line for each folder
     * that can hold both folders and messages. For example, "Work/2020" adds "Work /
     * 2020|Work/2020". Children are visited even when their parent is left out of the result, so
     * folders under INBOX still appear. Only a folder named exactly INBOX or [Gmail], or one
     * starting with "[Gmail]/", is excluded.
     */
    public static void collectFolderPaths(Folder folder, ArrayList<String> result) throws MessagingException {
		// se non puo` avere figli di sicuro ci fermiamo qui senza nemmeno fare una chiamata al server
		if (folder instanceof IMAPFolder) {
			IMAPFolder f = (IMAPFolder) folder;
			for (String attr : f.getAttributes()) {
				if (attr.equalsIgnoreCase("\\HasNoChildren")) {
					return;
				}
			}
		}

		// ora cerco eventuali figli
		for (Folder f : folder.list()) {
			// exclude the "INBOX" and "[Gmail]" folders and everything under "[Gmail]/"
			if (f.getType() == (Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES) && !f.getFullName().equals("INBOX") && !f.getFullName().equals("[Gmail]") && !f.getFullName().startsWith("[Gmail]/")) {
				String pathDisplay = formatFolderPath(f.getFullName());
				// display path and full name, separated by "|"
				result.add(pathDisplay + "|" + f.getFullName());
			}
			// see if f has any children and add them if needed
			collectFolderPaths(f, result);
		}
	}

	/**
	 * Splits the path on "/" and rejoins the segments with " / ", so "A/B" becomes "A / B". If
	 * nothing at all is appended to the builder, the input is returned unchanged.
	 */
	public static String formatFolderPath(String pathFull) throws MessagingException {
		String delim = "/";

		// Surround each / with spaces
		String[] segments = pathFull.split(delim);
		StringBuilder path = new StringBuilder();

		for (String seg : segments) {
			if (path.length() > 0) {
				path.append(" " + delim + " ");
			}
			path.append(seg);
		}

		if (path.length() > 0) {
			return path.toString();
		} else {
			return pathFull;
		}
	}

	/**
	 * Writes into the live JVM-wide system properties object, so these settings, including any
	 * ssl.trust wildcard, stay visible to every later session until clearSslTrust removes that
	 * entry. The 30 s values cover connecting, socket reads and waits for a pooled connection.
	 */
	public static Session createSession() {
		/** Get a Properties object */
		Properties props = System.getProperties();

		/** Set the server properties */
		String host = System.getProperty("awesync.imap.host", "imap.gmail.com");
		String port = System.getProperty("awesync.imap.port", "993");
		props.setProperty("mail.smtp.host", host); //host IMAP
		props.setProperty("imap.server.enabled", "true");
		props.setProperty("imap.server.host", host); //host IMAP
		props.setProperty("imap.server.port", port); //host IMAP
        props.setProperty("mail.store.protocol", "imaps");
		props.setProperty("mail.imap.port", port);
		// Boolean.getBoolean is true only when the property text equals "true", ignoring case.
		if (Boolean.getBoolean("awesync.imap.trustAll")) {
			props.setProperty("mail.imaps.ssl.trust", "*");
		}
		props.setProperty("java.net.preferIPv4Stack", "true");

		props.setProperty("mail.imaps.connectiontimeout", "30000");
		props.setProperty("mail.imaps.timeout", "30000");
		props.setProperty("mail.imaps.connectionpooltimeout", "30000");

		/** Get a session object without an authenticator */
		Session session = Session.getInstance(props, null);

		return session;
	}

	/**
	 * Removes the trust wildcard that createSession may have put into the shared system
	 * properties.
	 */
	public static void clearSslTrust() {
		// Server certificates are checked by the platform's default trust store
		logger.debug("Clearing system property mail.imaps.ssl.trust");
		Properties props = System.getProperties();
		props.remove("mail.imaps.ssl.trust");
	}

	/**
	 * Host and port are read again with the same defaults as createSession. Integer.getInteger
	 * falls back to 993 when the port property is missing or is not a number.
	 */
	public static Store connectStore(Session session, String username, String password) throws MessagingException {
		logger.debug("Creating new Session Story.");
		Store store = session.getStore("imaps");
		store.connect(System.getProperty("awesync.imap.host", "imap.gmail.com"), Integer.getInteger("awesync.imap.port", 993), username, password);
		return store;
	}

	/**
	 * Ensures the specified folder exists on the server.
	 *
	 * @param imapStore   The IMAP store.
	 * @param gmailFolder The folder to create.
	 * @return The folder that was created -- retrieved from the store -- or
	 * null if one could not be created, or the filtered gmailFolder
	 * could not be retrieved from the store.
	 */
	public static IMAPFolder ensureFolder(Store imapStore, IMAPFolder gmailFolder, SyncFilesToGoogle ftg) throws Exception {
		// The loop runs at most six passes, because the counter is incremented before it is tested
		// against 5. Each pass checks that the folder exists, else creates it, else scans the
		// server's full folder list for a case-insensitive name match. The first pass that
		// completes without an exception breaks out of the loop. A closed store only triggers a
		// reconnect, while other messaging errors are kept and rethrown if every pass fails. If
		// all failures were store closures, null is returned after a warning.
		int nErrCnt = 0;
		IMAPFolder imapFolder = null;
		MessagingException lastMsgExc = null;
		do {
			lastMsgExc = null;
			try {
				if (checkFolderExists(imapStore, gmailFolder, ftg)) {
					imapFolder = gmailFolder;
				} else {
					if (createFolderWithRetry(imapStore, gmailFolder, Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES, ftg)) { // if created return the same folder
						imapFolder = gmailFolder;
					} else {
						// Loop over the folders and look for a case-insensitive match.
						for (String folderName : listFolderNames(gmailFolder)) {
							if (folderName.equalsIgnoreCase(gmailFolder.getFullName())) {
								imapFolder = getFolderByName(gmailFolder.getStore(), folderName, ftg);
							}
						}
					}
				}
				break;
			} catch (StoreClosedException sce) {
				logger.warn("Can't create folder: " + gmailFolder.getFullName() + ". Error: " + GeneralUtils.getErrorMessage(sce) + ". Reopening session.", sce);
				reconnectStore(imapStore, ftg);
			} catch (MessagingException sce) {
				lastMsgExc = sce;
				logger.error("Can't create folder (attempt: " + (nErrCnt + 1) + "): " + gmailFolder.getFullName() + ". Error: " + GeneralUtils.getErrorMessage(sce));
				reconnectStore(imapStore, ftg);
			}
		} while (++nErrCnt <= 5);
		if (imapFolder == null) {
			if (nErrCnt > 5 && lastMsgExc != null) {
				throw lastMsgExc;
			}
			logger.warn("Can't create folder: " + gmailFolder.getFullName());
		}
		return imapFolder;
	}

	/**
	 * Makes up to five attempts, reopening the folder after each failure. The saved exception is
	 * cleared on success, so an error is rethrown only when all five attempts fail.
	 */
	private static boolean checkFolderExists(Store imapStore, IMAPFolder gmailFolder, SyncFilesToGoogle ftg) throws MessagingException {
		boolean bExist = false;
		MessagingException lastMsgExc = null;
		int nErrCnt = 0;
		do {
			try {
				bExist = gmailFolder.exists();
				lastMsgExc = null;
				break;
			} catch (MessagingException mex) {
				lastMsgExc = mex;
				reopenFolder(imapStore, gmailFolder, Folder.READ_WRITE, ftg);
			}
		} while (++nErrCnt < 5);
		if (lastMsgExc != null) {
			throw lastMsgExc;
		}
		return bExist;
	}

	/**
	 * Follows the same five-attempt pattern as checkFolderExists. The result is the boolean that
	 * create returns, and false sends ensureFolder on to its name scan.
	 */
	private static boolean createFolderWithRetry(Store imapStore, IMAPFolder gmailFolder, int nFolderType, SyncFilesToGoogle ftg) throws MessagingException {
		boolean bExist = false;
		MessagingException lastMsgExc = null;
		int nErrCnt = 0;
		do {
			try {
				bExist = gmailFolder.create(nFolderType);
				lastMsgExc = null;
				break;
			} catch (MessagingException mex) {
				lastMsgExc = mex;
				reopenFolder(imapStore, gmailFolder, Folder.READ_WRITE, ftg);
			}
		} while (++nErrCnt < 5);
		if (lastMsgExc != null) {
			throw lastMsgExc;
		}
		return bExist;
	}

	/**
	 * A null store or a blank name fails at once with SyncException. Only IllegalStateException is
	 * retried, each time after a reconnect; once five reconnects have been made, the next failure
	 * is rethrown, and any other exception is rethrown immediately.
	 */
	public static IMAPFolder getFolderByName(Store imapStore, String folderName, SyncFilesToGoogle ftg) throws Exception {
		if (imapStore == null)
			throw new SyncException("IMAP Store is null");
		if (folderName == null || folderName.trim().length() <= 0)
			throw new SyncException("Folder name is not defined");

		int nErrCnt = 0;
		while (true) {
			try {
				IMAPFolder f = (IMAPFolder) imapStore.getFolder(folderName);
				return f;
			} catch (Exception e) {
				if (++nErrCnt <= 5 && e instanceof IllegalStateException) {
					reconnectStore(imapStore, ftg); // if not connected
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Connects to the specified store. If the store is already connected,
	 * returns immediately. Otherwise, attempts to reconnect up to 10 times,
	 * waiting longer after each failed attempt.
	 *
	 * @param store The store.
	 * @throws MessagingException An error occurred.
	 */
	public static void reconnectStore(Store store, SyncFilesToGoogle ftg) throws MessagingException {
		// The waits grow linearly: 5 s, 10 s, and so on up to 50 s, so ten failed attempts wait
		// 275 s in total. The boolean from sleepUnlessCancelled is not checked, so after a stop
		// request the remaining attempts start without a pause. If the sleep is interrupted, the
		// last connection error is thrown. After an ignored "already connected" state error, an
		// error kept from an earlier attempt is still thrown.
		MessagingException lastExc = null;
		try {
			int nErrCnt = 0;
			while (nErrCnt < 10) { // 10 attempt loop
				try {
					// Already connected, we are set.
					if (store.isConnected()) {
						return;
					}
					/* Close store if it was connected before. */
					closeStore(store);
					store.connect();

					// Did connect succeed?
					if (store.isConnected()) {
						return;
					}

					// connect returned without an exception, but the store is still not connected.
					// Recording an error here ensures that a run which never connects still ends
					// by throwing.
					lastExc = new AuthenticationFailedException("Too many simultaneous connections.");
				} catch (MessagingException me) {
					lastExc = me;
				}
				// Sleep and try again
				try {
					sleepUnlessCancelled(5 * 1000 * (nErrCnt + 1), ftg); // scale
					++nErrCnt;
				} catch (InterruptedException e) {
					throw lastExc;
				}
			}
		} catch (IllegalStateException is) {
			if (!GeneralUtils.getErrorMessage(is).contains("already connected")) { // ignore if already connected
				throw is;
			}
		}
		if (lastExc != null) { // at least throw the last one
			throw lastExc;
		}
	}

	/**
	 * Logs and swallows any Throwable, so a failed close never stops the connect that follows it
	 * in reconnectStore.
	 */
	public static void closeStore(Store store) {
		try {
			if (store.isConnected())
				store.close();
		} catch (Throwable th) {
			logger.warn("Error in closeStore: " + GeneralUtils.getErrorMessage(th), th);
		}
	}

	// the folder is always opened in READ_WRITE mode
	public static void reopenFolder(Store imapStore, IMAPFolder gmailFolder, int mode, SyncFilesToGoogle ftg) throws MessagingException {
		// Each failed open reconnects the store before the next of up to five tries. A missing
		// folder is not retried; the server's folder list is logged and the exception is rethrown.
		int nErrCnt = 0;
		do {
			try {
				if (gmailFolder.isOpen()) {
					return;
				}
				// mode is not used. After five failed attempts this returns without
				// throwing, so callers see the failure on their next operation.
				gmailFolder.open(Folder.READ_WRITE);
			} catch (FolderNotFoundException fnf) {
				logKnownFolders(gmailFolder);
				throw fnf;
			} catch (MessagingException mex) {
				reconnectStore(imapStore, ftg);
			}
		} while (++nErrCnt < 5);
	}

	/**
	 * Names starting with "[" are left out of the log. A listing failure is only logged, so the
	 * caller's FolderNotFoundException is the one that propagates.
	 */
	private static void logKnownFolders(IMAPFolder gmailFolder) {
		try {
			ArrayList<String> folders = listFolderNames(gmailFolder);
			StringBuilder msg = new StringBuilder();
			for (String f : folders) {
				if (!f.startsWith("[")) {
					if (msg.length() > 0) {
						msg.append(", ");
					}
					msg.append(f);
				}
			}
			logger.debug("All found custom folders: " + msg.toString());
		} catch (MessagingException mex) {
			logger.debug("Error in logKnownFolders: " + mex.getMessage());
		}
	}

	/**
	 * Sends a raw LIST "" "*" over the folder's protocol connection. This returns every folder
	 * name on the server at any depth, not only this folder's children.
	 */
	private static ArrayList<String> listFolderNames(IMAPFolder gmailFolder) throws MessagingException {
		ArrayList<String> folderNames = new ArrayList<String>();
		ListInfo[] list = (ListInfo[]) gmailFolder.doCommand(new IMAPFolder.ProtocolCommand() {
			public Object doCommand(IMAPProtocol p) throws ProtocolException {
				return p.list("", "*");
			}
		});
		for (ListInfo li : list) {
			folderNames.add(li.name);
		}
		return folderNames;
	}

	/**
	 * Finds the folder by its \All attribute rather than by its name. On failure, the whole tree
	 * with its attributes is logged before the exception is thrown.
	 */
	public static IMAPFolder getAllMailFolder(Store imapStore, SyncFilesToGoogle ftg) throws MessagingException {
		// Get the All Mail directory for later
		IMAPFolder allMailFolder = findFolderByAttribute(imapStore, getDefaultFolderWithRetry(imapStore, ftg), "\\All", ftg);
		if (allMailFolder == null) {
			logger.debug("Found folders: " + GeneralUtils.joinIterable(listAllFolderNames(getDefaultFolderWithRetry(imapStore, ftg)), ", "));
			throw new MessagingException("Can't find \"All Mail\" folder");
		}
		return allMailFolder;
	}

	/**
	 * Makes five tries, reconnecting the store after each failure, and throws the last error once
	 * all five fail.
	 */
	public static IMAPFolder getDefaultFolderWithRetry(Store imapStore, SyncFilesToGoogle ftg) throws MessagingException {
		MessagingException lastExc = null;
		int nMaxTry = 5;
		int loopCnt = 0;
		do {
			try {
				return (IMAPFolder) imapStore.getDefaultFolder();
			} catch (MessagingException mex) {
				lastExc = mex;
				reconnectStore(imapStore, ftg);
			}
		} while (++loopCnt < nMaxTry);
		throw lastExc;
	}

	public static IMAPFolder getTrashFolder(Store imapStore, SyncFilesToGoogle ftg) throws MessagingException {
		// Get the Trash directory
		IMAPFolder trashFolder = findFolderByAttribute(imapStore, getDefaultFolderWithRetry(imapStore, ftg), "\\Trash", ftg);
		if (trashFolder == null) {
			logger.debug("Found folders: " + GeneralUtils.joinIterable(listAllFolderNames(getDefaultFolderWithRetry(imapStore, ftg)), ", "));
			throw new MessagingException("Can't find \"Trash\" folder");
		}
		return trashFolder;
	}

	/**
	 * Each entry reads "fullName (attr1, attr2)", collected depth first. In this class it feeds
	 * only the debug log of getAllMailFolder and getTrashFolder.
	 */
	private static ArrayList<String> listAllFolderNames(Folder parentFolder) throws MessagingException {
		ArrayList<String> folderNames = new ArrayList<String>();
		for (Folder f : parentFolder.list()) {
			if (f instanceof IMAPFolder) {
				IMAPFolder ff = (IMAPFolder) f;
				folderNames.add(ff.getFullName() + " (" + GeneralUtils.joinArray(ff.getAttributes(), ", ") + ")");
				folderNames.addAll(listAllFolderNames(ff));
			}
		}
		return folderNames;
	}

	/**
	 * Searches depth first: a folder's own attributes are checked before the search descends into
	 * it, and the first match in listing order wins. null means no folder anywhere below parent
	 * carries the attribute.
	 */
	private static IMAPFolder findFolderByAttribute(Store imapStore, IMAPFolder parent, String attribute, SyncFilesToGoogle ftg) throws MessagingException {
		for (Folder f : listFoldersWithRetry(imapStore, parent, ftg)) {
			if (f instanceof IMAPFolder) {
				IMAPFolder ff = (IMAPFolder) f;
				for (String attr : ff.getAttributes()) {
					if (attr.equalsIgnoreCase(attribute)) {
						return ff; // Here's your folder!
					}
				}
				IMAPFolder found = findFolderByAttribute(imapStore, ff, attribute, ftg);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Folder[] listFoldersWithRetry(Store imapStore, IMAPFolder parent, SyncFilesToGoogle ftg) throws MessagingException {
		MessagingException lastExc = null;
		int nMaxTry = 5;
		int loopCnt = 0;
		do {
			try {
				return parent.list();
			} catch (MessagingException mex) {
				lastExc = mex;
				reopenFolder(imapStore, parent, Folder.READ_WRITE, ftg);
			}
		} while (++loopCnt < nMaxTry);
		throw lastExc;
	}

    /**
     * Retries both IllegalStateException and MessagingException, reopening the folder with the
     * entry's Store after each, for five attempts in all. The last error is then thrown.
     */
    public static Message[] searchWithRetry(Map.Entry<Session, Store> imapStore, IMAPFolder sourceFolder, SearchTerm st, SyncFilesToGoogle ftg) throws Exception {
		Exception lastExc = null;
        int retries = 0;
        while (retries < 5) {
            try {
                return sourceFolder.search(st);
            } catch (IllegalStateException e) {
                lastExc = e;
                reopenFolder(imapStore.getValue(), sourceFolder, Folder.READ_WRITE, ftg);
            } catch (MessagingException e) {
                lastExc = e;
                reopenFolder(imapStore.getValue(), sourceFolder, Folder.READ_WRITE, ftg);
            }
            retries++;
        }
        throw lastExc;
    }
    /**
     * Uses the same five-attempt, reopen-on-failure pattern as searchWithRetry, but catches only
     * MessagingException.
     */
    public static void setFlagWithRetry(Map.Entry<Session, Store> imapStore, IMAPFolder folder, MimeMessage message, Flags.Flag flag, boolean value, SyncFilesToGoogle ftg) throws MessagingException {
		MessagingException lastExc = null;
        int retries = 0;
        while (retries < 5) {
			try {
				message.setFlag(flag, value);
				return;
			} catch (MessagingException mex) {
				lastExc = mex;
                reopenFolder(imapStore.getValue(), folder, Folder.READ_WRITE, ftg);
			}
            retries++;
        }
		throw lastExc;
    }

    /**
     * Expunges only the given messages, retrying five times with a folder reopen between attempts.
     */
    public static void expungeWithRetry(Map.Entry<Session, Store> imapStore, IMAPFolder folder, Message[] messages, SyncFilesToGoogle ftg) throws MessagingException {
		MessagingException lastExc = null;
        int retries = 0;
        while (retries < 5) {
			try {
				folder.expunge(messages);
				return;
			} catch (MessagingException mex) {
				lastExc = mex;
                reopenFolder(imapStore.getValue(), folder, Folder.READ_WRITE, ftg);
			}
            retries++;
        }
		throw lastExc;
    }

	/**
	 * When there is no folder to reopen, each failure falls back to reconnecting the whole store.
	 */
	public static String[] getHeaderWithRetry(Store imapStore, IMAPFolder imapFolder, Message msg, String msgIdItemName, SyncFilesToGoogle ftg) throws MessagingException {
		MessagingException lastExc = null;
		int nMaxTry = 5;
		int loopCnt = 0;
		do {
			try {
				return msg.getHeader(msgIdItemName);
			} catch (MessagingException mex) {
				lastExc = mex;
				if (imapFolder != null) {
					reopenFolder(imapStore, imapFolder, Folder.READ_WRITE, ftg);
				} else {
					reconnectStore(imapStore, ftg);
				}
			}
		} while (++loopCnt < nMaxTry);
		throw lastExc;
	}

	/**
	 * Allows 100 attempts instead of five, reopening both the source and the target folder after
	 * each failure. For each IllegalStateException, dbgBldr records both folders' open states
	 * before and after the reopen, as in " i: 0 false/true true/true".
	 */
	public static void copyMessageWithRetry(Map.Entry<Session, Store> imapStore, IMAPFolder mailFolder, IMAPFolder gmailFolder, Message msg, SyncFilesToGoogle ftg) throws Exception {
		Exception lastExc = null;
		int nMaxTry = 100;
		int loopCnt = 0;
		StringBuilder dbgBldr = new StringBuilder();
		do {
			try {
				mailFolder.copyMessages(new Message[] { msg }, gmailFolder);
				return;
			} catch (IllegalStateException mex) {
				dbgBldr.append(new StringBuilder(" i: ").append(loopCnt).append(" ").append(mailFolder.isOpen()).append("/").append(gmailFolder.isOpen()).toString());
				lastExc = mex;
				reopenFolder(imapStore.getValue(), mailFolder, Folder.READ_WRITE, ftg);
				reopenFolder(imapStore.getValue(), gmailFolder, Folder.READ_WRITE, ftg);
				dbgBldr.append(new StringBuilder(" ").append(mailFolder.isOpen()).append("/").append(gmailFolder.isOpen()).toString());
			} catch (MessagingException mex) {
				lastExc = mex;
				reopenFolder(imapStore.getValue(), mailFolder, Folder.READ_WRITE, ftg);
				reopenFolder(imapStore.getValue(), gmailFolder, Folder.READ_WRITE, ftg);
			}
		} while (++loopCnt < nMaxTry);
		throw lastExc;
	}

	/**
	 * Makes five attempts, reopening the target folder after each failure, and throws the last
	 * error if all of them fail.
	 */
	public static void appendMessageWithRetry(Map.Entry<Session, Store> imapStore, IMAPFolder imapFolder, MimeMessage mmMessage, SyncFilesToGoogle ftg) throws MessagingException {
		MessagingException lastExc = null;
		int nMaxTry = 5;
		int loopCnt = 0;
		do {
			try {
				imapFolder.appendMessages(new Message[] { mmMessage });
				return;
			} catch (MessagingException mex) {
				lastExc = mex;
				reopenFolder(imapStore.getValue(), imapFolder, Folder.READ_WRITE, ftg);
			} 
		} while (++loopCnt < nMaxTry);

		throw lastExc;
	}

	// return true if delay has passed, false if terminated during delay
	public static boolean sleepUnlessCancelled(int millis, SyncFilesToGoogle ftg) throws InterruptedException {
		// Sleeps in 300 ms steps until the end time, so the actual wait can run past millis by up
		// to one step. It stops early when ftg asks to stop or when getErrorAndFinish(null)
		// returns an error. A null ftg means a plain sleep with no checks.
		Calendar endsWaiting = Calendar.getInstance();
		endsWaiting.add(Calendar.MILLISECOND, millis);

		while (new Date().getTime() < endsWaiting.getTime().getTime()) {
			if (ftg != null) {
				if (ftg.shouldStop() || ftg.getErrorAndFinish(null) != null) {
					return false;
				}
			}
			// The cancel check runs before each 300 ms sleep, so a stop is seen within 300 ms.
			Thread.sleep(300);
		}
		return true;
	}
}
