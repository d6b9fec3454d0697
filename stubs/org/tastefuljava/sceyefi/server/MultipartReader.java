/*
 * Small working replacement of the sceyefi library (org.tastefuljava.sceyefi), which can't be had:
 * reads a multipart/form-data body (the UploadPhoto request of an Eye-Fi card) part by part,
 * streaming each part's data so that a large photo is never held in memory.
 */
package org.tastefuljava.sceyefi.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class MultipartReader {

	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private final InputStream in;
	/** CRLF "--" boundary: what ends each part's data. */
	private final byte[] delimiter;
	private final byte[] buf;
	private int pos, limit;
	private boolean eof;
	/** True while the data of the current part has not been read up to its delimiter. */
	private boolean inPart;
	private boolean finished;
	private Map<String, String> headers = new HashMap<String, String>();

	MultipartReader(InputStream in, String boundary) {
		this.in = in;
		this.delimiter = ("\r\n--" + boundary).getBytes(LATIN1);
		this.buf = new byte[Math.max(16384, 4 * delimiter.length)];
		// The first delimiter has no CRLF before it: start as if there were one, so that the
		// preamble reads as the data of a part before the first.
		buf[0] = '\r';
		buf[1] = '\n';
		limit = 2;
		inPart = true;
	}

	/**
	 * Moves to the next part (skipping what is left of the current one).
	 *
	 * @return false after the last part
	 */
	boolean nextPart() throws IOException {
		if (finished) {
			return false;
		}
		if (inPart) {
			InputStream data = partStream();
			byte[] skip = new byte[4096];
			while (data.read(skip) >= 0) {
				// skip
			}
		}
		// After the delimiter: "--" ends the body, else the rest of the line is padding.
		if (ensure(2) >= 2 && buf[pos] == '-' && buf[pos + 1] == '-') {
			finished = true;
			return false;
		}
		readLine();
		headers = new HashMap<String, String>();
		for (String line = readLine(); line.length() > 0; line = readLine()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
						line.substring(colon + 1).trim());
			}
		}
		inPart = true;
		return true;
	}

	/** A header of the current part, by lowercase name. */
	String header(String name) {
		return headers.get(name);
	}

	/** The name given in the Content-Disposition of the current part. */
	String name() {
		return parameter(header("content-disposition"), "name");
	}

	/** The filename given in the Content-Disposition of the current part. */
	String fileName() {
		return parameter(header("content-disposition"), "filename");
	}

	/** The current part's data as text (for small parts). */
	String readString(int maxBytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream data = partStream();
		byte[] b = new byte[1024];
		for (int n = data.read(b); n >= 0; n = data.read(b)) {
			if (out.size() + n > maxBytes) {
				throw new IOException("Part too large");
			}
			out.write(b, 0, n);
		}
		return new String(out.toByteArray(), Charset.forName("UTF-8"));
	}

	/** The current part's data; it ends at the part's delimiter. */
	InputStream partStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				int n = read(one, 0, 1);
				return n < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (!inPart) {
					return -1;
				}
				if (len == 0) {
					return 0;
				}
				ensure(delimiter.length);
				int found = indexOfDelimiter();
				int available;
				if (found == pos) {
					pos += delimiter.length;
					inPart = false;
					return -1;
				} else if (found > pos) {
					available = found - pos;
				} else if (eof) {
					throw new EOFException("Multipart body ends inside a part");
				} else {
					// A delimiter may start in the last delimiter.length - 1 bytes.
					available = limit - pos - (delimiter.length - 1);
				}
				int n = Math.min(len, available);
				System.arraycopy(buf, pos, b, off, n);
				pos += n;
				return n;
			}
		};
	}

	private int indexOfDelimiter() {
		int last = limit - delimiter.length;
		outer:
		for (int i = pos; i <= last; ++i) {
			for (int j = 0; j < delimiter.length; ++j) {
				if (buf[i + j] != delimiter[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Fills the buffer until it holds at least n unread bytes or the body ends; the count held. */
	private int ensure(int n) throws IOException {
		if (limit - pos >= n) {
			return limit - pos;
		}
		if (pos > 0) {
			System.arraycopy(buf, pos, buf, 0, limit - pos);
			limit -= pos;
			pos = 0;
		}
		while (limit < n && !eof) {
			int r = in.read(buf, limit, buf.length - limit);
			if (r < 0) {
				eof = true;
			} else {
				limit += r;
			}
		}
		return limit - pos;
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			if (ensure(1) < 1) {
				throw new EOFException("Multipart body ends inside a header");
			}
			byte c = buf[pos++];
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				line.write(c);
			}
			if (line.size() > 8192) {
				throw new IOException("Multipart header line too long");
			}
		}
		return new String(line.toByteArray(), LATIN1);
	}

	/** A parameter of a header value such as: form-data; name="FILENAME"; filename="x.tar". */
	static String parameter(String value, String name) {
		if (value == null) {
			return null;
		}
		for (String item : value.split(";")) {
			int eq = item.indexOf('=');
			if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = item.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}
}
