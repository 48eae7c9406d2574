// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

import java.util.Vector;

/** An item: its type (Item's constants) and its values (Strings, Doubles or DateTimes). */
final class LocalItem extends LocalBase implements Item {
    final String name;
    final int type;
    final Vector<Object> values;

    LocalItem(String name, int type, Vector<Object> values) {
        this.name = name;
        this.type = type;
        this.values = values;
    }

    public int getType() {
        return type;
    }

    public Vector getValueDateTimeArray() {
        return type == DATETIMES ? new Vector<Object>(values) : new Vector<Object>();
    }
}
