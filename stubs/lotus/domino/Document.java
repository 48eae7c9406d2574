// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

import java.util.Vector;

/**
 * Declares only some of the methods of the Notes client's Document interface. Code that calls any
 * other member will not compile against this stub.
 */
public interface Document extends Base {
    String getUniversalID() throws NotesException;

    boolean isValid() throws NotesException;

    boolean isDeleted() throws NotesException;

    DateTime getCreated() throws NotesException;

    DateTime getLastModified() throws NotesException;

    int getSize() throws NotesException;

    boolean hasItem(String name) throws NotesException;

    Item getFirstItem(String name) throws NotesException;

    Vector getItems() throws NotesException;

    Vector getItemValue(String name) throws NotesException;

    String getItemValueString(String name) throws NotesException;

    Item replaceItemValue(String name, Object value) throws NotesException;

    boolean computeWithForm(boolean doDataTypes, boolean raiseError) throws NotesException;

    boolean save(boolean force, boolean makeResponse) throws NotesException;

    boolean remove(boolean force) throws NotesException;

    boolean getRead(String userName) throws NotesException;

    void markRead(String userName) throws NotesException;

    void markUnread(String userName) throws NotesException;

    Vector getFolderReferences() throws NotesException;

    void putInFolder(String name, boolean createOnFail) throws NotesException;

    void removeFromFolder(String name) throws NotesException;

    EmbeddedObject getAttachment(String fileName) throws NotesException;

    MIMEEntity getMIMEEntity(String itemName) throws NotesException;
}
