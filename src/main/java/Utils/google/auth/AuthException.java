package Utils.google.auth;

/**
 * Google access is not authorized, or the authorization was refused, so the contacts service
 * cannot be used until the account is verified again.
 */
@SuppressWarnings("serial")
public class AuthException extends Exception {

	public AuthException(String message) {
		super(message);
	}
}
