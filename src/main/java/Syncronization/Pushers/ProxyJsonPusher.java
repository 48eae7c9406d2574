/*
 * Sends each synchronization action (read flags, deletions, appends, folder listing and creation,
 * connection checks) to a remote proxy service as one JSON POST, optionally followed by the bytes
 * of a mail file. The results update the local emails index and the synchronizer counters. Every
 * public operation builds a JsonRequest for the current sync item held by the base class, hands it
 * to sendRequest, and reads fields of the returned ResponseData. sendRequest repeats the POST
 * while the service asks for proxy authentication. It maps error replies to DeferredException
 * (retry the item later), DeferredFileException, PushException or IOException.
 */
package Syncronization.Pushers;

import Syncronization.FilePusher.DeferredException;
import Syncronization.FilePusher.DeferredFileException;
import Syncronization.FilePusher.PushException;
import Syncronization.ImapSupport;
import Syncronization.Pushers.Json.JsonRequest;
import Syncronization.Pushers.Json.JsonRequest.JsonAction;
import Syncronization.Pushers.Json.JsonResponse;
import Syncronization.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;

import Utils.CryptoUtil;
import Utils.GeneralUtils;
import Utils.NetworkUtils;
import Utils.SyncException;

import Xml.Index.EmailsIndex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Works on state inherited from Pusher: sync is the current item, sourceName is sent as the
 * session id of every request, and google owns proxy credentials and cancellation.
 */
public final class ProxyJsonPusher extends Pusher {

	private static Logger logger = Logger.getLogger("mainlogger");
	
	/**
	 * Owner of the account activation dialogs shown by promptAccountActivation.
	 */
	private Component parentComponent;
	
	public ProxyJsonPusher(Component parentComponent, Synchronizer.SyncTask task, SyncFilesToGoogle google, 
			Synchronizer synchronizer, EmailsIndex emailsIndex, Settings settings, String sourceName) {
		super(task, google, synchronizer, emailsIndex, settings, sourceName);
		
		this.parentComponent = parentComponent;
		
		NetworkUtils.configureProxy(settings, settings.getProxyServiceProtocol() + "://" + settings.getServiceAddress());
		this.ready = true;
	}

	/**
	 * Reports the current message's read state to the service with the Seen action for the item's
	 * folders.
	 */
	@Override
	public final void syncReadFlags() throws Exception {
		JsonRequest request = new JsonRequest(settings, JsonAction.Seen, sync.getFolders());
		request.messageID = new String[] { sync.getMessageId() };
		request.seen = new boolean[] { sync.isRead() };
		JsonResponse response = sendRequest(request, null, null);
		
		// The local unread flag is stored even when the service did not process the change; only
		// the counter depends on is_processed.
		emailsIndex.setUnread(sync.getUnid(), !sync.isRead());

		if (response.ResponseData != null && response.ResponseData.is_processed) {
			synchronizer.onUpdatedInGoogle();
		}
	}

	/**
	 * Sets local read/unread status for messages according to server owned one.
	 */
	@Override
	public final void updateReadFlags() throws Exception {
		// Pulls the service's read states back with SeenBack for every message in
		// sync.getReadStates().
		JsonRequest request = new JsonRequest(settings, JsonAction.SeenBack, null);
		
		String[] tags = new String[sync.getReadStates().size()];
		boolean[] seen = new boolean[tags.length];
		int ix = 0;
		// The two arrays are parallel: slot ix of tags and seen comes from the same entry. For
		// example, entries a→true and b→false give messageID [a, b] and seen [true, false].
		for (Map.Entry<String, Map.Entry<ArrayList<String>, Boolean>> unreadItem : sync.getReadStates().entrySet()) {
			tags[ix] = unreadItem.getKey();
			seen[ix] = unreadItem.getValue().getValue();
			ix++;
		}
		
		request.seen = seen;
		request.messageID = tags;
		JsonResponse response = sendRequest(request, null, null);
		
		if (response.ResponseData != null && response.ResponseData.seen_back != null 
				&& response.ResponseData.seen_back.size() > 0) {
			// Only ids returned in seen_back are passed on, and only when that list is non-empty.
			synchronizer.addUnreadMarks(response.ResponseData.seen_back);
		}
	}

	@Override
	public final void findDeletedDocs() throws Exception {
		JsonRequest request = new JsonRequest(settings, JsonAction.DeleteBack, null);
		// Sends every known message id with DeleteBack; the service answers with the ids that no
		// longer exist on its side.
		request.messageID = sync.getReadStates().keySet().toArray(new String[sync.getReadStates().size()]);
		JsonResponse response = sendRequest(request, null, null);
		
		if (response.ResponseData != null && response.ResponseData.delete_back != null 
				&& response.ResponseData.delete_back.length > 0) {
			synchronizer.addDeletedMessageIds(new ArrayList<String>(Arrays.asList(response.ResponseData.delete_back)));
		}
	}

	@Override
	public final void removeFromFolders() throws Exception {
		JsonRequest request = new JsonRequest(settings, JsonAction.Delete, sync.getFolders());
		request.messageID = new String[] { sync.getMessageId() };
		JsonResponse response = sendRequest(request, null, null);
		
		// The index record is dropped before the reply is checked, so it is removed even if
		// is_processed is false.
		emailsIndex.removeRecord(sync.getUnid());
		
		if (response.ResponseData != null && response.ResponseData.is_processed) {
			synchronizer.onRemovedFromGoogle();
		}
	}

	/**
	 * Returns null on success and returns, rather than throws, any other failure so the caller can
	 * record it; only DeferredException propagates, meaning the item should be retried.
	 */
	@Override
	public final Exception pushFile(String mailFile) throws DeferredException {
		try {
			
			JsonRequest request = new JsonRequest(settings, JsonAction.Append, sync.getFolders());
			request.messageID = new String[] { sync.getMessageId() };
			request.seen = new boolean[] { sync.isRead() };
			// A missing date sends a null PostedDate.
			request.PostedDate = sync.getDate() == null ? null : GeneralUtils.formatDate(sync.getDate());
			
			// Lotus folder names from the existing index record are converted to IMAP names;
			// idx_folders stays unset when there is no record or it has no folders.
			if (emailsIndex != null && emailsIndex.containsUnid(sync.getUnid())) {
				ArrayList<String> lotusFolderNames = emailsIndex.findByUnid(sync.getUnid()).getFolders();
				
				if (lotusFolderNames != null && lotusFolderNames.size() > 0) {
					request.idx_folders = JsonRequest.convertFolderNameFromLotusToImap(
							lotusFolderNames.toArray(new String[lotusFolderNames.size()]), settings);
				}
			}
			
			// The mail file is streamed after the JSON, and the unid goes into the
			// X-Lotus-UniversalID header. Failures arrive as exceptions, so the reply body is not
			// read here.
			sendRequest(request, mailFile, sync.getUnid());
			
			ArrayList<String> imapFolders = new ArrayList<String>(Arrays.asList(sync.getFolders()));
			if (imapFolders.size() > 0) {
				// Checked before putRecord below, so the add/update counter reflects whether the
				// message id was indexed before this push.
				boolean isNew = (emailsIndex == null || !emailsIndex.containsMessageId(sync.getMessageId()));
				if (isNew) {
					synchronizer.onAddedToGoogle();
				}
				else {
					synchronizer.onUpdatedInGoogle();
				}
				
				// Without a date the message is pushed but no index record is written.
				if (emailsIndex != null && sync.getDate() != null) {
					emailsIndex.putRecord(sync.getUnid(), sync.getDate(), sync.getMessageId(), null, 
							imapFolders, !sync.isRead());
				}
			}
			else {
				// An empty folder list is detected only after the request was sent; the
				// SyncException is caught below and returned.
				throw new SyncException("Message folder is missing. MessageId: " + sync.getMessageId() + ". Unid: " + 
						sync.getUnid());
			}
			
			// All is fine.
			return null;
		}
		catch (DeferredException d) {
			throw d;
		}
		catch (Throwable t) {
			logger.error("Error in addOrUpdateMessage: " + GeneralUtils.getErrorMessage(t), t);
		
			if (t instanceof Exception) {
				return (Exception) t;
			}
			else {
				// Non-Exception throwables such as Errors are wrapped so the return type stays
				// Exception.
				return new SyncException(GeneralUtils.getErrorMessage(t));
			}
		}
	}

	/**
	 * Close sessions or IMAP connections used for pushing to Gmail.
	 */
	@Override
	public final void closeSession() {
		// It's a stub for compatibility with other pushers.
	}

	@Override
	public final String[] getHeaderValues(ArrayList<String> documentIds, String header) {
		JsonResponse response = null;
		try {
			JsonRequest request = new JsonRequest(settings, JsonAction.CheckTrial, null);
			request.messageID = documentIds.toArray(new String[documentIds.size()]);
			response = sendRequest(request, null, null);
			
			if (response.ResponseData != null && response.ResponseData.trial != null && response.ResponseData.trial.length() > 0) {
				return new String[] { response.ResponseData.trial };
			}
		}
		catch (Exception e) {
			logger.warn("Error in getEmailHeaders:" + GeneralUtils.getErrorMessage(e), e);
		}
		return new String[0];
	}

	/**
	 * Sends the Credentials action to the service.
	 */
	@Override
	public final void checkConnection() throws Exception {
		JsonRequest request = new JsonRequest(settings, JsonAction.Credentials, null);
		// Success means sendRequest returned without throwing; the reply body is not inspected.
		sendRequest(request, null, null);
	}
	
	@Override
	public final String[] getFolders() throws Exception {
		JsonRequest request = new JsonRequest(settings, JsonAction.Folders, null);
		JsonResponse response = sendRequest(request, null, null);
		
		String[] folders = new String[response.ResponseData.custom_folders.length];
		for (int ix = 0; ix < folders.length; ix++) {
			// Each entry joins the formatted display path and the raw service path with "|", so
			// callers can split out both.
			folders[ix] = ImapSupport.formatFolderPath(response.ResponseData.custom_folders[ix]) + "|" + 
					response.ResponseData.custom_folders[ix]; 
		}
		return folders;
	}

	@Override
	public final String createFolder(String folderName, String parentPath) throws Exception {
		// For example, parent "Work" and name "Reports" give "Work/Reports"; a null or empty
		// parent gives just "Reports".
		String folderPath = (parentPath != null && parentPath.length() > 0 ? parentPath + "/" : "") + folderName;
		// folderPath is already an IMAP path (the parent comes from the folder list), so it is not put
		// under the root folder again.
		JsonRequest request = new JsonRequest(settings, JsonAction.CreateFolder, null);
		request.msg_folders = new String[] { folderPath };
		
		sendRequest(request, null, null);
		
		// Returns the path that was sent, not a value from the reply.
		return folderPath;
	}

	/** Sends the Bye action to the service. */
	@Override
	public final void sayBye() throws Exception {
		JsonRequest request = new JsonRequest(settings, JsonAction.Bye, null);
		sendRequest(request, null, null);
	}
	
	/**
	 * Posts request (plus the optional mail file after a CRLF) and returns the parsed reply only
	 * when Result is OK. The loop resends the whole body after proxy credentials are requested on
	 * a 407; any other non-200 code throws.
	 */
	private JsonResponse sendRequest(JsonRequest request, String mailFilePath, String universalId) throws Exception {
		boolean repeatRequest = true;
		HttpURLConnection conn = null;
		
		do {
			request.sess_id = sourceName;
			String requestContent = new GsonBuilder().disableHtmlEscaping().create().toJson(request, JsonRequest.class);
			// Keeps the JSON on one line, ahead of the CRLF that separates it from the file body.
			if (requestContent.contains("\n") || requestContent.contains("\r")) {
				requestContent = requestContent.replace("\n", "").replace("\r", "");
			}
			
			URL url = new URL(settings.getProxyServiceProtocol() + "://" + settings.getServiceAddress());
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(30000 /* milliseconds */);
			conn.setConnectTimeout(30000 /* milliseconds */);
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			byte[] requestBuff = requestContent.getBytes("UTF-8");
			
			// contentLength counts UTF-8 bytes, not characters; for example, a 200-byte JSON plus
			// a 1000-byte file gives 200 + 2 + 1000 = 1202.
			int contentLength = requestBuff.length;

			File mailFile = null;
			if (mailFilePath != null) {
				mailFile = new File(mailFilePath);
				
				if (!mailFile.exists()) {
					logger.warn("File " + mailFilePath + " is not found.");
					// A missing file fails before any connection is opened.
					throw new MissingFileException(mailFilePath);
				}
				
				contentLength += 2 /*line separator*/ + mailFile.length(); 
			}
			
			// Fixed length streaming is used for every protocol except plain http.
			if (!settings.getProxyServiceProtocol().equalsIgnoreCase("http")) {
				// With fixed-length mode exactly contentLength bytes must be written, which the
				// chunk clamp below enforces.
				conn.setFixedLengthStreamingMode(contentLength);
			}
			
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("User-Agent", "AweSync.Mail");
			if (universalId != null && universalId.length() > 0) {
				conn.setRequestProperty("X-Lotus-UniversalID", universalId);
			}
			
			// Prepare the proxy before the call when its credentials are already set.
			if (google.isProxyCredentialsSet() && settings.isProxyEnabled()) {
				NetworkUtils.init();
			}
			
			try {
				// Start to make a request to the web server.
				conn.connect();
			}
			catch (NoSuchElementException e) {
				logger.warn(GeneralUtils.getErrorMessage(e), e);
				throw new IOException("Please define correct proxy configuration.");
			}
			catch (UnknownHostException e) {
				logger.warn(e + ": " + GeneralUtils.getErrorMessage(e));
				throw new IOException("Can't resolve target host, please define correct proxy configuration.");
			}
			catch (IOException e) {
				NetworkUtils.logResponseHeaders(conn);
				throw e;
			}
			
			DataOutputStream requestStream = 
			        new DataOutputStream(
			        		conn.getOutputStream());
			
			// writtenBytes counts bytes since the last flush and flushedBytes counts bytes already
			// flushed, so their sum is the total sent.
			int writtenBytes = 0;
			int flushedBytes = 0;
			int chunkSize = 0, len = 0;
			// Flush threshold, 128KB
			final int MAX_BUFFER = 128*1024;
			
			try {
				requestStream.write(requestBuff, 0, requestBuff.length);
				writtenBytes += requestBuff.length;
				
				if (mailFile != null) {
					byte[] eol = { '\r', '\n' };

					requestStream.write(eol, 0, eol.length);
					writtenBytes += eol.length;

					FileInputStream fs = new FileInputStream(mailFile);
					
					byte[] buff = new byte[1024];
					try {
						do {
							len = fs.read(buff);
							chunkSize = len;
							if (len <= 0) {
								break;
							}
	
							// Never send more than the declared content length.
							boolean lastChunk = false;
							// Clamps to the bytes still owed if the file grew after its length was
							// measured. For example, with contentLength 1202 and 1100 sent, a
							// 1024-byte read writes only 102 bytes and ends the loop.
							if ((contentLength - (flushedBytes + writtenBytes)) < chunkSize) {
								chunkSize = contentLength - (flushedBytes + writtenBytes);
								lastChunk = true;
								if (chunkSize <= 0) {
									break;
								}
							}
	
							requestStream.write(buff, 0, chunkSize);
							
							writtenBytes += chunkSize;
							// Flushes whenever more than 128KB has accumulated since the last
							// flush.
							if (writtenBytes > MAX_BUFFER) {
								requestStream.flush();	
								flushedBytes += writtenBytes;
								writtenBytes = 0;
							}
							
							if (lastChunk)
								break;
						} while (len > 0);
						
						requestStream.flush();
					}
					finally {
						fs.close();
					}
				}
			}
			catch (IOException e) {
				// On failure the total sent is logged beside the declared length.
				logger.debug("Written bytes: " + (writtenBytes + flushedBytes) + ", len: " + chunkSize + ", contentLength: " + contentLength);
				throw e;
			}
			
			requestStream.flush();
		    requestStream.close();
			
			int responseCode = HttpURLConnection.HTTP_OK;
			try {
				responseCode = conn.getResponseCode();
			}
			catch (SocketException e) {
				logger.debug("Sent JSON: " + CryptoUtil.mask(requestContent));
				throw new IOException("Can't connect to proxy server. (" + GeneralUtils.getErrorMessage(e) + ")", e);
			}
			catch (NoSuchElementException e) {
				logger.warn(GeneralUtils.getErrorMessage(e), e);
				throw new IOException("Please define correct proxy configuration.");
			}
			
			// Only 200 ends the loop.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				repeatRequest = false;
			}
			else if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
				// The first 407 with proxy auth enabled and no credentials asks for them and
				// loops; a 407 once credentials are set throws.
				if (!google.isProxyCredentialsSet() && settings.isProxyUseAuth() && settings.isProxyEnabled()) {
					google.requestProxyCredentials();
				}
				else {
					throw new IOException("Can't connect to IMAP service. Please define correct proxy credentials.");
				}
			}
			else if (responseCode < 0) {
				// HttpURLConnection gives -1 when the reply is not valid HTTP.
				throw new IOException("Please define correct proxy configuration.");
			}
			else {
				throw new IOException("Can't connect to IMAP service. Response: " + 
						conn.getResponseMessage() + " (" + conn.getResponseCode() + ")");
			}
		}
		while (repeatRequest);
		
		InputStream is = null;
		String mainResponse = null;
		JsonResponse response;
		
		try {
			// Start to get a response from the web server.
			is = conn.getInputStream();
			
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			mainResponse = "";
			while ((line = br.readLine()) != null) {
				// readLine strips line terminators, so each line is re-joined with "\n".
				mainResponse += line + "\n";
			}
			br.close();
			isr.close();
		
			Gson gson = new Gson();
			response = gson.fromJson(mainResponse, JsonResponse.class);
		
			// Any Result other than OK, compared ignoring case, goes through the checks below in
			// priority order; the first match decides the exception.
			if (response.Result == null || !response.Result.equalsIgnoreCase("OK")) {
				logger.debug("JSON Response (orig): " + CryptoUtil.mask(mainResponse));
				logger.debug("JSON Response (json): " + CryptoUtil.mask(new GsonBuilder().disableHtmlEscaping().create().toJson(response, JsonResponse.class)));
				
				String errorMessages = null;
				if (response.Error != null && response.Error.length() > 0) {
					errorMessages = response.Error;
				}
				else {
					errorMessages = "Error response: " + response.Result;
				}
				
				// This help-page path in the error triggers the activation prompt: accepting
				// defers the item for a retry, and declining stops with a PushException.
				if (errorMessages.contains("/mail/accounts/bin/answer.py?answer=78754")) {
					if (promptAccountActivation()) {
						throw new DeferredException();
					}
					else {
						throw new PushException("Need to activate your Google account, then try to synchronize again.");
					}
				}
				else if (response.RepeatAfterSleep) {
					// Back-off grows by 5 seconds per retry: retry 1 sleeps 5 s and retry 10
					// sleeps 50 s. After that, one session is given up, with a 3-minute sleep when
					// none remain. Every path defers the item.
					sync.sleepRetries++;
					if (sync.sleepRetries <= 10) {
						ImapSupport.sleepUnlessCancelled(5 * sync.sleepRetries * 1000, google);
					}
					else {
						int sessionCount = google.decreaseMaxSessions(null, null);
						if (sessionCount <= 0) {
							ImapSupport.sleepUnlessCancelled(3 * 60 * 1000, google);
						}
					}
					throw new DeferredException();
				}
				else if (response.Repeat && sync.repeats < 3) {
					sync.repeats++;
					throw new DeferredException();
				}
				else if (response.Result != null && response.Result.equalsIgnoreCase("Bad")) {
					String err = "The service couldn't process request: " + errorMessages;
					logger.warn(err);
					throw new DeferredFileException(err);
				}
				else {
					throw new IOException(errorMessages);
				}
			}
		}
		finally {
			// Runs on both the OK path and the error paths above, closing the stream and
			// disconnecting.
			if (is != null)
				is.close();
			if (conn != null)
				conn.disconnect();
		}
		
		return response;
	}
	
	/**
	 * Returns true only if the user clicks OK on the first dialog, the browser opens the unlock
	 * page, and the user clicks OK on the second dialog; Cancel, closing a dialog or a browse
	 * failure returns false.
	 */
	private boolean promptAccountActivation() {
		
		String message = "You need to activate your Google account to enable Awesync.Mail to work with proxy. To proceed with activation, click OK.\r\n";
		message += "The following address opens up in a new browser window: " + 
				"https://accounts.google.com/b/0/DisplayUnlockCaptcha\r\n";
		message += "Make sure your Google account is " + settings.getImapUser() + ", otherwise re-login.\r\n";
		message += "Click Continue button on the web page to allow Awesync.Mail to synchronize emails through proxy service.";
		message += "\r\nAfter this, go back to Awesync.Mail and follow the instructions from a message box.";

		int result = JOptionPane.showOptionDialog(parentComponent, message, 
				"AweSync.Mail", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
		
		if (result != JOptionPane.OK_OPTION) {
			return false;
		}
		
		try {
			Desktop.getDesktop().browse(new URI("https://accounts.google.com/b/0/DisplayUnlockCaptcha"));
		}
		catch (Exception e) {
			logger.error(GeneralUtils.getErrorMessage(e), e);
			
			JOptionPane.showOptionDialog(parentComponent, 
					"Can't open the following page: https://accounts.google.com/b/0/DisplayUnlockCaptcha\r\nError: " + GeneralUtils.getErrorMessage(e), 
					"AweSync.Mail", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, null, null);
			
			return false;
		}
		
		message = "Click OK to continue synchronization.";
		int type = JOptionPane.OK_CANCEL_OPTION;
		// With no current sync item the second dialog shows only one button and asks the user to
		// verify the account again.
		if (sync == null) {
			message = "Try to verify your Google account again.";
			type = JOptionPane.DEFAULT_OPTION;
		}
		
		result = JOptionPane.showOptionDialog(parentComponent, message, 
				"AweSync.Mail", type, JOptionPane.INFORMATION_MESSAGE, null, null, null);
		
		if (result != JOptionPane.OK_OPTION) {
			return false;
		}
		
		return true;
	}
	
}
