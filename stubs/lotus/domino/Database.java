// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

public interface Database extends Base {
    boolean isOpen();

    boolean open() throws NotesException;

    String getTitle() throws NotesException;

    String getServer() throws NotesException;

    String getFilePath() throws NotesException;

    String getReplicaID() throws NotesException;

    int getCurrentAccessLevel() throws NotesException;

    ACL getACL() throws NotesException;

    int queryAccessPrivileges(String name) throws NotesException;

    boolean isPrivateAddressBook() throws NotesException;

    boolean getOption(int option) throws NotesException;

    View getView(String name) throws NotesException;

    Document createDocument() throws NotesException;

    Document getDocumentByUNID(String unid) throws NotesException;

    Document getDocumentByID(String noteId) throws NotesException;

    Document getProfileDocument(String name, String key) throws NotesException;

    DocumentCollection getAllDocuments() throws NotesException;

    DocumentCollection search(String formula, DateTime cutoff, int max) throws NotesException;

    NoteCollection createNoteCollection(boolean selectAll) throws NotesException;
}
