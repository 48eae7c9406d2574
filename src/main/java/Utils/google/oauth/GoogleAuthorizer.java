package Utils.google.oauth;

import Syncronization.Settings;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Google authorization of the contacts sync (OAuth 2.0 for installed applications). The client
 * is the application's own unless Settings names a client ID and secret of the user's; the tokens
 * are kept per account in the OAuth folder of the data directory and refreshed by the credential.
 */
public final class GoogleAuthorizer {

	/** The application's own client registration, used while Settings' default OAuth is chosen. */
	private static final String DEFAULT_CLIENT_ID = "awesync-desktop";
	private static final String DEFAULT_CLIENT_SECRET = "awesync-desktop";

	/** Google Contacts, and the email address that tells which account was accepted. */
	private static final List<String> SCOPES = Arrays.asList("https://www.google.com/m8/feeds/", "email");

	/** Opens the authorization page: the desktop's browser. */
	static AuthorizationCodeInstalledApp.Browser browser = new AuthorizationCodeInstalledApp.DefaultBrowser();

	private GoogleAuthorizer() {
	}

	/**
	 * The credential for the Google account in settings.
	 *
	 * @param silent      use the stored tokens only, and never open the browser: null when none
	 *                    are stored
	 * @param reauthorize drop the stored tokens and authorize anew in the browser
	 * @param callback    confirms the account that was accepted in the browser; may be null
	 * @return the credential, or null when there is none or the callback rejected the account
	 */
	public static Credential authorize(Settings settings, boolean silent, boolean reauthorize,
			OAuthFlow.AccountCallback callback) throws IOException {
		String account = settings.getImapUser().trim().toLowerCase();
		String clientId = settings.isDefaultOAuth() ? DEFAULT_CLIENT_ID : settings.getStoredClientId();
		String clientSecret = settings.isDefaultOAuth() ? DEFAULT_CLIENT_SECRET : settings.getStoredClientSecret();
		AuthorizationCodeFlow flow = new AuthorizationCodeFlow.Builder(BearerToken.authorizationHeaderAccessMethod(),
				new NetHttpTransport(), GsonFactory.getDefaultInstance(), new GenericUrl(settings.getOAuthTokenUrl()),
				new ClientParametersAuthentication(clientId, clientSecret), clientId, settings.getOAuthAuthorizationUrl())
				.setScopes(SCOPES)
				.setDataStoreFactory(new FileDataStoreFactory(new File(Settings.getDataDir() + "OAuth")))
				.build();
		if (reauthorize) {
			flow.getCredentialDataStore().delete(account);
		}
		if (silent) {
			return flow.loadCredential(account);
		}
		return new OAuthFlow(flow, browser, settings.getOAuthUserInfoUrl(), callback).authorize(account);
	}
}
