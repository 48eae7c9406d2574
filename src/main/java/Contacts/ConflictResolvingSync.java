package Contacts;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.SyncException;

import Xml.Index.ContactIndex;

import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Decides for each pair which document is the source and copies its fields to the other.
 */
final class ConflictResolvingSync extends ContactSync {

	private static Logger log = Logger.getLogger("mainlogger");

	public ConflictResolvingSync(ContactIndex index, Settings settings,
			Synchronizer synchronizer, DocSource sinks, ContactCache contactCache, ContactsHolder holder) {
		super(index, settings, synchronizer, sinks, contactCache, holder);
	}

	@Override
	public final void syncPair(ContactDoc lotusDoc, ContactDoc googleDoc) throws SyncException, NotesException
	{
		// This stays false unless a branch below sets it, so by default the Google doc is the
		// source.
		boolean notesWins = false;
		
		// A read-only doc can only serve as the source. When both sides are read-only there is no
		// valid direction.
		if(lotusDoc.readOnly && googleDoc.readOnly)
		{
			throw new SyncException("Both Notes and Google docs are readonly");
		}
		else if(lotusDoc.readOnly)
		{
			// the lotus doc always wins
			notesWins = true;
		}
		else if(googleDoc.readOnly)
		{
			// the google doc always wins
			notesWins = false;
		}
		else
		{
			// check if both docs have a concrete modification time
			boolean concrete = Helpers.isDateSet(lotusDoc.modified, lotusDoc.modifiedDate) &&
				Helpers.isDateSet(googleDoc.modified, googleDoc.modifiedDate);
			
			if(concrete)
			{
				// both times are set: compare them directly
				notesWins = lotusDoc.modified.compareTo(googleDoc.modified) > 0;
			}
			else if(lotusDoc.modified.compareTo(googleDoc.modified) > 0 &&
					!Helpers.isDateSet(lotusDoc.modified, lotusDoc.modifiedDate))
			{
				// lotus is newer, but its update time is not set
				notesWins = true;
			}
			else if(lotusDoc.modified.compareTo(googleDoc.modified) < 0 &&
						Helpers.isDateSet(googleDoc.modified, googleDoc.modifiedDate) &&
						!Helpers.isDateSet(lotusDoc.modified, lotusDoc.modifiedDate))
			{
				// google is newer and its update time is set, while the lotus one is not
				notesWins = true;
			}
		}

		if(notesWins)
		{
			// The casts require the Notes side to be a NotesContact and the Google side a
			// ContactInfo, otherwise a ClassCastException is thrown.
			contactCache.copyToGoogle((NotesContact)lotusDoc, (ContactInfo)googleDoc);
			super.applyChange(lotusDoc, googleDoc);
		}
		else
		{
			super.applyChange(googleDoc, lotusDoc);
		}
	}
	
}
