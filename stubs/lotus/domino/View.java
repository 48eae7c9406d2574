// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

public interface View extends Base {
    String getName() throws NotesException;

    int getEntryCount() throws NotesException;

    ViewNavigator createViewNav() throws NotesException;

    ViewEntryCollection getAllEntries() throws NotesException;

    Document getFirstDocument() throws NotesException;

    Document getNextDocument(Document doc) throws NotesException;

    void refresh() throws NotesException;

    boolean isAutoUpdate() throws NotesException;

    void setAutoUpdate(boolean flag) throws NotesException;
}
