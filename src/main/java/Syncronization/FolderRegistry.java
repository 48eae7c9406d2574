/*
 * Builds, once at construction, a table from each Notes mail folder to the universal IDs of the
 * documents it holds, so that later lookups can tell which folders a given entry belongs to. The
 * constructor reads the ($Sent) view first, then walks every folder note in the database, and
 * wraps each matching view in a ViewFolder that walks its entries and records their IDs. Progress
 * goes to the Synchronizer in two phases: folders fill 0 to 15 percent, and entries fill 15 to 100
 * through the shared entryTotal and entryProcessed counters. The folders are then sorted so the
 * Inbox and Sent come first, and getFilteredFolderNames applies the sync settings to that list.
 */
package Syncronization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

import org.apache.log4j.Logger;

import Utils.AbortException;

public final class FolderRegistry {

	private static Logger logger = Logger.getLogger("mainlogger");

	/**
	 * Holds one folder's name, sort priority and entry IDs. The Inbox gets priority 1 and Sent
	 * gets 2, so both sort ahead of every other folder, which keeps 1000.
	 */
	public final class ViewFolder {
		private String folderName;
		protected ArrayList<String> entryIds = new ArrayList<String>();
		private int priority = 1000;
		public ViewFolder(View v, FolderRegistry parent, Synchronizer synchronizer) throws NotesException, AbortException {
			folderName = v.getName();
			if (folderName.equalsIgnoreCase("($Inbox)")) {
				priority = 1;
			} else if (folderName.equalsIgnoreCase("($Sent)")) {
				folderName = "Sent";
				priority = 2;
			}

			// finding (folder View) entryIds
			if (null == synchronizer) {
				// With no synchronizer, only the name and priority are set and entryIds stays
				// empty, so this folder never matches an entry in getFilteredFolderNames.
				return;
			}

			ViewNavigator vn = null;
			try {
				for (int j = 1; j <= 3; ++j) {
					try {
						vn = v.createViewNav();
						break;
					} catch (NotesException e) {
						// The third failure is thrown.
						if (j >= 3) {
							throw e;
						}
						try {
							// Waits 10 s, then 20 s between the three attempts.
							Thread.sleep(j * 10 * 1000);
						} catch (InterruptedException e2) {
							throw new AbortException();
						}
						continue;
					}
				}

				// vn is non-null here, because the retry loop either breaks with a navigator or
				// rethrows on its third failure.
				ViewEntry ve = vn.getFirst();
				while (null != ve) {
					if (synchronizer.isCancelled()) {
						throw new AbortException();
					}
					entryIds.add(ve.getUniversalID());
					++parent.entryProcessed;
					// Entry progress runs from 15 to 100. For example, 50 processed of an
					// entryTotal of 200 gives 15 + round(0.25 * 85) = 15 + 21 = 36. The
					// denominator is the total counted so far, so it grows as each further folder
					// is registered.
					parent.synchronizer.notifyProgress(15 + (int) Math.round((double) parent.entryProcessed / parent.entryTotal * 85.0));
					// The next entry is fetched before the current one is recycled, because
					// getNext takes the current entry as its position.
					ViewEntry ve2 = ve;
					ve = vn.getNext(ve);
					ve2.recycle();
				}
			} finally {
				if (vn != null) {
					vn.recycle();
				}
			}
		}

		public final int getPriority() {
			return priority;
		}
	}

	final class LogThrottle {
		private Calendar lastLogTime;

		public LogThrottle() {
			this.lastLogTime = Calendar.getInstance();
		}

		// logs at debug level at most once every 10 seconds, unless force is set
		public final boolean logThrottled(boolean logInfo, boolean force, String msg) {
			if (!force && Calendar.getInstance().getTime().getTime() - lastLogTime.getTime().getTime() < 10000L) {
				return false;
			}
			// Only a message that is actually logged resets the timer, so suppressed calls do not
			// stretch the quiet period.
			lastLogTime = Calendar.getInstance();
			logger.debug(msg);
			return true;
		}
	}

	private Synchronizer synchronizer;

	private List<ViewFolder> folders = new ArrayList<ViewFolder>();
	/**
	 * Starts at 1 rather than 0, so the progress ratio in ViewFolder always has a positive
	 * denominator, even when every view is empty.
	 */
	private int entryTotal = 1;
	private int entryProcessed = 0;

	private FolderRegistry.LogThrottle logThrottle;

	public FolderRegistry(Database database, Synchronizer synchronizer) throws NotesException, AbortException {
		this.logThrottle = new FolderRegistry.LogThrottle();

		this.synchronizer = synchronizer;

		View viewFolder = null;
		int totalFolder = 0;
		int processedFolder = 0;

		// ($Sent) is read here by name because its name starts with "(" and the folder loop below
		// would skip it. It counts as both a found folder and a processed folder.
		if ((viewFolder = database.getView("($Sent)")) != null) {
			this.entryTotal += viewFolder.getEntryCount();
			FolderRegistry.ViewFolder vf = new FolderRegistry.ViewFolder(viewFolder, this, synchronizer);
			this.folders.add(vf);
			++processedFolder;
			++totalFolder;
			viewFolder.recycle();
		}

		NoteCollection nc = database.createNoteCollection(false);
		try {
			nc.setSelectFolders(true);
			nc.buildCollection();

			totalFolder += nc.getCount();
			this.logThrottle.logThrottled(true, true, "Found folders: " + totalFolder);

			String noteID = nc.getFirstNoteID();
			while (noteID.length() > 0) {
				++processedFolder;
				if (this.synchronizer != null) {
					// Folder progress fills 0 to 15 percent. For example, folder 3 of 10 gives
					// round(0.3 * 15) = round(4.5) = 5.
					this.synchronizer.notifyProgress((int) Math.round(processedFolder / (double) totalFolder * 15.0));

					if (this.synchronizer.isCancelled()) {
						throw new AbortException();
					}
				}

				this.logThrottle.logThrottled(true, false, "Processed folders: " + processedFolder + " / " + totalFolder);

				Document docFolder = database.getDocumentByID(noteID);
				if (docFolder != null) {
					String title;
					int i;
					String folderName = title = docFolder.getItemValueString("$TITLE");

					// A title such as "Name|Other" is cut to the trimmed text before the first
					// "|". A "|" at index 0 leaves the whole title as the name.
					if ((i = title.indexOf("|")) > 0) {
						folderName = title.substring(0, i).trim();
					}

					View view;
					// Names starting with "(" are skipped, except ($Inbox). This also keeps
					// ($Sent) from being registered a second time.
					if (!folderName.startsWith("(") || folderName.equalsIgnoreCase("($Inbox)")) {
						if ((view = database.getView(folderName)) != null) {
							// entryTotal grows before the ViewFolder is built, so the progress
							// ratio inside its constructor already counts this view's entries.
							this.entryTotal += view.getEntryCount();
							FolderRegistry.ViewFolder vf = new FolderRegistry.ViewFolder(view, this, synchronizer);
							this.folders.add(vf);
							view.recycle();
						}
					}

					docFolder.recycle();
				}
				noteID = nc.getNextNoteID(noteID);
			}
		} finally {
			nc.recycle();
		}

		ViewFolder[] vfarray = new ViewFolder[this.folders.size()];
		vfarray = this.folders.toArray(vfarray);

		// by priority first, then by name ignoring case
		Arrays.sort(vfarray, new Comparator<ViewFolder>() {
			@Override
			public final int compare(ViewFolder vf1, ViewFolder vf2) {
				if (vf1.getPriority() != vf2.getPriority()) {
					return (vf1.getPriority() < vf2.getPriority()) ? -1 : 1;
				}
				return vf1.folderName.compareToIgnoreCase(vf2.folderName);
			}
		});
		// Arrays.asList returns a fixed-size list, so no folder can be added after construction.
		this.folders = Arrays.asList(vfarray);

		this.logThrottle.logThrottled(true, true, "All folders processed: " + totalFolder);
	}

	/**
	 * Gets the list of folder's names that the entryID should be put into
	 */
	public final ArrayList<String> getFilteredFolderNames(String entryID, Settings settings, boolean putMessageToInbox, boolean syncAllFolders, ArrayList<String> syncFolders) {
		// When settings is non-null, its values replace all three passed flags, so those flags
		// only take effect when settings is null. The entry is listed under each folder that holds
		// it, in sorted order. A folder is dropped when syncAllFolders is false and a non-null
		// syncFolders lacks its name. An ($Inbox) match with putMessageToInbox also adds "-INBOX-"
		// right after it.
		ArrayList<String> result = new ArrayList<String>();
		if (settings != null) {
			putMessageToInbox = settings.isPutMessageToInbox();
			syncAllFolders = settings.isSyncFoldersAll();
			syncFolders = settings.getSyncFoldersList();
		}
		for (FolderRegistry.ViewFolder viewF : this.folders) {
			if (viewF.entryIds.contains(entryID)) {
				if (!syncAllFolders && syncFolders != null && !syncFolders.contains(viewF.folderName))
					continue;
				result.add(viewF.folderName);
				if (viewF.folderName.equalsIgnoreCase("($Inbox)") && putMessageToInbox)
					result.add("-INBOX-"); // will put to INBOX
			}
		}
		return result;
	}

	/**
	 * Returns the names in sorted order: ($Inbox), then Sent, then the rest by name ignoring case.
	 */
	public final ArrayList<String> getAllFolderNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (FolderRegistry.ViewFolder viewF : this.folders) {
			result.add(viewF.folderName);
		}
		return result;
	}

}
