// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

public interface MIMEEntity extends Base {
    String getHeaders() throws NotesException;

    String getContentType() throws NotesException;

    String getContentSubType() throws NotesException;

    String getContentAsText() throws NotesException;

    MIMEEntity getFirstChildEntity() throws NotesException;

    MIMEEntity getNextSibling() throws NotesException;
}
