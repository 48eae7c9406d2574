/*
 * Callback contract for an observer of a sync run. It receives progress percentages, start and
 * finish events, per-item counts of additions, updates and removals on each side, and free-text
 * messages and warnings. adjustStatus returns a status for the one it is offered.
 */
package interfaces;

public interface IMainFormListener {
    /**
     * Phases and outcomes a run can report, covering email steps, contact steps, cancellation,
     * license states and a suspension while the remote side is busy.
     */
    public enum SyncStatus {
        PREPARING,
        SYNCHRONIZING,
        SYNC_BY_REFS,
        SYNC_READ_MARKS,
        SYNC_DELETED_LOTUS_DOCS,
        SYNC_WAIT_REMAININGS,
        COMPLETED,
        COMPLETED_WITH_ERROR,
        CANCELLING,
        CANCELLED,
        TRIAL_EXCEPTION,
        LICENSE_EXPIRED_EXCEPTION,
        
        SEARCHING_UNPR_CONTACTS,
        PROCESSING_CONTACTS,
        CONT_SYNCHRONIZING,
        GOOGLE_IS_BUSY_SUSPEND
    }


    void onPercentChanged(int percent);
    SyncStatus adjustStatus(SyncStatus status);

    void onSyncFinished(SyncStatus status);
    void onThreadFinished();
    void onAddedToGoogle();
    void onUpdatedInGoogle();
    void onRemovedFromGoogle();
    void onReadFlagUpdatedInNotes();
    void onDeletedFromNotes();
    void onContactAddedToGoogle();
    void onContactUpdatedInGoogle();
    void onContactRemovedFromGoogle();
    void onAddedToNotes();
    void onUpdatedInNotes();
    void onRemovedFromNotes();
    void onSyncStarted();

    void onMessage(String msg);
    void onSyncCompleted();
    void onWarning(String msg);
}
