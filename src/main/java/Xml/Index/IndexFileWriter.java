/*
 * Keeps an on-disk journal of index records alongside an in-memory email or contact index. The
 * constructor replays any journal left at the given path into the index, saves the index and
 * deletes the journal. After that, append writes each record to a stream that is opened on first
 * use and, once enough records have built up, saves the index. reset closes the stream and
 * discards the journal. All three paths share the index object, the output stream and the append
 * counter.
 */
package Xml.Index;

import Utils.GeneralUtils;
import Utils.SyncException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public final class IndexFileWriter {

   /**
    * Opens the journal on first use and returns the same stream afterwards, so append can call it
    * twice in a row. After reset nulls the field, the next call opens the path anew, which
    * truncates it.
    */
   private FileOutputStream openOutput() throws java.io.FileNotFoundException {
        if (output == null) {
            output = new FileOutputStream(path);
        }
        return output;
    }
    public IndexFileWriter(String path, IndexEntry index) throws java.io.IOException, SyncException {
        this.path = path;
        this.index = index;
        File f = new File(this.path);
        if (f.exists()) {
            load(f);
        }
    }
    // Replays a previously written index file into the index, then deletes it.
    private void load(File f) throws java.io.IOException, SyncException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader in = new BufferedReader(reader);
            IndexRecord r = new IndexRecord();
            // readFrom returns false at end of stream, so a trailing record without its END line
            // is dropped. A fresh record is made on each pass because readFrom only sets the
            // fields it meets, and reusing one would carry values into the next record.
            while (r.readFrom(in)) {
                if (r.getUid() != null && r.getUid().length() > 0 && r.getMessageId() != null && r.getMessageId().length() > 0) {
                    // For a contact index the UID is the Notes UNID and the message ID the Google ID.
                    if (r.isRemoved()) {
                        // Removals go by UID for the email index but by message ID for the contact
                        // index.
                        if (index instanceof EmailsIndex) {
                            ((EmailsIndex) index).removeRecord(r.getUid());
                        } else {
                            ((ContactIndex) index).removeRecord(r.getMessageId());
                        }
                    } else {
                        if (index instanceof EmailsIndex) {
                            ((EmailsIndex) index).add(r);
                        } else {
                            ((ContactIndex) index).googleToLotus.put(r.getMessageId(), r.getUid());
                        }
                    }
                }
                r = new IndexRecord();
            }
        } finally {
            if (is != null) {
                is.close();
            }
            // This runs even if reading fails, so the index is saved with whatever was replayed
            // and the journal is still deleted.
            if (index instanceof EmailsIndex) {
                ((EmailsIndex) index).save();
            } else {
                ((ContactIndex) index).save();
            }
            f.delete();
        }
    }
    public final void append(IndexRecord record) {
        try {
            record.write(openOutput());
            openOutput().flush();
            count++;
            // count is not cleared after saving, so from the 50th append onward every append saves
            // the index until reset sets count back to zero.
            if (count < 50)  {
                return;
            }
           if (index instanceof EmailsIndex) {
                ((EmailsIndex) index).save();
            } else {
                ((ContactIndex) index).save();
            }

        } catch (Exception e) {
            // Write and save failures are logged and swallowed. count only grows after a
            // successful write and flush.
            logger.error(GeneralUtils.getErrorMessage(e), e);
        }
    }

    public final void reset() {
        File f = new File(path);
        // The stream is closed only when the journal file exists, while count is zeroed either
        // way.
        if (f.exists()) {
            if (output != null) {
                try {
                    output.close();
                } catch (java.io.IOException e) {
                    logger.error(GeneralUtils.getErrorMessage(e), e);
                } finally {
                    output = null;
                }
            }
            f.delete();
        }
        count = 0;
    }
    private String path = "";
    private IndexEntry index;
    private int count = 0;
    private FileOutputStream output;
    private static Logger logger = Logger.getLogger("mainlogger");
}
