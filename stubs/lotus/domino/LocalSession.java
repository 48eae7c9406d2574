// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The session on a Notes data folder, which the system property notes.data names. The folder holds
 * <ul>
 * <li>notes.ini: Key=Value lines (";" comments and "[section]" lines are skipped), read by
 * getEnvironmentString (MailFile, MailServer, NAMES, ...); three keys only the stand-in reads:
 * StandinUserName (the user's canonical name), StandinPassword (when set, a session with any other
 * password fails), StandinBuild (the build that @Version answers);</li>
 * <li>one folder per database, named and placed like the database file (mail/jdoe.nsf/, names.nsf/), see
 * LocalDatabase; a database on a named server lives under servers/&lt;server, abbreviated&gt;/.</li>
 * </ul>
 */
final class LocalSession extends LocalBase implements Session {
    final File dataDir;
    private final Map<String, String> ini = new HashMap<String, String>();
    private boolean valid = true;

    LocalSession(String password) throws NotesException {
        String dir = System.getProperty("notes.data");
        if (dir == null || dir.trim().isEmpty())
            throw new NotesException(4000, "No Notes data folder: start with -Dnotes.data=<folder>");
        dataDir = new File(dir).getAbsoluteFile();
        try {
            for (String line : Files.readAllLines(new File(dataDir, "notes.ini").toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith(";") && !line.startsWith("["))
                    ini.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            throw new NotesException(4000, "Can't read notes.ini in " + dataDir, e);
        }
        String pw = env("StandinPassword");
        if (!pw.isEmpty() && !pw.equals(password))
            throw new NotesException(6408, "Wrong Password. (Passwords are case sensitive)");
    }

    private String env(String key) {
        String v = ini.get(key.toLowerCase());
        return v != null ? v : key.equalsIgnoreCase("Directory") ? dataDir.getPath() : "";
    }

    public boolean isValid() {
        return valid;
    }

    public void recycle() {
        valid = false;
    }

    public String getUserName() {
        String n = env("StandinUserName");
        return n.isEmpty() ? "CN=Stand-in User/O=Local" : n;
    }

    public String getCommonUserName() {
        return new LocalName(getUserName()).getCommon();
    }

    public String getNotesVersion() {
        return "Notes stand-in, build " + build();
    }

    private String build() {
        String b = env("StandinBuild");
        return b.isEmpty() ? "405" : b;
    }

    public String getEnvironmentString(String name, boolean system) {
        return env(system ? name : "$" + name);
    }

    /** The databases that NAMES lists (names.nsf when empty), not opened. */
    public Vector getAddressBooks() {
        Vector<Database> books = new Vector<Database>();
        for (String path : (env("NAMES").isEmpty() ? "names.nsf" : env("NAMES")).split(","))
            if (!path.trim().isEmpty())
                books.add(new LocalDatabase(this, "", path.trim(), false));
        return books;
    }

    /** Opened when it exists; otherwise isOpen() and open() give false. */
    public Database getDatabase(String server, String path) {
        return new LocalDatabase(this, server == null ? "" : server, path, true);
    }

    public Database getDatabase(String server, String path, boolean createOnFail) {
        Database db = getDatabase(server, path);
        return db.isOpen() || createOnFail ? db : null;
    }

    File resolve(String server, String path) {
        File f = new File(path.replace('\\', '/'));
        if (f.isAbsolute())
            return f;
        if (server.trim().isEmpty())
            return new File(dataDir, f.getPath());
        String srv = new LocalName(server).getAbbreviated().replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(dataDir, "servers/" + srv + "/" + f.getPath());
    }

    public Name createName(String name) {
        return new LocalName(name);
    }

    public Name createName(String name, String language) {
        return new LocalName(name);
    }

    public DateTime createDateTime(Date date) {
        return new LocalDateValue(date);
    }

    /** Only @Version, which answers the build (StandinBuild). */
    public Vector evaluate(String formula) throws NotesException {
        if (!formula.trim().replaceAll(";$", "").trim().equalsIgnoreCase("@Version"))
            throw new NotesException(4000, "Formula not supported by the Notes stand-in: " + formula);
        Vector<Object> v = new Vector<Object>();
        v.add(build());
        return v;
    }

    public DxlExporter createDxlExporter() {
        return new LocalDxl.Exporter();
    }

    public DxlImporter createDxlImporter() {
        return new LocalDxl.Importer();
    }

    public Stream createStream() {
        return new LocalDxl.FileStream();
    }

    /** The store keeps no MIME parts, so there is nothing to convert. */
    public void setConvertMime(boolean flag) {
    }

    public void setConvertMIME(boolean flag) {
    }
}
