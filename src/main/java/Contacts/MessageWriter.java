package Contacts;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Writes a message fetched from the server, headers and body as the server holds them, to a backup
 * file.
 */
public final class MessageWriter {

	public static void write(Message message, OutputStream out) throws IOException, MessagingException {
		message.writeTo(out);
	}
}
