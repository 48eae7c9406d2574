// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

/** A view or folder: the UNIDs it showed when opened or last refreshed; documents deleted since are skipped. */
final class LocalView extends LocalBase implements View {
    private final LocalDatabase db;
    private final String name;
    private List<String> unids;
    private boolean autoUpdate = true;

    LocalView(LocalDatabase db, String name) throws NotesException {
        this.db = db;
        this.name = name;
        refresh();
    }

    public String getName() {
        return name;
    }

    public void refresh() throws NotesException {
        unids = new ArrayList<String>(db.viewUnids(name));
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    /**
     * The flag is stored but never read: entries change only on refresh(), unlike Notes, where an
     * auto-updating view refreshes as it is navigated.
     */
    public void setAutoUpdate(boolean flag) {
        autoUpdate = flag;
    }

    public int getEntryCount() {
        return unids.size();
    }

    public ViewEntryCollection getAllEntries() {
        final int count = unids.size();
        return new ViewEntryCollection() {
            public int getCount() {
                return count;
            }

            // An empty body here; in Notes, recycle frees the collection's back-end memory.
            public void recycle() {
            }
        };
    }

    public Document getFirstDocument() throws NotesException {
        return documentFrom(0);
    }

    public Document getNextDocument(Document doc) throws NotesException {
        int i = unids.indexOf(doc.getUniversalID());
        return i < 0 ? null : documentFrom(i + 1);
    }

    private Document documentFrom(int i) throws NotesException {
        for (; i < unids.size(); i++)
            if (db.docFile(unids.get(i)).isFile())
                return db.getDocumentByUNID(unids.get(i));
        return null;
    }

    public ViewNavigator createViewNav() {
        final List<String> entries = new ArrayList<String>(unids);
        return new ViewNavigator() {
            public ViewEntry getFirst() {
                return entry(0);
            }

            public ViewEntry getNext(ViewEntry entry) {
                return entry(((Entry) entry).index + 1);
            }

            private ViewEntry entry(int i) {
                return i < entries.size() ? new Entry(entries.get(i), i) : null;
            }

            public void recycle() {
            }
        };
    }

    private static final class Entry extends LocalBase implements ViewEntry {
        final String unid;
        final int index;

        Entry(String unid, int index) {
            this.unid = unid;
            this.index = index;
        }

        public String getUniversalID() {
            return unid;
        }
    }
}
