package Contacts;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Xml.Index.ContactIndex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lotus.domino.Database;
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

	public LotusSource(Database main, HashMap<String, String> fullNames, Synchronizer synchronizer, ContactsEngine engine,
			ContactIndex index, Settings settings) throws NotesException
	{
		contactsView = new AbstractMap.SimpleEntry<Database, View>(main, main.getView("People"));
		replicaId = main.getReplicaID();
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

	/** the last change of a contact within the other books; the epoch when there is none */
	public Date getLastModified(String fullName, Database database, String unid)
	{
		return new Date(0);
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
