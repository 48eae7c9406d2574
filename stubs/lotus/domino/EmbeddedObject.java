// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

import java.io.InputStream;

public interface EmbeddedObject extends Base {
    String getName() throws NotesException;

    InputStream getInputStream() throws NotesException;
}
