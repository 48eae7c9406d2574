/*
 * Writes a multipart MIME body straight to an output stream. The root writer declares
 * multipart/related. startSubpart writes its Content-Type header with the boundary on first use,
 * then a boundary line, and returns a child writer on the same stream that declares
 * multipart/alternative one level deeper. Callers add a part's headers through the child, write
 * its body, and call finish on the parent to write the closing boundary.
 */
package Syncronization;

import Utils.AppStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64OutputStream;

public final class MimeWriter {
	private OutputStream out;
	private boolean started = false;
	private String boundary = null;
	private int depth = 0;
	private String contentType;
	public MimeWriter(OutputStream stream) {
		if (stream == null) {
			throw new IllegalArgumentException("The output stream parameter is not defined.");
		}

		this.out = stream;
		// The boundary is '=', depth, '__', a random UUID and '='; it is built before the child
		// constructor sets depth, so every boundary starts with '=0__' and differs by its UUID.
		this.boundary = new StringBuilder("=").append(this.depth).append("__").append(UUID.randomUUID().toString())
				.append("=").toString();

		this.contentType = "multipart/related";
	}

	private MimeWriter(OutputStream stream, MimeWriter parent, int parentDepth) {
		this(stream);
		
		if (parent == null) {
			throw new IllegalArgumentException("The parent MIME entity parameter is not defined.");
		}
		// Set after this(stream), replacing the root defaults.
		this.depth = (parentDepth + 1);
		this.contentType = "multipart/alternative";
	}
	
	public final void addHeader(String name, String value) throws IOException {
		writeHeader(this.out, name, value);
	}
	public static void writeHeader(OutputStream out, String name, String value) throws IOException {
		// Headers with a blank name or value are skipped
		boolean isBlank = ((name == null) || (name.trim().length() <= 0));
		if (isBlank) {
			return;
		}
		isBlank = ((value == null) || (value.trim().length() <= 0));
		if (isBlank) {
			return;
		}

		StringBuilder builder = new StringBuilder(name);
		builder.append(": ");
		builder.append(value);

		// Long headers are written in folded chunks
		int size = 1000000;
		int index = 0;
		while (true) {
			int sz = size;
			if (index + sz > builder.length()) {
				sz = builder.length() - index;
			}
			out.write(builder.substring(index, index + sz).getBytes());
			out.write(AppStrings.newLineBytes());

			index += size;
			if (index >= builder.length())
				break;
			out.write(" ".getBytes());
		}
	}

	public final MimeWriter startSubpart() throws IOException {
		// The Content-Type header is written only once, so this entity's other headers must be
		// added before its first subpart.
		if (!this.started) {
			this.addHeader("Content-Type", new StringBuilder().append(this.contentType).append("; boundary=\"")
					.append(this.boundary).append("\"").toString());
		}

		this.started = true;
		this.out.write(AppStrings.newLineBytes());
		this.out.write(new StringBuilder().append("--").append(this.boundary).append(AppStrings.newLine()).toString()
				.getBytes());

		// The child shares this stream, so output must follow document order: the child's headers
		// and body come before the next startSubpart or finish on the parent.
		return new MimeWriter(this.out, this, this.depth);
	}

	public final void finish() throws IOException {
		// A writer that never started a subpart writes nothing.
		if (this.started) {
			this.out.write(AppStrings.newLineBytes());
			this.out.write(new StringBuilder().append("--").append(this.boundary).append("--").append(AppStrings.newLine())
					.toString().getBytes());
		}
	}

	public final void addAttachment(String fileName, InputStream input) throws IOException {
		MimeWriter part = this.startSubpart();
		part.addHeader("Content-Transfer-Encoding", "base64");
		part.addHeader("Content-Type", new StringBuilder().append("application/octet-stream; name=\"")
				.append(fileName).append("\"").toString());

		part.addHeader("Content-Disposition", new StringBuilder().append("attachment; filename=\"")
				.append(fileName).append("\"").toString());

		// The blank line ends the part's headers; the body follows base64-encoded in 4096-byte
		// reads until read returns 0 or less.
		part.out.write(AppStrings.newLineBytes());
		Base64OutputStream encoder = new Base64OutputStream(part.out);
		
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) > 0) {
			encoder.write(buffer,0,bytesRead);
		}
		// Writes the last bytes and the padding; the shared stream stays open.
		encoder.eof();
		encoder.flush();
	}

	public final OutputStream getOutputStream() {
		return this.out;
	}
}
