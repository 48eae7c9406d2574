package Syncronization.Pushers;

import static Utils.GeneralUtils.getErrorMessage;

import Contacts.MessageWriter;

import Syncronization.FilePusher;
import Syncronization.ImapSupport;
import Syncronization.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;

import Utils.SyncException;

import Xml.Index.EmailsIndex;
import Xml.Index.IndexRecord;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Flags;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.OrTerm;

import org.apache.log4j.Logger;

/**
 * Pushes one EML file of a sync task into Gmail folders over IMAP. It also keeps the emails index
 * and the synchronizer stats in step with what the server holds.
 */
public final class PushOneFileToGoogle extends Pusher
{

    // Log (log4j wrapper)
    private static Logger log = Logger.getLogger("mainlogger");

    /**
     * May be null. When set, its session is kept equal to the session in use, including after a
     * reopen.
     */
    private FilePusher holder;

    // Session and Store of JavaMail API
    private Map.Entry<Session, Store> connection = null;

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
     * @throws Exception
     */
    public PushOneFileToGoogle(final Synchronizer.SyncTask sync, final SyncFilesToGoogle google, final Synchronizer synchronizer, final EmailsIndex emailsIndex, final Settings settings,
            final String sourceName, final FilePusher holder) throws Exception
    {
        super(sync, google, synchronizer, emailsIndex, settings, sourceName);

        this.holder = holder;

        // Get session
        this.connection = this.google.acquireSession();
        // Without a session, ready stays false. Every other method needs connection, so callers
        // must check isReady first.
        if (this.connection == null)
        {
            return;
        }
        if (this.holder != null)
        {
            this.holder.session = this.connection.getKey();
        }

        this.connection.getKey().setDebug(false);
        this.ready = true;
    }

    @Override
    public final void syncReadFlags() throws Exception
    {
        // For each folder with the file
        for (final String label : this.sync.getFolders())
        {
            IMAPFolder folder;
            boolean[] result;
            // If the message was found and its read flag is handled
            if ((folder = this.openFolder(label, false)) != null && (result = this.updateReadFlag(folder, this.sync.getMessageId()))[0])
            {
                // If IMAP flag changed
                if (result[1])
                {
                    // Update stats
                    this.synchronizer.onUpdatedInGoogle();
                }
                // One handled folder is enough, so later labels are not checked. The synced
                // counter grows only when the SEEN flag was actually changed.
                return;
            }
        }
    }

    /**
     * Groups unread-map rows by folder so that each folder is opened and searched once per call.
     * Only messages whose server state disagrees end up in unreadMap, which is saved once at the
     * end.
     */
    @Override
    public final void updateReadFlags() throws Exception
    {
        // Get list of processed messages
        final ArrayList<String> processedEmails = new ArrayList<>();
        // Get list of processed folders
        final ArrayList<String> processedFolders = new ArrayList<>();
        // Map of messageIds for unread property
        final HashMap<String, Boolean> unreadMap = new HashMap<>();

        // While any unread map rows are in new folders
        while (true)
        {
            // Empty means no folder has been chosen yet in this pass.
            String curFolder = "";
            // Messages of the current folder to be marked as read
            final ArrayList<String> markAsRead = new ArrayList<>();
            // Messages of the current folder to be marked as unread
            final ArrayList<String> markAsUnread = new ArrayList<>();

            // For each changed in UnreadMap row
            for (final Map.Entry<String, Map.Entry<ArrayList<String>, Boolean>> pair : this.sync.getReadStates().entrySet())
            {
                // Skip messages processed already
                if (processedEmails.contains(pair.getKey()))
                {
                    continue;
                }

                boolean adding = false;
                // For each folder assigned to the message
                for (final String folder : pair.getValue().getKey())
                {
                    // Skip processed folders
                    if (processedFolders.contains(folder))
                    {
                        continue;
                    }

                    // If we have not chosen a folder to process yet
                    if (curFolder.isEmpty())
                    {
                        // Set new folder
                        curFolder = folder;
                        adding = true;
                        // Only the first unprocessed folder of a row can become curFolder. The
                        // row's later folders wait for a later pass.
                        break;
                    }

                    // If folder is the current one
                    if (folder.equalsIgnoreCase(curFolder))
                    {
                        // Folder names are matched case-insensitively.
                        adding = true;
                        break;
                    }
                }
                // If message is located in current folder
                if (adding)
                {
                    // If just read
                    if (pair.getValue().getValue())
                    {
                        markAsRead.add(pair.getKey());
                    }
                    else
                    {
                        markAsUnread.add(pair.getKey());
                    }
                }
            }

            // If all rows are processed
            if (curFolder.isEmpty())
            {
                // A pass with no new folder means every row is handled or lists only processed
                // folders. Each pass adds one folder to processedFolders, so the loop always ends.
                break;
            }
            // Process curFolder messages
            processedFolders.add(curFolder);
            // Rows are added to processedEmails inside applyFlagToMessages only if the folder
            // opens. Otherwise they can still be picked up through another of their folders.
            this.applyFlagToMessages(curFolder, markAsRead, true, processedEmails, unreadMap);
            this.applyFlagToMessages(curFolder, markAsUnread, false, processedEmails, unreadMap);
        }
        // If there is any message to save
        if (unreadMap.size() > 0)
        {
            // Save unread flags
            this.synchronizer.addUnreadMarks(unreadMap);
        }
    }

    /**
     * Searches All Mail for every Message-ID in the unread map at once. Ids the search does not
     * return are reported to the synchronizer as deleted in Google.
     */
    @Override
    public final void findDeletedDocs() throws Exception
    {
        final IMAPFolder allDocs = this.google.getSpecialFolder(this.connection, SyncFilesToGoogle.FolderTypes.AllMail);
        if (allDocs == null)
        {
            throw new SyncException("Can't find folder to find deleted Google docs: [Gmail]/All Mail");
        }
        final ArrayList<String> ids = new ArrayList<>();
        final ArrayList<MessageIDTerm> filters = new ArrayList<>();
        for (final Map.Entry<String, Map.Entry<ArrayList<String>, Boolean>> pair : this.sync.getReadStates().entrySet())
        {
            filters.add(new MessageIDTerm(pair.getKey()));
            ids.add(pair.getKey());
        }

        final OrTerm orTerm = new OrTerm(filters.toArray(new MessageIDTerm[0]));
        Message[] messages;
        // As many hits as rows means every message still exists, so no header fetch is needed.
        // Example: 10 rows and 10 hits return here, while 10 rows and 8 hits go on to find the 2
        // missing ids.
        if ((messages = ImapSupport.searchWithRetry(this.connection, allDocs, orTerm, this.google)).length >= this.sync.getReadStates().size())
        {
            return;
        }
        log.debug("Found deleted gmails: " + (this.sync.getReadStates().size() - messages.length));
        final FetchProfile profile = new FetchProfile();
        profile.add(IMAPFolder.FetchProfileItem.HEADERS);
        // Headers for all hits are fetched in one round trip before Message-ID is read from each.
        allDocs.fetch(messages, profile);
        for (final Message message : messages)
        {
            final String id = getUnfoldedHeaders(this.connection.getValue(), allDocs, message, "Message-ID", this.google)[0];
            if (ids.contains(id))
            {
                ids.remove(id);
            }
        }

        // Remaining ids were not found in Google
        log.debug("Should be deleted in lotus: " + ids.size());

        // If we have messages to move
        if (ids.size() > 0)
        {
            // Report docs deleted in Google
            this.synchronizer.addDeletedMessageIds(ids);
        }
    }

    @Override
    public final void removeFromFolders() throws Exception
    {
        // Load old parameters from storage
        final IndexRecord indexRecord;
        // Without an index record there is nothing to remove. The index record and the removed
        // counter change only when moveToTrash reports success.
        if ((indexRecord = this.emailsIndex.findByUnid(this.sync.getUnid())) == null)
        {
            // Nothing to do
            return;
        }

        // For each google folder
        for (final String folderName : indexRecord.getFolders())
        {
            // Get google folder
            IMAPFolder folder;
            if ((folder = this.openFolder(folderName, false)) != null)
            {
                // Delete google message from folder
                this.deleteMessage(folder, indexRecord.getMessageId());
            }
        }

        // Move google message to trash
        if (this.moveToTrash(indexRecord.getMessageId()))
        {
            // Update stats
            this.synchronizer.onRemovedFromGoogle();

            // Remove message from Index
            this.emailsIndex.removeRecord(this.sync.getUnid());
        }
    }

    /**
     * Outcomes come back as MissingFileException when the file is absent, or DeferredException
     * when no folder received the message, the session could not be reopened or all five attempts
     * ended in a reopen. Otherwise the result is null, including for a file without Message-ID.
     * Only SessionReopenException repeats the attempt, at most five times. MessagingException is
     * logged and rethrown.
     */
    @Override
    public final Exception pushFile(final String fileName) throws Exception
    {
        FileInputStream inputStream = null;
        try
        {
            File file;
            if (!(file = new File(fileName)).exists())
            {
                log.warn("File " + fileName + " is not found.");
                return new MissingFileException(fileName);
            }

            inputStream = new FileInputStream(file);
            // The message is parsed from the stream and bound to the current session. After a
            // session reopen, both the stream and the message are recreated.
            MimeMessage tosend = new MimeMessage(this.connection.getKey(), inputStream);

            final String[] headers = PushOneFileToGoogle.getUnfoldedHeaders(this.connection.getValue(), null, tosend, "X-Lotus-UniversalID", this.google);
            // Get Unique ID of message
            final String universalId = headers != null && headers.length > 0 ? headers[0] : "";

            // Try 5 times
            for (int i = 0; i < 5; i++)
            {
                try
                {
                    // Get unique ID of email
                    final String[] messageIds = PushOneFileToGoogle.getUnfoldedHeaders(this.connection.getValue(), null, tosend, "Message-ID", this.google);

                    // If there is no Message-ID in headers
                    if (messageIds == null || messageIds.length <= 0)
                    {
                        // Create headers object
                        final StringBuilder headersBuilder = new StringBuilder("Headers: ");

                        for (final Object header : Collections.list(tosend.getAllHeaderLines()))
                        {
                            if (header != null)
                            {
                                headersBuilder.append("\n\t");
                                headersBuilder.append(header);
                            }
                        }

                        // Log missing field
                        log.warn("Message-ID is missing in a sending EML file. " + headersBuilder);

                        return null;
                    }

                    // If index is null or messageId is not present in Index
                    final boolean isNew = this.emailsIndex == null || !this.emailsIndex.containsMessageId(messageIds[0]);

                    // The task's labels in their given order. An empty list is a hard error, not a
                    // deferral.
                    ArrayList<String> folders;
                    // Get list of folders for current message
                    if ((folders = new ArrayList<>(Arrays.asList(this.sync.getFolders()))).size() <= 0)
                    {
                        throw new SyncException("Message folder is missing. MessageId: " + messageIds[0] + ". Unid: " + this.sync.getUnid());
                    }

                    // Set default value of messageNumber variable
                    int messageNumber = -1;

                    IMAPFolder first = null;

                    // Get list of current folders
                    final IndexRecord indexRecord;
                    // Old folders come from the index record. No index, no record or no folder
                    // list all give an empty list, so nothing is removed later.
                    final ArrayList<String> oldFolders = ((indexRecord = this.emailsIndex == null ? null : this.emailsIndex.findByUnid(this.sync.getUnid())) == null || indexRecord.getFolders() == null) ? new ArrayList<String>()
                            : indexRecord.getFolders();

                    // Find all folders message in which should be copied and append message there
                    for (int k = 0; k < folders.size(); k++)
                    {
                        IMAPFolder folder;
                        // Folders that cannot be opened are skipped. The first folder that opens
                        // gets the upload, and the rest get a server-side copy of it. Copies
                        // happen only after the upload was confirmed, which is when messageNumber
                        // is no longer -1.
                        if ((folder = this.openFolder(folders.get(k), true)) == null)
                        {
                            continue;
                        }

                        // If message is not created yet
                        if (first == null)
                        {
                            // Save current folder in "first" variable
                            first = folder;
                            // tosend is replaced by the server-side message, so later copies and
                            // flag changes act on the stored message.
                            tosend = this.ensureMessageOnServer(folder, tosend, messageIds[0]);
                            // If message is created and added to "folder" folder
                            if (tosend != null)
                            {
                                // Get number of the message
                                messageNumber = tosend.getMessageNumber();
                                // Set read status
                                this.setReadFlag(folder, tosend);
                            }
                            else
                            {
                                log.warn("Error in PushOneFileToGoogle.run: Can't find a created message. Id: " + messageIds[0] + " Unid: " + universalId);
                            }
                        }
                        else if (messageNumber != -1)
                        {
                            // Append existing message to "folder" folder
                            this.copyMessage(first, folder, tosend);
                        }
                    }

                    // If still no folders were added by the message
                    if (messageNumber == -1)
                    {
                        // No folder holds the message, so the caller gets a deferral instead of an
                        // error.
                        return new FilePusher.DeferredException();
                    }

                    // For each folder index where we have the link
                    for (final String oldFolder : oldFolders)
                    {
                        // Drops the message from folders it was in before but is no longer
                        // labelled with, so the Gmail labels match the task. New Message-IDs count
                        // as added and known ones as synced. The index record is written only when
                        // there is an index and the task has a date.
                        IMAPFolder folder;
                        // If current message was not present in old folder
                        // list
                        if (!folders.contains(oldFolder))
                        {
                            // If we could not find old folder
                            if ((folder = this.openFolder(oldFolder, false)) == null)
                            {
                                continue;
                            }

                            // Delete message from old folder
                            this.deleteMessage(folder, messageIds[0]);
                        }
                    }

                    // If message is new to the index
                    if (isNew)
                    {
                        // Increase number of added messages
                        this.synchronizer.onAddedToGoogle();
                    }
                    else
                    {
                        // Increase number of synced messages
                        this.synchronizer.onUpdatedInGoogle();
                    }

                    // If there is an index and the task has a date
                    if (this.emailsIndex != null && this.sync.getDate() != null)
                    {
                        // Add new line
                        this.emailsIndex.putRecord(this.sync.getUnid(), this.sync.getDate(), messageIds[0], null, folders, !this.sync.isRead());
                    }

                    return null;
                }
                catch (final FilePusher.SessionReopenException ex)
                {
                    // Close EML file
                    inputStream.close();

                    // Reopen input stream to EML file
                    inputStream = new FileInputStream(fileName);

                    // Create new session and store
                    this.connection = this.google.reopenStore(this.connection.getKey(), this.connection.getValue());

                    // A failed reopen ends the push with a deferral.
                    if (this.connection == null)
                    {
                        return new FilePusher.DeferredException();
                    }

                    // Saving reference to the session
                    if (this.holder != null)
                    {
                        this.holder.session = this.connection.getKey();
                    }

                    // Get new message object
                    tosend = new MimeMessage(this.connection.getKey(), inputStream);
                }
                catch (final MessagingException ex)
                {
                    log.error(getErrorMessage(ex), ex);
                    throw ex;
                }
            }
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (final IOException e)
                {
                    log.error(getErrorMessage(e), e);
                }
            }
        }
        // Reached only when all five attempts ended in a session reopen. No attempt completed
        // the push, so it is deferred, as after a failed reopen.
        return new FilePusher.DeferredException();
    }

    @Override
    public final void closeSession()
    {
        // Hands the session back to the shared component. Does nothing when no session was
        // acquired.
        if (this.google != null && this.connection != null)
        {
            this.google.removeSession(this.connection.getKey());
        }
    }

    @Override
    public final String[] getHeaderValues(final ArrayList<String> emailArray, final String columnName)
    {
        // Returns the first columnName value of each message found in All Mail by Message-ID.
        // Order follows the search result, not emailArray, and messages without the header are
        // skipped. Any error is logged, and what was collected so far is returned, possibly empty.
        final ArrayList<String> toReturn = new ArrayList<>();
        try
        {
            final MessageIDTerm[] query = new MessageIDTerm[emailArray.size()];
            for (int i = 0; i < emailArray.size(); i++)
            {
                query[i] = new MessageIDTerm(emailArray.get(i));
            }
            final OrTerm orTerm = new OrTerm(query);
            final IMAPFolder folder = this.google.getSpecialFolder(this.connection, SyncFilesToGoogle.FolderTypes.AllMail);
            Message[] messages;
            if ((messages = ImapSupport.searchWithRetry(this.connection, folder, orTerm, this.google)).length > 0)
            {
                final FetchProfile profile = new FetchProfile();
                profile.add("Message-ID");
                folder.fetch(messages, profile);
                for (final Message message : messages)
                {
                    String[] values;
                    if ((values = PushOneFileToGoogle.getUnfoldedHeaders(this.connection.getValue(), folder, message, columnName, this.google)) != null && values.length > 0)
                    {
                        toReturn.add(values[0]);
                    }
                }
            }
        }
        catch (final Exception e)
        {
            log.warn("Error: " + getErrorMessage(e), e);
        }
        return toReturn.toArray(new String[toReturn.size()]);
    }

    @Override
    public final void checkConnection()
    {
    }

    @Override
    public final String[] getFolders() throws MessagingException
    {
        final ArrayList<String> listOfFolders = new ArrayList<>();

        ImapSupport.collectFolderPaths(ImapSupport.getDefaultFolderWithRetry(this.connection.getValue(), this.google), listOfFolders);

        // An account with no folders still yields one entry, so callers never get an empty array.
        if (listOfFolders.size() <= 0)
        {
            listOfFolders.add("Lotus|Lotus");
        }

        return listOfFolders.toArray(new String[listOfFolders.size()]);
    }

    @Override
    public final String createFolder(final String folderName, final String parentPath) throws Exception
    {
        // An empty parentPath puts folderName directly under the default folder. Otherwise
        // folderName goes under the named parent folder.
        final IMAPFolder requested = (IMAPFolder)(parentPath.length() > 0 ? ImapSupport.getFolderByName(this.connection.getValue(), parentPath,
                this.google) : ImapSupport.getDefaultFolderWithRetry(this.connection.getValue(), this.google)).getFolder(folderName);

        return ImapSupport.ensureFolder(this.connection.getValue(), requested, this.google).getFullName();
    }

    @Override
    public final void sayBye()
    {
    }

    /**
     * Maps a task folder name to a path under settings.getImapFolder(). With root "R": "-INBOX-"
     * (exact case) gives "INBOX", "($Inbox)" in any case gives "R", "($Sent)" gives "R/Sent", and
     * "A\B" gives "R/A/B".
     */
    public static String folderPath(final String taskFolder, final Settings settings)
    {
        String subpath = "";
        if (taskFolder.equals("-INBOX-"))
        {
            return "INBOX";
        }
        if (taskFolder.equalsIgnoreCase("($Inbox)"))
        {
            subpath = "";
        }
        else
        {
            final String curFolder = taskFolder.equalsIgnoreCase("($Sent)") ? "Sent" : taskFolder.replace("\\", "/");
            subpath = "/" + curFolder;

        }
        return settings.getImapFolder() + subpath;
    }

    private IMAPFolder openFolder(final String taskFolder, final boolean doNotPrecreate) throws Exception
    {
        // doNotPrecreate is passed through unchanged. A null result means the folder is
        // unavailable, and every caller skips it.
        return this.google.getFolder(this.connection, folderPath(taskFolder, this.settings), doNotPrecreate);
    }

    /**
     * Finds messages of a specific folder whose read state differs from the wanted one and records them in the unread map.
     * 
     * @param curFolder
     *            Folder that contains messages to be processed.
     * @param curMessages
     *            Messages that should be marked as read or unread.
     * @param markRead
     *            What to do with the messages.
     * @param processedEmails
     *            Message is added to this list when processed
     * @param unreadMap
     *            Array with messageIds indexed with unread property.
     * @throws Exception
     */
    private void applyFlagToMessages(final String curFolder, final ArrayList<String> curMessages, final boolean markRead, final ArrayList<String> processedEmails,
            final HashMap<String, Boolean> unreadMap) throws Exception
    {
        // If there is any message in the list
        if (curMessages.size() <= 0)
        {
            // An empty list returns before the folder is opened and leaves processedEmails
            // unchanged.
            return;
        }

        // Get Google folder
        IMAPFolder folder;
        // A folder that cannot be opened also leaves these messages unprocessed.
        if ((folder = this.openFolder(curFolder, false)) == null)
        {
            // If folder has not been found
            return;
        }

        // Make pack of messages
        for (int i = 0; i < curMessages.size(); i += 100)
        {
            // Make a pack of at most 100 messages
            int applyTo = 100;
            // If there is not enough messages
            if (curMessages.size() - i <= applyTo)
            {
                // Pack all messages together
                applyTo = curMessages.size() - i;
            }

            // Create array of search keys for new pack of messages
            final MessageIDTerm[] messageIDArray = new MessageIDTerm[applyTo];

            // Populate array
            for (int k = 0; k < applyTo; k++)
            {
                // Packs of at most 100 keep each OR search bounded. For example, 250 ids give
                // packs of 100, 100 and 50.
                messageIDArray[k] = new MessageIDTerm(curMessages.get(k + i));
            }

            // Create a group filter
            final OrTerm orTerm = new OrTerm(messageIDArray);

            // Create a filter by SEEN Flag
            final FlagTerm unreadFlag = new FlagTerm(new Flags(Flags.Flag.SEEN), !markRead);
            // Only messages whose SEEN state is the opposite of the wanted one match, so messages
            // already in the right state are never stored.
            final AndTerm unreadAndTerm = new AndTerm(orTerm, unreadFlag);

            // Search this pack of messages
            Message[] messages;
            if ((messages = ImapSupport.searchWithRetry(this.connection, folder, unreadAndTerm, this.google)).length > 0)
            {
                // Prefetch Message-ID headers
                final FetchProfile profile = new FetchProfile();
                profile.add("Message-ID");

                // Set parameters of prefetch
                folder.fetch(messages, profile);
                // For each message
                for (final Message message : messages)
                {
                    // Get Message-ID
                    String[] messageIds;
                    // Each hit is stored under its Message-ID with the value !markRead. Nothing on
                    // the server changes here.
                    if ((messageIds = PushOneFileToGoogle.getUnfoldedHeaders(this.connection.getValue(), folder, message, "Message-ID", this.google)) != null
                            && messageIds.length > 0)
                    {
                        // Add message to unread map
                        unreadMap.put(messageIds[0], !markRead);
                    }
                }
            }
        }

        // Add all messages of current folder to exclusion list
        processedEmails.addAll(curMessages);
    }

    /**
     * Method extracts headers from the message as raw data and removes folding from them (if any)
     * 
     * @param message
     *            Message to get headers from
     * @param headerName
     *            String with name of the header
     * @return String with value of the header
     * @throws MessagingException
     */
    private static String[] getUnfoldedHeaders(final Store client, final IMAPFolder folder, final Message message, final String headerName, final SyncFilesToGoogle google)
            throws MessagingException
    {
        final String[] headers = ImapSupport.getHeaderWithRetry(client, folder, message, headerName, google);

        if (headers != null && headers.length > 0)
        {
            final String[] toReturn = new String[headers.length];

            for (int i = 0; i < headers.length; i++)
            {
                // A line break followed by a space or tab is removed together with that
                // whitespace, so "<a\r\n b>" becomes "<ab>". Null or empty input is returned as it
                // came.
                toReturn[i] = headers[i].replace("\r\n ", "").replace("\r\n\t", "").replace("\n ", "").replace("\n\t", "");
            }
            return toReturn;
        }
        return headers;
    }

    /**
     * Updates read flag
     * 
     * @param folder
     *            Folder of the message
     * @param uniqueID
     *            Message-ID of the message
     * @return 0th says if the message was found and handled, 1st says if the flag has been changed
     * @throws MessagingException
     */
    private boolean[] updateReadFlag(final IMAPFolder folder, final String uniqueID) throws MessagingException
    {
        // Message was found?, isRead changed?
        boolean[] result = new boolean[]
        { false, false };

        final IMAPMessage foundMessage;
        // Find the message
        if ((foundMessage = this.findMessage(folder, uniqueID, false)) != null)
        {
            // A MessagingException here is only logged. The returned flags then reflect how far
            // setReadFlag got.
            try
            {
                // Set Read flag
                result = this.setReadFlag(folder, foundMessage);
                // Update the index once the server holds the wanted state
                if (result[0])
                {
                    this.emailsIndex.setUnread(this.sync.getUnid(), !this.sync.isRead());
                }
            }
            catch (final MessagingException ex)
            {
                log.debug("Error in PushOneFileToGoogle.updateReadFlag: " + getErrorMessage(ex));
            }
        }
        return result;
    }

    /**
     * Method loops until it is possible to send message to the folder passed without error
     * 
     * @param folder
     *            Folder where to save the message
     * @param tosend
     *            Message to send
     * @return the message found on the server, or null
     * @throws MessagingException
     * @throws IOException
     * @throws GeneralSecurityException
     * @throws InterruptedException
     * @throws SessionReopenException
     */
    private MimeMessage ensureMessageOnServer(final IMAPFolder folder, MimeMessage tosend, final String unique) throws MessagingException, IOException,
            GeneralSecurityException, InterruptedException, FilePusher.SessionReopenException
    {
        // Up to 6 attempts
        for (int j = 0; j <= 5; j++)
        {
            // Searches before each append, so a retry after an append that did land does not store
            // a second copy. Makes six attempts one second apart and returns null once they are
            // spent.
            try
            {
                IMAPMessage foundMessage;
                // If the message is already on the server
                if ((foundMessage = this.findMessage(folder, unique, false)) != null)
                {
                    return foundMessage;
                }

                // Append message to the folder
                ImapSupport.appendMessageWithRetry(this.connection, folder, tosend, this.google);
                // Try to find the just created message few times
                if ((foundMessage = this.findMessage(folder, unique, true)) != null)
                {
                    // Set read flag
                    this.setReadFlag(folder, foundMessage);
                    // Return object of just created message
                    return foundMessage;
                }

                log.warn("Can't send message to the server (attempt: " + (j + 1) + "). MessageId: " + unique);
            }
            catch (final FolderClosedException ex)
            {
                // If folder is closed
                log.warn("Reopening folder, trying to send the message " + unique + " again (attempt " + (j + 1) + "). Error: " + getErrorMessage(ex), ex);

                // Reopen the folder again
                ImapSupport.reopenFolder(this.connection.getValue(), folder, Folder.READ_WRITE, this.google);

                // A folder that stays closed after reopening escalates to a session reopen, which
                // pushFile handles.
                if (!folder.isOpen())
                {
                    throw new FilePusher.SessionReopenException();
                }
            }
            catch (final MessageRemovedException ex)
            {
                // If message has been removed from the folder
                log.warn("Server said the message was removed, trying to send the message " + unique + " again (attempt " + (j + 1) + "). Error: MessageRemovedException", ex);

                // Reopen the folder again
                ImapSupport.reopenFolder(this.connection.getValue(), folder, Folder.READ_WRITE, this.google);

                if (!folder.isOpen())
                {
                    throw new FilePusher.SessionReopenException();
                }
            }
            catch (final MessagingException ex)
            {
                // Retry only when the server failed to append the message
                if (!getErrorMessage(ex).contains("NO Unable to append message to folder (Failure)"))
                {
                    // Any other server error stops the retries.
                    throw ex;
                }

                log.warn("Trying to re-send the message " + unique + " again (attempt " + (j + 1) + "). Error: " + getErrorMessage(ex), ex);
            }
            // Wait 1 second before new try
            Thread.sleep(1000);
        }

        // If code has not returned value by now raise a warning
        log.warn("Can't send message after 5 times.");
        // Return null value
        return null;
    }

    /**
     * Set Read Flag.
     * 
     * @param folder
     *            Folder of the message.
     * @param toset
     *            Message to set flag to.
     * @return List of booleans. 0th says if the desired state is consistented, 1st says if the flag has been set on this iteration.
     * @throws MessagingException
     */
    private boolean[] setReadFlag(final IMAPFolder folder, final MimeMessage toset) throws MessagingException
    {
        // State is consistent?, flag set on this iteration?
        boolean[] result = new boolean[]
        { false, false };
        // result[0] is false only when reading or changing the flag threw. That error is logged at
        // debug and not passed on. Clearing SEEN also requires a folder, while setting it does
        // not.
        try
        {
            // Whether message is read in Google
            final boolean isReadServer = toset.getFlags().contains(Flags.Flag.SEEN);

            // If message should be read in Google
            if (!isReadServer && this.sync.isRead())
            {
                ImapSupport.setFlagWithRetry(this.connection, folder, toset, Flags.Flag.SEEN, true, this.google);
                // Mark the flag has been set on this iteration.
                result[1] = true;
            }
            else if (isReadServer && !this.sync.isRead() && folder != null)
            {
                ImapSupport.setFlagWithRetry(this.connection, folder, toset, Flags.Flag.SEEN, false, this.google);
                // Mark the flag has been set on this iteration.
                result[1] = true;
            }
            // Otherwise message is already read or is not to be read
            result[0] = true;
        }
        catch (final Exception ex)
        {
            log.debug("Error in PushOneFileToGoogle.setReadFlag: " + getErrorMessage(ex), ex);
        }
        return result;
    }

    /**
     * Closes the folder with expunge and reopens it. Makes up to three reopen attempts, then
     * rethrows the last error.
     */
    private static void reopenFolder(final Store store, final IMAPFolder folder, final SyncFilesToGoogle google) throws Exception
    {
        // Try reopening 3 times
        for (short k = 0;;)
        {
            // If folder is open
            if (folder.isOpen())
            {
                // Close the folder
                folder.close(true);
            }
            // Increase counter
            k++;
            try
            {
                // Reopen folder
                ImapSupport.reopenFolder(store, folder, Folder.READ_WRITE, google);
                // Success
                break;
            }
            catch (final Exception ex)
            {
                // If it's 3rd try
                if (k >= 3)
                {
                    // Raise an error
                    throw ex;
                }
            }
        }
    }

    /**
     * Get new object of Message from Message-ID.
     * 
     * @param messageId
     *            Unique identifier of a message in Google.
     * @param tryhard
     *            true if it's ok to try several times.
     * @return the message found, or null
     * @throws MessagingException
     */
    private IMAPMessage findMessage(final IMAPFolder folder, final String messageId, final boolean tryhard) throws MessagingException
    {
        // Without tryhard, a single miss returns null. With tryhard, each miss waits one second
        // and reopens the folder before searching again. tries runs from 1 to 4, so there are at
        // most four searches. A RuntimeException ends the search at once, while any other failure,
        // even without tryhard, is logged and retried.
        int tries = 0;
        do
        {
            tries++;
            try
            {
                // Get Message-ID filter
                final MessageIDTerm searchCondition = new MessageIDTerm(messageId);
                // Search for messages with such Message-ID
                Message[] messagesFound;
                if ((messagesFound = ImapSupport.searchWithRetry(this.connection, folder, searchCondition, this.google)) != null && messagesFound.length > 0
                        && messagesFound[0] != null)
                {
                    // Load the flags
                    messagesFound[0].getFlags();
                    // Get the first message
                    return (IMAPMessage)messagesFound[0];
                }

                // No point in fighting with Google yet
                if (!tryhard)
                {
                    return null;
                }

                // From the second try on
                if (tries >= 2)
                {
                    log.debug("Can't find just created message (attempt: " + tries + ").");
                }
                // Wait a second before the next try
                Thread.sleep(1000);
                // Reopen the folder
                PushOneFileToGoogle.reopenFolder(this.connection.getValue(), folder, this.google);
            }
            catch (final RuntimeException ex)
            {
                // If something happened
                log.error("Error while searching a message (ID: " + messageId + "): " + getErrorMessage(ex), ex);
                throw ex;
            }
            catch (final Throwable e)
            {
                // If something happened
                log.debug("Can't find message (attempt: " + tries + "): " + getErrorMessage(e), e);
            }
        }
        while (tries <= 3);

        // No message found
        return null;
    }

    /**
     * If I have already copied/added the message to some folder, I should copy.
     * 
     * @param firstFolder
     *            Folder to make copy from
     * @param newFolder
     *            Folder to copy message to
     * @param tosend
     *            Message to be copied
     */
    private void copyMessage(final IMAPFolder firstFolder, final IMAPFolder newFolder, final Message tosend) throws IOException, GeneralSecurityException, MessagingException,
            InterruptedException
    {
        // Set parameters of origin folder
        final String folderName = firstFolder.getFullName();
        final int messageNumber = tosend.getMessageNumber();
        // Set parameters of destination folder
        final String otherFolderName = newFolder.getFullName();

        // These values only feed the failure log. A failed copy is logged and swallowed, so other
        // folders still get their copy.
        try
        {
            ImapSupport.copyMessageWithRetry(this.connection, firstFolder, newFolder, tosend, this.google);
        }
        catch (final Throwable e)
        {
            log.warn("Can't copy message number \"" + messageNumber + "\" from folder: \"" + folderName + "\" (isOpen: " + firstFolder.isOpen() + ") to folder: \""
                    + otherFolderName + "\" (isOpen: " + newFolder.isOpen() + "): " + getErrorMessage(e), e);
        }
    }

    /**
     * Method deletes message
     * 
     * @param folder
     *            Folder where message is to be deleted from
     * @param unique
     *            Message-ID of the message
     * @return true if the message was deleted
     * @throws MessagingException
     */
    private boolean deleteMessage(final IMAPFolder folder, final String unique) throws MessagingException
    {
        // Find the message in current folder
        final IMAPMessage oldResult;
        // Flags the message DELETED and expunges it. Returns false when the message is not found
        // or the expunge failed.
        if ((oldResult = this.findMessage(folder, unique, false)) != null)
        {
            // Mark old message as deleted
            ImapSupport.setFlagWithRetry(this.connection, folder, oldResult, Flags.Flag.DELETED, true, this.google);

            try
            {
                // Delete message from the folder
                ImapSupport.expungeWithRetry(this.connection, folder, new Message[]
                { oldResult }, this.google);
                return true;
            }
            catch (final MessagingException ex)
            {
                log.debug("Error in PushOneFileToGoogle.removeMessageFromFolder: " + getErrorMessage(ex));
            }
        }
        return false;
    }

    /**
     * Method backs up the document on Google and moves document to trash folder
     * 
     * @param unique
     *            Unique ID of the message to delete
     * @return false if the message could not be moved
     */
    private boolean moveToTrash(final String unique)
    {
        IMAPFolder folderAllDocs;

        // Open AllDocs folder
        try
        {
            // Returns false, keeping the index record, when a special folder is missing or any
            // step throws.
            if ((folderAllDocs = this.google.getSpecialFolder(this.connection, SyncFilesToGoogle.FolderTypes.AllMail)) == null)
            {
                return false;
            }

            // Save deleted message to separate folder
            final IMAPMessage deletedMessage;
            if ((deletedMessage = this.findMessage(folderAllDocs, unique, false)) == null)
            {
                log.warn("Can't find message (" + unique + ") in AllDocs folder to move to Trash folder.");

                // A message already gone from All Mail counts as moved, so the caller still drops
                // its index record.
                return true;
            }

            // Open Trash folder
            IMAPFolder folderTrash;
            if ((folderTrash = this.google.getSpecialFolder(this.connection, SyncFilesToGoogle.FolderTypes.Trash)) == null)
            {
                return false;
            }

            try
            {
                // Backup deleted message
                final String backupDir = Settings.getBackupDir("Google");
                // The file is closed also when writing it fails
                try (final FileOutputStream fos = new FileOutputStream(backupDir
                        + PushOneFileToGoogle.getUnfoldedHeaders(this.connection.getValue(), folderAllDocs, deletedMessage, "Message-ID", this.google)[0].replaceAll("[<>\\\\/]", "")
                        + ".eml"))
                {
                    // Save to file
                    MessageWriter.write(deletedMessage, fos);
                }
            }
            catch (final Exception e)
            {
                log.warn("Can't backup Google message: " + getErrorMessage(e), e);
                // A failed backup is rethrown, so the message is never copied to Trash without a
                // backup.
                throw e;
            }
            // Move deleted message to Trash folder; a failed copy returns false below
            ImapSupport.copyMessageWithRetry(this.connection, folderAllDocs, folderTrash, deletedMessage, this.google);
        }
        catch (final Exception e)
        {
            log.warn("Can't move message to TRASH folder: " + getErrorMessage(e), e);
            return false;
        }
        return true;
    }
}
