// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

/** recycle() frees nothing in the stand-in. */
abstract class LocalBase implements Base {
    public void recycle() throws NotesException {
    }
}
