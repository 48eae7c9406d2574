/*
 * Tests GoogleAuthorizer's OAuth flow and the contacts calls that depend on it, against a local
 * server named by awesync.google.url. The static browser hook is replaced, so authorization
 * follows the approval redirect without a real browser, and the verifier callback receives the
 * account the server reports. The first test authorizes interactively, reuses the stored tokens
 * without a browser, sets an expired access token, then inserts, updates, queries and deletes a
 * contact through ContactsService. The second shows that a rejected account leaves no stored
 * credential.
 */
package Utils.google.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import Syncronization.Settings;

import com.google.api.client.auth.oauth2.Credential;
import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.Name;

import java.net.URL;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the Google stand-in on 127.0.0.1:8480 (stubs/google), which .ci/run starts. */
class GoogleAuthorizerTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void pointAtStandIn() {
		System.setProperty("awesync.dataDir", dir.toString());
		System.setProperty("awesync.google.url", "http://127.0.0.1:8480");
		// the stand-in approves at once, so "opening" the page is following its redirect
		GoogleAuthorizer.browser = url -> new URL(url).openStream().close();
	}

	@AfterAll
	static void clear() {
		System.clearProperty("awesync.dataDir");
		System.clearProperty("awesync.google.url");
	}

	private static Settings settings(String user) throws Exception {
		Settings settings = new Settings();
		settings.setImapUser(user);
		return settings;
	}

	@Test
	void verifiedAccountSyncsContactsWithStoredAndRefreshedTokens() throws Exception {
		// The user is given in mixed case, while the account passed to the verifier is expected in
		// lower case.
		Settings settings = settings("Ann@Example.com");
		String[] accepted = new String[1];
		// The verifier records the account it is given and accepts any non-null one.
		assertNotNull(GoogleAuthorizer.authorize(settings, false, true, (expected, account) -> (accepted[0] = account) != null));
		assertEquals("ann@example.com", accepted[0]);

		GoogleAuthorizer.browser = url -> fail("the sync must not open the browser");
		// This call must succeed from the stored tokens alone; the browser hook now fails the test
		// if it is called.
		Credential credential = GoogleAuthorizer.authorize(settings, true, false, null);
		// With an invalid access token, the service calls below only succeed after the credential
		// refreshes it.
		credential.setAccessToken("expired");
		ContactsService service = new ContactsService("AweSync");
		service.setOAuth2Credentials(credential);
		URL feedUrl = settings.getContactsUrl("https://www.google.com/m8/feeds/contacts/%s/full");
		// One second back, so entries changed in this test are not earlier than updated-min.
		DateTime start = new DateTime(new Date(System.currentTimeMillis() - 1000));

		ContactEntry entry = new ContactEntry();
		entry.setName(new Name());
		entry.getName().setFullName(new FullName("Ann Smith", null));
		ContactEntry inserted = service.insert(feedUrl, entry);
		inserted.getName().getFullName().setValue("Ann Jones");
		ContactEntry updated = service.update(new URL(inserted.getEditLink().getHref()), inserted);
		// the refreshed access token was kept for the next run
		assertNotEquals("expired", GoogleAuthorizer.authorize(settings, true, false, null).getAccessToken());

		ContactQuery query = new ContactQuery(feedUrl);
		query.setUpdatedMin(start);
		// Deleted entries stay in the feed, so the delete below shows up as the same entry with
		// hasDeleted set.
		query.setShowDeleted(true);
		ContactFeed feed = service.getFeed(query, ContactFeed.class);
		assertEquals("Ann Jones", feed.getEntries().get(0).getName().getFullName().getValue());
		service.delete(new URL(updated.getEditLink().getHref()), updated.getEtag());
		feed = service.getFeed(query, ContactFeed.class);
		assertEquals(updated.getId(), feed.getEntries().get(0).getId());
		assertTrue(feed.getEntries().get(0).hasDeleted());
	}

	@Test
	void rejectedAccountKeepsNoTokens() throws Exception {
		Settings settings = settings("bob@example.com");
		GoogleAuthorizer.browser = url -> new URL(url).openStream().close();
		// A verifier that refuses makes authorize return null, and the later non-interactive call
		// finds nothing stored.
		assertNull(GoogleAuthorizer.authorize(settings, false, true, (expected, account) -> false));
		assertNull(GoogleAuthorizer.authorize(settings, true, false, null));
	}
}
