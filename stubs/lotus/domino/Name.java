// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

public interface Name extends Base {
    String getAbbreviated() throws NotesException;

    String getCanonical() throws NotesException;

    String getCommon() throws NotesException;
}
