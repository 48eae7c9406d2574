package Utils;

/**
 * The running synchronization was cancelled by the user.
 */
public class AbortException extends Exception {
}
