/*
 * Runs as a background thread that drains tasks from a Synchronizer and hands each one to a
 * FilePusher on a fixed pool, then runs a final bye task and closes every IMAP store. Workers
 * borrow session/store pairs through acquireSession and give them back with removeSession. The
 * pairs live in imapSessions, whose size is capped by maxImapSessions; the cap shrinks when the
 * server reports too many simultaneous connections. Opened folders are cached per session and path
 * until found closed. Errors, failures and completions reported by workers steer the main loop,
 * and the first recorded error ends it.
 */
package Syncronization;

import Utils.GeneralUtils;
import Utils.NetworkUtils;

import Xml.Index.EmailsIndex;

import com.sun.mail.imap.IMAPFolder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public final class SyncFilesToGoogle extends Thread {
    private static org.apache.log4j.Logger logger = Logger.getLogger("mainlogger");
    private Settings settings;
    private EmailsIndex emailsIndex;
    private Synchronizer synchronizer;

	private ExecutorService executor = null;
	
	
    /**
     * Only the first error passed to recordError is kept; once it is non-null the run loop stops
     * taking tasks.
     */
    private volatile Exception error = null;
    /**
     * Raised through recordFailure; while it is zero the run loop waits for each submitted task to
     * complete before polling the next.
     */
    private volatile int failures = 0;
    private volatile int submittedTasks = 0;
    /**
     * Raised through recordCompletion and compared with submittedTasks by the run loop's wait.
     */
    private volatile int completedTasks = 0;
    /**
     * Cap on open IMAP sessions and the size of the worker pool created in run; lowered by
     * decreaseMaxSessions down to zero and set back to 4 by resetMaxSessions.
     */
    private volatile int maxImapSessions = 4;
    /**
     * Changed only through addSessionsInUse and read by hasFreeSessionSlot; acquireSession checks
     * the size of imapSessions instead.
     */
    private volatile int sessionsInUse = 0;
    private volatile Boolean stopRequested = false;

    private String sessionId;

    public SyncFilesToGoogle(Synchronizer synchronizer,
                             Settings settings, EmailsIndex emailsIndex, String sessionId) {
        this.synchronizer = synchronizer;
        this.settings = settings;
        this.emailsIndex = emailsIndex;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        try {
            // Sets the current thread description.
            Thread.currentThread().setName("ASM SyncMgr");

            // Resets the maximum IMAP sessions.
            this.resetMaxSessions();

            // Sends each email to Google while there are emails pending.
            executor = Executors.newFixedThreadPool(this.maxImapSessions);
            List<Future<?>> futures = new ArrayList<Future<?>>();

            // The loop ends when an error is recorded, on cancellation, or when the synchronizer
            // is finished and no task is pending; getErrorAndFinish also registers this thread
            // with the synchronizer once an error exists.
            while (this.getErrorAndFinish(Thread.currentThread()) == null) {
                // Check for cancellation (user-requested or error-based)
                if (this.synchronizer.isCancelled()) {
                	// Shutdown stops new submissions; tasks already running are cancelled in the
                	// drain loop below.
                	executor.shutdown();
                    break;
                }

                // Start a new process thread, if there's a message to be copied.
                Synchronizer.SyncTask nextTask = synchronizer.pollNextTask();
                // An empty queue ends the loop only if isFinished says so; otherwise it polls
                // again every 100 ms.
                if (nextTask == null) {
                    // If task not found, then sleeps for some time and continues
                    // or quits if it was told so.
                    if (this.synchronizer.isFinished())
                        break;

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; sleep clears the interrupted status and the
                        // loop keeps polling.
                        logger.error(GeneralUtils.getErrorMessage(e), e);
                    }
                } else {
                    // Creates a new thread and processes the message.
                    Future<?> f = executor.submit(new FilePusher(
                            nextTask, this, this.synchronizer, this.emailsIndex, this.settings, sessionId));
                    // Futures are kept so the drain loop can tell when every worker is done and
                    // cancel them on cancellation.
                    futures.add(f);

                    // Until a failure is recorded, the loop below holds the next poll until
                    // completedTasks catches up, so tasks run one after another; once failures is
                    // above zero the wait is skipped and further tasks are submitted without
                    // waiting for earlier ones.
                    ++this.submittedTasks;

                    // Waits until the submitted tasks are completed or a failure is recorded.
                    while (this.failures <= 0 && this.submittedTasks > this.completedTasks) {
                        // Check for cancellation (user-requested or error-based)
                        if (this.synchronizer.isCancelled()) {
                            // Cancellation ends only this wait; the outer loop then sees it again,
                            // shuts the pool and exits.
                            break;
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            logger.error(GeneralUtils.getErrorMessage(ie), ie);
                        }
                    }
                }
            }

            // All emails should be submitted and we only need to wait for them to be pushed to Google.
            while (true) {
                // Done futures are collected first and removed afterwards, because removing from
                // futures while iterating it would throw ConcurrentModificationException.
                ArrayList<Future<?>> toRemove = new ArrayList<Future<?>>();
                for (Future<?> future : futures) {
                    if (future.isDone()) {
                        toRemove.add(future);
                    } else {
                        // Check for cancellation (user-requested or error-based)
                        if (synchronizer.isCancelled()) {
                            // cancel(true) interrupts a running worker; the future then reports
                            // done and is dropped on a later pass.
                            future.cancel(true);
                        }
                    }
                }

                for (Future<?> futureToRemove : toRemove) {
                    if (futures.contains(futureToRemove)) {
                        futures.remove(futureToRemove);
                    }
                }

                // With no tasks submitted at all this exits on the first pass.
                if (futures.size() <= 0) {
                    // No more futures alive.
                    break;
                }

                // Waits a little before checking again.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    logger.error(GeneralUtils.getErrorMessage(ie), ie);
                }
            }

            executor.shutdown();

            // Each awaitTermination waits up to 30 s; the fifth timeout (numberWaits 5 > 4), about
            // 150 s in all, returns early, and the finally block still runs finishSync.
            int maxNumberWaits = 4;
            int numberWaits = 0;
            while (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                ++numberWaits;
                if (numberWaits > maxNumberWaits) {
                    logger.debug("Terminating after too long waiting.");
                    return;
                }
                logger.debug("Waiting too long while all emails are sent to Google.");
            }
        } catch (Exception ex) {
            // Any exception becomes the recorded error if none is set yet, and is reported to the
            // synchronizer before finishSync runs.
            this.recordError(ex);
            logger.error(GeneralUtils.getErrorMessage(ex), ex);
        } finally {
            // Runs the final task and closes the IMAP sessions.
            finishSync(this.sessionId);
        }
    }


    /**
     * Locks on imapSessions like the other cap and counter methods, so the cap is not changed
     * while acquireSession or decreaseMaxSessions holds that lock.
     */
    public final void resetMaxSessions() {
        synchronized (this.imapSessions) {
            this.maxImapSessions = 4;
        }
    }

    /**
     * Example: 3 in use under cap 4 gives true, 4 in use gives false.
     */
    public final boolean hasFreeSessionSlot() {
        synchronized (this.imapSessions) {
            return this.sessionsInUse < this.maxImapSessions;
        }
    }

    /**
     * A negative number lowers the count.
     */
    public final void addSessionsInUse(int number) {
        synchronized (this.imapSessions) {
            this.sessionsInUse += number;
        }
    }

    /**
     * Reflects only the synchronizer's cancellation, not the requestStop flag.
     */
    public final boolean shouldStop() {
        return this.synchronizer.isCancelled();
    }

    /**
     * Locks this object, the same lock recordCompletion and recordError use.
     */
    public final void recordFailure() {
        synchronized (this) {
            ++this.failures;
        }
    }

    /**
     * Each call lets the run loop's wait advance by one task.
     */
    public final synchronized void recordCompletion() {
        ++this.completedTasks;
    }

    /**
     * Clears the busy mark so acquireSession can hand the session out again; the store stays open
     * and in imapSessions. It locks only busySessions, so it proceeds while acquireSession holds
     * imapSessions.
     */
    public final void removeSession(Session session) {
        markBusy(session, false, false);
    }

    /**
     * Every opened session with its connected store; the map is also the lock object for the
     * session cap, the counters and pool changes.
     */
    private final HashMap<Session, Store> imapSessions = new HashMap<Session, Store>();
    /**
     * Sessions currently handed out; a session in imapSessions but not here is idle and can be
     * reused.
     */
    private final ArrayList<Session> busySessions = new ArrayList<Session>();

    /**
     * With checkStatus true it only reports whether the session is busy; otherwise busy adds it at
     * most once or removes it, and the result is the membership afterwards. A null session yields
     * false.
     */
    private Boolean markBusy(Session session, Boolean checkStatus, Boolean busy) {
        if (session == null) {
            return false;
        }
        synchronized (busySessions) {
            if (checkStatus) {
                return busySessions.contains(session);
            }
            if (busy) {
                if (!busySessions.contains(session)) {
                    busySessions.add(session);
                }
            } else if (busySessions.contains(session)) {
                busySessions.remove(session);
            }

            return busySessions.contains(session);
        }
    }

    public final Map.Entry<Session, Store> acquireSession() throws Exception {
        // Deadline 15 minutes ahead: 1000 * 60 * 15 = 900000 ms.
        Date timeToQuit = new Date(new Date().getTime() + (1000 * 60 * 15));
        // The map lock is held for the whole search, including the 300 ms sleeps, so one caller at
        // a time picks or opens a session.
        synchronized (imapSessions) {
            while (true) {
                for (Map.Entry<Session, Store> entry : imapSessions.entrySet()) {
                    // Check and mark are separate markBusy calls, but both run under the
                    // imapSessions lock, so no other acquireSession can take the same idle entry
                    // in between.
                    if (!markBusy(entry.getKey(), true, false)) {
                        markBusy(entry.getKey(), false, true);
                        return entry;
                    }
                }

                // The deadline is checked only after every existing session was found busy, so an
                // idle session is still handed out after it.
                if (new Date().getTime() > timeToQuit.getTime()) {
                    logger.warn(
                            "Can't get a session too long time. imapSessions: " + imapSessions.size() + ". " +
                                    "maxNumberImapSession: " + this.maxImapSessions + ".");
                    return null;
                } else if (imapSessions.size() < this.maxImapSessions) {
                    Session session = null;
                    Store store = null;
                    int counter = 0;
                    while (true) {
                        try {
                            ++counter;
                            // Creates session.
                            session = ImapSupport.createSession();
                            try {
                                store = ImapSupport.connectStore(session, this.settings.getImapUser(), this.settings.getImapPassword());
                            } catch (Exception se) {
                                logger.debug("Can't create store (" + se.getClass() + "): " + GeneralUtils.getErrorMessage(se));
                                store = ImapSupport.connectStore(session, this.settings.getImapUser(), this.settings.getImapPassword());
                            }

                            // make sure we can use the store and folder.
                            Folder checkFolder = store.getDefaultFolder();
                            // Touching the default folder proves the store can reach the server; a
                            // MessagingException here counts as a failed attempt.
                            checkFolder.exists();
                            break;
                        } catch (MessagingException me) {
                            try {
                                if (store != null) {
                                    // The partly opened store is closed so it holds no server
                                    // connection; errors while closing are ignored.
                                    ImapSupport.closeStore(store);
                                    store = null;
                                }
                            } catch (Throwable ignore) {
                            }
                            if (me instanceof AuthenticationFailedException &&
                                    GeneralUtils.getErrorMessage(me).contains("Too many simultaneous connections")) {
                                // Example: cap 4 drops to 3 and null is returned, so the caller
                                // gets no session this time; when the cap reaches 0 the code falls
                                // through and the exception is rethrown below, being an
                                // AuthenticationFailedException.
                                if (decreaseMaxSessions(me, session) > 0) {
                                    // Other sessions are still allowed, so no new one is opened now.
                                    return null;
                                }
                            }

                            logger.warn(
                                    "Can't open IMAP session and store, attempt: " + counter +
                                            ", error: " + GeneralUtils.getErrorMessage(me));

                            // At most two attempts: counter 1 retries, counter 2 rethrows;
                            // authentication errors are rethrown on the first attempt.
                            if (counter >= 2 || GeneralUtils.getErrorMessage(me).contains("[AUTHENTICATIONFAILED]") ||
                                    me instanceof AuthenticationFailedException) {
                                throw me;
                            }
                        }
                    }

                    // The new pair is registered and marked busy before returning, so it counts
                    // against the cap and is not handed to another caller.
                    imapSessions.put(session, store);
                    markBusy(session, false, true);
                    return new AbstractMap.SimpleEntry<Session, Store>(session, store);
                } else {
                    // Let some time pass before the next attempt.
                    Thread.sleep(300);
                }
            }
        }
    }

    /**
     * Removes the given session from the pool if present, lowers the cap by one but not below
     * zero, and returns the new cap; acquireSession treats a positive result as room left for
     * other sessions.
     */
    public final int decreaseMaxSessions(Throwable e, Session session) {
        synchronized (imapSessions) {
            if (session != null && imapSessions.containsKey(session)) {
                imapSessions.remove(session);
            }
            if (this.maxImapSessions > 0) {
                --this.maxImapSessions;
            }
            logger.warn(
                    "Decreasing number of concurrent IMAP session to " + this.maxImapSessions +
                            (e == null ? null : " Message: " + GeneralUtils.getErrorMessage(e)), e);
            return this.maxImapSessions;
        }
    }

    /**
     * Key pairs a session with a folder path such as "A/B" or a special-folder label; guarded by
     * locking on the map and cleared per session by evictSessionFolders.
     */
    private volatile HashMap<Map.Entry<Session, String>, IMAPFolder> cachedFolders = new HashMap<Map.Entry<Session, String>, IMAPFolder>();

    public final IMAPFolder getFolder(Map.Entry<Session, Store> session,
                                      String fullName, boolean throwExceptionIfDoesntExist) throws Exception {
        // Reconnects store and resolves IMAP folder.
        Store imapStore = session.getValue();
        // Reconnecting first makes a store dropped since the last call usable before any folder on
        // it is looked up.
        ImapSupport.reconnectStore(imapStore, this);

        return resolveFolderPath(session, null, "", fullName, throwExceptionIfDoesntExist);
    }

    /**
     * Resolves one level of a slash-separated path per call and recurses with the rest, each level
     * cached under the path so far. Example "A/B/C": the first call resolves "A" under key "A",
     * the next "B" under A with key "A/B", the last "C" with key "A/B/C".
     */
    private IMAPFolder resolveFolderPath(
            Map.Entry<Session, Store> session, IMAPFolder parentFolder,
            String pathSoFar, String fullName, boolean throwExceptionIfDoesntExist) throws Exception {
        IMAPFolder imapFolder = null;
        int dirIndex;
        String folderName;
        String otherPart;

        if (pathSoFar.length() > 0) {
            pathSoFar = pathSoFar + "/";
        }

        // Only a slash after the first character splits; a name starting with "/" gives index 0
        // and is taken whole as one folder name.
        if ((dirIndex = fullName.indexOf("/")) > 0) {
            folderName = fullName.substring(0, dirIndex);
            otherPart = fullName.substring(dirIndex + 1);
        } else {
            folderName = fullName;
            otherPart = "";
        }

        // Sees if it's already cached.
        AbstractMap.SimpleEntry<Session, String> key = new AbstractMap.SimpleEntry<Session, String>(
                session.getKey(), pathSoFar + folderName);

        // Makes sure the folder is still open.
        if ((imapFolder = getCachedFolder(key)) != null && !imapFolder.isOpen()) {
            // A cached folder found closed is dropped and fetched anew rather than reused.
            imapFolder = null;
            evictCachedFolder(key);
        }

        if (imapFolder == null) {
            // Retrieves it.
            Store imapStore;
            IMAPFolder myFolder;
            // The top level is looked up from the store itself, deeper levels as children of the
            // folder resolved one step up.
            if (parentFolder == null) {
                imapStore = session.getValue();
                ImapSupport.reconnectStore(imapStore, this);
                myFolder = ImapSupport.getFolderByName(imapStore, folderName, this);
            } else {
                imapStore = parentFolder.getStore();
                ImapSupport.reconnectStore(imapStore, this);
                myFolder = (IMAPFolder) parentFolder.getFolder(folderName);
            }

            // ensureFolder may yield null; then nothing is cached and null is returned without
            // recursing.
            imapFolder = ImapSupport.ensureFolder(session.getValue(), myFolder, this);
            if (imapFolder != null) {
                // Folders are cached only after being reopened read-write.
                ImapSupport.reopenFolder(session.getValue(), imapFolder, Folder.READ_WRITE, this);

                // Caches the opened folder.
                cacheFolder(key, imapFolder);
            }
        }

        // Recursively continues the resolution. A level that cannot be ensured ends it with null,
        // so the rest of the path is never resolved from the store root.
        if (otherPart.length() > 0 && imapFolder != null) {
            return resolveFolderPath(session,
                    imapFolder, pathSoFar + folderName, otherPart, throwExceptionIfDoesntExist);
        } else {
            // Found it, or null when it cannot be ensured.
            return imapFolder;
        }
    }

    private volatile boolean proxyCredentialsSet = false;

    public final boolean isProxyCredentialsSet() {
        return this.proxyCredentialsSet;
    }

    /**
     * Asks once a run for the proxy user and password (the proxy answered HTTP 407) and puts them
     * in force for the following requests; cancelling the prompt throws CancelledException.
     */
    public final synchronized void requestProxyCredentials() throws Exception {
        // The method is synchronized, so concurrent callers wait for the first dialog instead of
        // showing their own, then return here.
        if (this.proxyCredentialsSet) {
            return;
        }
        JTextField user = new JTextField(this.settings.getProxyUsername());
        JPasswordField password = new JPasswordField();
        if (JOptionPane.showConfirmDialog(null, new Object[] { "Proxy user name:", user, "Password:", password },
                "Proxy authentication", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            // Cancelling throws before anything is changed, so the stored username and password
            // stay as they were.
            throw new ImapSupport.CancelledException();
        }
        this.settings.setProxyUsername(user.getText());
        this.settings.setProxyPassword(new String(password.getPassword()));
        NetworkUtils.configureProxy(this.settings, this.settings.getProxyServiceProtocol() + "://" + this.settings.getServiceAddress());
        this.proxyCredentialsSet = true;
    }

    public final boolean isStopRequested() {
        synchronized (stopRequested) {
            return stopRequested;
        }
    }

    public final void requestStop() {
        synchronized (stopRequested) {
            stopRequested = true;
        }
    }

    private volatile boolean active = true;

    /**
     * Selects which special folder getSpecialFolder looks up; each value has its own ImapSupport
     * lookup and its own cache key.
     */
    public enum FolderTypes {
        AllMail,
        Trash
    }

    /**
     * A key mapped to null is removed and treated as absent.
     */
    private IMAPFolder getCachedFolder(Map.Entry<Session, String> key) {
        synchronized (cachedFolders) {
            if (cachedFolders.containsKey(key)) {
                IMAPFolder folder = cachedFolders.get(key);
                if (folder != null) {
                    return cachedFolders.get(key);
                } else {
                    cachedFolders.remove(key);
                }
            }

            return null;
        }
    }

    private void cacheFolder(Map.Entry<Session, String> key, IMAPFolder folder) {
        synchronized (cachedFolders) {
            if (cachedFolders.containsKey(key)) {
                cachedFolders.remove(key);
            }

            cachedFolders.put(key, folder);
        }
    }

    private void evictCachedFolder(Map.Entry<Session, String> key) {
        synchronized (cachedFolders) {
            if (cachedFolders.containsKey(key)) {
                cachedFolders.remove(key);
            }
        }
    }

    /**
     * Looks the folder up by type through ImapSupport instead of by path, caching it under a label
     * that includes the type name, so it is kept apart from path keys of the same session.
     */
    public final IMAPFolder getSpecialFolder(
            Map.Entry<Session, Store> session, SyncFilesToGoogle.FolderTypes folderType) throws MessagingException {
        // Sees if it's already cached.
        AbstractMap.SimpleEntry<Session, String> key = new AbstractMap.SimpleEntry<Session, String>(
                session.getKey(), "Folder With Attribute: " + folderType);

        // Makes sure the folder is still open.
        IMAPFolder myFolder;
        if ((myFolder = getCachedFolder(key)) != null && !myFolder.isOpen()) {
            myFolder = null;
            evictCachedFolder(key);
        }

        if (myFolder == null) {
            // If not cached or no longer open, then gets folder.
            ImapSupport.reconnectStore(session.getValue(), this);
            if (folderType == FolderTypes.AllMail) {
                myFolder = ImapSupport.getAllMailFolder(session.getValue(), this);
            } else if (folderType == FolderTypes.Trash) {
                myFolder = ImapSupport.getTrashFolder(session.getValue(), this);
            } else {
                // Reached only for a FolderTypes value without its own branch above.
                throw new MessagingException("Can't find folder: " + folderType);
            }

            // Reopens and caches the folder.
            ImapSupport.reopenFolder(session.getValue(), myFolder, Folder.READ_WRITE, this);
            cacheFolder(key, myFolder);
        }

        // Makes sure folder is open.
        int counter = 0;
        // Up to five reconnect-and-reopen passes; the fifth pass returns null without rechecking,
        // so callers must handle a null folder.
        while (!myFolder.isOpen()) {
            ImapSupport.reconnectStore(session.getValue(), this);
            ImapSupport.reopenFolder(session.getValue(), myFolder, Folder.READ_WRITE, this);

            if (((++counter) >= 5)) {
                logger.warn("Can't open exiting folder: " + folderType);
                return null;
            }
        }

        return myFolder;
    }

    /**
     * If the store is still connected, the same pair comes back. Otherwise the stored store is
     * closed, the session leaves the pool, its busy mark is cleared, and acquireSession reuses an
     * idle session or opens a new one, possibly null after its deadline. Cached folders of the
     * session are dropped either way.
     */
    public final Map.Entry<Session, Store> reopenStore(Session session, Store store) throws Exception {
        synchronized (imapSessions) {
            // Removes cached folders related to specific session.
            evictSessionFolders(session);
            if (store.isConnected()) {
                return new AbstractMap.SimpleEntry<Session, Store>(session, store);
            }

            // Evicts busy session and re-tries.
            try {
                if (this.imapSessions.containsKey(session)) {
                    ImapSupport.closeStore(this.imapSessions.get(session));
                }
            } catch (Throwable ex) {
                logger.debug("Error while closing session before reopening: " + GeneralUtils.getErrorMessage(ex));
            }

            if (this.imapSessions.containsKey(session)) {
                this.imapSessions.remove(session);
            }
            removeSession(session);
        }

        // Called outside the synchronized block; acquireSession takes the map lock itself.
        return acquireSession();
    }

    /**
     * Matches sessions by identity; keys are gathered first and removed afterwards so the entry
     * set is not changed while it is iterated.
     */
    private void evictSessionFolders(Session session) {
        // Removes folders from cache that belong to the given session.
        ArrayList<Map.Entry<Session, String>> keys = new ArrayList<Map.Entry<Session, String>>();
        synchronized (this.cachedFolders) {
            for (Map.Entry<Map.Entry<Session, String>, IMAPFolder> folderEntry : this.cachedFolders.entrySet()) {
                if (folderEntry.getKey().getKey() == session) {
                    keys.add(folderEntry.getKey());
                }
            }

            for (Map.Entry<Session, String> key : keys) {
                this.cachedFolders.remove(key);
            }
        }
    }

    /**
     * Keeps only the first error but reports every one to the synchronizer.
     */
    public final void recordError(Exception ex) {
        synchronized (this) {
            if (this.error == null) {
                this.error = ex;
            }

            // Reports the error.
            this.synchronizer.reportError(GeneralUtils.getErrorMessage(ex));
        }
    }

    /**
     * Returns the first recorded error or null. When an error exists and a thread is given, it
     * logs the thread's stack and adds the thread to the synchronizer's thread collection under
     * that collection's lock; the run loop calls this at the top of each pass, so its thread is
     * added once, as it stops.
     */
    public final Exception getErrorAndFinish(Thread finishingThread) {
        synchronized (this) {
            if (this.error != null && finishingThread != null) {
                synchronized (this.synchronizer.getThreads()) {
                    logger.debug("Finishing thread: " + finishingThread.getName() + ". Stack: \n" + GeneralUtils.formatStackTrace(finishingThread));
                    this.synchronizer.getThreads().add(finishingThread);
                }
            }
            return this.error;
        }
    }

    /**
     * The bye task runs on its own thread and is joined, so it ends before any store is closed;
     * then every store is closed and the pool emptied. Exceptions are logged, not rethrown, so
     * none escapes run's finally block.
     */
    final void finishSync(String sessionId) {
        try {
            Thread byeThread = new Thread(
                    new FilePusher(this.synchronizer.createByeTask(),
                            this, this.synchronizer, this.emailsIndex, this.settings, sessionId));
            byeThread.start();
            byeThread.join();

            // Closes all stores.
            ArrayList<Session> toDelete = new ArrayList<Session>();
            synchronized (this.imapSessions) {
                for (Map.Entry<Session, Store> storeEntry : this.imapSessions.entrySet()) {
                    if (storeEntry.getValue() != null) {
                        ImapSupport.closeStore(storeEntry.getValue());
                    }
                    // Keys are removed after the loop, since removing during iteration of the
                    // entry set would throw ConcurrentModificationException.
                    toDelete.add(storeEntry.getKey());
                }

                for (Session session : toDelete) {
                    this.imapSessions.remove(session);
                }
            }
         
        } catch (Exception ex) {
            logger.error(GeneralUtils.getErrorMessage(ex), ex);
        }
    }
}
