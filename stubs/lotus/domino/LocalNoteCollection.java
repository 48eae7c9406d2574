// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

/** Notes of a database: the stand-in selects folders only, one note id each (see LocalDatabase.getDocumentByID). */
final class LocalNoteCollection extends LocalBase implements NoteCollection {
    private final LocalDatabase db;
    private boolean folders;
    private final List<String> ids = new ArrayList<String>();

    LocalNoteCollection(LocalDatabase db, boolean selectAll) {
        this.db = db;
        this.folders = selectAll;
    }

    public void setSelectFolders(boolean flag) {
        folders = flag;
    }

    public void buildCollection() throws NotesException {
        ids.clear();
        for (int i = 0; folders && i < db.folders().size(); i++)
            ids.add(LocalDatabase.folderNoteId(i));
    }

    public int getCount() {
        return ids.size();
    }

    public String getFirstNoteID() {
        return ids.isEmpty() ? "" : ids.get(0);
    }

    public String getNextNoteID(String noteId) {
        int i = ids.indexOf(noteId) + 1;
        return i > 0 && i < ids.size() ? ids.get(i) : "";
    }
}
