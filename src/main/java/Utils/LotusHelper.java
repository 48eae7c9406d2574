/*
 * Static helpers around the Domino Java API. Callers share one Notes session, a cache of open
 * databases keyed by server and file, and one lazily created DXL exporter. openSessionRetrying
 * initialises the Notes thread, creates or reuses the session, and copies the session user's names
 * into Settings. closeSession recycles the exporter and the session and can end the thread. The
 * other methods read dates and multi-value items from documents, export and import DXL, convert
 * names, and read mail-file settings from the Notes environment. getNotesVersion needs the shared
 * session, so a session must be opened before it is called.
 */
package Utils;

import Syncronization.Settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JOptionPane;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.DxlExporter;
import lotus.domino.DxlImporter;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import lotus.domino.Stream;

import org.apache.log4j.Logger;

public final class LotusHelper {

    private static Logger logger = Logger.getLogger("mainlogger");
    /**
     * Shared by every method that does not take a session argument; reset to null whenever it is
     * found invalid.
     */
    private static Session session = null;
    // the password the shared session was opened with, "" for none
    private static String sessionPassword = null;
    /**
     * Keys are server + "!!" + file; an entry stays until a probe on it fails.
     */
    private static HashMap<String, Database> databaseCache = new HashMap<String, Database>();
    private static DxlExporter dxlExporter = null;

    /**
     * The first call creates the exporter from s and sets GIF conversion, no forced note format
     * and no DOCTYPE. Later calls return that same exporter, whatever session is passed, until
     * releaseExporter or closeSession drops it.
     */
    public static DxlExporter getDxlExporter(Session s) throws NotesException, InterruptedException {
        if (dxlExporter == null) {
            dxlExporter = s.createDxlExporter();
            dxlExporter.setConvertNotesBitmapsToGIF(true);
            dxlExporter.setForceNoteFormat(false);
            dxlExporter.setOutputDOCTYPE(false);
        }
        return dxlExporter;
    }

    public static void releaseExporter() {
        recycleExporter();
    }

    /**
     * Recycle errors are ignored; the field is cleared in finally, so the next getDxlExporter
     * always builds a fresh exporter.
     */
    private  static void recycleExporter() {
        try {
            if (dxlExporter!=null)
                dxlExporter.recycle();
        } catch(Exception e) {
        } finally {
            dxlExporter = null;
        }
    }

    public static Session openSession(String lotusPassword, Settings settings) throws NotesException {
        return openSessionRetrying(lotusPassword, settings, true);
    }
    
    /**
     * Returns the shared session once the Notes thread is initialised and Settings holds the
     * session user's abbreviated and canonical names.
     */
    public static Session openSessionRetrying(String lotusPassword, Settings settings, boolean wait) throws NotesException {
        // An invalid shared session is dropped, so a new one is opened below.
        if (session != null && !session.isValid())
            session = null;

        // With neither Settings nor a password given, a new Settings supplies the stored password;
        // if loading it fails, the error is only logged.
        if (settings == null && GeneralUtils.isEmpty(lotusPassword))
            try {
                settings = new Settings();
                lotusPassword = settings.getLotusPassword();
            } catch (Exception e1) {
                logger.error(e1);
            }
        // Third failed init ends the process: attempt is 1, then 2, then 3 when checked.
        int attempt = 1;   

         // Only a failed thread initialisation loops; once it succeeds, the body runs once and
         // breaks.
         while (true) {
            try {
                NotesThread.sinitThread();
            } catch (Exception e) {
                logger.error(GeneralUtils.getErrorMessage(e), e);
                if (attempt++ >= 3) {
                    JOptionPane.showMessageDialog(null, "Can't open IBM Notes session, please click OK and restart this application.", "Warning", JOptionPane.WARNING_MESSAGE, null);
                    System.exit(0);
                } else if (GeneralUtils.getErrorMessage(e).indexOf("41728")>0){
                    // Notes error 41728: wait and try again
                } else throw new NotesException(5000, GeneralUtils.getErrorMessage(e));
                try {Thread.sleep(1000);} catch (InterruptedException ex) {}
                continue;
            }
            // A valid shared session is kept unless a different password is given (null: none given).
            if (session == null || lotusPassword != null && !lotusPassword.equals(sessionPassword)) {
                // An empty password is passed as null.
                session = NotesFactory.createSessionWithFullAccess(GeneralUtils.isEmpty(lotusPassword)?null:lotusPassword);
                // Null is recorded as "", so a session opened with null is kept when a later call
                // passes "", while a later non-empty password opens a new one.
                sessionPassword = lotusPassword == null ? "" : lotusPassword;
            }
            Name n = null;
            try {
                n = session.createName(session.getUserName());
                // If either stored name differs from the session user's, the license is fetched
                // and Settings saved, with save errors only logged. Both names are then written
                // into Settings on every call.
                if (n.getAbbreviated().compareTo(settings.getUserAbbr()) != 0 || n.getCanonical().compareTo(settings.getUserCanon()) != 0) {
                    Utils.LicenseUtils.LicenseChecker.getLicense(settings);
                    try {settings.save();} catch (IOException ex) {logger.warn(GeneralUtils.getErrorMessage(ex), ex);}
                }
                settings.setUserAbbr(n.getAbbreviated());
                settings.setUserCanon(n.getCanonical());
            } finally {
                // Recycled in finally, so the Name is released even when the comparison or the
                // license check throws.
                if (n!=null) n.recycle();
            }
            break;
        }
        return session;
    }

    /**
     * Always recycles the exporter; session recycle errors are ignored and the field is cleared
     * regardless.
     */
    public static void closeSession(boolean terminateThread) {
        recycleExporter();
        if (session != null) {
            try {
                session.recycle();
            } catch (NotesException e) {
            }
            session = null;
            // terminateThread also ends the Notes thread, and only when a session was open.
            if (terminateThread)
                NotesThread.stermThread();
        }
    }

    /**
     * Uses the session argument, not the shared field. For example, server "" and file "mail.nsf"
     * give the key "!!mail.nsf".
     */
    public static Database openDatabase(Session session, String server, String file) throws NotesException, InterruptedException {
        String key = server + "!!" + file;
        try {
            if (databaseCache.containsKey(key)) {
                Database d = databaseCache.get(key);
                // Calling getTitle probes the cached handle; if it throws, the entry is removed
                // below and the database is reopened.
                if (d != null) d.getTitle();
            }
        } catch (Exception e) {
            if (databaseCache != null && databaseCache.containsKey(key))
                databaseCache.remove(key);
        }
        // Opens the database on a cache miss or a null entry. If it still is not open after
        // open(), this throws 5000 and caches nothing.
        if (!databaseCache.containsKey(key) || databaseCache.get(key) == null) {
            Database db = session.getDatabase(server, file);
            if (!db.isOpen())
                db.open();
            if (!db.isOpen()) {
                throw new NotesException(5000, "Can't open IBM Notes Database: " + key);
            }
            databaseCache.put(key, db);
        }
        return databaseCache.get(key);
    }

    /**
     * Takes the first DeliveredDate value, then the first PostedDate value, then the document's
     * creation time, in that order of preference.
     */
    public static Date getDocumentDate(Document doc) throws NotesException {
        Date result = null;

        Date[] deliveredDate = getDateItemValues(doc, "DeliveredDate");
        if (deliveredDate != null) {
            result = deliveredDate[0];
        }

        if (result == null) {
            Date[] postedDate = getDateItemValues(doc, "PostedDate");
            if (postedDate != null) {
                result = postedDate[0];
            }
        }

        if (result == null) {
            result = doc.getCreated().toJavaDate();
        }

        return result;
    }

    /**
     * Returns null when the item is missing or is not a date-time item; otherwise returns every
     * value converted to a java.util.Date, in item order.
     */
    public static Date[] getDateItemValues(Document doc, String itemName) throws NotesException {
        Item item = doc.getFirstItem(itemName);
        if (item != null && item.getType() == Item.DATETIMES) {
            Vector itemValues = item.getValueDateTimeArray();
            Date[] result = new Date[itemValues.size()];
            for (int i = 0; i < itemValues.size(); i++) {
                result[i] = ((DateTime) itemValues.get(i)).toJavaDate();
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns an empty list for a missing item. Each value is cast to String, unlike
     * getItemStringArrayList, which uses toString.
     */
    public static java.util.List<String> getItemStringList(Document doc, String itemName) throws NotesException {
        List<String> result = new ArrayList<String>();

        Vector itemValues = doc.getItemValue(itemName);
        if (itemValues != null) {
            for (int i = 0; i < itemValues.size(); i++) {
                result.add((String) itemValues.get(i));
            }
        }

        return result;
    }

    /**
     * US locale keeps day and month names in English whatever the default locale is; the time zone
     * is the JVM default.
     */
    public static String getFormattedDate(Document doc) throws NotesException {
        SimpleDateFormat targetFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        return targetFormat.format(getDocumentDate(doc));
    }

    /**
     * -1 means the version is not yet known; the first successful lookup is kept for the rest of
     * the process.
     */
    private static int notesVersion = -1;

    public static int getNotesVersion() throws NotesException {
        if (notesVersion > 0)
            return notesVersion;
        if (session != null && !session.isValid())
            session = null;

        if (session == null)
            throw new NotesException(5000, "Notes Session is not opened yet.");

        Vector vec = session.evaluate("@Version;");

        if (vec.size() <= 0) {
            throw new NotesException(5000, "Can't evaluate @Version formula.");
        }
        notesVersion = Integer.parseInt((String) vec.get(0));
        return notesVersion;
    }

    public static int getLotusVersionCode() {
        return 368;
    }

    /**
     * Passing 0 or less looks the version up. Any version of 359 or more is supported; for
     * example, 368 gives true and 358 gives false. A lookup error is logged and gives false.
     */
    public static boolean isReadMarksSupported(int version) {
        try {
            if (version<=0) version = getNotesVersion();
            if (version >= 359) {
                return true;
            }
        } catch (NotesException ex) {
            logger.warn("Error in isGetLotusReadMarksSupported: " + GeneralUtils.getErrorMessage(ex));
        }
        return false;
    }

    /**
     * Returns null instead of throwing when the lookup fails.
     */
    public static Document getDocumentByUnid(Database database,final String unid, boolean createIfNotExistsYet) throws NotesException {
        try {
            return database.getDocumentByUNID(unid);
        } catch(NotesException e) {

        }
        return null;
    }

    /**
     * Uses its own exporter, not the shared one, and recycles it in finally. Any failure is
     * logged, and no file is written.
     */
    public static void exportDocumentToFile(Session s, Document d) {
        DxlExporter exporter = null;
        try {
            exporter = s.createDxlExporter();
            String xml = null;
            byte[] b = null;
            try {
                xml = exporter.exportDxl(d);
                // UTF-8, the encoding the DXL declares.
                b = xml.getBytes(StandardCharsets.UTF_8);
            } catch (OutOfMemoryError ex) {
            }
            if (b!=null) {
                // The name is appended directly to getBackupDir's result, so the file lands inside
                // that directory only if the result ends with a separator.
                FileOutputStream fos = new FileOutputStream(Settings.getBackupDir("Lotus") + d.getUniversalID() + ".dxl");
                try {
                    fos.write(b);
                } finally {
                    fos.close();
                }
            }
        } catch(Exception e1) {
            logger.warn(GeneralUtils.getErrorMessage(e1), e1);
        } finally {
            try {
                if (exporter!=null) exporter.recycle();
                exporter = null;
            } catch (NotesException ex) {
                logger.warn(GeneralUtils.getErrorMessage(ex), ex);
            }
        }
    }
    public static Document getPreviousDocument(DocumentCollection dc) throws NotesException {
        return dc.getPrevDocument();
    }
    /**
     * False for null, invalid or deleted documents, and also when any of these checks throws.
     */
    public static boolean isDocumentValid(Document d) {
        try {
            if (d == null || !d.isValid() || d.isDeleted()) return false;
        } catch(NotesException e) {
            return false;
        }
        return true;
    }

    /**
     * Imports a DXL file into the configured database through the shared session. The server is ""
     * for a local database. The stream is closed and recycled, and the importer recycled, even on
     * failure; every error is only logged.
     */
    public static void importDxlFile(String dxlFile, Settings settings) {
        Session session;
        try {
            session = LotusHelper.openSessionRetrying(settings.getLotusPassword(), settings, true);
            Stream stream = null; DxlImporter importer=null;
            try {
                stream = session.createStream();
                stream.open(dxlFile);
                Database db = LotusHelper.openDatabase(session, settings.isLotusLocalDb()?"":settings.getLotusServer(), settings.getLotusFilePath());
                importer = session.createDxlImporter();
                importer.importDxl(stream, db);
            } finally {
                if (stream != null) {stream.close(); stream.recycle();}
                if (importer != null) importer.recycle();
            }
        } catch (Exception e) {
            logger.error(GeneralUtils.getErrorMessage(e), e);
        }
    }

    public static enum LotusNameType {Common, Abbreviated, Canonical}

    /**
     * Returns "" for null or empty input, or when conversion fails.
     */
    public static String getNameComponent(Session session, String userName, LotusNameType how) {

        if (userName == null || userName.length() <= 0)
            return "";

        String result = userName;
        String shortName = userName;
        //local@domain
        int atPos = userName.indexOf("@");
        // The domain is cut only when "@" is not the first character; for example,
        // "User/Org@Domain" becomes "User/Org".
        if (atPos > 0) {
            shortName = userName.substring(0, atPos);
        }
        Name n = null;
        try {
            n = session.createName(shortName);

            if (how == LotusNameType.Abbreviated) {
                result = n.getAbbreviated();
            } else {
                if (how == LotusNameType.Canonical) {
                    result = n.getCanonical();
                } else if (how == LotusNameType.Common) {
                    result = n.getCommon();
                } else {
                    // Reached only when how is null; the exception is caught below and the result
                    // becomes "".
                    throw new NotesException(5000, "Unexpected name type: " + String.valueOf(how));
                }
            }
        } catch (NotesException ex) {
            logger.warn("Can't get IBM Notes object (" + userName + "): " + GeneralUtils.getErrorMessage(ex));
            result = "";
        } finally {
            try {
                if (n != null) {
                    n.recycle();
                }
            } catch (NotesException ex) {
                logger.warn("Can't recycle NotesName: " + GeneralUtils.getErrorMessage(ex));
            }
        }
        return result;
    }

    /**
     * Reads the mail type, server and file from the system Notes environment once, at
     * construction; on error, the fields keep their defaults.
     */
    public static final class LotusMailInfo {

        private boolean notesMailType = false;
        private String mailServer = "";
        private String mailFile = "";

        public LotusMailInfo(Session sess) {
            try {
                String s;
                s = sess.getEnvironmentString("MailType", true);

                // True only when MailType is exactly "0", ignoring case.
                this.notesMailType = (s != null && s.equalsIgnoreCase("0"));

                // The server name is stored in abbreviated form; an empty value leaves the field
                // as "".
                if (!GeneralUtils.isEmpty(s = sess.getEnvironmentString("MailServer", true)))
                    this.mailServer = LotusHelper.getNameComponent(sess, s, LotusNameType.Abbreviated);
                if (!GeneralUtils.isEmpty(s = sess.getEnvironmentString("MailFile", true)))
                    this.mailFile = s.trim();

            } catch (NotesException ex) {
                logger.warn("Can't get default Lotus mail database path: " + GeneralUtils.getErrorMessage(ex), ex);
            }
        }

        public boolean isNotesMailType() {
            return notesMailType;
        }

        public String getMailServer() {
            return mailServer;
        }

        public String getMailFile() {
            return mailFile;
        }
    }

    public static LotusMailInfo createMailInfo(Session sess) {
        return new LotusMailInfo(sess);
    }
    
    /**
     * Uses toString, so number or date values become their string forms; a missing item gives an
     * empty list.
     */
    public static ArrayList<String> getItemStringArrayList(Document doc, String itemName) throws NotesException {
        ArrayList<String> result = new ArrayList<String>();
        
        Vector itemValues = doc.getItemValue(itemName);
        if (itemValues == null)
            return result;
        
        for (Object o : itemValues)
            result.add(o.toString());
        
        return result;
    }
    
    /**
     * For example, values "a" and "b" give "a, b"; a missing or empty item gives "".
     */
    public static String getItemStringJoined(Document doc, String itemName) throws NotesException {
        ArrayList<String> itemValues = getItemStringArrayList(doc, itemName);
        if (itemValues == null || itemValues.size()<=0) return "";
        
        return GeneralUtils.joinIterable(itemValues, ", ");
    }
}
