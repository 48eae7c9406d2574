/*
 * Runs one synchronization task on its own thread against the mail service. run polls every 300 ms
 * until the synchronizer reports the service is not busy and SyncFilesToGoogle has a free session
 * slot. It then takes the slot, builds a Pusher with createPusher and hands the task's key to
 * pushFile. pushFile dispatches on the task's Action, turns throwables into a deferral or an
 * error, closes the pusher session and removes, drops or releases the task. On every exit run
 * releases the task key, records completion and returns any slot it took; findEmailDate uses a
 * fresh Pusher to look for a dated header value in indexed messages.
 */
package Syncronization;

import Syncronization.Pushers.ProxyJsonPusher;
import Syncronization.Pushers.PushOneFileToGoogle;
import Syncronization.Pushers.Pusher;
import Syncronization.Synchronizer.Action;
import Syncronization.Synchronizer.SyncTask;

import Utils.AbortException;
import Utils.CryptoUtil;
import Utils.GeneralUtils;
import Utils.SyncException;

import Xml.Index.EmailsIndex;
import Xml.Index.IndexRecord;

import java.awt.Component;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.Session;

import org.apache.log4j.Logger;

public final class FilePusher implements Runnable {
	private static Logger logger = Logger.getLogger("mainlogger");
	private SyncTask task;
	private SyncFilesToGoogle googleFiles;
	private Synchronizer synchronizer;
	/**
	 * Public and null unless assigned from outside; pushFile passes it to decreaseMaxSessions when
	 * the service refuses connections.
	 */
	public Session session = null;

	private EmailsIndex emailsIndex;
	private Settings settings;
	private String accountId;

	public FilePusher(SyncTask task, SyncFilesToGoogle googleFiles, Synchronizer synchronizer, EmailsIndex emailsIndex,
			Settings settings, String accountId) {
		this.task = task;
		this.googleFiles = googleFiles;
		this.synchronizer = synchronizer;
		this.emailsIndex = emailsIndex;
		this.settings = settings;
		this.accountId = accountId;
	}

	@Override
	public final void run() {
		// Tracks whether this thread holds a session slot, for the outer finally.
		boolean slotTaken = false;
		try {
			{
				String shortId;
				// The thread name uses the last four characters of the unid, or the task key when the
				// unid has four or fewer. For example, unid "ABCDEF12" gives "ASM Pusher EF12 <thread
				// id>".
				if ((shortId = task.getUnid()).length() <= 4) {
					shortId = task.getKey();
				} else {
					shortId = shortId.substring(shortId.length() - 4, shortId.length());
				}

				Thread.currentThread().setName(new StringBuilder("ASM Pusher ").append(shortId).append(" ")
						.append(Thread.currentThread().getId()).toString());
			}

			// Each pass ends the run at once if getErrorAndFinish returns non-null or, for any
			// action but Bye, if the synchronizer was cancelled; a Bye task still goes ahead after
			// cancellation.
			while (true) {
				if (this.googleFiles.getErrorAndFinish(null) != null) {
					return;
				}
				if (task.getAction() == Action.Bye) {

				} else {
					if (this.synchronizer.isCancelled()) {
						return;
					}
				}

				// Both checks must pass to proceed; otherwise the thread sleeps 300 ms and tries
				// again, with no limit on the number of passes.
				if (!this.synchronizer.checkGoogleBusyElapsed()) {
				} else if (!this.googleFiles.hasFreeSessionSlot()) {
				} else {
					this.googleFiles.addSessionsInUse(1);
					slotTaken = true;

					Date startTime = new Date();
					{
						String pusherText;
						if (task.getUnid().length() <= 0) {
							pusherText = task.getKey();
						} else {
							pusherText = task.getUnid();
						}
						logger.debug("  Started: " + pusherText
								+ ((task.getSize() <= 0L) ? ""
										: new StringBuilder(". Size: ").append(task.getSize()).toString())
								+ ". Type: " + task.getAction());
					}

					long size = 0L;
					long startNanos = System.nanoTime();
					try {
						boolean inProcess = true;
						Pusher pusher = null;
						try {
							// createPusher is called with throwExc false, so it reports its own
							// failures; a null result means no ready pusher, and the task is then
							// released by the outer finally without any push.
							if ((pusher = createPusher(null, this.synchronizer, this.googleFiles, task, this.settings,
									this.emailsIndex, false, accountId, this)) == null) {
								inProcess = false;
							}
						} catch (Exception e) {

						}
						if (inProcess) {
							Exception pushError = null;
							size = task.getSize();
							// On an ordinary failure the folder key is tried next
							if ((pushError = this.pushFile(task.getKey(), pusher, startNanos)) != null
									&& !(pushError instanceof DeferredException)
									&& !(pushError instanceof PushException)
									&& (task.getEmlWithoutAttachmentsPath().length() > 0)) {

								// The second attempt reuses the same pusher and startNanos, and
								// its result replaces the first error.
								pushError = this.pushFile(task.getEmlWithoutAttachmentsPath(), pusher, startNanos);
							} else if (pushError == null || !(pushError instanceof DeferredException)) {
								// Reached on success or on a non-deferred error that gets no
								// second attempt (a PushException or no alternate path); the
								// alternate path's task is removed, while a deferral leaves it
								// untouched here.
								this.synchronizer.removeTask(task.getEmlWithoutAttachmentsPath());
							}
							// Deferrals and missing files are not recorded as sync errors; any
							// other final error goes to recordError.
							if (!(pushError == null || ((pushError instanceof DeferredException)
									|| ((pushError instanceof Pusher.MissingFileException))))) {
								this.googleFiles.recordError(pushError);
							}
						}

					} finally {

						// Elapsed time is wall-clock seconds with up to two decimals, e.g. 1234 ms
						// prints as 1.23.
						DecimalFormat df = new DecimalFormat("#0.##");

						String pusherText;
						if (task.getUnid().length() > 0) {
							pusherText = task.getUnid();
						} else {
							pusherText = task.getKey();
						}
						logger.debug(
								"  Finished: " + pusherText + ". Spent: "
										+ df.format((new Date().getTime() - startTime.getTime()) / 1000.0)
										+ ((size <= 0) ? "" : new StringBuilder(". Size: ").append(size).toString()));

					}
					// The task is attempted at most once; this return still passes through the
					// outer finally.
					return;
				}
				try {
					Thread.sleep(300L);
				} catch (InterruptedException e) {
					// Interruption ends the wait without pushing; the outer finally still releases
					// the task.
					break;
				}
			}
		} catch (Throwable t) {
			// Any throwable is logged and swallowed here, so the thread ends normally.
			logger.error(new StringBuilder("Error in PushOneFileToGoogle.run: ").append(GeneralUtils.getErrorMessage(t))
					.toString(), t);
		} finally {
			// Runs on every exit path, including the early returns for a recorded error or
			// cancellation, so the key is released and completion counted once per run.
			this.synchronizer.releaseTask(task.getKey());
			googleFiles.recordCompletion();
			// Only a task that took a slot gives one back.
			if (slotTaken) {
				googleFiles.addSessionsInUse(-1);
			}
		}
	}

	/**
	 * Picks the proxy-based pusher when the settings enable a proxy, otherwise the direct pusher,
	 * which gets worker as a back-reference; it is returned only if isReady() is true.
	 * AbortException and InterruptedException give null silently; other exceptions are rethrown
	 * when throwExc is true, else logged and recorded as an error and a failure before null is
	 * returned.
	 */
	public static Pusher createPusher(Component component, Synchronizer synchronizer,
			SyncFilesToGoogle googleFiles, SyncTask task, Settings settings, EmailsIndex emailsIndex, boolean throwExc,
			String accountId, FilePusher worker) throws Exception {
		Pusher pusher = null;
		try {
			Settings.supportsFeature();if (settings.isProxyEnabled()) {
				pusher = new ProxyJsonPusher(component, task, googleFiles, synchronizer, emailsIndex, settings, accountId);
			} else {
				pusher = new PushOneFileToGoogle(task, googleFiles, synchronizer, emailsIndex, settings, accountId, worker);
			}

			if (pusher.isReady()) {
				return pusher;
			}
		} catch (Exception e) {
			if (!((e instanceof AbortException))) {
				if (((e instanceof InterruptedException))) {
					;
				} else {
					if (throwExc) {
						throw e;
					}

					logger.error(GeneralUtils.getErrorMessage(e), e);
					googleFiles.recordError(e);

					googleFiles.recordFailure();
				}
			}
		}

		return null;
	}

	/**
	 * Its constructor logs the current thread's stack at debug level each time one is created,
	 * showing where a reopen was requested.
	 */
	public static final class SessionReopenException extends Exception {
		public SessionReopenException() {
			logger.debug(new StringBuilder("Session reopen required. Stack: \n")
					.append(GeneralUtils.formatStackTrace(Thread.currentThread())).toString());
		}
	}

	/**
	 * Marks work to retry later: pushFile sets done to false for it, so the task is released
	 * rather than removed, and run neither tries the alternate path nor records it as an error.
	 */
	public static class DeferredException extends Exception {

	}

	/**
	 * Carries the name of the file whose processing was deferred.
	 */
	public static final class DeferredFileException extends DeferredException {
		public String fileName;

		public DeferredFileException(String filename) {
			this.fileName = filename;
		}

	}

	/**
	 * run treats this failure as final for the task: there is no retry with the alternate path,
	 * though it is recorded as an error.
	 */
	public static final class PushException extends Exception {
		public PushException(String value) {
			super(value);
		}
	}

	/**
	 * Makes a single pass, since the do-while never repeats. Returns the error from
	 * pusher.pushFile or from a caught throwable, and null on success, on cancellation and for the
	 * flag, deletion and Bye actions.
	 */
	private Exception pushFile(String fileKey, Pusher pusher, long startNanos) {
		boolean done = true;
		Exception result = null;

		do {
			if (this.task.getAction() != Action.Bye) {
				if (this.synchronizer.isCancelled()) {
					return null;
				}
			}
			try {
				if (this.task.getAction() == Action.SyncUnreadToGoogle) {
					pusher.syncReadFlags();
				} else if (this.task.getAction() == Action.SyncUnreadFromGoogle) {
					pusher.updateReadFlags();
				} else if (this.task.getAction() == Action.FindDeletedGoogleEmails) {
					pusher.findDeletedDocs();
				} else if (this.task.getAction() == Action.Bye) {
					pusher.sayBye();
				} else if ((((this.task.getAction() == Action.Delete)) || (this.task.getFolders().length <= 0))) {
					pusher.removeFromFolders();
				} else {
					result = pusher.pushFile(fileKey);
				}
			} catch (Throwable t) {
				if ((t instanceof DeferredException)) {
					logger.warn(new StringBuilder("Error in PushOneFileToGoogle. File: ").append(fileKey)
							.append(". Should be processed later.").toString());
				} else {
					logger.error(
							new StringBuilder("Error in PushOneFileToGoogle. File: ").append(fileKey).append(". Message: ")
									.append(GeneralUtils.getErrorMessage(t)).toString(),
							t);

				}
				// When the service refuses extra connections the session cap is lowered; once it
				// reaches zero or below, the synchronizer is marked busy for 180,000 ms (3
				// minutes). A plain DeferredException is returned so the task is retried.
				if (((t instanceof AuthenticationFailedException))
						&& (GeneralUtils.getErrorMessage(t).contains("Too many simultaneous connections"))) {
					done = false;
					if (this.googleFiles.decreaseMaxSessions(t, this.session) <= 0) {
						this.synchronizer.setGoogleBusy(3 * 60 * 1000);
					}
					result = new DeferredException();
				} else if ((t instanceof DeferredException)) {
					done = false;

					result = ((Exception) t);
				} else {
					// Throwables that are not Exceptions are wrapped in a SyncException carrying
					// their message, so the caller always gets an Exception.
					result = ((t instanceof Exception)) ? ((Exception) t)
							: new SyncException(GeneralUtils.getErrorMessage(t));
				}
			} finally {
				// Deferred tasks are released to be retried later
				try {
					// The session is closed on every outcome; a failure during this cleanup is
					// only logged and cannot replace the returned result.
					pusher.closeSession();
					if (done) {
						this.googleFiles.recordFailure();
						// Restore tasks are dropped without deleting their file, the user's backup.
						if (this.task.getAction() != Action.RestoreEmailToGoogle) {
							this.synchronizer.removeTask(fileKey);
						} else {
							this.synchronizer.dropTask(fileKey);
						}
					} else {
						this.synchronizer.releaseTask(fileKey);
					}
				} catch (Exception e) {
					logger.error(GeneralUtils.getErrorMessage(e), e);
				}
			}
		} while (false);
		return result;
	}

	/**
	 * Returns the first usable date among the messages' header values, or null when no pusher is
	 * created, the list is empty or nothing matches.
	 */
	public final Date findEmailDate(ArrayList<Map.Entry<String, IndexRecord>> values, String from, String headerName)
			throws Exception {
		Pusher base = null;
		if ((base = this.createPusher(null, this.synchronizer, this.googleFiles, this.task, this.settings,
				this.emailsIndex, false, this.accountId, this)) == null) {
			return null;
		}
		try {

		// Headers are requested in batches of ten message ids
		ArrayList<String> messageIds = new ArrayList<String>();
		// The list is walked from its last entry back, and a batch is sent at ten ids or at the
		// first entry; e.g. 23 entries give batches of 10, 10 and 3.
		for (int i = values.size() - 1; i >= 0; i--) {
			messageIds.add(values.get(i).getValue().getMessageId());
			if (messageIds.size() >= 10 || i == 0) {

				for (String headerValue : base.getHeaderValues(messageIds, headerName)) {
					if ((headerValue) != null ? (headerValue).length() > 0 : false) {
						try {

							// A value matches when its first '~' field equals from ignoring case
							// and its second parses to a date other than settings.minDate; an
							// exception skips only that value.
							String[] array = CryptoUtil.decrypt(headerValue).split("~");
							if (array.length >= 2) {
								if (array[0].equalsIgnoreCase(from)) {
									Date date = GeneralUtils.parseDate(array[1]);
									if (((date != null))
											&& (date.getTime() != this.settings.minDate.getTime())) {
										return date;
									}
								}
							}

						} catch (Exception e) {

						}
					}
				}
				messageIds.clear();
			}
		}
		return null;
		} finally {
			// Gives back the session and closes the connections this check opened.
			base.closeSession();
			this.googleFiles.finishSync(this.accountId);
		}
	}
}
