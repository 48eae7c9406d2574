package Utils.google.oauth;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.GenericJson;

import java.io.IOException;

/**
 * The installed-application authorization: the browser shows Google's consent page for the
 * expected account, Google redirects to a loopback receiver with a code, and the code is traded
 * for tokens that the flow stores. The account that was accepted in the browser is then read from
 * the userinfo endpoint and confirmed through the callback; a rejected account's tokens are
 * dropped.
 */
public class OAuthFlow extends AuthorizationCodeInstalledApp {

	/** Decides whether the account accepted in the browser may be used. */
	public interface AccountCallback {
		boolean confirmAccount(String expectedAccount, String acceptedAccount);
	}

	private final String userInfoUrl;
	private final AccountCallback callback;
	private String account;

	public OAuthFlow(AuthorizationCodeFlow flow, Browser browser, String userInfoUrl, AccountCallback callback) {
		super(flow, new LocalServerReceiver(), browser);
		this.userInfoUrl = userInfoUrl;
		this.callback = callback;
	}

	/**
	 * The credential of the account: the stored one while it is usable, else a new authorization
	 * in the browser. Null when the callback rejects the account that was accepted.
	 */
	@Override
	public Credential authorize(String account) throws IOException {
		this.account = account;
		Credential credential = super.authorize(account);
		if (callback != null && !callback.confirmAccount(account, getAcceptedAccount(credential))) {
			getFlow().getCredentialDataStore().delete(account);
			return null;
		}
		return credential;
	}

	/** Asks for the expected account and for a refresh token, so the sync can run unattended. */
	@Override
	protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) throws IOException {
		authorizationUrl.set("access_type", "offline");
		if (account != null && account.length() > 0) {
			authorizationUrl.set("login_hint", account);
		}
		super.onAuthorization(authorizationUrl);
	}

	private String getAcceptedAccount(Credential credential) throws IOException {
		HttpRequest request = getFlow().getTransport().createRequestFactory(credential).buildGetRequest(new GenericUrl(userInfoUrl));
		request.setParser(getFlow().getJsonFactory().createJsonObjectParser());
		return (String) request.execute().parseAs(GenericJson.class).get("email");
	}
}
