// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

import java.util.List;

/** A document collection with a cursor. */
final class LocalCollection extends LocalBase implements DocumentCollection {
    private final List<LocalDocument> docs;
    private int cursor = -1;

    LocalCollection(List<LocalDocument> docs) {
        this.docs = docs;
    }

    public int getCount() {
        return docs.size();
    }

    public Document getLastDocument() {
        cursor = docs.size() - 1;
        return cursor >= 0 ? docs.get(cursor) : null;
    }

    public Document getPrevDocument() {
        cursor = Math.max(cursor - 1, -1);
        return cursor >= 0 ? docs.get(cursor) : null;
    }
}
