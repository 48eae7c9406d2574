package Xml.Index;

import Utils.GeneralUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The linked contacts of one address book and account, by Google ID: the Notes UNID, the replica
 * of the Notes database and the last modified times of both sides. The whole file is written by
 * save() and close(), one entry per contact.
 */
public final class ContactIndex extends IndexEntry {

    public final HashMap<String, String> googleToLotus = new HashMap<String, String>();
    public final HashMap<String, String> googleToReplica = new HashMap<String, String>();
    public final HashMap<String, Date> googleModified = new HashMap<String, Date>();
    // keyed by the Notes UNID
    public final HashMap<String, Date> lotusModified = new HashMap<String, Date>();
    // self link, full name and resolved name of each Google ID
    private final HashMap<String, String[]> names = new HashMap<String, String[]>();
    private final String path;
    // contacts synced without a pair (SyncHandler.syncItem), by name or, with no name, by ID
    private final HashSet<String> syncedItems = new HashSet<String>();

    public ContactIndex(String path) throws IOException {
        headerType = "CONTACT";
        this.path = path;
        readFile(path);
    }

    public String getGoogleId(String unid) {
        for (Map.Entry<String, String> e : googleToLotus.entrySet()) {
            if (e.getValue().equals(unid)) {
                return e.getKey();
            }
        }
        return null;
    }

    public void addRecord(String googleId, String unid, String uri, String fullName, String replica, String name) {
        googleToLotus.put(googleId, unid);
        googleToReplica.put(googleId, replica);
        names.put(googleId, new String[] { uri, fullName, name });
    }

    public void addByName(String name) {
        syncedItems.add(name);
    }

    public void addById(String id) {
        syncedItems.add(id);
    }

    public void removeRecord(String googleId) {
        lotusModified.remove(googleToLotus.remove(googleId));
        googleToReplica.remove(googleId);
        googleModified.remove(googleId);
        names.remove(googleId);
    }

    public void save() throws IOException {
        writeFile(path);
    }

    public void close() throws IOException {
        save();
    }

    @Override
    protected void writeTo(OutputStream output) throws IOException {
        for (Map.Entry<String, String> e : googleToLotus.entrySet()) {
            String id = e.getKey();
            String[] n = names.containsKey(id) ? names.get(id) : new String[3];
            writeField(output, "GOOGLEID", id);
            writeField(output, "UNID", e.getValue());
            writeField(output, "URI", n[0]);
            writeField(output, "FULLNAME", n[1]);
            writeField(output, "REPLICA", googleToReplica.get(id));
            writeField(output, "NAME", n[2]);
            if (googleModified.get(id) != null) {
                writeField(output, "GOOGLEDT", GeneralUtils.formatDate(googleModified.get(id)));
            }
            if (lotusModified.get(e.getValue()) != null) {
                writeField(output, "LOTUSDT", GeneralUtils.formatDate(lotusModified.get(e.getValue())));
            }
            writeField(output, "END", headerType);
        }
    }

    /**
     * Reads the next contact of the file; one without a Google ID or a UNID is skipped.
     */
    @Override
    protected boolean readFrom(BufferedReader reader) throws IOException {
        HashMap<String, String> fields = new HashMap<String, String>();
        String currLine;
        while ((currLine = reader.readLine()) != null) {
            KeyValueLine line = new KeyValueLine(currLine);
            if (line.getKey().equalsIgnoreCase("END") && line.getValue().equalsIgnoreCase(headerType)) {
                String id = fields.get("GOOGLEID");
                String unid = fields.get("UNID");
                if (id != null && unid != null) {
                    addRecord(id, unid, fields.get("URI"), fields.get("FULLNAME"), fields.get("REPLICA"), fields.get("NAME"));
                    if (fields.containsKey("GOOGLEDT")) {
                        googleModified.put(id, GeneralUtils.parseDate(fields.get("GOOGLEDT")));
                    }
                    if (fields.containsKey("LOTUSDT")) {
                        lotusModified.put(unid, GeneralUtils.parseDate(fields.get("LOTUSDT")));
                    }
                }
                return true;
            }
            fields.put(line.getKey().toUpperCase(), line.getValue());
        }
        return false;
    }
}
