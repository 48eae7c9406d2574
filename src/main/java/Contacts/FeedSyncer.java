package Contacts;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.GeneralUtils;

import Xml.Index.ContactIndex;

import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.common.xml.XmlWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Sends the written Google contacts to the feed at flush(): inserts, updates and deletes. The
 * index keeps each entry's new time, and a new entry is linked to its Notes document. A contact is
 * backed up under Backup/Contacts before it is deleted.
 */
final class FeedSyncer implements DocSource
{
	private static Logger log = Logger.getLogger("mainlogger");

	private enum Op { Insert, Update, Delete }

	private final Synchronizer synchronizer;
	private final ContactsService service;
	private final Settings settings;
	private final ContactIndex index;
	private final LotusSource lotusSource;
	private ContactsEngine engine;
	private final ArrayList<Object[]> pending = new ArrayList<Object[]>();
	/** the user groups' ids by their titles, read once from the groups feed */
	private HashMap<String, String> groups;

	public FeedSyncer(Synchronizer synchronizer, ContactsService service, Settings settings, ContactIndex index, LotusSource lotusSource)
	{
		this.synchronizer = synchronizer;
		this.service = service;
		this.settings = settings;
		this.index = index;
		this.lotusSource = lotusSource;
	}

	public void setEngine(ContactsEngine engine)
	{
		this.engine = engine;
	}

	void insert(ContactInfo contact) { pending.add(new Object[] { Op.Insert, contact }); }

	void update(ContactInfo contact) { pending.add(new Object[] { Op.Update, contact }); }

	void delete(ContactInfo contact) { pending.add(new Object[] { Op.Delete, contact }); }

	/** The id of the "My Contacts" system group of this account. */
	String myContactsGroup()
	{
		return groupsUrl().replaceAll("/full$", "/base/6");
	}

	/** The groups feed of this account, beside its contacts feed. */
	private String groupsUrl()
	{
		return engine.feedUrl.toString().replace("/contacts/", "/groups/");
	}

	/** The name of a Google group, given its id: a system group's (Settings.getCategoryName) or a user group's title; else the id. */
	String groupName(String groupId)
	{
		String name = Settings.getCategoryName(groupId);
		if (name.isEmpty())
			for (Map.Entry<String, String> group : groups().entrySet())
				if (group.getValue().equals(groupId)) name = group.getKey();
		return name.isEmpty() ? groupId : name;
	}

	/** The id of a Google group, given its name; a user group that Google does not have yet is created. */
	String groupId(String name)
	{
		String system = Settings.getCategoryId(name);
		if (!system.isEmpty()) return groupsUrl().replaceAll("/full$", system);
		if (!groups().containsKey(name))
		{
			ContactGroupEntry group = new ContactGroupEntry();
			group.setTitle(new PlainTextConstruct(name));
			try
			{
				groups.put(name, service.insert(new URL(groupsUrl()), group).getId());
			}
			catch (Exception e)
			{
				throw new RuntimeException("Google group " + name + ": " + GeneralUtils.getErrorMessage(e), e);
			}
		}
		return groups.get(name);
	}

	/** The ids of the Google contacts in a group, given its name; none when Google has no such group. */
	ArrayList<String> members(String name)
	{
		ArrayList<String> ids = new ArrayList<String>();
		String group = Settings.getCategoryId(name).isEmpty() ? groups().get(name) : groupId(name);
		if (group == null) return ids;
		try
		{
			ContactQuery query = new ContactQuery(engine.feedUrl);
			query.setGroup(group);
			query.setMaxResults(1000);
			for (ContactEntry entry : service.getFeed(query, ContactFeed.class).getEntries())
				ids.add(entry.getId());
		}
		catch (Exception e)
		{
			throw new RuntimeException("Google group " + name + ": " + GeneralUtils.getErrorMessage(e), e);
		}
		return ids;
	}

	private HashMap<String, String> groups()
	{
		if (groups == null)
		{
			HashMap<String, String> read = new HashMap<String, String>();
			try
			{
				ContactQuery query = new ContactQuery(new URL(groupsUrl()));
				query.setMaxResults(1000);
				for (ContactGroupEntry group : service.getFeed(query, ContactGroupFeed.class).getEntries())
					if (!group.hasSystemGroup()) read.put(group.getTitle().getPlainText(), group.getId());
			}
			catch (Exception e)
			{
				throw new RuntimeException("Google groups: " + GeneralUtils.getErrorMessage(e), e);
			}
			groups = read;
		}
		return groups;
	}

	/** The self link of a contact, from the tail of its id. */
	String selfLink(String googleId)
	{
		return engine.feedUrl + googleId.substring(googleId.lastIndexOf('/'));
	}

	/**
	 * Sends the queued writes. A write that fails is logged and reported, and the others go on.
	 */
	public void flush() throws IOException, ServiceException, NotesException
	{
		for (Object[] op : pending)
		{
			ContactInfo contact = (ContactInfo) op[1];
			try
			{
				if (op[0] == Op.Insert)
				{
					ContactEntry created = service.insert(engine.feedUrl, contact.entry);
					index.googleModified.put(created.getId(), new Date(created.getUpdated().getValue()));
					if (contact.linked != null)
					{
						NotesContact lotus = contact.linked;
						Document doc = lotusSource.contactsView.getKey().getDocumentByUNID(lotus.unid);
						new NotesContact(doc, lotus.replica, false, index, this, settings, lotusSource, engine)
							.link(created.getId(), created.getSelfLink().getHref(), new Date(created.getUpdated().getValue()), lotusSource.resolveName(lotus.nameData.fullName, true));
					}
					synchronizer.onContactAddedToGoogle();
				}
				else if (op[0] == Op.Update)
				{
					ContactEntry updated = service.update(new URL(contact.entry.getEditLink().getHref()), contact.entry);
					index.googleModified.put(updated.getId(), new Date(updated.getUpdated().getValue()));
				}
				else
				{
					backup(contact.entry);
					service.delete(new URL(contact.entry.getEditLink().getHref()), contact.entry.getEtag());
					synchronizer.onContactRemovedFromGoogle();
				}
			}
			catch (Exception e)
			{
				String message = "Google contact " + op[0] + " failed (" + contact + "): " + GeneralUtils.getErrorMessage(e);
				log.error(message, e);
				synchronizer.reportError(message);
			}
		}
		pending.clear();
	}

	/**
	 * Writes the entry as Atom XML to Backup/Contacts/<id tail>.xml, where ContactUtil.restoreContacts reads it.
	 */
	private void backup(ContactEntry entry) throws IOException
	{
		String id = entry.getId();
		Writer w = new OutputStreamWriter(new FileOutputStream(Settings.getBackupDir("Contacts") + id.substring(id.lastIndexOf('/') + 1) + ".xml"), "UTF-8");
		try
		{
			entry.generateAtom(new XmlWriter(w), service.getExtensionProfile());
		}
		finally
		{
			w.close();
		}
	}
}
