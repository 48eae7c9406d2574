package Syncronization;

import Utils.AppStrings;
import Utils.CryptoUtil;
import Utils.GeneralUtils;
import Utils.LotusHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Writes a Notes mail document as an .eml file, and a second copy without its attachments, through
 * MimeWriter. The streams are left open: the caller reads their size. The body comes from its MIME
 * entity, else from the text of Body, on any Notes build (recentNotes).
 */
public final class LotusDocReaderToInputStream {

	private static Logger logger = Logger.getLogger("mainlogger");

	private Settings settings;
	private Session session;
	private Database db;

	public LotusDocReaderToInputStream(Settings settings, Session session, Database db, boolean recentNotes) {
		this.settings = settings;
		this.session = session;
		this.db = db;
	}

	public final void write(Document doc, OutputStream full, OutputStream withoutAttachments) throws NotesException, IOException {
		writeMessage(doc, full, true);
		writeMessage(doc, withoutAttachments, false);
	}

	/**
	 * $MessageID, trimmed, in angle brackets: the Message-ID header of the written file.
	 */
	public final String getMessageId(Document doc) throws NotesException {
		String id = LotusHelper.getItemStringJoined(doc, "$MessageID").trim();
		if (!id.startsWith("<")) id = "<" + id;
		if (!id.endsWith(">")) id = id + ">";
		return id;
	}

	/**
	 * The X-AweSync-Hash stamp: the Notes user and the trial start, encoded; FilePusher.findEmailDate
	 * reads it back from Gmail.
	 */
	public final String getHash(Document doc) throws IOException {
		try {
			return CryptoUtil.encrypt(settings.getUserAbbr() + "~" + GeneralUtils.formatDate(settings.getTrialStart()));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void writeMessage(Document doc, OutputStream out, boolean withAttachments) throws NotesException, IOException {
		MimeWriter mail = new MimeWriter(out);
		mail.addHeader("MIME-Version", "1.0");
		mail.addHeader("Message-ID", getMessageId(doc));
		mail.addHeader("X-Lotus-UniversalID", doc.getUniversalID());
		mail.addHeader("X-AweSync-Hash", getHash(doc));
		mail.addHeader("Date", LotusHelper.getFormattedDate(doc));
		mail.addHeader("From", formatAddresses(doc, "INetFrom", "From"));
		mail.addHeader("To", formatAddresses(doc, "INetSendTo", "SendTo"));
		mail.addHeader("Cc", formatAddresses(doc, "INetCopyTo", "CopyTo"));
		mail.addHeader("Reply-To", formatAddresses(doc, "ReplyTo", "ReplyTo"));
		mail.addHeader("In-Reply-To", getInReplyTo(doc));
		mail.addHeader("Subject", MimeUtility.fold(9, MimeUtility.encodeText(LotusHelper.getItemStringJoined(doc, "Subject"), "UTF-8", null)));

		// multipart/related, holding the multipart/alternative text and then the attachments
		MimeWriter body = mail.startSubpart();
		MIMEEntity mime = doc.getMIMEEntity("Body");
		if (mime != null) {
			writeEntities(mime, body, true);
		} else {
			MimeWriter text = body.startSubpart();
			text.addHeader("Content-Type", "text/plain; charset=UTF-8");
			text.addHeader("Content-Transfer-Encoding", "base64");
			out.write(AppStrings.newLineBytes());
			out.write(Base64.encodeBase64Chunked(doc.getItemValueString("Body").replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.UTF_8)));
		}
		body.finish();

		if (withAttachments) {
			if (mime != null) writeEntities(mime, mail, false);
			for (String fileName : LotusHelper.getItemStringArrayList(doc, "$FILE")) {
				EmbeddedObject attachment = doc.getAttachment(fileName);
				if (attachment == null) continue;
				InputStream input = attachment.getInputStream();
				try {
					mail.addAttachment(fileName, input);
				} finally {
					input.close();
				}
			}
		}
		mail.finish();
	}

	/**
	 * Copies the single parts of a MIME body, headers and content as they are, into the writer: its text/plain
	 * and text/html parts when text is true, else the others (attachments, inline images).
	 */
	private void writeEntities(MIMEEntity entity, MimeWriter writer, boolean text) throws NotesException, IOException {
		for (; entity != null; entity = entity.getNextSibling()) {
			if (entity.getContentType().equalsIgnoreCase("multipart")) {
				writeEntities(entity.getFirstChildEntity(), writer, text);
			} else if (text == (entity.getContentType().equalsIgnoreCase("text") && entity.getContentSubType().matches("(?i)plain|html")
					&& !entity.getHeaders().matches("(?is).*content-disposition:\\s*attachment.*"))) {
				writer.startSubpart();
				writer.getOutputStream().write((entity.getHeaders().trim() + "\n\n" + entity.getContentAsText()).replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * The Internet addresses of an item, or its Notes names with a placeholder address when no
	 * Internet address is given for them.
	 */
	private String formatAddresses(Document doc, String inetItem, String notesItem) throws NotesException, IOException {
		ArrayList<String> inet = LotusHelper.getItemStringArrayList(doc, inetItem);
		ArrayList<String> names = LotusHelper.getItemStringArrayList(doc, notesItem);
		ArrayList<InternetAddress> result = new ArrayList<InternetAddress>();
		for (int i = 0; i < Math.max(inet.size(), names.size()); i++) {
			String value = i < inet.size() && inet.get(i).trim().length() > 1 ? inet.get(i).trim() : i < names.size() ? names.get(i).trim() : "";
			if (value.length() <= 0) continue;
			try {
				if (value.contains("@") && !value.contains("/") && !value.contains("=")) {
					for (InternetAddress a : InternetAddress.parse(value, false)) result.add(a);
					continue;
				}
			} catch (AddressException e) {
				logger.debug("Not an Internet address: " + value);
			}
			String common = LotusHelper.getNameComponent(session, value, LotusHelper.LotusNameType.Common);
			result.add(new InternetAddress(GeneralUtils.formatAddressList(common.replace(' ', '.')), common, "UTF-8"));
		}
		return result.size() > 0 ? InternetAddress.toString(result.toArray(new InternetAddress[0]), 0) : "";
	}

	/**
	 * In_Reply_To, else the Message-ID of the parent document that $Ref names.
	 */
	private String getInReplyTo(Document doc) throws NotesException {
		String inReplyTo = LotusHelper.getItemStringJoined(doc, "In_Reply_To").trim();
		if (inReplyTo.length() <= 0 && doc.hasItem("$Ref")) {
			Document parent = LotusHelper.getDocumentByUnid(db, doc.getItemValueString("$Ref"), false);
			if (parent != null && parent.hasItem("$MessageID")) {
				inReplyTo = getMessageId(parent);
			}
		}
		return inReplyTo;
	}

	public static final class MimeHeaderParser {

		/**
		 * The headers of an .eml file, up to the first blank line, unfolded; the values of each name
		 * in file order.
		 */
		public static HashMap<String, ArrayList<String>> parseHeaders(String emlPath) {
			HashMap<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(emlPath), StandardCharsets.ISO_8859_1))) {
				String name = null;
				StringBuilder value = new StringBuilder();
				for (String line = reader.readLine(); ; line = reader.readLine()) {
					if (line != null && line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
						value.append(line);
						continue;
					}
					if (name != null) {
						if (!headers.containsKey(name)) headers.put(name, new ArrayList<String>());
						headers.get(name).add(value.toString().trim());
						name = null;
					}
					if (line == null || line.length() <= 0) break;
					int colon = line.indexOf(':');
					if (colon > 0) {
						name = line.substring(0, colon).trim();
						value = new StringBuilder(line.substring(colon + 1));
					}
				}
			} catch (IOException e) {
				logger.warn("Can't read headers of " + emlPath + ": " + GeneralUtils.getErrorMessage(e));
			}
			return headers;
		}
	}
}
