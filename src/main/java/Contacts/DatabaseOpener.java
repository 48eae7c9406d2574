package Contacts;

import Syncronization.Settings;

import Utils.LotusHelper;
import Utils.SyncException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import lotus.domino.ACL;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;

import org.apache.log4j.Logger;

/**
 * Opens the contact database chosen in the settings and checks access to it; every member is
 * static.
 */
public final class DatabaseOpener {
	private static Logger log = Logger.getLogger("mainlogger");
	
	/**
	 * Each branch below either sets db or throws. The database is then opened if needed and must
	 * open and expose a "People" view, otherwise a SyncException is thrown.
	 */
	public static Database openDatabase(Settings settings) throws NotesException, SyncException
	{
		Database db = null;
		
		// open the contact address book
		if(settings.getAddrBookType() == Settings.AddrBookType.LocalMainAddressBook)
			db = DatabaseOpener.openLocalAddressBook(settings);
		else if (settings.getAddrBookType() == Settings.AddrBookType.MailDatabase)
			db = DatabaseOpener.openMailDatabase(settings);
		else if (settings.getAddrBookType() == Settings.AddrBookType.ManualDatabase) 
		{
			Session session = LotusHelper.openSession("", settings);
			
			// For a database that is not on a server, the empty server name selects the local
			// machine.
			db = session.getDatabase(!settings.isAddrBookOnServer() ? "" : settings.getAddrBookServer(), settings.getAddrBookPath());
			
			// try to find the DB title - see if it throws an exception
			try 
			{
				// The title is only read to force an early failure on a wrong server or path; the
				// value is unused.
				db.getTitle();
			} 
			catch (Exception e)
			{
				// The last argument is empty when the exception has no cause, otherwise ", Cause:
				// " plus the cause message.
				throw new SyncException(String.format(
						Messages.MANUAL_DB_ERROR,
						settings.getAddrBookServer(),
						settings.getAddrBookPath(),
						e.getMessage(),
						(e.getCause() == null ? "" : (", Cause: " + e.getCause().getMessage()))));
			}
		}
		else
		{
			throw new SyncException(String.format(Messages.UNSUPPORTED_BOOK, settings.getAddrBookType()));
		}
			
		// open book
		if (!db.isOpen())
			db.open();
		
		// check if the book was correctly opened
		if (!db.isOpen())
		{
			throw new SyncException(Messages.DB_NOT_OPEN);
		} else
		{
			// everything opened: attempt to find the people view
			View view;
			try
			{
				// The view is only probed and then recycled. An exception from getView or a null
				// result fails the check.
				view = db.getView("People");
			} 
			catch (Exception e)
			{
				throw new SyncException(Messages.PEOPLE_VIEW_ERROR);
			}
			if(view == null) throw new SyncException(Messages.ViewNotFound);
			view.recycle();
		}
		
		return db;
	}


	/**
	 * Selects the first item that starts with the prefix of the current google
	 * login, removes the prefix and returns the rest.
	 * @param settings			the application settings
	 * @param doc				the document to scan
	 * @param fieldName			the field name to scan
	 * @return the first matching item without the prefix, or null
	 * @throws NotesException
	 */
	public static String findPrefixedItem(Settings settings, Document doc, String fieldName)
	throws NotesException
	{
		// Example: with IMAP user "a@b" the prefix is "a@b - ", so the item "a@b - key1 " yields
		// "key1". Returns null when no item matches or the field is empty.
		String result = null;
		
		// get the internet addresses
		ArrayList<String> items = new ArrayList<String>(doc.getItemValue(fieldName));
		
		// scan for items that begin with the gmail account
		String prefix = settings.getImapUser() + " - ";
		for(String item : items)
		{
			// keep item names only with the prefix
			if(item.startsWith(prefix))
			{
				result = item.substring(prefix.length()).trim();
				break;
			}
		}
		
		// return the key
		return result;
	}
	
	private static Database openLocalAddressBook(Settings settings) throws SyncException
	{
		Database db = null;
		String fileName = "";
		
		
		try
		{
			Session lotusSession = LotusHelper.openSession(settings.getLotusPassword(), settings);
			
			// try to get the local address book
			String names = lotusSession.getEnvironmentString("NAMES", true);
			// NAMES may list several books separated by commas; only the first is used, and an
			// empty first entry falls back to names.nsf.
			fileName = names.split(",")[0].trim();
			if(fileName.equals("")) fileName = "names.nsf";
			try
			{
				// With false, Notes does not create the file when it is missing.
				db = lotusSession.getDatabase("", fileName, false);
			} 
			catch (Exception e)
			{
				log.warn(Messages.LOCAL_BOOK_OPEN_WARN + " " + fileName, e);
				db = null;
			}
			
			// test if the address book is private
			if(db == null)
			{
				try 
				{
					Vector allAddrBooksVec = lotusSession.getAddressBooks();
					// The loop does not stop at the first match, so the last private book that
					// opens is kept.
					for(Iterator currDbIter = allAddrBooksVec.iterator(); currDbIter.hasNext();)
					{
						Database currDB = (Database)currDbIter.next();
						if(currDB.isPrivateAddressBook())
						{
							if (!currDB.isOpen())
								currDB.open();
							
							if(currDB.isOpen())
								db = currDB;
						}
					}
				}
				catch (Exception e)
				{
					log.warn(String.format(Messages.LOCAL_BOOK_SEARCH_WARN, e.getMessage()));
					db = null;
				}
			}
			
			if(db == null)
			{
				throw new SyncException("Cannot open local address book, object is null");
			}
			
			// Reading the title makes an unusable handle fail here, inside the error mapping
			// below.
			db.getTitle();
		}
		catch (NotesException e)
		{
			throw new SyncException(String.format(Messages.LOCAL_BOOK_ERROR, "local", fileName, e.text, " Notes error:" + e.id), e);
		}
		catch(Exception e)
		{
			throw new SyncException(String.format(
					Messages.LOCAL_BOOK_ERROR,
					"local",
					fileName,
					e.getMessage(),
					(e.getCause() == null ? "" : (", Cause: " + e.getCause().getMessage()))));
		}
		
		return db;
	}

	
	private static Database openMailDatabase(Settings settings)
	{
		try
		{
			// create session
			Session session = LotusHelper.openSession(null, null);
			return LotusHelper.openDatabase(session, 
				!settings.isAddrBookOnServer() ? "" : settings.getAddrBookServer(), 
				settings.getAddrBookPath());
		}
		catch (NotesException e1)
		{
			throw new RuntimeException(e1);
		} catch (InterruptedException e1)
		{
			throw new RuntimeException(e1);
		}
	}
	
	public static boolean checkAccess(Database db, Settings.ContSyncMode mode, boolean logAtReader, StringBuffer errorText)
			throws NotesException, SyncException
	{
		// Returns true or throws. The reason is appended to errorText before each throw, so the
		// caller can read it.
		int level = db.getCurrentAccessLevel();
		boolean readOnlyMode = mode == Settings.ContSyncMode.OneWayLotusToGoogle || mode == Settings.ContSyncMode.OneWayLotusToGoogleIfOlder;
		
		ACL acl = db.getACL();
		boolean isUniformAccess = false;
		try
		{
			isUniformAccess = acl.isUniformAccess();
		}
		finally
		{
			acl.recycle();
		}
		
		// A local database without uniform access is accepted without checking the access level.
		if(!isUniformAccess && Helpers.isBlank(db.getServer()))
		{
			return true;
		}
		else
		{
			// && binds tighter than ||, so Reader is enough for the one-way Lotus-to-Google modes;
			// every other mode needs Author or higher.
			if (level >= ACL.LEVEL_READER && readOnlyMode || level >= ACL.LEVEL_AUTHOR)
			{
				Session session = LotusHelper.openSession(null, null);

				// In the other modes the privilege bits of the session user are tested. The delete
				// bit is tested first, so a user lacking both gets the delete message.
				if(!readOnlyMode)
				{
					// check right to delete
					if((db.queryAccessPrivileges(session.getUserName()) & 2) == 0)
					{
						errorText.append(Messages.NO_DELETE_ACCESS);
						throw new SyncException(errorText.toString());
					}
					
					// check right to create
					if((db.queryAccessPrivileges(session.getUserName()) & 1) == 0)
					{
						errorText.append(Messages.NO_CREATE_ACCESS);
						throw new SyncException(errorText.toString());
					}
				}
				
				return true;
			}
			else
			{
				errorText.append(Messages.ACCESS_LEVEL_TOO_LOW + " (level: " + level + ")");
				throw new SyncException(errorText.toString());
			}
		}
	}


	/**
	 * Detect if the name is in the abbreviated format and convert it if so.
	 * @return abbreviated format of the name
	 */
	public static String abbreviateName(String fullName)
	{
		// Any failure is logged and the input is returned unchanged; a blank abbreviation also
		// returns the input.
		try
		{
			Session session = LotusHelper.openSession("", null);

			Name vName = session.createName(fullName, null);
				
			// check if any abbreviation exist
			if (Helpers.isBlank(vName.getAbbreviated()))
			{
				return fullName;
			} else
			{
				return vName.getAbbreviated();
			}
		} 
		catch (Exception e)
		{
			log.warn(String.format(Messages.ABBREVIATE_WARN, fullName, e.getMessage()));
		}
		
		// default return - full name
		return fullName;
	}

}
