// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DXL as the stand-in writes it: the document's note text (see LocalDocument) and its attachments in Base64,
 * <pre>
 * &lt;document xmlns='http://www.lotus.com/dxl' unid='...'&gt;&lt;note&gt;&lt;![CDATA[...]]&gt;&lt;/note&gt;&lt;file name='a.csv'&gt;...&lt;/file&gt;&lt;/document&gt;
 * </pre>
 */
final class LocalDxl {
    static final class Exporter extends LocalBase implements DxlExporter {
        public String exportDxl(Document doc) throws NotesException {
            LocalDocument d = (LocalDocument) doc;
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='utf-8'?>\n<document xmlns='http://www.lotus.com/dxl' unid='")
                    .append(d.unid).append("'>\n<note><![CDATA[").append(d.format().replace("]]>", "]]]]><![CDATA[>")).append("]]></note>\n");
            File[] files = d.db.attachmentDir(d.unid).listFiles();
            try {
                for (File f : files == null ? new File[0] : files)
                    sb.append("<file name='").append(f.getName().replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;"))
                            .append("'>").append(Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))).append("</file>\n");
            } catch (IOException e) {
                throw new NotesException(4000, "Can't export the attachments of " + d.unid, e);
            }
            return sb.append("</document>\n").toString();
        }

        /** The stand-in writes no bitmaps, DOCTYPE or note format of its own: nothing to set. */
        public void setConvertNotesBitmapsToGIF(boolean flag) {
        }

        public void setForceNoteFormat(boolean flag) {
        }

        public void setOutputDOCTYPE(boolean flag) {
        }
    }

    /** Saves the document under its UNID (a new one when that UNID holds a document), in no folder, read. */
    static final class Importer extends LocalBase implements DxlImporter {
        public void importDxl(Stream stream, Database db) throws NotesException {
            LocalDatabase ldb = (LocalDatabase) db;
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(((FileStream) stream).file).getDocumentElement();
                String unid = root.getAttribute("unid").toUpperCase();
                LocalDocument doc = (LocalDocument) (ldb.docFile(unid).exists() || !unid.matches("[0-9A-F]{32}") ? ldb.createDocument()
                        : new LocalDocument(ldb, unid, null));
                doc.parse(root.getElementsByTagName("note").item(0).getTextContent());
                java.util.List<String> deleted = ldb.lines("deleted.txt");
                if (deleted.remove(doc.unid))
                    ldb.writeLines("deleted.txt", deleted);
                NodeList files = root.getElementsByTagName("file");
                for (int i = 0; i < files.getLength(); i++) {
                    Element f = (Element) files.item(i);
                    File target = new File(ldb.attachmentDir(doc.unid), new File(f.getAttribute("name")).getName());
                    target.getParentFile().mkdirs();
                    Files.write(target.toPath(), Base64.getDecoder().decode(f.getTextContent().trim()));
                }
                doc.save(true, false);
            } catch (NotesException e) {
                throw e;
            } catch (Exception e) {
                throw new NotesException(4000, "Can't import DXL: " + e.getMessage(), e);
            }
        }
    }

    /** A file, created when missing as the client does. */
    static final class FileStream extends LocalBase implements Stream {
        File file;

        public boolean open(String path) throws NotesException {
            file = new File(path);
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new NotesException(4000, "Can't open stream " + path, e);
            }
            return true;
        }

        public void close() {
        }
    }
}
