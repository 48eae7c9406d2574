/*
 * Holds one index entry that links a UID to a message ID, with dates, folders and removed and
 * unread flags, and converts it to and from the key/value line format of index files. writeTo
 * emits one field per known key and skips optional ones that are empty. readFrom reads lines up to
 * an END line naming the header type and fills whichever fields it finds. IndexFileWriter uses the
 * same format for its journal and reads records until readFrom reports end of stream.
 */
package Xml.Index;

import Utils.GeneralUtils;
import Utils.LotusHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public final class IndexRecord extends IndexEntry {

    public final String getUid() {
        return uid;
    }

    public final Date getLotusDate() {
        return lotusDate;
    }

    public final String getMessageId() {
        return messageId;
    }

    public final ArrayList<String> getFolders() {
        return folders;
    }

    public final Date getSyncTime() {
        return syncTime;
    }
    // The argument is ignored; the record is always marked as removed.
    public final void markRemoved(boolean removed) {
      this.removed = true;  
    }
    public final boolean isRemoved() {
        return removed;
    }
    public final boolean isUnread() {
        return unread;
    }

    public final void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Sets the END value that readFrom looks for. Records built this way start with no sync time,
     * while the full constructor stamps the current time.
     */
    public IndexRecord()  {
        headerType = "EMAIL";
    }

    public IndexRecord(String uid, Date lotusDate, String messageId, Date googleDate, ArrayList<String> folders, boolean unread) {
        this();
        this.uid = uid;
        this.lotusDate = lotusDate;
        this.messageId = messageId;
        this.googleDate = googleDate;
        // The caller's list is stored as given, so later changes to it show up in writeTo.
        this.folders = folders;
        syncTime = new Date();
        this.unread = unread;
    }

    @Override
    protected final void writeTo(OutputStream output) throws java.io.IOException {
        // UNID and MESSID are always passed to writeField, even when null; the other fields are
        // written only when they carry a value.
        writeField(output, "UNID", uid);
        if (lotusDate != null) {
            writeField(output, "LOTUSDT", GeneralUtils.formatDate(lotusDate));
        }
        writeField(output, "MESSID", messageId);
        if (googleDate != null) {
            writeField(output, "GOOGLEDT", GeneralUtils.formatDate(googleDate));
        }
        if (folders != null && folders.size() > 0) {
            // Folders are joined with ~#~, which readFrom splits on, so for example [Inbox, Work]
            // is stored as Inbox~#~Work.
            writeField(output, "FOLDERS", GeneralUtils.joinIterable(folders, "~#~"));
        }
        if (syncTime != null) {
            writeField(output, "SYNCTIME", GeneralUtils.formatDate(syncTime));
        }
        if (removed) {
            writeField(output, "ISREMOVED", "True");
        }
        if (root != null && root.length() > 0) {
            writeField(output, "ROOT", root);
        }
        // UNREAD is written only when read marks are supported, so otherwise a reloaded record
        // comes back as read.
        if (unread && LotusHelper.isReadMarksSupported(-1)) {
            writeField(output, "UNREAD", "True");
        }
    }
    @Override
    protected final boolean readFrom(BufferedReader reader) throws java.io.IOException {
        IndexEntry.KeyValueLine line;
        String currLine;
        while ((currLine = reader.readLine()) != null) {
            line = new IndexEntry.KeyValueLine(currLine);
            // Keys and the END value are matched ignoring case. Unlisted keys are ignored, a
            // repeated key overwrites the earlier value, and absent keys leave the defaults in
            // place.
            if ((line.getKey().equalsIgnoreCase("END")) && (line.getValue().equalsIgnoreCase(headerType))) {
                return true;
            } else {
                if (line.getKey().equalsIgnoreCase("UNID")) {
                    uid = line.getValue();
                }
                if (line.getKey().equalsIgnoreCase("LOTUSDT")) {
                    lotusDate = GeneralUtils.parseDate(line.getValue());
                }
                if (line.getKey().equalsIgnoreCase("MESSID")) {
                    messageId = line.getValue();
                }
                if (line.getKey().equalsIgnoreCase("GOOGLEDT")) {
                    googleDate = GeneralUtils.parseDate(line.getValue());
                }
                if (line.getKey().equalsIgnoreCase("FOLDERS")) {
                    folders = GeneralUtils.split(line.getValue(), "~#~");
                }
                if (line.getKey().equalsIgnoreCase("SYNCTIME")) {
                    syncTime = GeneralUtils.parseDate(line.getValue());
                }
                if (line.getKey().equalsIgnoreCase("ISREMOVED")) {
                    removed = line.getValue().equalsIgnoreCase("True");
                }
                if (line.getKey().equalsIgnoreCase("ROOT")) {
                    root = line.getValue();
                }
                if (line.getKey().equalsIgnoreCase("UNREAD")) {
                    unread = line.getValue().equalsIgnoreCase("True");
                }

            }
        }
        // Reached only when the stream ends before a matching END line. Any fields already read
        // stay set, but callers treat false as no record.
        return false;
    }
    private String uid = null;
    private Date lotusDate;
    private String messageId = null;
    private Date googleDate;
    /**
     * Starts as an empty list, so getFolders is non-null for a default-constructed record unless a
     * FOLDERS line replaces it.
     */
    private ArrayList<String> folders = new ArrayList<String>();
    private Date syncTime = null;
    private boolean removed = false;
    private String root = "";
    private boolean unread = false;
}
