package Contacts;

import Syncronization.Settings;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Puts contacts backed up before their deletion (Backup/Contacts/*.xml) back into Google.
 */
public final class ContactUtil
{
	private static Logger log = Logger.getLogger("mainlogger");

	/**
	 * Inserts each backup file as a new contact; a file that fails is logged and the others go on.
	 */
	public static void restoreContacts(ArrayList<String> files, Settings settings) throws Exception
	{
		ContactsService service = ContactConverter.createService(settings);
		URL feedUrl = settings.getContactsUrl("https://www.google.com/m8/feeds/contacts/%s/full");
		for (String file : files)
		{
			try
			{
				ContactEntry entry = new ContactEntry();
				InputStream in = new FileInputStream(file);
				try
				{
					entry.parseAtom(service.getExtensionProfile(), in);
				}
				finally
				{
					in.close();
				}
				entry.setId(null);
				entry.setEtag(null);
				entry.getLinks().clear();
				service.insert(feedUrl, entry);
				log.info("Contact restored to Google: " + file);
			}
			catch (Exception e)
			{
				log.error("Cannot restore contact " + file + ": " + e.getMessage(), e);
			}
		}
	}
}
