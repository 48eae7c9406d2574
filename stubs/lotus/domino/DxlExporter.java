// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store (see LocalSession).
package lotus.domino;

public interface DxlExporter extends Base {
    String exportDxl(Document doc) throws NotesException;

    void setConvertNotesBitmapsToGIF(boolean flag) throws NotesException;

    void setForceNoteFormat(boolean flag) throws NotesException;

    void setOutputDOCTYPE(boolean flag) throws NotesException;
}
