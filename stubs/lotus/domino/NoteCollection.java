// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

public interface NoteCollection extends Base {
    void setSelectFolders(boolean flag) throws NotesException;

    void buildCollection() throws NotesException;

    int getCount() throws NotesException;

    String getFirstNoteID() throws NotesException;

    String getNextNoteID(String noteId) throws NotesException;
}
