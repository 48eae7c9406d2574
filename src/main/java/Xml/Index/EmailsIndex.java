package Xml.Index;

import Utils.SyncException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The synced emails of one database and account, by UNID. The file holds the records of the last
 * save; every change in between is appended to the journal (path + ".log"), which is replayed on
 * the next open. The pusher threads and the synchronizer share one instance.
 */
public final class EmailsIndex extends IndexEntry {

    public enum SortType { ByLotusDate, BySyncTime }

    private final String path;
    private final HashMap<String, IndexRecord> records = new HashMap<String, IndexRecord>();
    // Null while the journal is replayed, so nothing is journalled again then.
    private IndexFileWriter writer;

    public EmailsIndex(String path) throws IOException, SyncException {
        this.path = path;
        readFile(path);
        writer = new IndexFileWriter(path + ".log", this);
    }

    /**
     * Reads the next record of the file.
     */
    @Override
    protected boolean readFrom(BufferedReader reader) throws IOException {
        IndexRecord r = new IndexRecord();
        if (!r.readFrom(reader)) {
            return false;
        }
        add(r);
        return true;
    }

    @Override
    protected synchronized void writeTo(OutputStream output) throws IOException {
        for (IndexRecord r : records.values()) {
            r.write(output);
        }
    }

    /**
     * Writes all records to a new file that replaces the old one, then clears the journal.
     */
    public synchronized void save() throws IOException {
        writeFile(path);
        if (writer != null) {
            writer.reset();
        }
    }

    public synchronized void add(IndexRecord record) {
        records.put(record.getUid(), record);
    }

    public synchronized void putRecord(String unid, Date lotusDate, String messageId, Date googleDate, ArrayList<String> folders, boolean unread) {
        IndexRecord r = new IndexRecord(unid, lotusDate, messageId, googleDate, folders, unread);
        add(r);
        if (writer != null) {
            writer.append(r);
        }
    }

    public synchronized void removeRecord(String unid) {
        IndexRecord r = records.remove(unid);
        if (r != null && writer != null) {
            r.markRemoved(true);
            writer.append(r);
        }
    }

    public synchronized void setUnread(String unid, boolean unread) {
        IndexRecord r = records.get(unid);
        if (r != null) {
            r.setUnread(unread);
            if (writer != null) {
                writer.append(r);
            }
        }
    }

    public synchronized IndexRecord findByUnid(String unid) {
        return records.get(unid);
    }

    public synchronized boolean containsUnid(String unid) {
        return records.containsKey(unid);
    }

    public synchronized IndexRecord findByMessageId(String messageId) {
        for (IndexRecord r : records.values()) {
            if (messageId.equals(r.getMessageId())) {
                return r;
            }
        }
        return null;
    }

    public synchronized boolean containsMessageId(String messageId) {
        return findByMessageId(messageId) != null;
    }

    public synchronized HashMap<String, IndexRecord> getAll() {
        return new HashMap<String, IndexRecord>(records);
    }

    /**
     * Entries keyed by UNID, oldest first; records without the date come first.
     */
    public synchronized ArrayList<Map.Entry<String, IndexRecord>> getSortedEntries(final SortType sortType) {
        ArrayList<Map.Entry<String, IndexRecord>> list = new ArrayList<Map.Entry<String, IndexRecord>>();
        for (Map.Entry<String, IndexRecord> e : records.entrySet()) {
            list.add(new AbstractMap.SimpleEntry<String, IndexRecord>(e));
        }
        list.sort(Comparator.comparing(e -> sortType == SortType.ByLotusDate ? e.getValue().getLotusDate() : e.getValue().getSyncTime(),
                Comparator.nullsFirst(Comparator.<Date>naturalOrder())));
        return list;
    }
}
