package Utils;

/**
 * A synchronization step failed; the message is shown to the user.
 */
public class SyncException extends Exception {

	public SyncException(String message) {
		super(message);
	}

	public SyncException(String message, Throwable cause) {
		super(message, cause);
	}
}
