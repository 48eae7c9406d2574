// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

import java.util.Vector;

public interface Item extends Base {
    int RICHTEXT = 1, MIME_PART = 25, NUMBERS = 768, DATETIMES = 1024, NAMES = 1074, ATTACHMENT = 1084, TEXT = 1280;

    int getType() throws NotesException;

    Vector getValueDateTimeArray() throws NotesException;
}
