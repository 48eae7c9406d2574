// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

public interface DateTime extends Base {
    java.util.Date toJavaDate();
}
