// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
// The stand-in needs no per-thread initialisation, so both statics do nothing.
package lotus.domino;

public class NotesThread extends Thread {
    public static void sinitThread() {
    }

    public static void stermThread() {
    }
}
