// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A document, kept in a UTF-8 text file (docs/&lt;UNID&gt;.txt), one item value a line:
 * <pre>
 * Name: value           a text item; the same name on more lines gives more values
 * Name(type): value     type: names, number, date, richtext (a body as plain text), mime (a body as a raw MIME
 *                       entity, see LocalMIMEEntity) or attachment (a file name, the file in files/&lt;UNID&gt;/)
 * Name(type): &lt;&lt;         a value over several lines, up to a line holding only "."; a value line starting with
 *                       "." is written with one more "."
 * &#64;created: date        the creation time (else the file's modification time)
 * # comment
 * </pre>
 * Dates are ISO-8601 (2024-05-01T09:30:00Z) or count from the start of today: "-2d 09:30" is two days ago at
 * 9:30 local time. The file's modification time is the document's last modification; folders and read marks
 * are kept by the database, so they leave it as it is.
 */
final class LocalDocument extends LocalBase implements Document {
    final LocalDatabase db;
    final String unid;
    private final File file;
    private final List<LocalItem> items = new ArrayList<LocalItem>();
    Date created = new Date();
    private boolean deleted;

    /** file: the document's file, read when it exists; null for a new document, saved as docs/&lt;UNID&gt;.txt. */
    LocalDocument(LocalDatabase db, String unid, File file) throws NotesException {
        this.db = db;
        this.unid = unid;
        this.file = file != null ? file : db.docFile(unid);
        if (file != null && file.isFile())
            read();
    }

    LocalDocument markDeleted() {
        deleted = true;
        return this;
    }

    public String getUniversalID() {
        return unid;
    }

    public boolean isValid() {
        return !deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public DateTime getCreated() {
        return new LocalDateValue(created);
    }

    public DateTime getLastModified() {
        return new LocalDateValue(file.isFile() ? new Date(file.lastModified()) : created);
    }

    public int getSize() {
        long size = file.length();
        File[] files = db.attachmentDir(unid).listFiles();
        for (File f : files == null ? new File[0] : files)
            size += f.length();
        return (int) size;
    }

    // ---- items (names ignore case)

    public boolean hasItem(String name) {
        return getFirstItem(name) != null;
    }

    public LocalItem getFirstItem(String name) {
        for (LocalItem i : items)
            if (i.name.equalsIgnoreCase(name))
                return i;
        return null;
    }

    public Vector getItems() {
        return new Vector<Item>(items);
    }

    /** Strings, Doubles or DateTimes; a rich-text item gives its plain text, an attachment its file name. */
    public Vector getItemValue(String name) {
        LocalItem i = getFirstItem(name);
        return i == null ? new Vector<Object>() : new Vector<Object>(i.values);
    }

    public String getItemValueString(String name) {
        Vector v = getItemValue(name);
        return v.size() > 0 && v.get(0) instanceof String ? (String) v.get(0) : "";
    }

    /** A String, Number, DateTime or a Vector of them; the first value gives the item's type. */
    public Item replaceItemValue(String name, Object value) {
        items.remove(getFirstItem(name));
        Vector<Object> values = new Vector<Object>();
        for (Object v : value instanceof Vector ? (Vector<?>) value : java.util.Collections.singletonList(value))
            values.add(v instanceof Number ? (Object) ((Number) v).doubleValue() : v);
        Object first = values.isEmpty() ? "" : values.get(0);
        LocalItem item = new LocalItem(name, first instanceof Double ? Item.NUMBERS : first instanceof DateTime ? Item.DATETIMES : Item.TEXT, values);
        items.add(item);
        return item;
    }

    /** Adds the items the database gives the form (database.properties form.&lt;Form&gt;) that are missing. */
    public boolean computeWithForm(boolean doDataTypes, boolean raiseError) throws NotesException {
        for (String name : db.prop("form." + getItemValueString("Form"), "").split(","))
            if (!name.trim().isEmpty() && !hasItem(name.trim()))
                replaceItemValue(name.trim(), "");
        return true;
    }

    // ---- storage

    public boolean save(boolean force, boolean makeResponse) throws NotesException {
        if (deleted || unid.isEmpty())
            throw new NotesException(4000, "Can't save this document: " + (deleted ? "deleted" : "not a stored note"));
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), format().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new NotesException(4000, "Can't save document " + unid, e);
        }
        return true;
    }

    public boolean remove(boolean force) throws NotesException {
        file.delete();
        File[] files = db.attachmentDir(unid).listFiles();
        for (File f : files == null ? new File[0] : files)
            f.delete();
        db.attachmentDir(unid).delete();
        db.forget(unid);
        deleted = true;
        return true;
    }

    /** The file attached under this name (files/&lt;UNID&gt;/&lt;name&gt;), or null. */
    public EmbeddedObject getAttachment(final String fileName) {
        final File f = new File(db.attachmentDir(unid), fileName);
        if (!f.isFile())
            return null;
        return new EmbeddedObject() {
            public String getName() {
                return fileName;
            }

            public java.io.InputStream getInputStream() throws NotesException {
                try {
                    return new java.io.FileInputStream(f);
                } catch (IOException e) {
                    throw new NotesException(4000, e.toString());
                }
            }

            public void recycle() {
            }
        };
    }

    /** A MIME item's entity, or null for an item of another type. */
    public MIMEEntity getMIMEEntity(String itemName) {
        LocalItem i = getFirstItem(itemName);
        return i != null && i.type == Item.MIME_PART ? new LocalMIMEEntity(i.values.get(0).toString(), new ArrayList<LocalMIMEEntity>()) : null;
    }

    public boolean getRead(String userName) throws NotesException {
        return !db.isUnread(unid);
    }

    public void markRead(String userName) throws NotesException {
        db.setUnread(unid, false);
    }

    public void markUnread(String userName) throws NotesException {
        db.setUnread(unid, true);
    }

    /**
     * The names of the folders the document is filed in. The client's API gives the folders' UNIDs
     * instead, and only with folder references enabled on the database.
     */
    public Vector getFolderReferences() throws NotesException {
        Vector<String> names = new Vector<String>();
        for (Map.Entry<String, List<String>> f : db.folders().entrySet())
            if (f.getValue().contains(unid))
                names.add(f.getKey());
        return names;
    }

    public void putInFolder(String name, boolean createOnFail) throws NotesException {
        Map<String, List<String>> folders = db.folders();
        String folder = LocalDatabase.folderName(folders, name);
        if (folder == null && !createOnFail)
            throw new NotesException(4000, "Folder not found: " + name);
        if (folder == null)
            folders.put(folder = name, new ArrayList<String>());
        if (!folders.get(folder).contains(unid))
            folders.get(folder).add(unid);
        db.writeFolders(folders);
    }

    public void removeFromFolder(String name) throws NotesException {
        Map<String, List<String>> folders = db.folders();
        String folder = LocalDatabase.folderName(folders, name);
        if (folder != null && folders.get(folder).remove(unid))
            db.writeFolders(folders);
    }

    // ---- the note text

    private static final Pattern LINE = Pattern.compile("([^\\s:(]+)(?:\\((\\w+)\\))?: ?(.*)");
    private static final Pattern RELATIVE = Pattern.compile("-(\\d+)d(?: (\\d\\d?):(\\d\\d))?");
    private static final String[] TYPES = {"text", "names", "number", "date", "richtext", "attachment", "mime"};
    private static final int[] TYPE_IDS = {Item.TEXT, Item.NAMES, Item.NUMBERS, Item.DATETIMES, Item.RICHTEXT, Item.ATTACHMENT, Item.MIME_PART};

    private void read() throws NotesException {
        try {
            created = new Date(file.lastModified());
            parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            throw new NotesException(4000, "Can't read document " + file, e);
        }
    }

    void parse(String text) {
        String[] lines = text.split("\r?\n", -1);
        for (int n = 0; n < lines.length; n++) {
            Matcher m = LINE.matcher(lines[n]);
            if (lines[n].startsWith("#") || !m.matches())
                continue;
            String value = m.group(3);
            if (value.equals("<<")) {
                StringBuilder sb = new StringBuilder();
                while (++n < lines.length && !lines[n].equals("."))
                    sb.append(lines[n].startsWith(".") ? lines[n].substring(1) : lines[n]).append('\n');
                value = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
            }
            if (m.group(1).equals("@created")) {
                created = parseDate(value);
                continue;
            }
            int type = Item.TEXT;
            for (int t = 0; t < TYPES.length; t++)
                if (TYPES[t].equalsIgnoreCase(m.group(2)))
                    type = TYPE_IDS[t];
            LocalItem item = getFirstItem(m.group(1));
            if (item == null)
                items.add(item = new LocalItem(m.group(1), type, new Vector<Object>()));
            item.values.add(type == Item.NUMBERS ? (Object) Double.valueOf(value) : type == Item.DATETIMES ? new LocalDateValue(parseDate(value)) : value);
        }
    }

    private static Date parseDate(String v) {
        Matcher m = RELATIVE.matcher(v.trim());
        if (!m.matches())
            return Date.from(OffsetDateTime.parse(v.trim()).toInstant());
        LocalTime time = m.group(2) == null ? LocalTime.MIDNIGHT : LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        return Date.from(LocalDate.now().minusDays(Long.parseLong(m.group(1))).atTime(time).atZone(ZoneId.systemDefault()).toInstant());
    }

    String format() {
        StringBuilder sb = new StringBuilder("@created: " + created.toInstant() + "\n");
        for (LocalItem i : items) {
            String type = "";
            for (int t = 1; t < TYPES.length; t++)
                if (TYPE_IDS[t] == i.type)
                    type = "(" + TYPES[t] + ")";
            for (Object v : i.values.isEmpty() ? java.util.Collections.singletonList((Object) "") : i.values) {
                String s = v instanceof DateTime ? ((DateTime) v).toJavaDate().toInstant().toString()
                        : v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue()) : String.valueOf(v);
                if (s.contains("\n") || s.equals("<<"))
                    s = "<<\n" + s.replaceAll("(?m)^\\.", "..") + "\n.";
                sb.append(i.name).append(type).append(": ").append(s).append('\n');
            }
        }
        return sb.toString();
    }
}
