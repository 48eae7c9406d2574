// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

public interface ACL extends Base {
    int LEVEL_NOACCESS = 0, LEVEL_DEPOSITOR = 1, LEVEL_READER = 2, LEVEL_AUTHOR = 3, LEVEL_EDITOR = 4, LEVEL_DESIGNER = 5, LEVEL_MANAGER = 6;

    boolean isUniformAccess() throws NotesException;
}
