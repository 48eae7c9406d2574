// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A database: a folder named like the database file, holding
 * <ul>
 * <li>database.properties: title, replicaId (16 hex digits), accessLevel (0-6, default 6), uniformAccess, privileges
 * (the bits queryAccessPrivileges answers, default 511), privateAddressBook, option.&lt;n&gt; (getOption; 49 is soft
 * deletion), form.&lt;Form&gt; (the items, comma-separated, that computeWithForm adds to a document of that form);</li>
 * <li>docs/&lt;UNID&gt;.txt: one document a file (see LocalDocument); files/&lt;UNID&gt;/: its attachments;</li>
 * <li>folders.txt: a "[folder name]" line for each folder ("Projects\Alpha" is nested), each followed by the UNIDs
 * filed in it; ($Inbox) and ($Trash) are always there;</li>
 * <li>unread.txt: the UNIDs that are unread (the store keeps one reader's marks); deleted.txt: the UNIDs of deleted
 * documents (deletion stubs);</li>
 * <li>profiles/&lt;name&gt;[_&lt;key&gt;].txt: profile documents.</li>
 * </ul>
 * Each call reads or writes these files, so every handle on one database sees the same data. Views: each folder,
 * ($Sent) (posted, not delivered, not hidden from it by ExcludeFromView "S") and People (Person documents by last
 * and first name).
 */
final class LocalDatabase extends LocalBase implements Database {
    final LocalSession session;
    final File dir;
    private final String server, path;
    private boolean open;
    private Properties props;

    LocalDatabase(LocalSession session, String server, String path, boolean open) {
        this.session = session;
        this.server = server;
        this.path = path;
        this.dir = session.resolve(server, path);
        this.open = open && exists();
    }

    private boolean exists() {
        return new File(dir, "database.properties").isFile();
    }

    public boolean isOpen() {
        return open;
    }

    public boolean open() {
        return open = exists();
    }

    /** A database handle dies with its session, as the client's objects do when their session is recycled. */
    private void checkOpen() throws NotesException {
        if (!session.isValid())
            throw new NotesException(4376, "Object has been removed or recycled");
        if (!open || !exists())
            throw new NotesException(4060, "Database " + server + "!!" + path + " has not been opened yet");
    }

    String prop(String key, String def) throws NotesException {
        if (props == null) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(new File(dir, "database.properties"))) {
                p.load(in);
            } catch (IOException e) {
                throw new NotesException(4060, "Can't open database " + server + "!!" + path, e);
            }
            props = p;
        }
        return props.getProperty(key, def).trim();
    }

    public String getTitle() throws NotesException {
        checkOpen();
        return prop("title", dir.getName());
    }

    public String getServer() {
        return server;
    }

    public String getFilePath() {
        return path;
    }

    public String getReplicaID() throws NotesException {
        return prop("replicaId", String.format("%016X", (long) dir.getName().hashCode()));
    }

    public int getCurrentAccessLevel() throws NotesException {
        return Integer.parseInt(prop("accessLevel", "6"));
    }

    public ACL getACL() throws NotesException {
        final boolean uniform = Boolean.parseBoolean(prop("uniformAccess", "false"));
        return new ACL() {
            public boolean isUniformAccess() {
                return uniform;
            }

            public void recycle() {
            }
        };
    }

    public int queryAccessPrivileges(String name) throws NotesException {
        return Integer.parseInt(prop("privileges", "511"));
    }

    public boolean isPrivateAddressBook() throws NotesException {
        return Boolean.parseBoolean(prop("privateAddressBook", "false"));
    }

    public boolean getOption(int option) throws NotesException {
        return Boolean.parseBoolean(prop("option." + option, "false"));
    }

    // ---- documents

    File docFile(String unid) {
        return new File(dir, "docs/" + unid + ".txt");
    }

    File attachmentDir(String unid) {
        return new File(dir, "files/" + unid);
    }

    public Document createDocument() throws NotesException {
        checkOpen();
        return new LocalDocument(this, UUID.randomUUID().toString().replace("-", "").toUpperCase(), null);
    }

    public Document getDocumentByUNID(String unid) throws NotesException {
        checkOpen();
        String u = unid == null ? "" : unid.trim().toUpperCase();
        if (u.matches("[0-9A-F]{32}")) {
            if (docFile(u).isFile())
                return new LocalDocument(this, u, docFile(u));
            if (lines("deleted.txt").contains(u))
                return new LocalDocument(this, u, null).markDeleted();
        }
        throw new NotesException(4091, "Invalid universal id");
    }

    public Document getProfileDocument(String name, String key) throws NotesException {
        checkOpen();
        String file = name + (key == null || key.isEmpty() ? "" : "_" + key);
        String unid = UUID.nameUUIDFromBytes(("profile:" + file).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase();
        return new LocalDocument(this, unid, new File(dir, "profiles/" + file + ".txt"));
    }

    /** The documents (no profiles, no deletion stubs) in creation order. */
    List<LocalDocument> documents() throws NotesException {
        checkOpen();
        List<LocalDocument> docs = new ArrayList<LocalDocument>();
        File[] files = new File(dir, "docs").listFiles();
        for (File f : files == null ? new File[0] : files)
            if (f.getName().endsWith(".txt"))
                docs.add(new LocalDocument(this, f.getName().substring(0, f.getName().length() - 4), f));
        Collections.sort(docs, new Comparator<LocalDocument>() {
            public int compare(LocalDocument a, LocalDocument b) {
                int c = a.created.compareTo(b.created);
                return c != 0 ? c : a.unid.compareTo(b.unid);
            }
        });
        return docs;
    }

    public DocumentCollection getAllDocuments() throws NotesException {
        return new LocalCollection(documents());
    }

    /**
     * The documents modified after the cutoff that the formula selects. The formula is one or more comparisons
     * Item="text" or Item!="text" (true when any value matches, ignoring case) joined by &amp; and |, or @All.
     */
    public DocumentCollection search(String formula, DateTime cutoff, int max) throws NotesException {
        List<List<String[]>> any = new ArrayList<List<String[]>>();
        String f = formula.trim().replaceFirst("(?i)^SELECT\\s+", "").replaceAll(";$", "");
        Pattern term = Pattern.compile("\\s*([\\w$]+)\\s*(!?=)\\s*\"([^\"]*)\"\\s*");
        for (String alternative : f.split("\\|")) {
            List<String[]> all = new ArrayList<String[]>();
            for (String t : alternative.split("&")) {
                Matcher m = term.matcher(t);
                if (m.matches())
                    all.add(new String[] {m.group(1), m.group(2), m.group(3)});
                else if (!t.trim().equalsIgnoreCase("@All"))
                    throw new NotesException(4000, "Formula not supported by the Notes stand-in: " + formula);
            }
            any.add(all);
        }
        List<LocalDocument> found = new ArrayList<LocalDocument>();
        for (LocalDocument d : documents()) {
            if (cutoff != null && !d.getLastModified().toJavaDate().after(cutoff.toJavaDate()))
                continue;
            boolean selected = false;
            for (List<String[]> all : any) {
                boolean ok = true;
                for (String[] t : all) {
                    boolean eq = false;
                    for (Object v : d.getItemValue(t[0]))
                        eq |= v.toString().equalsIgnoreCase(t[2]);
                    if (d.getItemValue(t[0]).isEmpty())
                        eq = t[2].isEmpty();
                    ok &= eq == t[1].equals("=");
                }
                selected |= ok;
            }
            if (selected && (max <= 0 || found.size() < max))
                found.add(d);
        }
        return new LocalCollection(found);
    }

    /** When a document is deleted: out of every folder, no longer unread, a deletion stub. */
    void forget(String unid) throws NotesException {
        Map<String, List<String>> folders = folders();
        for (List<String> members : folders.values())
            members.remove(unid);
        writeFolders(folders);
        setUnread(unid, false);
        List<String> deleted = lines("deleted.txt");
        deleted.add(unid);
        writeLines("deleted.txt", deleted);
    }

    // ---- read marks, folders and views

    boolean isUnread(String unid) throws NotesException {
        return lines("unread.txt").contains(unid);
    }

    void setUnread(String unid, boolean unread) throws NotesException {
        List<String> l = lines("unread.txt");
        if (l.remove(unid) | (unread && l.add(unid)))
            writeLines("unread.txt", l);
    }

    List<String> lines(String name) throws NotesException {
        List<String> l = new ArrayList<String>();
        try {
            File f = new File(dir, name);
            if (f.isFile())
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                    if (!line.trim().isEmpty())
                        l.add(line.trim());
        } catch (IOException e) {
            throw new NotesException(4000, "Can't read " + name + " of " + path, e);
        }
        return l;
    }

    void writeLines(String name, List<String> lines) throws NotesException {
        try {
            Files.write(new File(dir, name).toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new NotesException(4000, "Can't write " + name + " of " + path, e);
        }
    }

    /** Folder names (as written) with their members, in file order. */
    Map<String, List<String>> folders() throws NotesException {
        Map<String, List<String>> folders = new LinkedHashMap<String, List<String>>();
        List<String> members = null;
        for (String line : lines("folders.txt")) {
            if (line.startsWith("[") && line.endsWith("]"))
                folders.put(line.substring(1, line.length() - 1), members = new ArrayList<String>());
            else if (members != null)
                members.add(line.toUpperCase());
        }
        for (String always : new String[] {"($Inbox)", "($Trash)"})
            if (folderName(folders, always) == null)
                folders.put(always, new ArrayList<String>());
        return folders;
    }

    static String folderName(Map<String, List<String>> folders, String name) {
        for (String f : folders.keySet())
            if (f.equalsIgnoreCase(name))
                return f;
        return null;
    }

    void writeFolders(Map<String, List<String>> folders) throws NotesException {
        List<String> l = new ArrayList<String>();
        for (Map.Entry<String, List<String>> e : folders.entrySet()) {
            l.add("[" + e.getKey() + "]");
            l.addAll(e.getValue());
        }
        writeLines("folders.txt", l);
    }

    public View getView(String name) throws NotesException {
        checkOpen();
        String folder = folderName(folders(), name);
        if (folder != null || name.equalsIgnoreCase("($Sent)") || name.equalsIgnoreCase("People"))
            return new LocalView(this, folder != null ? folder : name);
        return null;
    }

    /** The UNIDs a view shows, in its order. */
    List<String> viewUnids(String name) throws NotesException {
        List<String> folder = folders().get(name);
        if (folder != null)
            return folder;
        final boolean people = name.equalsIgnoreCase("People");
        List<LocalDocument> docs = new ArrayList<LocalDocument>();
        for (LocalDocument d : documents()) {
            if (people ? d.getItemValueString("Form").equalsIgnoreCase("Person")
                    : !d.hasItem("DeliveredDate") && d.hasItem("PostedDate") && !d.getItemValue("ExcludeFromView").contains("S"))
                docs.add(d);
        }
        if (people)
            Collections.sort(docs, new Comparator<LocalDocument>() {
                public int compare(LocalDocument a, LocalDocument b) {
                    return key(a).compareToIgnoreCase(key(b));
                }

                private String key(LocalDocument d) {
                    return d.getItemValueString("LastName") + ", " + d.getItemValueString("FirstName");
                }
            });
        List<String> unids = new ArrayList<String>();
        for (LocalDocument d : docs)
            unids.add(d.unid);
        return unids;
    }

    // ---- folder notes: a NoteCollection of folders, and getDocumentByID on their note ids

    public NoteCollection createNoteCollection(boolean selectAll) {
        return new LocalNoteCollection(this, selectAll);
    }

    public Document getDocumentByID(String noteId) throws NotesException {
        List<String> names = new ArrayList<String>(folders().keySet());
        int i = -1;
        try {
            i = (Integer.parseInt(noteId, 16) - 0x100) / 4;
        } catch (NumberFormatException e) {
        }
        if (i < 0 || i >= names.size() || !noteId.equalsIgnoreCase(folderNoteId(i)))
            throw new NotesException(4000, "Invalid note id: " + noteId);
        LocalDocument folder = new LocalDocument(this, "", null);
        folder.replaceItemValue("$TITLE", names.get(i));
        return folder;
    }

    static String folderNoteId(int index) {
        return Integer.toHexString(0x100 + 4 * index).toUpperCase();
    }
}
