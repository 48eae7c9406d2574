// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

public interface ViewNavigator extends Base {
    ViewEntry getFirst() throws NotesException;

    ViewEntry getNext(ViewEntry entry) throws NotesException;
}
