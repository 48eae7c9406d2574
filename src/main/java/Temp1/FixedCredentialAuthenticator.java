/*
 * Authenticator that answers every password request with one fixed PasswordAuthentication, built
 * once per instance.
 */
package Temp1;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class FixedCredentialAuthenticator extends Authenticator {
    private PasswordAuthentication credentials  =
            new PasswordAuthentication("User", "password");

    public FixedCredentialAuthenticator() {
    }

    final protected PasswordAuthentication getPasswordAuthentication() {
        return credentials;
    }
}
