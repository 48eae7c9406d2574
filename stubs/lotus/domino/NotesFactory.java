// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

public class NotesFactory {
    /** Opens the Notes data folder named by the system property notes.data; see LocalSession. */
    public static Session createSessionWithFullAccess(String password) throws NotesException {
        return new LocalSession(password);
    }
}
