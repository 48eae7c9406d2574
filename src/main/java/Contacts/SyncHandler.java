package Contacts;

import Syncronization.Settings;

import Utils.SyncException;

import Xml.Index.ContactIndex;

import org.apache.log4j.Logger;

/**
 * Base class with the methods to sync individual contacts.
 */
abstract class SyncHandler
{

	@SuppressWarnings("unused")
	private static Logger log = Logger.getLogger("mainlogger");
	
	// index that synced items are added to
	protected ContactIndex sink;

	// current settings
	protected Settings settings;
	
	protected SyncHandler(ContactIndex index, Settings settings)
	{
		this.sink = index;
		this.settings = settings;
	}

	/**
	 * Process the contact doc by sync-ing it
	 * @param doc
	 * @throws SyncException 
	 */
	public abstract void process(ContactDoc doc) throws SyncException;

	/**
	 * Sync an item without having to find its pair; the item is updated
	 * and added to the index by name, or by id when it has no name.
	 * @param doc
	 * @throws SyncException
	 */
	public void syncItem(ContactDoc doc) throws SyncException
	{
		// update runs first, so the name and id read below are the updated values. A doc with a
		// blank name and a blank id is updated but not indexed.
		doc.update();
		if(!Helpers.isBlank(doc.displayName))
		{
			sink.addByName(doc.displayName);
		}
		else if(!Helpers.isBlank(doc.sourceId))
		{
			sink.addById(doc.sourceId);
		}
	}
}
