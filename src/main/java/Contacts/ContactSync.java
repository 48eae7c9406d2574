package Contacts;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.SyncException;

import Xml.Index.ContactIndex;

import java.util.ArrayList;
import java.util.Map;

import lotus.domino.NotesException;

import org.apache.log4j.Logger;

class ContactSync
{

	private static Logger log = Logger.getLogger("mainlogger");
	
	// current settings
	protected Settings settings;

	// synchronizer object
	private Synchronizer synchronizer;
	
	protected ContactCache contactCache;
	
	/**
	 * Only the settings, synchronizer and cache are kept; the index, sinks and holder arguments
	 * are not stored.
	 */
	public ContactSync(ContactIndex index, Settings settings,
			Synchronizer synchronizer, DocSource sinks, ContactCache contactCache, ContactsHolder holder)
	{
		this.settings = settings;
		this.synchronizer = synchronizer;
		this.contactCache = contactCache;
	}

	/**
	 * Sync two docs, one from each source
	 * @throws SyncException 
	 * @throws NotesException 
	 */
	public void syncPair(ContactDoc d1, ContactDoc d2) throws SyncException, NotesException
	{
		// Subclasses must override this; the base class always throws.
		throw new RuntimeException("Not available");
	}

	/**
	 * A skipped source is only logged. Otherwise fields are copied and saved when either side
	 * passes shouldSync, and the synchronizer is notified by target type only after the save.
	 */
	public final void applyChange(ContactDoc source, ContactDoc target)
	{
		// copy fields
		if(source.skipped)
		{
			// log this
			log.debug(String.format(Messages.SKIP_DOC_EMAIL, 
				source.emailData.emails.size() > 0 ? 
						source.emailData.emails.get(0).getValue() : "-no email-",
				source.sourceId, source.displayName));
			
			return;
		}
		
		if(shouldSync(source, settings) || shouldSync(target, settings))
		{
			source.collectFields(new ContactCopier(target));
			target.save();
		}
		else
		{
			log.debug(String.format(Messages.SKIP_DOC_NOT_SELECTED, 
				source, source.sourceId != null ? source.sourceId : source.displayName));
			return;
		}
		
		// notify syncronizer
		if(target.docType == DotNet.DocType.Google)
		{
			synchronizer.onContactUpdatedInGoogle();
		}
		else if(target.docType == DotNet.DocType.Lotus)
		{
			synchronizer.onUpdatedInNotes();
		}
		else
		{
			log.warn(String.format(Messages.UNKNOWN_DOC_TYPE, source.sourceId));
		}
	}
	
	/**
	 * Besides answering, this can change settings: an unknown category key is appended to the
	 * category list, and also to the selected list when new categories are synced. Key matching
	 * ignores case.
	 */
	public static boolean shouldSync(ContactDoc contact, Settings settings)
	{
		if(settings.isSyncAllContacts()) return true;
		
		boolean result = false;
		// A contact with no categories follows the sync-empty setting.
		if(contact.nameFields.customFields.size() <= 0)
		{
			result = settings.isSyncNoCategory();
		}
		else
		{
			// go through all groups, compare to the selected groups
			ArrayList<String> allCategs = new ArrayList<String>();
			for(String categ : settings.getCategories())
				allCategs.add(categ.toLowerCase());
			ArrayList<String> selectedCategs = new ArrayList<String>();
			for(String categ : settings.getSelectedCategories())
				selectedCategs.add(categ.toLowerCase());
							
			// test each user category
			for(Map.Entry<String, String> userCategory : contact.nameFields.customFields.entrySet())
			{
				// categories with a category name are matched against the selected system categories
				if(!Helpers.isBlank(userCategory.getValue()) && !Helpers.isBlank(Settings.getCategoryName(userCategory.getValue())))
				{
					// match against all system categories that need synchronization
					for(String systemCateg : settings.getSelectedSystemGroupIds())
					{
						if(userCategory.getValue().endsWith(systemCateg))
						{
							result = true;
						}
					}
					
					// don't verify against new categories
					continue;
				}
				
				if (!allCategs.contains(userCategory.getKey().toLowerCase()))
				{
					// add the category to the settings list
					ArrayList<String> newCategsList = settings.getCategories();
					
					newCategsList.add(userCategory.getKey());
					settings.setCategories(newCategsList);
					allCategs.add(userCategory.getKey().toLowerCase());

					if (settings.isSyncUnlistedCategories())
					{
						// if new categories should be sync-ed, add this one
						newCategsList = settings.getSelectedCategories();
						
						newCategsList.add(userCategory.getKey());
						settings.setSelectedCategories(newCategsList);
						selectedCategs.add(userCategory.getKey().toLowerCase());
					}
				}
				
				if(selectedCategs.contains(userCategory.getKey().toLowerCase()))
				{
					result = true;
				}
			}
		}
		
		// Lotus docs are also synced when a selected system category ends with /base/6
		if(!result && contact.docType == DotNet.DocType.Lotus && settings.isMoveToMyContacts())
		{
			for(String categ : settings.getSelectedSystemGroupIds())
			{
				if(categ.endsWith("/base/6"))
				{
					result = true;
				}
			}
		}

		return result;
	}

}
