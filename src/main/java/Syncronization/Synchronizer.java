package Syncronization;

import Contacts.ContactUtil;
import Contacts.ContactsEngine;

import Forms.AppSupport;

import Utils.AbortException;
import Utils.AppStrings;
import Utils.CryptoUtil;
import Utils.GeneralUtils;
import Utils.LotusHelper;
import Utils.SyncException;
import Utils.licensing.LicenseChecker;

import Xml.Index.EmailsIndex;
import Xml.Index.IndexRecord;

import interfaces.IMainFormListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.mail.MessagingException;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.log4j.Logger;

/**
 * Runnable so a run executes on its own thread; flags such as finished and cancelled and the
 * processedDocs map are never reset in this class, so an instance serves a single run.
 */
public final class Synchronizer implements Runnable {

    static Logger log = Logger.getLogger("mainlogger");
    private Settings settings;
    /**
     * Holds whatever status the listeners returned for the busy notice in setGoogleBusy;
     * checkGoogleBusyElapsed sends it again once the pause ends.
     */
    private IMainFormListener.SyncStatus statusBeforeBusy = IMainFormListener.SyncStatus.PREPARING;
    
    /**
     * End of the current Google pause, or null when producers may proceed; read and written only
     * under this instance's monitor.
     */
    private Date googleBusyUntil = null;
    /**
     * Set true once no more tasks will be queued, right before the uploader thread is joined;
     * other threads read it through isFinished.
     */
    private volatile boolean finished = false;
    /**
     * Set by cancel from another thread; volatile so each loop's check sees it, and once true it
     * stays true for the instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Pending work keyed by task key; every access locks on this map, and a put with an existing
     * key replaces the earlier task.
     */
    private volatile HashMap<String, SyncTask> tasks = new HashMap<String, SyncTask>();
    /**
     * Keys handed out by pollNextTask and not yet released or dropped; guarded by the tasks lock
     * rather than its own.
     */
    private volatile ArrayList<String> tasksInProgress = new ArrayList<String>();
    /**
     * Iterated without a lock by every notify method, so a listener added during a run is not
     * protected against concurrent iteration.
     */
    private ArrayList<IMainFormListener> listeners = new ArrayList<IMainFormListener>();

    public final void addListener(IMainFormListener listener)
    {
        listeners.add(listener);
    }

    private SyncType syncType;
    private SyncInitiator initiator;

    /**
     * Selects the branch taken in run; each constant maps to one case there.
     */
    public enum SyncType {
        Synchronization,
        RestoringToGoogle,
        ContRestoringToGoogle,
        ContAndMail
    }

    /**
     * Only written into the start log message; it does not change the flow.
     */
    public enum SyncInitiator {
        Button, TrayItem, Settings, ManualRestore, Auto
    }
    
    /**
     * Loads settings and refuses to build an instance when they are not configured, so the caller
     * gets IllegalArgumentException before any thread starts.
     */
    public Synchronizer(SyncType st, SyncInitiator si)  throws Exception {
        syncType = st;
        initiator = si;
        AppSupport.configureLogging();
        LotusHelper.releaseExporter();
        settings = new Settings();
        if (settings.isNotConfigured()) {
            throw new IllegalArgumentException("Please configure settings before synchronization.");
        }
        // The same temp folder later receives the EML files written by processDocument; files
        // older than a day are swept here once per instance.
        clearOldTempFiles(AppStrings.get("Awesync.Mail"));
        log.debug("Sync session ID: " + sessionId);
    }

    /**
     * Publishes the list under this object's monitor; restoreEmlFiles polls that same monitor
     * until it sees a non-null list, so the list may be set after the thread has started.
     */
    public final void setFilesToRestore(ArrayList<String> files) {
        synchronized (this) {
            this.filesToRestore = files;
        }
    }
    
    /**
     * Dispatches on syncType; exceptions from every branch are caught and logged here, and
     * notifyFinished runs in all cases, so listeners get onThreadFinished once per call.
     */
    @Override
    public final void run() {
        try {
            switch (syncType) {
                case Synchronization:
                    processSynchronization();
                    break;
                case RestoringToGoogle:
                    restoreEmlFiles();
                    break;
                case ContRestoringToGoogle:
                    // Unlike the EML restore, this branch reads filesToRestore at once instead of
                    // waiting for setFilesToRestore.
                    Thread.currentThread().setName("ASM XML Restoring");
                    log.info("Restoring of contacts to Google started.");
                    try {
                        ContactUtil.restoreContacts(
                                filesToRestore,
                                settings);
                    } catch (Exception e) {
                        log.error(GeneralUtils.getErrorMessage(e), e);
                    }
                    break;
                case ContAndMail:
                    {
                        // A thread already named with the ASM prefix keeps its name.
                        if (!Thread.currentThread().getName().startsWith("ASM ")) {
                            Thread.currentThread().setName("ASM SyncMain");
                        }
                        log.info("Synchronization started (" + initiator + ").");
                        // The mail status defaults to COMPLETED, so a skipped or cancelled mail
                        // phase does not hide the contacts result.
                        IMainFormListener.SyncStatus status = IMainFormListener.SyncStatus.COMPLETED;
                        notifyStarted();
                        if (settings.isMailSyncEnabled()) {
                            // A cancel during mail sync also skips the contacts phase, since both
                            // phases check cancelled before starting.
                            if (!this.cancelled) {
                                status = this.syncMail();
                            }
                        } else {
                            log.info("Mail synchronization not enabled, skipped.");
                        }
                        IMainFormListener.SyncStatus contactsStatus = IMainFormListener.SyncStatus.COMPLETED;
                        if (settings.isContactsSyncEnabled()) {
                            if (!this.cancelled) {
                                contactsStatus = this.syncContacts();
                            }
                        } else {
                            log.info("Contacts synchronization not enabled, skipped.");
                        }
                        // CANCELLED wins first, then a mail status other than COMPLETED, else the
                        // contacts status. Example: mail COMPLETED and contacts TRIAL_EXCEPTION
                        // gives TRIAL_EXCEPTION; mail COMPLETED_WITH_ERROR hides any contacts
                        // result.
                        notifyFinalStatus(cancelled ? IMainFormListener.SyncStatus.CANCELLED : status != IMainFormListener.SyncStatus.COMPLETED ? status : contactsStatus);
                        if (cancelled) {
                            log.info("Synchronization cancelled.");
                        }
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            log.error(GeneralUtils.getErrorMessage(e), e);
        } finally {
            notifyFinished();
        }
    }

    /**
     * Notes user whose read marks are read and set by isReadInNotes and applyUnreadMarks; filled
     * by loadDatabaseOwner and empty until then.
     */
    private String ownerName = ""; 
    
    /**
     * Merges reported read states keyed by message id, where true means read; a key already
     * waiting keeps its first value until applyUnreadMarks drains the map.
     */
    public final void addUnreadMarks(HashMap<String, Boolean> map) {
        synchronized (readStates) {
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                if (!readStates.containsKey(entry.getKey()))
                    readStates.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Maps the Notes UNID to the message id of every document handled in this run;
     * checkAndMarkProcessed matches on either value so no document is handled twice across the
     * phases.
     */
    private HashMap<String, String> processedDocs = new HashMap<String, String>();
    /**
     * Google-side read states waiting to be written to Notes, keyed by message id and drained by
     * applyUnreadMarks.
     */
    private volatile HashMap<String, Boolean> readStates = new HashMap<String, Boolean>();
    /**
     * Message ids reported through addDeletedMessageIds and drained by deleteNotesDocs.
     */
    private volatile ArrayList<String> deletedMessageIds = new ArrayList<String>();
    private int deletedCount = 0;
    private volatile ArrayList<String> filesToRestore = null;
    
    /**
     * Progress state passed through syncModifiedDocs and syncByFolderChanges: total and remaining
     * come from the collection count, processed grows on every syncDocument call, and examined
     * grows only when processDocument gets as far as its debug log. The nanosecond stamps feed the
     * speed line logged every 100 documents.
     */
    final class SyncCounters {
        public int total = 0;
        public int remaining = 0;
        public int processed = 0;
        public int examined = 0;
        public long lastReportNanos;
        public long nowNanos;
        public long startNanos;
    }
    
    /**
     * Documents whose EML export threw; reset at the start of each mail run and turned into
     * COMPLETED_WITH_ERROR plus a message at the end.
     */
    private int parseErrors = 0;

    /**
     * Random hex id for this instance; its last five characters prefix the temp EML names, and it
     * is handed to every SyncFilesToGoogle and FilePusher created here.
     */
    private String sessionId = GeneralUtils.randomHexId();

    /**
     * Uploader for the current mail run; set to null after the join, and checkGoogleBusyElapsed
     * resets its session limit only while it is set.
     */
    private SyncFilesToGoogle googleSync = null;

    /**
     * Restores EML files by queuing one RestoreEmailToGoogle task per file and letting a fresh
     * uploader send them.
     */
    private void restoreEmlFiles() throws InterruptedException {
        Thread.currentThread().setName("ASM EML Restoring");
        log.info("Restoring of EML files to Google started.");
        // waits until the list of files to restore has been set
        while (true) {
            // Only the null check holds the lock; sleeping outside it lets setFilesToRestore take
            // the monitor. An interrupt ends the restore before anything is queued.
            synchronized (this) {
                if (filesToRestore != null) {
                    break;
                }
            }
            try {
                Thread.sleep(300L);
            } catch (InterruptedException ex) {
                return;
            }
        }
        
        // The uploader is started only after the list has arrived.
        SyncFilesToGoogle google = new SyncFilesToGoogle(this, settings, emailsIndex, sessionId);
        google.start();
        
        for (int i = 0; i < filesToRestore.size(); i++) {
            // Blocks until fewer than 15 tasks are queued and Google is not busy, and stops
            // queuing on cancel or a reported error.
            if (this.waitForQueue()) return;

            // Only the header block of each file is read; a file without a Message-ID header is
            // skipped without a message.
            HashMap<String, ArrayList<String>> headers = LotusDocReaderToInputStream.MimeHeaderParser.parseHeaders(filesToRestore.get(i));
            if (headers.containsKey("Message-ID")) {
                String messageId = headers.get("Message-ID").get(0);
                // The UNID defaults to the message id and is replaced by X-Lotus-UniversalID when
                // that header is present; only the first value of each header is used.
                String unid = messageId;

                if (headers.containsKey("X-Lotus-UniversalID")) {
                    unid = headers.get("X-Lotus-UniversalID").get(0);
                }

                String emlFileName = filesToRestore.get(i);
                File emlFile = new File(emlFileName);
                long emlFileSize = emlFile.length();
                // The file path is the task key and -INBOX- the only folder; both read flags are
                // true and the size is the file length in bytes, which File.length gives as 0 for
                // a missing file.
                queueTask(
                        filesToRestore.get(i), 
                        "", 
                        unid, 
                        null, 
                        null, 
                        null, 
                        new String[] {"-INBOX-"}, 
                        true, 
                        true, 
                        Action.RestoreEmailToGoogle, 
                        emlFileSize);
                }
            
        }
        
        // Marks the end of queuing before waiting for the uploader thread to finish.
        finished = true;
        google.join();
    }

    /**
     * Full mail sync: opens Notes, loads the owner and index, checks the license, starts the
     * uploader, runs the mail phases, and in finally settles the status, saves state and notifies
     * listeners.
     */
    private void processSynchronization() {
        if (!Thread.currentThread().getName().startsWith("ASM ")) {
            Thread.currentThread().setName("ASM SyncMain");
        }
        log.info("Synchronization started (" + initiator + ").");
        notifyStarted();
        // Taken before any work, so once it is stored as the last sync start the next run's search
        // also covers documents changed while this run was going.
        Date syncStart = new Date();
        IMainFormListener.SyncStatus status = IMainFormListener.SyncStatus.COMPLETED;
        // Reset so only this run's export failures decide the final status.
        parseErrors = 0;
        try {

            Session lotusSession = LotusHelper.openSession(settings.getLotusPassword(), settings);
            
            log.debug(String.format("Notes: %s, Data: %s, Program: %s, TZ: %s", 
                    lotusSession.getNotesVersion().trim(), 
                    lotusSession.getEnvironmentString("Directory", true).trim(),
                    lotusSession.getEnvironmentString("NotesProgram", true).trim(),
                    lotusSession.getEnvironmentString("Timezone", true).trim() + " " +
                    lotusSession.getEnvironmentString("DST", true).trim() + " " +
                    lotusSession.getEnvironmentString("DSTLAW", true).trim()));
            
            log.debug(String.format("Proxy: %s", (!settings.isProxyEnabled() ? "Direct" : (settings.isProxyUseIE() ? "IE" : settings.getProxyServiceProtocol() + "://" + settings.getProxyServer() + ":" + settings.getProxyPort()))));
            
            // Turns off MIME conversion on the session through both method spellings the Domino
            // API offers, so documents are read as stored.
            lotusSession.setConvertMime(false);
            lotusSession.setConvertMIME(false);
            
            // True when the installed Notes version code is at least the code LotusHelper reports;
            // passed on to the EML writer.
            boolean recentNotes = LotusHelper.getNotesVersion() >= LotusHelper.getLotusVersionCode();
            
            // With the local-database option set, an empty server name is passed so the database
            // opens locally.
            Database db = LotusHelper.openDatabase(lotusSession, settings.isLotusLocalDb() ? "" : settings.getLotusServer(), settings.getLotusFilePath());
        
            log.debug("Db: " + db.getServer() + "!!" + db.getFilePath()+ ". Access: " + db.getCurrentAccessLevel());

            // Has to run before any read-mark work, because isReadInNotes and applyUnreadMarks use
            // ownerName.
            loadDatabaseOwner(lotusSession, db);

            // The index must be open before the license check, which reads it in trial mode.
            emailsIndex = openEmailsIndex(db.getReplicaID(), settings);
            
            // Trial and key expiry exceptions thrown here get their own statuses in the catch
            // below instead of COMPLETED_WITH_ERROR.
            checkLicenseAndSettings();
            
            folderRegistry = new FolderRegistry(db, this);
            // The uploader thread starts before any task is queued and runs until the join in the
            // finally block.
            googleSync = new SyncFilesToGoogle(this, settings, emailsIndex, sessionId);
            googleSync.start();
            
            DocumentCollection coll;
            
            Date dateFrom = new Date(settings.getLastSyncStart().getTime());
            // A first run has lastSyncStart equal to minDate; with fewer than 200 old-email days
            // it searches from that many days plus one before today's midnight. Example: 30 days
            // gives midnight 31 days back. With 200 or more days dateFrom stays at minDate and
            // every document is read.
            if (dateFrom.getTime() == settings.minDate.getTime() && settings.getSyncOldEmailsDays() < 200) {
                dateFrom.setTime(GeneralUtils.getStartOfDay().getTime() - (settings.getSyncOldEmailsDays() + 1) * 86400L * 1000L);
            }
            
            // A date search is used only when a start date exists and no resync was requested;
            // otherwise the whole database is walked.
            if (dateFrom.getTime() != settings.minDate.getTime() && !settings.isResyncRequired()) {
                log.debug("Searching since: " + dateFrom);
                
                DateTime dt = lotusSession.createDateTime(dateFrom);
                
                // Restricts the search to the four mail forms modified since dt; a limit of 0
                // means no cap on the count.
                coll = db.search(  "Form=\"Memo\" | Form=\"Reply\" | Form=\"Notice\" | Form=\"Appointment\"", dt, 0);
                // The all-documents count here only serves the debug log.
                log.debug("Finding by date " + dt.toString() + ". Db: " + db.getServer() + "!!" + db.getFilePath()+ ". Unprocessed: " + coll.getCount() + ". All: " + db.getAllDocuments().getCount() + ".");
            } else {
                coll = db.getAllDocuments();
                log.debug("Finding all docs. Db: " + db.getServer() + "!!" + db.getFilePath()+ ". All docs cnt: " + coll.getCount() + ".");
            }
            
            SyncCounters sc = new SyncCounters();
            
            // Modified documents go first, so processedDocs already holds them when the folder,
            // read-mark and deletion phases skip handled documents; waiting for the queue comes
            // last so Google-side results keep being applied while uploads finish.
            syncModifiedDocs(lotusSession, db, recentNotes, coll, googleSync, sc);
            
            syncByFolderChanges(lotusSession, db, recentNotes, googleSync, sc);
                    
            syncReadMarks(db);
            
            deleteRemovedDocs(lotusSession, db);
            
            waitForRemainingTasks(lotusSession, db);
            
            if (deletedCount > 0) {
                log.info("Deleted from Notes: " + deletedCount);
            }

            notifyProgress(100);

            finished = true;
        } 
        catch (Throwable t) {
            String s;
            if (t instanceof LicenseChecker.TrialExpiredException)
            {
                s = "Trial period expired.";
                log.error(s);
                status = IMainFormListener.SyncStatus.TRIAL_EXCEPTION;
            }
            else if (t instanceof LicenseChecker.ExpiredKeyException)
            {
                // When the exception carries a non-empty message it is appended after "on" as the
                // expiry text.
                s = "Product key expired" + (t.getMessage() != null && t.getMessage().length() > 0 ? (" on " + t.getMessage()) : "") + ".";
                log.error(s);
                status = IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION;
            } else {
                s = GeneralUtils.getErrorMessage(t);
                log.error(s, t);
                status = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
            }
            
            // Cancels and interrupts are logged but not reported, so they leave errorMessage unset
            // and let the cancelled flag decide the final status.
            if (!(t instanceof AbortException) && !(t instanceof InterruptedException)) {
                reportError(s);
            }
        } finally {
            try {
                // Set again here because the try may have failed before its end, and the uploader
                // is joined right after.
                finished = true;
                try {
                    // The join waits for the uploader to finish; nulling the field stops
                    // checkGoogleBusyElapsed from touching it afterwards.
                    if(googleSync != null) {
                        googleSync.join();
                        googleSync = null;
                    }
                }
                catch(InterruptedException e1) {
                    log.debug(GeneralUtils.getErrorMessage(e1), e1);
                }

                // The last-sync times advance only after a run with no reported error and no
                // cancel, so a failed run is searched again from the old start next time. A
                // reported error otherwise forces COMPLETED_WITH_ERROR unless a license status is
                // already set.
                if (errorMessage == null && !cancelled) {
                    settings.setLastSyncStart(syncStart);
                    settings.setLastSyncEnd(new Date());
                    settings.setResyncRequired(false);
                } else if (errorMessage != null && (status != IMainFormListener.SyncStatus.TRIAL_EXCEPTION && status != IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION)) {
                    status = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
                }
                // Settings and the index are saved on every outcome, failures included.
                if (settings != null) settings.save();
                if (emailsIndex != null) emailsIndex.save();
                // Parse errors alone do not stop the run; they only turn a COMPLETED status into
                // COMPLETED_WITH_ERROR and report the count.
                if (parseErrors > 0 && status == IMainFormListener.SyncStatus.COMPLETED) {
                    status = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
                    reportError("Couldn't parse " + parseErrors + " IBM Notes document(s). See log for details.");
                }
                
                LotusHelper.closeSession(true);
                // Listeners get CANCELLED in place of any other status once cancel was called.
                notifyFinalStatus(cancelled ? IMainFormListener.SyncStatus.CANCELLED : status);
                if (cancelled) {
                    log.info("Synchronization cancelled.");
                }
                // Removes the EML files of tasks still left in the map, which after a normal drain
                // is none.
                deleteTempFiles();
                log.info("Synchronization complete. " + stats.getSummary());
                notifyComplete();
            } catch (Throwable t) {
                log.error("Error in ProcessSynchronization/finally: " + GeneralUtils.getErrorMessage(t), t);
            }
        }
    }
    
    /**
     * Mail phase of the mail-and-contacts mode: the same steps as processSynchronization, but
     * without notifyStarted or thread naming, and the status is returned to run instead of being
     * sent to listeners here.
     */
    private IMainFormListener.SyncStatus syncMail() {
        log.info("Mail Synchronization started.");
        Date syncStart = new Date();
        IMainFormListener.SyncStatus status = IMainFormListener.SyncStatus.COMPLETED;
        // Reset so the count covers only this mail phase.
        parseErrors = 0;
        try {

            Session lotusSession = LotusHelper.openSession(settings.getLotusPassword(), settings);
            
            log.debug(String.format("Notes: %s, Data: %s, Program: %s, TZ: %s", 
                    lotusSession.getNotesVersion().trim(), 
                    lotusSession.getEnvironmentString("Directory", true).trim(),
                    lotusSession.getEnvironmentString("NotesProgram", true).trim(),
                    lotusSession.getEnvironmentString("Timezone", true).trim() + " " +
                    lotusSession.getEnvironmentString("DST", true).trim() + " " +
                    lotusSession.getEnvironmentString("DSTLAW", true).trim()));
            
            log.debug(String.format("Proxy: %s", (!settings.isProxyEnabled() ? "Direct" : (settings.isProxyUseIE() ? "IE" : settings.getProxyServiceProtocol() + "://" + settings.getProxyServer() + ":" + settings.getProxyPort()))));
            
            lotusSession.setConvertMime(false);
            lotusSession.setConvertMIME(false);
            
            boolean recentNotes = LotusHelper.getNotesVersion() >= LotusHelper.getLotusVersionCode();
            
            Database db = LotusHelper.openDatabase(lotusSession, settings.isLotusLocalDb() ? "" : settings.getLotusServer(), settings.getLotusFilePath());
        
            log.debug("Db: " + db.getServer() + "!!" + db.getFilePath()+ ". Access: " + db.getCurrentAccessLevel());

            loadDatabaseOwner(lotusSession, db);

            emailsIndex = openEmailsIndex(db.getReplicaID(), settings);
            
            checkLicenseAndSettings();
            
            folderRegistry = new FolderRegistry(db, this);
            googleSync = new SyncFilesToGoogle(this, settings, emailsIndex, sessionId);
            googleSync.start();
            
            DocumentCollection coll;
            
            Date dateFrom = new Date(settings.getLastSyncStart().getTime());
            if (dateFrom.getTime() == settings.minDate.getTime() && settings.getSyncOldEmailsDays() < 200) {
                dateFrom.setTime(GeneralUtils.getStartOfDay().getTime() - (settings.getSyncOldEmailsDays() + 1) * 86400L * 1000L);
            }
            
            if (dateFrom.getTime() != settings.minDate.getTime() && !settings.isResyncRequired()) {
                log.debug("Searching since: " + dateFrom);
                
                DateTime dt = lotusSession.createDateTime(dateFrom);
                
                coll = db.search(  "Form=\"Memo\" | Form=\"Reply\" | Form=\"Notice\" | Form=\"Appointment\"", dt, 0);
                log.debug("Finding by date " + dt.toString() + ". Db: " + db.getServer() + "!!" + db.getFilePath()+ ". Unprocessed: " + coll.getCount() + ". All: " + db.getAllDocuments().getCount() + ".");
            } else {
                coll = db.getAllDocuments();
                log.debug("Finding all docs. Db: " + db.getServer() + "!!" + db.getFilePath()+ ". All docs cnt: " + coll.getCount() + ".");
            }
            
            SyncCounters sc = new SyncCounters();
            
            syncModifiedDocs(lotusSession, db, recentNotes, coll, googleSync, sc);
            
            syncByFolderChanges(lotusSession, db, recentNotes, googleSync, sc);
                    
            syncReadMarks(db);
            
            deleteRemovedDocs(lotusSession, db);
            
            waitForRemainingTasks(lotusSession, db);
            
            if (deletedCount > 0) {
                log.info("Deleted from Notes: " + deletedCount);
            }

            notifyProgress(100);

            finished = true;
        } 
        catch (Throwable t) {
            String s;
            if (t instanceof LicenseChecker.TrialExpiredException)
            {
                s = "Trial period expired.";
                log.error(s);
                status = IMainFormListener.SyncStatus.TRIAL_EXCEPTION;
            }
            else if (t instanceof LicenseChecker.ExpiredKeyException)
            {
                s = "Product key expired" + (t.getMessage() != null && t.getMessage().length() > 0 ? (" on " + t.getMessage()) : "") + ".";
                log.error(s);
                status = IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION;
            } else {
                s = GeneralUtils.getErrorMessage(t);
                log.error(s, t);
                status = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
            }
            
            if (!(t instanceof AbortException) && !(t instanceof InterruptedException)) {
                reportError(s);
            }
        } finally {
            try {
                finished = true;
                try {
                    if(googleSync != null) {
                        googleSync.join();
                        googleSync = null;
                    }
                }
                catch(InterruptedException e1) {
                    log.debug(GeneralUtils.getErrorMessage(e1), e1);
                }

                if (errorMessage == null && !cancelled) {
                    settings.setLastSyncStart(syncStart);
                    settings.setLastSyncEnd(new Date());
                    settings.setResyncRequired(false);
                } else if (errorMessage != null && (status != IMainFormListener.SyncStatus.TRIAL_EXCEPTION && status != IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION)) {
                    status = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
                }
                if (settings != null) settings.save();
                if (emailsIndex != null) emailsIndex.save();
                if (parseErrors > 0 && status == IMainFormListener.SyncStatus.COMPLETED) {
                    status = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
                    reportError("Couldn't parse " + parseErrors + " IBM Notes document(s). See log for details.");
                }
                
                LotusHelper.closeSession(true);
                deleteTempFiles();
                log.info("Mail Synchronization complete. " + stats.getSummary());
                notifyComplete();
            } catch (Throwable t) {
                log.error("Error in ProcessSynchronization1/finally: " + GeneralUtils.getErrorMessage(t), t);
            }
        }
        // Returned to run, which combines it with the contacts result.
        return status;
    }
    
    /**
     * Runs the contacts engine and maps its outcome to a status; only a COMPLETED result marks the
     * first contacts run done and saves the contacts sync times.
     */
    private IMainFormListener.SyncStatus syncContacts() throws IOException, SyncException
    {
        // Replaced so the summary line of this phase counts only contact changes, not the mail
        // changes from syncMail.
        stats = new SyncStats();
        log.info("Contacts Synchronization started.");
        IMainFormListener.SyncStatus status = IMainFormListener.SyncStatus.COMPLETED;
        ContactsEngine ce = null;
        try
        {
            // the trial check reads the mail index, which a contacts-only run has not opened
            if (emailsIndex == null) {
                // The database is opened here only to read its replica id for the index file name;
                // the session is closed in the finally block.
                emailsIndex = openEmailsIndex(LotusHelper.openDatabase(LotusHelper.openSession(settings.getLotusPassword(), settings),
                        settings.isLotusLocalDb() ? "" : settings.getLotusServer(), settings.getLotusFilePath()).getReplicaID(), settings);
            }
            checkLicenseAndSettings();
            // The engine receives this instance along with the settings.
            ce = new ContactsEngine(settings, this, false);
            status = ce.sync();
            settings.save();
            notifyProgress(100);
            if (status == IMainFormListener.SyncStatus.COMPLETED) {
                settings.setContactsFirstRunDone(true);
                settings.saveContactsSyncTimes();
            }
        }
        catch (Throwable t) { 
            // the engine hands a cancel on wrapped in RuntimeExceptions
            for (Throwable c = t; c != null; c = c.getCause()) if (c instanceof AbortException) t = c;
            // After the unwrap, t is the innermost AbortException in the cause chain if there is
            // one, so a wrapped cancel is not reported as an error.
            String s;
            boolean flag;
            // Only a trial expiry gets its own status here; an expired key ends as
            // COMPLETED_WITH_ERROR.
            if (t instanceof LicenseChecker.TrialExpiredException)
            {
                s = "Trial period expired.";
                log.error(s);
                flag = true;
            } else {
                s = GeneralUtils.getErrorMessage(t);
                log.error(s, t);
                flag = false;
            }
            if(!(t instanceof AbortException) && !(t instanceof InterruptedException)) {
                reportError(s);
            }
            status = (flag ? IMainFormListener.SyncStatus.TRIAL_EXCEPTION : IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR);
        } finally {
            // errorMessage is never cleared, so a message reported during the mail phase also
            // downgrades the contacts status.
            if (errorMessage != null && status != IMainFormListener.SyncStatus.TRIAL_EXCEPTION) {
                status = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;   
            }
            if (settings != null) settings.save();
            // Closes the engine's index only when the engine got as far as creating one.
            if(ce != null && ce.index != null) ce.index.close();
            LotusHelper.closeSession(true);
            log.info("Contacts Synchronization complete. " + stats.getSummary());
        }
        
        return status;
    }

    /**
     * Walks the collection from its last document backwards. The loop is driven by the count
     * rather than by a null document, so a null slot is skipped without ending the walk; a count
     * of 3 gives exactly three steps.
     */
    private void syncModifiedDocs(Session session, Database db, boolean recentNotes, DocumentCollection coll, SyncFilesToGoogle google, SyncCounters sc) throws Exception {
        
        notifySyncStatus(IMainFormListener.SyncStatus.SYNCHRONIZING);
        log.debug("Synchronising modified Notes docs.");
        
        sc.startNanos = System.nanoTime();
        sc.lastReportNanos = sc.startNanos;
        sc.total = coll.getCount();
        sc.remaining = sc.total;
        
        Document doc = coll.getLastDocument();
        
        while (sc.remaining > 0) {
            sc.remaining--;
            
            // Stops early on cancel or on any reported error, including one raised through the
            // uploader.
            if (this.cancelled || this.errorMessage != null) break;
            
            if (doc != null) {
                syncDocument(session, db, google, sc, doc, recentNotes, false);
            }
            
            // The current handle is recycled only after the collection has moved past it, so each
            // Notes object is released as the walk goes on.
            Document tmpDoc = doc;
            
            doc = LotusHelper.getPreviousDocument(coll);
            
            if (LotusHelper.isDocumentValid(tmpDoc)) tmpDoc.recycle();
        }
    }
    
    /**
     * Checks the uploader for an error, counts the document and updates progress, then passes only
     * mail-form documents with a message id to processDocument.
     */
    private void syncDocument(Session session, Database db, SyncFilesToGoogle google, SyncCounters sc, Document doc, boolean recentNotes, boolean updateFolders) throws Exception {
        // A recorded uploader error is fetched a second time with the current thread and thrown,
        // ending the mail phase through the caller's catch.
        if (google.getErrorAndFinish(null) != null) throw google.getErrorAndFinish(Thread.currentThread());
        
        ++sc.processed;

        // Percent of sc.total processed, rounded. Example: 37 of 250 gives 14.8, shown as 15.
        int percentProgress = (int) Math.round((((double) sc.processed) / ((double) sc.total) * 100.0));
        notifyProgress(percentProgress);

        String formName;
        // Requires a valid document whose joined $MessageID is longer than three characters;
        // shorter ids are skipped without counting as errors.
        if (LotusHelper.isDocumentValid(doc) && 
            doc.hasItem("$MessageID") && 
            LotusHelper.getItemStringJoined(doc, "$MessageID").length() > 3) {

            formName = LotusHelper.getItemStringJoined(doc, "Form");
            if (formName != null &&
                    (
                    formName.equalsIgnoreCase("Memo") ||
                    formName.equalsIgnoreCase("Reply") ||
                    formName.equalsIgnoreCase("Notice") ||
                    formName.equalsIgnoreCase("Appointment")
                    )) {
            
                if (processDocument(doc, session, db, recentNotes, updateFolders, sc)) {
                    // Speed is logged on every 100th processed count, and only when that document
                    // was queued. The current speed assumes 100 documents per interval: 20 s since
                    // the last report shows 5.00 docs/s.
                    if (sc.processed % 100 == 0) {
                        sc.nowNanos = System.nanoTime();
                        double currentSec = ((double)(sc.nowNanos - sc.lastReportNanos) / 1000000000.0d);
                        double totalSec = ((double)(sc.nowNanos - sc.startNanos) / 1000000000.0d);
                        sc.lastReportNanos = sc.nowNanos;
                        log.info(String.format(
                                "Count: %,6d docs. Elapsed: %6.2f s. Curr.speed: %5.2f docs/s.  Total elapsed: %5.0f s. Avg.speed: %5.2f docs/s.",
                                sc.processed,
                                currentSec, 
                                100.0 / currentSec, 
                                totalSec, 
                                (((double) sc.processed) / totalSec)));
                    } 
                }
            }

        }
    }

    /**
     * For every index record, compares the folders stored in the record with the folders the
     * registry now gives its UNID, and requeues documents whose set changed. A document still
     * found in Notes is reprocessed with updateFolders true; otherwise a Delete task is queued.
     */
    private void syncByFolderChanges(Session session, Database db, boolean recentNotes, SyncFilesToGoogle google, SyncCounters sc) throws Exception {
        
        notifySyncStatus(IMainFormListener.SyncStatus.SYNC_BY_REFS);
        notifyProgress(0);

        log.debug("Synchronising Notes docs whose folder was changed.");
        
        // A copy, so changes the index receives during this loop do not affect the iteration.
        HashMap<String, IndexRecord> records = new HashMap<String, IndexRecord>(emailsIndex.getAll());

        boolean putMessageToInbox = settings.isPutMessageToInbox();
        boolean syncFoldersAll = settings.isSyncFoldersAll();
        ArrayList<String> syncFoldersList = settings.getSyncFoldersList();

        int cnt = 0;
        int total = records.size();
        for (Map.Entry<String, IndexRecord> entry : records.entrySet()) {
            // Progress is the share of records visited. Example: 50 of 200 gives 25.
            notifyProgress((int)(100.0 * ++cnt / total));

            if (this.cancelled || this.errorMessage != null) break;

            String unid = entry.getValue().getUid();
            String emailId = entry.getValue().getMessageId();
            
            // Records whose UNID or message id was already handled in this run are not looked at
            // again.
            if (checkAndMarkProcessed(unid, emailId, false)) {
                continue;
            }

            ArrayList<String> notesDocFolders = entry.getValue().getFolders();
            // notesDocFolders come from the index record and indexFolders from the folder
            // registry, with the three folder options passed explicitly and no settings object.
            ArrayList<String> indexFolders = folderRegistry.getFilteredFolderNames(
                    unid, 
                    null, 
                    putMessageToInbox, 
                    syncFoldersAll, 
                    syncFoldersList);
            
            // The lists are compared as sets: equal size plus mutual containment. Example: [A,B]
            // and [B,A] match; [A,A] and [A,B] differ because B is missing from the first.
            boolean isSameFolders = true;
            if(notesDocFolders.size() == indexFolders.size())
            {
                for(String notesDocFolder : notesDocFolders)
                {
                    if(!indexFolders.contains(notesDocFolder))
                    {
                        isSameFolders = false;
                        break;
                    }
                }
                
                for(String folder : indexFolders)
                {
                    if(!notesDocFolders.contains(folder))
                    {
                        isSameFolders = false;
                        break;
                    }
                }
            } else {
                isSameFolders = false;
            }
            
            if (isSameFolders){
                continue;
            }
            
            
            Document doc = null;
            try {
                // The document is fetched only when it should still be in some folder; with no
                // folders left, doc stays null and the record goes to the Delete branch.
                if (indexFolders.size() > 0) doc = LotusHelper.getDocumentByUnid(db, unid, false);

                if (waitForQueue()) return;

                if (doc != null) {
                    syncDocument(session, db, google, sc, doc, recentNotes, true);
                } else {
                    IndexRecord lr = entry.getValue();
                    // The Delete task is keyed by UNID and carries the record's stored folders,
                    // minDate, no EML file and size 0; alreadyRead follows the record's unread
                    // flag.
                    queueTask(
                            lr.getUid(), 
                            "", 
                            lr.getUid(), 
                            lr.getMessageId(), 
                            null, 
                            settings.minDate, 
                            lr.getFolders().toArray(new String[lr.getFolders().size()]), 
                            true,
                            !lr.isUnread(), 
                            Action.Delete, 
                            0);
                }
            } finally {
                // Marked processed in finally, so later phases skip the record even when handling
                // it failed.
                checkAndMarkProcessed(unid, emailId, true);
                if (doc != null) doc.recycle();
            }
        }
    }
    
    /**
     * Steps back from today's midnight one day at a time, counting only Monday to Friday. Example:
     * on a Monday with 1, Sunday and Saturday are passed over and Friday's midnight is returned.
     * Zero or a negative count returns today's midnight.
     */
    private static Date dateBusinessDaysAgo(int businessDaysAgo) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(GeneralUtils.getStartOfDay());
        if (businessDaysAgo > 0) {
            do {
                cal.add(Calendar.DATE, -1);
                int dow = cal.get(Calendar.DAY_OF_WEEK);
                if (!(dow == Calendar.SATURDAY || dow == Calendar.SUNDAY)) businessDaysAgo--;
            }
            while (businessDaysAgo > 0);
        }
        return cal.getTime();
    }

    /**
     * Runs only when read-mark sync is enabled and supported. Recent records are split in two:
     * where Notes still agrees with the index, the message joins a batch that asks Google for its
     * state; where Notes differs, a task pushes the Notes state to Google.
     */
    private void syncReadMarks(Database db) throws NotesException, InterruptedException {
        if (!settings.isSyncReadMark()) return;
        if (!LotusHelper.isReadMarksSupported(-1)) return;
        
        notifySyncStatus(IMainFormListener.SyncStatus.SYNC_READ_MARKS);
        notifyProgress(0);

        log.debug("Resetting read flag of existing messages on Google side.");
        
        Date daysAgo = dateBusinessDaysAgo(settings.getSyncReadMarkDays());
        
        ArrayList<Map.Entry<String, IndexRecord>> refs = emailsIndex.getSortedEntries(EmailsIndex.SortType.ByLotusDate);

        int cnt = 0;
        int max = refs.size() - 1;
        ArrayList<Map.Entry<String, IndexRecord>> uids = new ArrayList<Map.Entry<String, IndexRecord>>();
        // Walks from the end of the sorted list and stops at the first record dated before the
        // cutoff, so it relies on ascending Lotus-date order; a setting of zero days or less
        // disables the cutoff.
        for (int i = refs.size() - 1; i >= 0; i--) {
            
            // This pass fills the first 15 percent of the bar and the second pass the remaining
            // 85.
            notifyProgress((int)(15.0 * ++cnt / max));

            IndexRecord lr = refs.get(i).getValue();
            Date lotusDate = lr.getLotusDate();
            
            if (settings.getSyncReadMarkDays() > 0 && lotusDate.getTime() < daysAgo.getTime()) {
                break;
            }
            
            if (checkAndMarkProcessed(lr.getUid(), lr.getMessageId(), false)) continue;
            uids.add(new AbstractMap.SimpleEntry<String, IndexRecord>(lr.getUid(), lr));
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, -24);
        
        int sessionCount = 0;
        HashMap<String, Map.Entry<ArrayList<String>, Boolean>> unreadMap = new HashMap<String, Map.Entry<ArrayList<String>, Boolean>>();
        for (int i = 0; i < uids.size(); i++) {
            IndexRecord lr = uids.get(i).getValue();

            notifyProgress((int)(85.0 * i / uids.size()));

            Document doc = null;
            try {
                doc = LotusHelper.getDocumentByUnid(db, lr.getUid(), false);
                
                if (LotusHelper.isDocumentValid(doc)) {
                    boolean isRead = isReadInNotes(doc);
                    // isRead differing from isUnread means Notes and the index agree. Example:
                    // read in Notes and read in the index gives true != false, so the message
                    // joins the batch; read in Notes but unread in the index means Notes changed,
                    // so a SyncUnreadToGoogle task carries the new state.
                    if (isRead != lr.isUnread()) {
                        // For a message id seen twice, the first entry is kept.
                        if (!unreadMap.containsKey(lr.getMessageId())) {
                            unreadMap.put(lr.getMessageId(), new AbstractMap.SimpleEntry<ArrayList<String>, Boolean>(lr.getFolders(), isRead));
                        }
                    }
                    else if (!waitForQueue()) {
                        queueTask(lr.getUid(), "", lr.getUid(), lr.getMessageId(), 
                                null, settings.minDate, 
                                lr.getFolders().toArray(new String[lr.getFolders().size()]), 
                                isRead, !lr.isUnread(), Action.SyncUnreadToGoogle, 0);
                    } else return;                    
                }
            } finally {
                if (doc != null) doc.recycle();
            }
            
            // Every 100 entries, pending Google results are first written to Notes, then the batch
            // is queued under a new key; keys start at _1 because of the pre-increment.
            if (unreadMap.size() >= 100) {
                applyUnreadMarks(db);
                if (waitForQueue()) return;
                queueUnreadFromGoogle("SyncUnreadFromGoogle" + "_" + (++sessionCount), unreadMap);
                unreadMap = new HashMap<String, Map.Entry<ArrayList<String>, Boolean>>();
            }
            
        }
        
        if (unreadMap.size() > 0) {
            queueUnreadFromGoogle("SyncUnreadFromGoogle" + "_" + (++sessionCount), unreadMap);
        }

    }
    
    /**
     * Names the index file after a hash of the replica id and the lowercased Google user, so each
     * pairing gets its own file and case differences in the user name do not split it.
     */
    private static EmailsIndex openEmailsIndex(String replicaID, Settings settings) throws NotesException, IOException, SyncException {
        String indexFileName = "mail_" + CryptoUtil.hash((replicaID + "_" + settings.getImapUser().toLowerCase()).getBytes("UTF-8"));
        // The "mail_" prefix takes five characters, so at most 35 hash characters remain after the
        // cut to 40.
        if (indexFileName.length() > 40) indexFileName = indexFileName.substring(0, 40);
        return new EmailsIndex(Settings.getDataDir() + indexFileName);
    }
    
    private static Date lastExpiryWarning = null;
    /**
     * Refreshes what the license check needs, runs the check, and may warn that the key expires
     * soon.
     */
    private void checkLicenseAndSettings() throws LicenseChecker.LicenseStateException, LicenseChecker.TrialExpiredException, SyncException, LicenseChecker.ExpiredKeyException
    {
        try {
            // In trial mode a date is looked up from an email found through the index entries
            // sorted by sync time, using the user abbreviation and a header name; a found date
            // other than minDate updates the stored license date. The helper objects are only used
            // for this lookup and are not started here.
            if(settings.isTrial()) {
                ArrayList<Map.Entry<String, IndexRecord>> refs = emailsIndex.getSortedEntries(EmailsIndex.SortType.BySyncTime);
                SyncFilesToGoogle g1 = new SyncFilesToGoogle(this, settings, emailsIndex, sessionId);
                FilePusher fp = new FilePusher(null, g1, this, emailsIndex, settings, GeneralUtils.randomHexId());
                Date licenseExpiry = fp.findEmailDate(refs, settings.getUserAbbr(), "X-AweSync-Hash");
                if (licenseExpiry != null && licenseExpiry.getTime() != settings.minDate.getTime()) {
                    settings.checkAndUpdateLicenseDate(licenseExpiry);
                }
            } else {
                // For a paid key the server time is refreshed when expiry is unknown, already
                // past, or in the future with a stale stored server time; any failure of that
                // refresh is ignored.
                try {
                    Date expiry = settings.getLicenseExpiry();
                    if (expiry == null || (expiry.getTime() > GeneralUtils.getStartOfDay().getTime() && settings.isServerTimeStale()) ||
                        expiry.getTime() <= GeneralUtils.getStartOfDay().getTime()) {
                        settings.fetchServerTime(false);
                    }
                } catch (Exception e2) {
                }
            }

        } catch (MessagingException me) {
            throw new SyncException("Can't connect to Google messaging server", me);
        } catch (Exception e) {
            throw new LicenseChecker.TrialExpiredException();
        }
        LicenseChecker.checkLicense(settings);
        
        // Warns when the key expires within the configured number of days from now.
        // lastExpiryWarning is static, so the spacing between warnings holds across runs in the
        // same process.
        if ((settings.isNotifyExpiry() && !settings.isTrial())) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, settings.getNotifyExpiryDays());
            Date expiry = settings.getLicenseExpiry();
            if (expiry != null && expiry.getTime() <= cal.getTime().getTime()) {
                // warns at most once per 12 hours
                boolean showWarning = false;
                Date now = new Date();
                if (lastExpiryWarning == null) showWarning = true;
                else if ((now.getTime() - lastExpiryWarning.getTime()) > 3600L * 1000L * 12L) {
                    showWarning = true;
                }
                if (!showWarning) return;
                lastExpiryWarning = now;
                SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
                notifyInfo("Your product key will expire on " + sdf.format(expiry.getTime()));                
            }
        }
    }
    
    /**
     * Sets ownerName from the first non-empty Owner value of the calendar profile document.
     */
    private void loadDatabaseOwner(Session session, Database database) throws NotesException {
        Document profileDoc = null;
        try {
            profileDoc = database.getProfileDocument("CalendarProfile", "");
            ArrayList<String> availableOwners = LotusHelper.getItemStringArrayList(profileDoc, "Owner");
            if (availableOwners.size() > 0 && !GeneralUtils.isEmpty(availableOwners.get(0))) {
                ownerName = availableOwners.get(0);
            }
            else
            {
                // Thrown only to reach the fallback in the catch, which uses the session's user
                // name after any failure.
                throw new NotesException(5001, "Database owner is not defined.");
            }
        } catch (Exception ex) {
            ownerName = session.getUserName();
        } finally {
            // The profile document is recycled on every path; a failure to recycle is ignored.
            if (profileDoc != null) try { profileDoc.recycle(); } catch (NotesException ne) { }
        }
    }

    /**
     * Adds or replaces the task under key; a second task with the same key replaces the first, so
     * a document requeued under the same EML path leaves a single task.
     */
    private void queueTask(String key, String emlWithoutAttachmentsPath, String unid, String messageId, String hash, Date date, String[] folders, boolean read, boolean alreadyRead, Action action, long size)
    {
        synchronized(tasks)
        {
            tasks.put(key, new SyncTask(key, emlWithoutAttachmentsPath, unid, messageId, hash, date, folders, read, alreadyRead, action, size));
        }
    }

	
    /**
     * Queues a batch task of message ids with their folders and Notes read state.
     */
    private void queueUnreadFromGoogle(String key, HashMap<String, Map.Entry<ArrayList<String>, Boolean>> messageStates)
    {
        synchronized(tasks)
        {
            tasks.put(key, new SyncTask(key, messageStates, Action.SyncUnreadFromGoogle));
        }
    }

    /**
     * Queues a FindDeletedGoogleEmails batch; the Boolean in each entry built by deleteRemovedDocs
     * is true.
     */
    private void queueFindDeleted(String key, HashMap<String, Map.Entry<ArrayList<String>, Boolean>> messageStates)
    {
        synchronized(tasks)
        {
            tasks.put(key, new SyncTask(key, messageStates, Action.FindDeletedGoogleEmails));
        }
    }

    /**
     * Drops the task and deletes the file named by its key; for Sync tasks that is the full EML
     * path, and the without-attachments file is left in place.
     */
    public final void removeTask(String key)
    {
        dropTask(key);
        File file = new File(key);
        if(file.exists())
        {
            file.delete();
        }
    }
    
    /**
     * Forgets the task entirely, unlike releaseTask, which only returns it to the pool so
     * pollNextTask can hand it out again.
     */
    public final void dropTask(String key)
    {
        synchronized(tasks)
        {
            if (tasks.containsKey(key)) tasks.remove(key);
            if (tasksInProgress.contains(key)) tasksInProgress.remove(key);
        }
    }

    public final void releaseTask(String key)
    {
        synchronized(tasks)
        {
            if (tasksInProgress.contains(key)) tasksInProgress.remove(key);
        }
    }

    public final synchronized boolean isFinished()
    {
        return finished;
    }
    
    /**
     * Once reportError sets it, every producer loop stops, the last-sync times are not advanced
     * and the status becomes COMPLETED_WITH_ERROR unless a license status applies; the last
     * message reported wins and it is never cleared.
     */
    private String errorMessage;
 
    public final void notifyProgress(int percent)
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onPercentChanged(percent);
        }
    }

    /**
     * Returns the status as adjusted by the last listener in the list, or PREPARING when there are
     * none.
     */
    public final IMainFormListener.SyncStatus notifySyncStatus(IMainFormListener.SyncStatus status)
    {
        IMainFormListener.SyncStatus adjusted = IMainFormListener.SyncStatus.PREPARING;
        for(IMainFormListener listener : listeners)
        {
            adjusted = listener.adjustStatus(status);
        }
        return adjusted;
    }

    private void notifyFinalStatus(IMainFormListener.SyncStatus status)
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onSyncFinished(status);
        }
    }
    
    private void notifyFinished()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onThreadFinished();
        }
    }

    /**
     * Replaced at the start of syncContacts, so each summary covers only its own phase.
     */
    private SyncStats stats = new SyncStats();
    
    /**
     * Counts changes for the summary line; increments lock this object and the fields are volatile
     * so getSummary reads current values.
     */
    final class SyncStats {

        private volatile int addedToGoogle = 0;
        private volatile int updatedInGoogle = 0;
        private volatile int removedFromGoogle = 0;
        private volatile int addedToNotes = 0;
        private volatile int updatedInNotes = 0;
        private volatile int removedFromNotes = 0;

        public final void countAddedToGoogle() {
            synchronized(this) {
                addedToGoogle++;
            }
        }
        
        public final void countUpdatedInGoogle() {
            synchronized(this) {
                updatedInGoogle++;
            }
        }

        public final void countRemovedFromGoogle() {
            synchronized(this) {
                removedFromGoogle++;
            }
        }
        
        public final void countAddedToNotes() {
            synchronized(this) {
                addedToNotes++;
            }
        }
        
        public final void countUpdatedInNotes() {
            synchronized(this) {
                updatedInNotes++;
            }
        }

        public final void countRemovedFromNotes() {
            synchronized(this) {
                removedFromNotes++;
            }
        }
        
        public final String getSummary() {
            return String.format(
                    "Added to Google: %s. Updated in Google: %s. Removed from Google: %s. Added to IBM Notes: %s. Updated in IBM Notes: %s. Removed from IBM Notes: %s.",
                    addedToGoogle,        
                    updatedInGoogle, 
                    removedFromGoogle,
                    addedToNotes,
                    updatedInNotes,
                    removedFromNotes
                    );
        }
        
    }

    private void notifyStarted()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onSyncStarted();
        }
    }

    private void notifyComplete()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onSyncCompleted();
        }
    }

    /**
     * Besides telling listeners, sets errorMessage, which stops every producer loop.
     */
    public final void reportError(String message)
    {
        errorMessage = message;
        for (IMainFormListener listener : listeners)
        {
            listener.onMessage(message);
        }
    }

    /**
     * Upload result callbacks: each one informs listeners and bumps the matching counter in the
     * current stats object.
     */
    public final void onAddedToGoogle()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onAddedToGoogle();
        }
        stats.countAddedToGoogle();
    }

    public final void onUpdatedInGoogle()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onUpdatedInGoogle();
        }
        stats.countUpdatedInGoogle();
    }
    
    public final void onRemovedFromGoogle()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onRemovedFromGoogle();
        }
        stats.countRemovedFromGoogle();
    }
    
    public final void onAddedToNotes()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onAddedToNotes();
        }
        stats.countAddedToNotes();
    }
    
    public final void onUpdatedInNotes()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onUpdatedInNotes();
        }
        stats.countUpdatedInNotes();
    }
    
    public final void onRemovedFromNotes()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onRemovedFromNotes();
        }
        stats.countRemovedFromNotes();
    }

    private void notifyInfo(String message) {
        for (IMainFormListener listener : listeners) {
            listener.onWarning(message);
        }
    }    

    /**
     * Contact events share the mail counters, so after syncContacts the summary reports contact
     * changes under the Google columns.
     */
    public final void onContactAddedToGoogle()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onContactAddedToGoogle();
        }
        stats.countAddedToGoogle();
    }

    public final void onContactUpdatedInGoogle()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onContactUpdatedInGoogle();
        }
        stats.countUpdatedInGoogle();
    }
    
    public final void onContactRemovedFromGoogle()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onContactRemovedFromGoogle();
        }
        stats.countRemovedFromGoogle();
    }
    
    /**
     * A read flag written to Notes counts as an update in Notes.
     */
    private void onReadFlagUpdatedInNotes()
    {
        for(IMainFormListener listener : listeners)
        {
            listener.onReadFlagUpdatedInNotes();
        }
        stats.countUpdatedInNotes();
    }
    
    /**
     * Counts a Notes document removed or moved to the trash by deleteNotesDocs.
     */
    private void onDeletedFromNotes()
    {
        for (IMainFormListener listener : listeners)
        {
            listener.onDeletedFromNotes();
        }
        stats.countRemovedFromNotes();
    }
    
    private EmailsIndex emailsIndex;
    
    /**
     * Only sets the flag and logs thread stacks; work stops when each loop next checks cancelled
     * or waitForQueue wakes up.
     */
    public final void cancel()
    {
        this.cancelled = true;
        GeneralUtils.logAsmThreadStacks("PRINTING THREADS ON CANCEL.");
    }

    private volatile ArrayList<Thread> threads = new ArrayList<Thread>();
    public final ArrayList<Thread> getThreads() {
        return this.threads;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    private FolderRegistry folderRegistry;
    
    /**
     * Deletes both files of every task still in the map, under the tasks lock.
     */
    private void deleteTempFiles() {
        synchronized (this.tasks) {
            for (SyncTask st : tasks.values())
                for (String fileName : new String[]{st.getKey(), st.getEmlWithoutAttachmentsPath()}) {
                    // Empty or null paths are skipped, as batch and Delete tasks have no
                    // without-attachments file.
                    if (fileName == null || fileName.length() <= 0) continue;
                    File f = new File(fileName);
                    if (f.exists()) f.delete();
                }
        }
    }

    /**
     * Deletes plain files in the folder last modified more than 24 hours ago, keeping subfolders.
     * A missing folder makes listFiles return null, which ends in the logged warning.
     */
    private static void clearOldTempFiles(String folderPath) {
        try {
            File folder = new File(folderPath);
            File[] files = folder.listFiles();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    Date startDate = new Date(files[i].lastModified());
                    if (startDate.getTime() < calendar.getTime().getTime()) {
                        files[i].delete();
                    }
                }
            }
        } catch (Exception ex) {
            log.warn("Error in clearOldTempFiles: " + GeneralUtils.getErrorMessage(ex));
        }
    }

    /**
     * When deletion is enabled, asks Google in batches which recent indexed messages still exist,
     * and between batches removes from Notes the messages reported as gone.
     */
    private void deleteRemovedDocs(Session session, Database db) throws InterruptedException {
        if (!settings.isDeleteLotusEmails()) return;

        notifySyncStatus(IMainFormListener.SyncStatus.SYNC_DELETED_LOTUS_DOCS);
        notifyProgress(0);

        Date daysAgo = dateBusinessDaysAgo(settings.getDeleteLotusEmailsDays());
        ArrayList<String> queuedMessageIds = new ArrayList<String>();
        HashMap<String, Map.Entry<ArrayList<String>, Boolean>> checkMap = new HashMap<String, Map.Entry<ArrayList<String>, Boolean>>();
        int sessionCount = 0;
        ArrayList<Map.Entry<String, IndexRecord>> refs = emailsIndex.getSortedEntries(EmailsIndex.SortType.ByLotusDate);
        ArrayList<Map.Entry<String, IndexRecord>> toCheck = new ArrayList<Map.Entry<String, IndexRecord>>();
        int max = refs.size() - 1;
        int cnt = 0;
        // records indexed before 7 March 2013 are not checked
        Calendar indexedSince = Calendar.getInstance();
        indexedSince.set(2013, 2, 7);
        // Walks from the end of the sorted list and stops at the first record older than the
        // business-day cutoff, so it relies on ascending Lotus-date order.
        for (int i = refs.size() - 1; i >= 0; i--) {
            notifyProgress((int)(15.0 * ++cnt / max));

            if (this.cancelled || this.errorMessage != null) return;

            IndexRecord lr = refs.get(i).getValue();
            if (lr.getLotusDate().getTime() < daysAgo.getTime()) {
                break;
            }
            // Candidates are records not handled in this run, whose message id is not already
            // queued, and whose sync time is later than the cut date set above.
            if (!processedDocs.containsKey(refs.get(i).getKey())
                    && !queuedMessageIds.contains(lr.getMessageId())
                    && lr.getSyncTime().getTime() > indexedSince.getTime().getTime()) {
                toCheck.add(new AbstractMap.SimpleEntry<String, IndexRecord>(refs.get(i).getKey(), lr));
            }
        }

        StringBuilder unidTails = new StringBuilder();
        for (int i = 0; i < toCheck.size(); i++) {
            if (unidTails.length() > 0) {
                unidTails.append(",");
            }
            String key = toCheck.get(i).getKey();
            // Only the last four characters of each key are logged, keeping the debug line short.
            unidTails.append(key.substring(key.length() - 4));
        }
        log.debug("Check unids to delete [" + toCheck.size() + "]: " + unidTails);

        for (int i = 0; i < toCheck.size(); i++) {
            IndexRecord lr = toCheck.get(i).getValue();
            notifyProgress((int)(85.0 * i / toCheck.size()));

            if (this.cancelled || this.errorMessage != null) return;

            queuedMessageIds.add(lr.getMessageId());
            checkMap.put(lr.getMessageId(), new AbstractMap.SimpleEntry<ArrayList<String>, Boolean>(lr.getFolders(), Boolean.valueOf(true)));
            // Batches hold 100 ids; before each is queued, deletions already reported by Google
            // are applied to Notes. Keys run from _0: with 250 ids, _0 and _1 go out at 100 and
            // 200 and the last 50 as _2.
            if (checkMap.size() >= 100) {
                deleteNotesDocs(session, db);
                if (waitForQueue()) return;
                queueFindDeleted("FindDeletedDocs_" + sessionCount++, checkMap);
                checkMap = new HashMap<String, Map.Entry<ArrayList<String>, Boolean>>();
            }
        }

        if (checkMap.size() > 0) {
            queueFindDeleted("FindDeletedDocs_" + sessionCount, checkMap);
        }
    }

    /**
     * Appends ids under the list's own lock so deleteNotesDocs can drain it from the sync thread.
     */
    public final void addDeletedMessageIds(ArrayList<String> list) {
        synchronized (deletedMessageIds) {
            deletedMessageIds.addAll(list);
        }
    }
    
    /**
     * Takes a copy of the reported ids and clears the shared list under its lock, so reporting can
     * continue during the slow Notes work.
     */
    private void deleteNotesDocs(Session session, Database db) {
        ArrayList<String> deletedToProcess;
        synchronized (deletedMessageIds) {
            deletedToProcess = new ArrayList<String>(deletedMessageIds);
            deletedMessageIds.clear();
        }
        for (String messageIdToDelete : deletedToProcess) {
            if (this.cancelled || this.errorMessage != null) break;
            // Ids with no index record are ignored; when the record exists but the Notes document
            // is gone, only the record is removed.
            IndexRecord lr = emailsIndex.findByMessageId(messageIdToDelete);
            if (lr != null) {
                try {
                    Document notesDoc = LotusHelper.getDocumentByUnid(db, lr.getUid(), false);
                    if (notesDoc != null) {
                        String postedDate = "";
                        Vector v = notesDoc.getItemValue("PostedDate");
                        if (v != null && v.size() > 0) {
                            if (v.get(0) instanceof DateTime) {
                                postedDate = v.get(0).toString();
                            }
                        }
                        // The export runs while the document is still intact, before it is removed
                        // or moved.
                        LotusHelper.exportDocumentToFile(session, notesDoc);
                        log.debug("Deleting (" + notesDoc.getUniversalID() + "): " + 
                                LotusHelper.getItemStringJoined(notesDoc, "Subject") + 
                                (postedDate.length() > 0 ? (" (" + postedDate + ")") : ""));
                        
                        // With database option 49 set the document is removed outright, forced
                        // even if changed elsewhere; otherwise it is moved as below.
                        if (db.getOption(49)) {
                        // hard delete
                            notesDoc.remove(true);
                        } else {
                        // soft delete
                            Vector refs;
                            // The soft path takes the document out of every folder, puts it into
                            // ($Trash), sets ExcludeFromView to A, D, T and S, and saves with
                            // force set.
                            if ((refs = notesDoc.getFolderReferences()) != null) {
                                for (Object folder : refs) {
                                    notesDoc.removeFromFolder((String) folder);
                                }
                            }
                            notesDoc.putInFolder("($Trash)", false);
                            String[] options = new String[]{"A", "D", "T", "S"};
                            Vector<String> v1 = new Vector<String>(Arrays.asList(options));
                            notesDoc.replaceItemValue("ExcludeFromView", new Vector<String>(v1));
                            notesDoc.save(true, false);
                        }
                        
                        deletedCount++;
                        onDeletedFromNotes();
                        notesDoc.recycle();
                    }
                    // The record is removed only when no NotesException occurred; after a failure
                    // it stays in the index and a warning is logged.
                    emailsIndex.removeRecord(lr.getUid());
                } catch (NotesException e) {
                    log.warn("Can't delete Notes doc (" + lr.getUid() + "): " + GeneralUtils.getErrorMessage(e));
                }
            }
        }
    }
    
    /**
     * Waits for the uploader to empty the queue, writing Google-side read states and deletions
     * into Notes every 300 ms meanwhile.
     */
    private void waitForRemainingTasks(Session session, Database db) throws InterruptedException, NotesException {
        notifySyncStatus(IMainFormListener.SyncStatus.SYNC_WAIT_REMAININGS);
        notifyProgress(0);
        
        int initialTasksCount = -1;
        
        while (true) {
            if(this.cancelled || this.errorMessage != null) return;
            applyUnreadMarks(db);
            deleteNotesDocs(session, db);
            int tasksCount;
            synchronized(tasks) {tasksCount = tasks.size();}
            if (initialTasksCount < 0) initialTasksCount = tasksCount;
            if (tasksCount <= 0) break;
            // Progress is the share of the first observed count already done. Example: 12 tasks at
            // first and 3 left gives 75; a first count of 0 breaks out before this division.
            notifyProgress(0 + (int)(100.0 * (initialTasksCount - tasksCount) / initialTasksCount));
            Thread.sleep(300L);
        }
        
        // One more pass catches results reported between the last pass in the loop and the queue
        // turning empty; a cancel or error returns above without it.
        applyUnreadMarks(db);
        deleteNotesDocs(session, db);
        notifyProgress(100);

    }
    
    /**
     * Takes a copy of the pending read states and clears the shared map under its lock, then
     * writes each one to Notes.
     */
    private void applyUnreadMarks(Database db) throws NotesException {
        HashMap<String, Boolean> readStatesToApply;
        synchronized (readStates) {
            readStatesToApply = new HashMap<String, Boolean>(readStates);
            readStates.clear();
        }
        for (Map.Entry<String, Boolean> readState : readStatesToApply.entrySet()) {
            if (this.cancelled || this.errorMessage != null) return;
            IndexRecord lr = emailsIndex.findByMessageId(readState.getKey());
            if (lr != null) {
                Document doc = LotusHelper.getDocumentByUnid(db, lr.getUid(), false);
                if (doc != null) {
                    // The record's unread flag is set to the opposite of the reported state; true
                    // marks the document read for ownerName and false unread. Records whose
                    // document is gone are left unchanged.
                    lr.setUnread(!readState.getValue());
                    if (readState.getValue())
                        doc.markRead(ownerName);
                    else doc.markUnread(ownerName);
                    onReadFlagUpdatedInNotes();
                    doc.recycle();
                }
            }
        }
    }

    /**
     * Hands out one task not yet in progress and marks it taken; HashMap iteration makes the order
     * arbitrary rather than first-in-first-out. Returns null when the map is empty or every task
     * is taken.
     */
    public final SyncTask pollNextTask() {
        synchronized (tasks) {
            for (Map.Entry<String, SyncTask> entry : tasks.entrySet()) {
                if (!tasksInProgress.contains(entry.getKey())) {
                    tasksInProgress.add(entry.getKey());
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Built but not queued; its readStates is null because the second constructor overwrites the
     * default map.
     */
    public final SyncTask createByeTask() {
        return new SyncTask("ByeCommand", null, Action.Bye);
    }    
    
    // waits until the task queue has room and Google is not busy; returns true if the sync was cancelled or failed
    private boolean waitForQueue() throws InterruptedException {
        
        while (true) {
            // Queue room and Google state are checked before the cancel flag, so a free queue
            // returns false even after a cancel, leaving each caller's own loop to see the flag.
            if (this.isTaskQueueFree() && this.checkGoogleBusyElapsed()) {
                return false;
            }
            Thread.sleep(300L);
            if (this.cancelled || this.errorMessage != null) {
                return true;
            }
        }
    }
    
    private boolean isTaskQueueFree() {
        synchronized (tasks) {
            // The count includes tasks already handed out, so 15 taken tasks also block producers.
            if (tasks.size() < 15) return true;
        }
        return false;
    }
    
    /**
     * Returns false while the pause lasts. The first call after it ends clears the pause, resends
     * the saved status and resets the uploader's session limit; later calls return true at once.
     */
    public final boolean checkGoogleBusyElapsed() {
        synchronized(this) {
            if (googleBusyUntil == null) return true;
            if (new Date().getTime() < googleBusyUntil.getTime()) return false;
            googleBusyUntil = null;
        }
        notifySyncStatus(statusBeforeBusy);
         if(googleSync != null) 
            googleSync.resetMaxSessions();
        return true;
    }
    
    /**
     * Starts a pause of 90 × 2 × 1000 = 180,000 ms from now; while a pause is set, further calls
     * change nothing.
     */
    public final void setGoogleBusy(int retryAfterMillis) {
        synchronized(this) {
            if (googleBusyUntil != null) return;

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MILLISECOND, 90 * 2 * 1000);
            googleBusyUntil = cal.getTime();
        }

        statusBeforeBusy = notifySyncStatus(IMainFormListener.SyncStatus.GOOGLE_IS_BUSY_SUSPEND);
    }

    /**
     * Turns one Notes document into two EML files and an Action.Sync task, returning true only
     * when the task was queued. Documents that are too old, encrypted without permission, already
     * handled, in no synced folder, or unchanged since indexing return false.
     */
    private boolean processDocument(Document doc, Session session, Database db, boolean recentNotes, boolean updateFolders, SyncCounters sc) throws InterruptedException, NotesException {
        
        if (!isRecentEnough(doc)) return false;
        
        if (!isAllowedEncrypted(doc)) return false;

        if (checkAndMarkDocument(doc, false)) return false;        
        
        // The registry list is copied so adding Sent below leaves what the registry returned
        // unchanged.
        ArrayList<String> filteredFolders = folderRegistry.getFilteredFolderNames(doc.getUniversalID(), settings, false, true, null);
        ArrayList<String> folderNames = new ArrayList<String>(filteredFolders);

        {
            Date[] deliveredDate = LotusHelper.getDateItemValues(doc, "DeliveredDate");
            // Documents with a PostedDate but no DeliveredDate and not already tagged "Sent" get
            // the "Sent" tag, unless ExcludeFromView contains "S" or the synced folders leave Sent out.
            if (!folderNames.contains("Sent") && (settings.isSyncFoldersAll() || settings.getSyncFoldersList() == null || settings.getSyncFoldersList().contains("Sent"))
                    && deliveredDate == null && LotusHelper.getDateItemValues(doc, "PostedDate") != null) {
                ArrayList<String> excludeFromView = LotusHelper.getItemStringArrayList(doc, "ExcludeFromView");
                if (!excludeFromView.contains("S")) folderNames.add("Sent");
            }
        }
        
        String[] tags = folderNames.toArray(new String[0]);
        // A document with no tag is not synced and is not marked processed.
        if (tags == null || tags.length <= 0) return false;
        
        if (waitForQueue()) return false;

        if (sc != null) {
            sc.examined++;
            log.debug(
                    "   Notes doc: " + 
                    describeDocument(doc) + 
                    " (" + sc.processed + " / " + sc.examined + ")"
                    + " [" + new DecimalFormat("###,###.###").format(doc.getSize()) + "] " 
                    + LotusHelper.getItemStringJoined(doc, "Subject"));
        }

        String emlFileName = "";
        String emlWithoutAttachmentsFileName = "";
        boolean success = false;
        
        ArrayList<String> filesToDelete = new ArrayList<String>();
                    
        try {
            
            IndexRecord rec = emailsIndex.findByUnid(doc.getUniversalID());
            // Unless folders are being refreshed, a document whose last-modified time equals the
            // index record's Lotus date is unchanged; this early return also skips the marking at
            // the end.
            if (!updateFolders && rec != null && rec.getLotusDate() != null && rec.getLotusDate().getTime() == doc.getLastModified().toJavaDate().getTime()) {
                return false;
            }
            
            // Example: a session id ending in ab12c and UNID X give the names ab12c_X.eml and
            // ab12c_X_WoAtt.eml inside the temp folder.
            String docUniqueName = AppStrings.get("Awesync.Mail") + sessionId.substring(sessionId.length() - 5) + "_" + doc.getUniversalID();
            
            emlFileName = docUniqueName + ".eml";
            emlWithoutAttachmentsFileName = docUniqueName + "_WoAtt.eml";

            String messageId;
            String emlHash;
            long size;
            {
                FileOutputStream fullStream = null;
                FileOutputStream withoutAttachmentsStream = null;
                try {
                    // Both files are opened with append false, so a leftover file of the same name
                    // is overwritten.
                    fullStream = new FileOutputStream(emlFileName, false);
                    withoutAttachmentsStream = new FileOutputStream(emlWithoutAttachmentsFileName, false);
                    LotusDocReaderToInputStream lstream = new LotusDocReaderToInputStream(settings, session, db, recentNotes);
                    lstream.write(
                            doc, 
                            fullStream, 
                            withoutAttachmentsStream);                
                    messageId = lstream.getMessageId(doc);
                    emlHash = lstream.getHash(doc);
                    // The size is the byte position of the full stream after writing, read before
                    // the streams are closed.
                    size = fullStream.getChannel().position();
                } finally {
                    if (fullStream != null) fullStream.close();
                    if (withoutAttachmentsStream != null) withoutAttachmentsStream.close();
                }
            }

            boolean isReadNotes = isReadInNotes(doc);
            // alreadyRead is true only when an index record exists and is not marked unread, so a
            // new document counts as not read.
            boolean isAlreadyRead = rec != null && !rec.isUnread();
            queueTask(
                    emlFileName, 
                    emlWithoutAttachmentsFileName, 
                    doc.getUniversalID(), 
                    messageId, 
                    emlHash, 
                    doc.getLastModified().toJavaDate(), 
                    tags, 
                    isReadNotes, 
                    isAlreadyRead, 
                    Action.Sync, 
                    size);
            
            success = true;
            
            // Files over 22,000,000 bytes are deleted right after the task is queued; the task
            // keeps only their paths.
            if (isLargeFile(emlFileName)) {
                filesToDelete.add(emlFileName);
            }
            
            if (isLargeFile(emlWithoutAttachmentsFileName)) {
                filesToDelete.add(emlWithoutAttachmentsFileName);
            }

        } catch (Exception ex) {
            // Any export failure counts as a parse error and removes both files; the document is
            // still marked processed below, so later phases of this run skip it.
            log.error(GeneralUtils.getErrorMessage(ex), ex);
            ++parseErrors;
            filesToDelete.add(emlFileName);
            filesToDelete.add(emlWithoutAttachmentsFileName);
        }
        
        for (String fileToDelete : filesToDelete) {
            File f;
            if (fileToDelete != null && fileToDelete.length() > 0 && (f = new File(fileToDelete)).exists()) {
                f.delete();
            }
        }
        
        checkAndMarkDocument(doc, true);        
        
        return success;
    }

    /**
     * True only for an existing file longer than 22,000,000 bytes; an empty or null name gives
     * false.
     */
    private static boolean isLargeFile(String fileName) {
        if (!GeneralUtils.isEmpty(fileName)) {
            File tmpFile = new File(fileName);
            if (tmpFile.exists() && tmpFile.length() > 22000000) return true;            
        }
        return false;
    }
    
    /**
     * Appends the document date, then the last-modified date after a slash only when its formatted
     * day differs. Errors are logged and the text built so far is returned.
     */
    private static String describeDocument(Document doc) {
        StringBuilder info = new StringBuilder();
        try {
            info.append(doc.getUniversalID());
            Date docDate = LotusHelper.getDocumentDate(doc);
            String docDateFmtd = "";
            if (docDate != null) {
                docDateFmtd = GeneralUtils.formatDateYmd(docDate);
                info.append(" Date: " + docDateFmtd + " ");
            }
            DateTime lastModified;
            if ((lastModified = doc.getLastModified()) != null) {
                String lastModifiedFmtd = GeneralUtils.formatDateYmd(lastModified.toJavaDate());
                if (!docDateFmtd.equalsIgnoreCase(lastModifiedFmtd)) {
                    info.append("/ " + lastModifiedFmtd);
                }
            }
        } catch (Throwable t) {
            log.warn("Error in getNotesDocInfo: " + GeneralUtils.getErrorMessage(t));
        }
        return info.toString();
    }
    
    /**
     * Returns true when the UNID or the message id was already recorded, and records the pair only
     * when it was not. Empty or null values are not matched but are still stored when marking;
     * containsValue scans every entry.
     */
    private boolean checkAndMarkProcessed(String unid, String messageId, boolean mark) {
        if (unid != null && unid.length() > 0 && processedDocs.containsKey(unid)) return true;
		if (messageId != null && messageId.length() > 0 && processedDocs.containsValue(messageId)) return true;	
        if (mark) {
            processedDocs.put(unid, messageId);
        }
        return false;
    }
    
    /**
     * Matching uses the lowercased, formatted $MessageID; a NotesException makes the document
     * count as already processed, so it is skipped.
     */
    private boolean checkAndMarkDocument(Document doc, boolean markAsProcessed) {
        String unid = "";
        try {
            unid = doc.getUniversalID();
            String messageId = GeneralUtils.formatAddressList(LotusHelper.getItemStringJoined(doc, "$MessageID").toLowerCase());
            return checkAndMarkProcessed(unid, messageId, markAsProcessed);
        } catch (NotesException ex) {
            log.warn("Can't find is this document processed: " + GeneralUtils.getErrorMessage(ex) + ". Unid: " + unid);
        }
        return true;
    }

    /**
     * Falls back to the mark-as-read-always setting when the read state for ownerName cannot be
     * read.
     */
    private boolean isReadInNotes(Document notesDoc) {
        boolean isRead = settings.isMarkAsReadAlways();
        try {
            isRead = notesDoc.getRead(ownerName);
        } catch (Throwable t) {
        }
        return isRead;
    }
    
    /**
     * Example: 30 days keeps documents dated at or after midnight 30 days before today. A
     * NotesException lets the document through.
     */
    private boolean isRecentEnough(Document doc) {
        try {
            Date docDate = LotusHelper.getDocumentDate(doc);
            Date cutoffDate = GeneralUtils.getStartOfDay();
            if (docDate.getTime() >= cutoffDate.getTime() - settings.getSyncOldEmailsDays() * 86400L * 1000L) {
                return true;
            }
        } catch (NotesException ex) {
            log.warn(GeneralUtils.getErrorMessage(ex), ex);
            return true;
        }       
        return false;
    }

    /**
     * Only an Encrypt value of 1 is treated as encrypted and then follows the setting; any other
     * value, or a read error, allows the document.
     */
    private boolean isAllowedEncrypted(Document doc) {
        try {
            String encryptStatus = LotusHelper.getItemStringJoined(doc, "Encrypt");
            if (encryptStatus != null && encryptStatus.trim().equalsIgnoreCase("1")) {
            	return settings.isSyncLotusEncryptedMails();
            }
        } catch (NotesException ex) {
            log.warn(GeneralUtils.getErrorMessage(ex), ex);
        }
        return true;
    }

    /**
     * One unit of work for the uploader. The first constructor describes a single message backed
     * by EML files; the second a batch of message ids with folders and read state; fields a
     * constructor does not set keep their defaults.
     */
    public final class SyncTask {
        private String key;
        private String emlWithoutAttachmentsPath = "";
        private String unid = "";
        private String messageId = null;
        private String hash = null;
        private Date date = new Date();
        private String[] folders = new String[0];
        private boolean read = true;
        private Action action = Action.Sync;
        private long size = 0L;
        /**
         * Batch payload keyed by message id, each entry holding the folders and a Boolean state.
         */
        private HashMap<String, Map.Entry<ArrayList<String>, Boolean>> readStates = new HashMap<String, Map.Entry<ArrayList<String>, Boolean>>();
        public int sleepRetries = 0;
        public int repeats = 0;

        public SyncTask(String key, String emlWithoutAttachmentsPath, String unid, String messageId, String hash, Date date, String[] folders, boolean read, boolean alreadyRead,
                Action action, long size) {
            this.key = key;
            this.emlWithoutAttachmentsPath = emlWithoutAttachmentsPath;
            this.unid = unid;
            this.messageId = messageId;
            this.hash = hash;
            this.date = date;
            this.folders = folders;
            this.read = read;
            this.action = action;
            this.size = size;
        }

        public SyncTask(String key, HashMap<String, Map.Entry<ArrayList<String>, Boolean>> readStates, Action action) {
            this.key = key;
            this.readStates = readStates;
            this.action = action;
        }

        public final String getKey() {
            return key;
        }

        public final String getEmlWithoutAttachmentsPath() {
            return emlWithoutAttachmentsPath;
        }

        public final String getUnid() {
            return unid;
        }

        public final String getMessageId() {
            return messageId;
        }

        public final String getHash() {
            return hash;
        }

        public final Date getDate() {
            return date;
        }

        public final String[] getFolders() {
            return folders;
        }

        public final boolean isRead() {
            return read;
        }

        public final Action getAction() {
            return action;
        }

        public final long getSize() {
            return size;
        }

        public final HashMap<String, Map.Entry<ArrayList<String>, Boolean>> getReadStates() {
            return readStates;
        }
    }

    /**
     * Kinds of SyncTask; Bye tasks come only from createByeTask.
     */
    public enum Action {
        Sync,
        SyncUnreadToGoogle,
        Delete,
        SyncUnreadFromGoogle,
        FindDeletedGoogleEmails,
        Bye,
        RestoreEmailToGoogle
    }

    /**
     * Lets long-running callers stop by exception; syncContacts finds such an AbortException even
     * when wrapped, so a cancel is not reported as an error.
     */
    public final void checkCancelled() throws AbortException {
        if (cancelled) {
            throw new AbortException();
        }
    }
}
