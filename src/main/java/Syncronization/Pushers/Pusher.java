/*
 * Abstract base for pushers. The constructor stores the task, IMAP component, synchronizer, index,
 * settings and source name in protected fields, and subclasses implement the push, read-flag,
 * deletion and folder operations using them. Callers should check isReady before use: ready stays
 * false until a subclass sets it, which the Google pusher does only after acquiring a session.
 */
package Syncronization.Pushers;

import Syncronization.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;

import Xml.Index.EmailsIndex;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class Pusher
{

    // Have a session ready to start working with it?
    protected boolean ready = false;

    protected Synchronizer.SyncTask sync;
    protected SyncFilesToGoogle google;
    protected Synchronizer synchronizer;
    protected EmailsIndex emailsIndex;
    protected Settings settings;
    protected String sourceName;

    /**
     * Constructor.
     * 
     * @param sync
     *            Task to do.
     * @param google
     *            Entry component to work with IMAP.
     * @param synchronizer
     *            Synchronizer to report progress to.
     * @param emailsIndex
     *            Index of messages in Google.
     */
    public Pusher(final Synchronizer.SyncTask sync, final SyncFilesToGoogle google, final Synchronizer synchronizer, final EmailsIndex emailsIndex, final Settings settings,
            final String sourceName)
    {
        this.sync = sync;
        this.google = google;
        this.synchronizer = synchronizer;
        this.emailsIndex = emailsIndex;
        this.settings = settings;
        this.sourceName = sourceName;
    }

    /**
     * False when the subclass got no session, for example when acquireSession returned null.
     */
    public final boolean isReady()
    {
        return this.ready;
    }

    public abstract void sayBye() throws Exception;

    public abstract void syncReadFlags() throws Exception;

    public abstract void updateReadFlags() throws Exception;

    public abstract void findDeletedDocs() throws Exception;

    public abstract void removeFromFolders() throws Exception;

    /**
     * A non-static inner class, so each instance is tied to a Pusher instance; pushFile returns it
     * instead of throwing it when the file is absent.
     */
    @SuppressWarnings("serial")
    public final class MissingFileException extends FileNotFoundException
    {

        public MissingFileException(final String message)
        {
            super(message);
        }
        
    }

    /**
     * Reports the outcome as a returned exception rather than a thrown one; null means there is
     * nothing to report.
     */
    public abstract Exception pushFile(final String fileName) throws Exception;

    public abstract void closeSession();

    public abstract String[] getHeaderValues(final ArrayList<String> ids, final String headerToGet);

    public abstract void checkConnection() throws Exception;

    public abstract String createFolder(String folderName, String parentPath) throws Exception;

    public abstract String[] getFolders() throws Exception;

}
