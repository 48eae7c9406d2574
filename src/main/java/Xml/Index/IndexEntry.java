package Xml.Index;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Base of the index files: an entry is written as "KEY: value" lines and closed by the line
 * "END: headerType". Null and empty values are not written.
 */
public abstract class IndexEntry {

    protected String headerType;

    protected abstract void writeTo(OutputStream output) throws IOException;

    /**
     * Reads up to the END line of one entry. Returns false when the input ends first.
     */
    protected abstract boolean readFrom(BufferedReader reader) throws IOException;

    public final void write(OutputStream output) throws IOException {
        writeTo(output);
        writeField(output, "END", headerType);
    }

    /**
     * Reads every entry of the file, if there is one, through readFrom.
     */
    protected final void readFile(String path) throws IOException {
        File f = new File(path);
        if (f.exists()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            try {
                while (readFrom(in)) {
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * Writes through writeTo into a new file, which then replaces the one at path.
     */
    protected final void writeFile(String path) throws IOException {
        File tmp = new File(path + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            writeTo(out);
        } finally {
            out.close();
        }
        Files.move(tmp.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    protected static void writeField(OutputStream output, String key, String value) throws IOException {
        if (value == null || value.length() == 0) {
            return;
        }
        // A value stays on its line, so line breaks inside it become spaces.
        output.write((key + ": " + value.replace('\r', ' ').replace('\n', ' ') + "\r\n").getBytes());
    }

    /**
     * One "KEY: value" line, split at the first colon. A line without a colon is all key.
     */
    public static final class KeyValueLine {
        private final String key;
        private final String value;

        public KeyValueLine(String line) {
            int i = line.indexOf(':');
            if (i < 0) {
                key = line.trim();
                value = "";
            } else {
                key = line.substring(0, i).trim();
                value = line.substring(line.startsWith(" ", i + 1) ? i + 2 : i + 1);
            }
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
