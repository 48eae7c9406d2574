package Contacts;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.AbortException;
import Utils.SyncException;

import Xml.Index.ContactIndex;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.ExtendedProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * Applies the sync mode to each contact: a pair goes through ConflictResolvingSync, new and
 * missing contacts are created, deleted or restored on the other side as the settings say.
 */
final class ContactWriter implements ContactCache
{
	private final ContactIndex index;
	private final Settings settings;
	private final Database notesDatabase;
	private final LotusSource lotusSource;
	private final FeedSyncer feedSyncer;
	private final ContactMerger merger;
	private final ArrayList<String> skippedIds;
	private final ContactsEngine engine;
	private final Synchronizer synchronizer;
	private final ConflictResolvingSync sync;

	public ContactWriter(ContactIndex index, Settings settings, Database notesDatabase, LotusSource lotusSource,
			FeedSyncer feedSyncer, ContactMerger merger, HashMap<String, String> fullNames, ArrayList<String> skippedIds,
			FeedSyncer sinks, ContactsEngine engine, Synchronizer synchronizer)
	{
		this.index = index;
		this.settings = settings;
		this.notesDatabase = notesDatabase;
		this.lotusSource = lotusSource;
		this.feedSyncer = feedSyncer;
		this.merger = merger;
		this.skippedIds = skippedIds;
		this.engine = engine;
		this.synchronizer = synchronizer;
		this.sync = new ConflictResolvingSync(index, settings, synchronizer, sinks, this, lotusSource);
		merger.writer = this;
	}

	private boolean toGoogle()
	{
		return settings.getContSyncMode() != Settings.ContSyncMode.OneWayGoogleToLotus
			&& settings.getContSyncMode() != Settings.ContSyncMode.OneWayGoogleToLotusIfOlder;
	}

	private boolean toNotes()
	{
		return settings.getContSyncMode() != Settings.ContSyncMode.OneWayLotusToGoogle
			&& settings.getContSyncMode() != Settings.ContSyncMode.OneWayLotusToGoogleIfOlder;
	}

	/**
	 * Both sides exist. A side that changed since the last sync is the source; when both changed,
	 * the mode decides (the newer one, Notes or Google). The one-way modes always copy from their
	 * source, the "if older" ones only onto an older target.
	 */
	public void syncPair(NotesContact lotus, ContactInfo google) throws AbortException, SyncException, NotesException
	{
		synchronizer.checkCancelled();
		skippedIds.add(lotus.unid);
		skippedIds.add(google.googleId);

		// a Group document changed since the last sync is a change of the people it concerns
		Date groupsChanged = lotusSource.getLastModified(lotus.nameData.fullName, null, lotus.unid);
		if (groupsChanged.after(lotus.modifiedDate)) lotus.modified = new DateTime(groupsChanged);
		boolean lotusChanged = !Helpers.isSameDate(lotus.modifiedDate, index.lotusModified.get(lotus.unid)) || groupsChanged.getTime() > 0;
		boolean googleChanged = !Helpers.isSameDate(google.modifiedDate, index.googleModified.get(google.googleId));
		index.lotusModified.put(lotus.unid, lotus.modifiedDate);
		index.googleModified.put(google.googleId, google.modifiedDate);
		if (!lotusChanged && !googleChanged) return;

		switch (settings.getContSyncMode())
		{
			case OneWayLotusToGoogleIfOlder:
				if (google.modifiedDate.after(lotus.modifiedDate)) return;
			case OneWayLotusToGoogle:
				lotus.readOnly = true;
				break;
			case OneWayGoogleToLotusIfOlder:
				if (lotus.modifiedDate.after(google.modifiedDate)) return;
			case OneWayGoogleToLotus:
				google.readOnly = true;
				break;
			case TwoWayLotusToGoogle:
				if (lotusChanged) lotus.readOnly = true; else google.readOnly = true;
				break;
			case TwoWayGoogleToLotus:
				if (googleChanged) google.readOnly = true; else lotus.readOnly = true;
				break;
			default:
				// newer wins when both changed
				if (!googleChanged) lotus.readOnly = true;
				else if (!lotusChanged) google.readOnly = true;
		}
		sync.syncPair(lotus, google);
	}

	/**
	 * A Google contact that is not linked yet becomes a new Notes document.
	 */
	public void handleNewGoogle(ContactInfo google) throws AbortException, SyncException, NotesException
	{
		synchronizer.checkCancelled();
		if (!toNotes()) return;
		Document doc = notesDatabase.createDocument();
		doc.replaceItemValue("Form", "Person");
		NotesContact lotus = new NotesContact(doc, null, false, index, feedSyncer, settings, lotusSource, engine);
		if (!copyNew(google, lotus)) return;
		skippedIds.add(lotus.unid);
		lotus.link(google.googleId, google.entry.getSelfLink().getHref(), google.modifiedDate, lotusSource.resolveName(lotus.nameData.fullName, true));
		synchronizer.onAddedToNotes();
	}

	/**
	 * A Notes document that is not linked yet is inserted into Google; FeedSyncer links it.
	 */
	public void handleNewLotus(NotesContact lotus) throws AbortException, SyncException, NotesException
	{
		synchronizer.checkCancelled();
		if (!toGoogle()) return;
		ContactInfo google = new ContactInfo(new ContactEntry(), index, merger, feedSyncer, notesDatabase, settings);
		copyToGoogle(lotus, google);
		copyNew(lotus, google);
	}

	private boolean copyNew(ContactDoc source, ContactDoc target)
	{
		if (source.skipped || !ContactSync.shouldSync(source, settings)) return false;
		source.collectFields(new ContactCopier(target));
		target.save();
		return true;
	}

	/**
	 * The Notes document of a linked Google contact is gone: the deletion goes to Google when
	 * removed contacts are synced, or the one-way modes from Google put the document back.
	 */
	public void handleMissingLotus(ContactInfo google) throws AbortException, SyncException, NotesException
	{
		synchronizer.checkCancelled();
		index.removeRecord(google.googleId);
		if (!toGoogle())
		{
			if (settings.isRestoreRemovedContacts()) handleNewGoogle(google);
		}
		else if (settings.isSyncRemovedContacts())
		{
			feedSyncer.delete(google);
		}
	}

	/**
	 * The Google contact of a linked Notes document is gone: the deletion goes to Notes (after a
	 * DXL backup) when removed contacts are synced, or the one-way modes to Google put it back.
	 */
	public void handleMissingGoogle(NotesContact lotus) throws AbortException, SyncException, NotesException
	{
		synchronizer.checkCancelled();
		String googleId = index.getGoogleId(lotus.unid);
		if (googleId != null) index.removeRecord(googleId);
		if (!toNotes())
		{
			if (settings.isRestoreRemovedContacts()) handleNewLotus(lotus);
		}
		else if (settings.isSyncRemovedContacts() && !lotus.readOnly)
		{
			ContactConverter.detachLotusDocument(lotus.doc, lotus.replica, index, settings, lotusSource, engine);
			lotus.doc.remove(true);
			synchronizer.onRemovedFromNotes();
		}
	}

	/**
	 * Marks the Google contact with the Notes document it comes from: "<replica>:<unid>" in the
	 * LotusContactUnid property.
	 */
	@Override
	public void copyToGoogle(NotesContact lotus, ContactInfo google)
	{
		google.linked = lotus;
		ExtendedProperty link = null;
		for (ExtendedProperty p : google.entry.getExtendedProperties())
			if (ContactConverter.LINK_PROPERTY.equals(p.getName())) link = p;
		if (link == null)
		{
			link = new ExtendedProperty();
			link.setName(ContactConverter.LINK_PROPERTY);
			google.entry.addExtendedProperty(link);
		}
		link.setValue(lotus.replica + ":" + lotus.unid);
	}
}
