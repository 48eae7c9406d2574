package Contacts;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.LotusHelper;

import Xml.Index.ContactIndex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.View;

/**
 * The Notes address books of a sync: the one chosen in the settings, with its "People" view. No
 * other book is synced, so the maps of other sources stay empty.
 */
final class LotusSource implements ContactsHolder
{
	public final Map.Entry<Database, View> contactsView;

	/** Google IDs the other books left for the merger */
	public final Collection<String> pendingGoogleIds = new ArrayList<String>();

	private final String replicaId;
	private final ContactsEngine engine;
	private final ContactIndex index;
	private final Settings settings;
	/** the Group documents changed since the last sync: their time, Members and the Google contacts of their group; read once */
	private ArrayList<Object[]> changedGroups;

	public LotusSource(Database main, HashMap<String, String> fullNames, Synchronizer synchronizer, ContactsEngine engine,
			ContactIndex index, Settings settings) throws NotesException
	{
		contactsView = new AbstractMap.SimpleEntry<Database, View>(main, main.getView("People"));
		replicaId = main.getReplicaID();
		this.engine = engine;
		this.index = index;
		this.settings = settings;
	}

	/** other address books and their replicas */
	public HashMap<Database, Database> getAddressBooks()
	{
		return new HashMap<Database, Database>();
	}

	/** the synced book when the replica is its own, else null */
	public Database getDatabase(String replica)
	{
		return replicaId.equals(replica) ? contactsView.getKey() : null;
	}

	/** the other books by replica */
	public Map<String, Map.Entry<Database, View>> getSources()
	{
		return new HashMap<String, Map.Entry<Database, View>>();
	}

	public boolean isSyncedSource(String replica)
	{
		return replica == null || replicaId.equals(replica);
	}

	/**
	 * The last change of the Group documents changed since the last sync that list the person, or
	 * whose Google group holds the person's contact (a removal); the epoch when there is none or
	 * when the Google groups are Notes categories.
	 */
	public Date getLastModified(String fullName, Database database, String unid) throws NotesException
	{
		Date last = new Date(0);
		if (settings.getContactsGroupType() == Settings.ContactsGroupType.Categories) return last;
		if (changedGroups == null)
		{
			changedGroups = new ArrayList<Object[]>();
			Date since = settings.contactSyncTimes.containsKey(DotNet.DocType.Lotus) ? settings.contactSyncTimes.get(DotNet.DocType.Lotus).getValue() : last;
			DocumentCollection groups = contactsView.getKey().search("Form=\"Group\"", LotusHelper.openSession(null, null).createDateTime(since), 0);
			for (Document group = groups.getLastDocument(); group != null; group = groups.getPrevDocument())
				changedGroups.add(new Object[] { group.getLastModified().toJavaDate(), group.getItemValue("Members"), engine.feedSyncer.members(group.getItemValueString("ListName")) });
		}
		if (changedGroups.isEmpty()) return last;
		Vector<Object> names = NotesContact.memberNames(contactsView.getKey().getDocumentByUNID(unid));
		for (Object[] group : changedGroups)
			if ((!Collections.disjoint((Vector<?>) group[1], names) || ((Collection<?>) group[2]).contains(index.getGoogleId(unid))) && ((Date) group[0]).after(last))
				last = (Date) group[0];
		return last;
	}

	public String resolveName(String fullName, boolean abbreviate)
	{
		return abbreviate ? DatabaseOpener.abbreviateName(fullName) : fullName;
	}

	/** syncs the changed contacts of the other books */
	public void syncChanges(Date first, Date last)
	{
	}
}
