package Contacts;

import Syncronization.Settings;

import Utils.LotusHelper;
import Utils.google.auth.AuthException;
import Utils.google.oauth.GoogleAuthorizer;

import Xml.Index.ContactIndex;

import com.google.api.client.auth.oauth2.Credential;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.ExtendedProperty;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * The Google service of the contacts sync, and the links between Google contacts and Notes
 * documents.
 */
public final class ContactConverter
{
	/** the Google property that holds "<replica>:<unid>" of the linked Notes document */
	static final String LINK_PROPERTY = "LotusContactUnid";

	/**
	 * A Contacts service signed in with the stored Google authorization.
	 */
	public static ContactsService createService(Settings settings) throws IOException, GeneralSecurityException, AuthException
	{
		Credential credential = GoogleAuthorizer.authorize(settings, true, false, null);
		if (credential == null) throw new AuthException("Google contacts are not authorized.");
		ContactsService service = new ContactsService("AweSync");
		service.setOAuth2Credentials(credential);
		return service;
	}

	/** the "<replica>:<unid>" links of a Google contact */
	public static ArrayList<String> getLotusIdents(ContactEntry entry)
	{
		ArrayList<String> idents = new ArrayList<String>();
		for (ExtendedProperty p : entry.getExtendedProperties())
			if (LINK_PROPERTY.equals(p.getName()) && p.getValue() != null) idents.add(p.getValue());
		return idents;
	}

	/** replica -> UNID of the Notes documents a Google contact is linked to */
	public static HashMap<String, String> getLinkedUnids(ContactEntry entry, String propertyName, HashMap<Database, Database> addressBooks)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		for (ExtendedProperty p : entry.getExtendedProperties())
			if (propertyName.equals(p.getName()) && p.getValue() != null && p.getValue().indexOf(':') > 0)
				result.put(p.getValue().substring(0, p.getValue().indexOf(':')), p.getValue().substring(p.getValue().indexOf(':') + 1));
		return result;
	}

	/**
	 * Unlinks a Notes document before it is removed: a DXL backup, and its index record dropped.
	 */
	public static void detachLotusDocument(Document doc, String replica, ContactIndex index, Settings settings,
			LotusSource lotusSource, ContactsEngine engine) throws NotesException
	{
		LotusHelper.exportDocumentToFile(LotusHelper.openSession(null, settings), doc);
		String googleId = index.getGoogleId(doc.getUniversalID());
		if (googleId != null) index.removeRecord(googleId);
	}
}
