package Contacts;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.AbortException;
import Utils.SyncException;

import Xml.Index.ContactIndex;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * Linked contacts whose Google entry was not among the fetched changes: queue() notes them,
 * finish() fetches their entries and merge() syncs them through the ContactWriter.
 */
final class ContactMerger
{
	private final Synchronizer synchronizer;
	private final Settings settings;
	private final ContactIndex index;
	private final ArrayList<String> skippedIds;
	private final ContactsService service;
	private final FeedSyncer feedSyncer;
	private final Database database;
	/** set by the ContactWriter it hands the queued contacts to */
	ContactWriter writer;

	// Google ID -> changed Notes contact, or null when the Notes document is gone
	private final LinkedHashMap<String, NotesContact> queued = new LinkedHashMap<String, NotesContact>();
	private final HashMap<String, ContactEntry> fetched = new HashMap<String, ContactEntry>();

	public ContactMerger(Synchronizer synchronizer, ContactFeed lastPage, Settings settings, ContactIndex index,
			ArrayList<String> skippedIds, ContactsService service, FeedSyncer feedSyncer, Database database, LotusSource lotusSource)
	{
		this.synchronizer = synchronizer;
		this.settings = settings;
		this.index = index;
		this.skippedIds = skippedIds;
		this.service = service;
		this.feedSyncer = feedSyncer;
		this.database = database;
	}

	/**
	 * The entry at its self link, or null when Google no longer has it.
	 */
	public ContactEntry findEntry(String uri) throws IOException, ServiceException
	{
		try
		{
			ContactEntry entry = service.getEntry(new URL(uri), ContactEntry.class);
			return entry.getDeleted() == null ? entry : null;
		}
		catch (ResourceNotFoundException e)
		{
			return null;
		}
	}

	public void queue(NotesContact lotus, String googleId)
	{
		queued.put(googleId, lotus);
	}

	public void finish() throws IOException, ServiceException, AbortException
	{
		for (String googleId : queued.keySet())
		{
			synchronizer.checkCancelled();
			fetched.put(googleId, findEntry(feedSyncer.selfLink(googleId)));
		}
	}

	public void merge() throws AbortException, SyncException, NotesException
	{
		for (Map.Entry<String, NotesContact> item : queued.entrySet())
		{
			if (skippedIds.contains(item.getKey())) continue;
			ContactEntry entry = fetched.get(item.getKey());
			ContactInfo google = entry == null ? null : new ContactInfo(entry, index, this, feedSyncer, database, settings);
			if (item.getValue() != null)
			{
				if (google == null) writer.handleMissingGoogle(item.getValue());
				else writer.syncPair(item.getValue(), google);
			}
			else if (google != null)
			{
				writer.handleMissingLotus(google);
			}
			else if (index.googleToLotus.containsKey(item.getKey()))
			{
				index.removeRecord(item.getKey());
			}
		}
		queued.clear();
	}
}
