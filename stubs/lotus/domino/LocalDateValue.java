// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

import java.text.SimpleDateFormat;
import java.util.Date;

final class LocalDateValue extends LocalBase implements DateTime {
    private final Date date;

    LocalDateValue(Date date) {
        this.date = new Date(date.getTime());
    }

    public Date toJavaDate() {
        return new Date(date.getTime());
    }

    public String toString() {
        return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z").format(date);
    }
}
