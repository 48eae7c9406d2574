// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

import java.util.Vector;

public interface Session extends Base {
    boolean isValid();

    String getUserName() throws NotesException;

    String getCommonUserName() throws NotesException;

    String getNotesVersion() throws NotesException;

    String getEnvironmentString(String name, boolean system) throws NotesException;

    Vector getAddressBooks() throws NotesException;

    Database getDatabase(String server, String path) throws NotesException;

    Database getDatabase(String server, String path, boolean createOnFail) throws NotesException;

    Name createName(String name) throws NotesException;

    Name createName(String name, String language) throws NotesException;

    DateTime createDateTime(java.util.Date date) throws NotesException;

    Vector evaluate(String formula) throws NotesException;

    DxlExporter createDxlExporter() throws NotesException;

    DxlImporter createDxlImporter() throws NotesException;

    Stream createStream() throws NotesException;

    void setConvertMime(boolean flag) throws NotesException;

    void setConvertMIME(boolean flag) throws NotesException;
}
