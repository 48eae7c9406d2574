package interfaces;

/**
 * Receives sync progress, status changes and user-visible messages.
 */
public interface IMainFormListener {
    /**
     * Each constant's ordinal() follows declaration order, so inserting one shifts the ordinals of
     * all later ones.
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

    void onStatusChanged(SyncStatus status);
    void onStart();
    void onPause();
    void onResume();
    void onStop();
    void onRefresh();
    void onFinished();
    void onSearchStarted();
    void onContactsStarted();
    void onTrialExpired();
    void onUpdate();
    void onCancelled();
    void onClosed();
    void onReset();

    void onMessage(String msg);
    void onConnected();
    void onWarning(String msg);
}
