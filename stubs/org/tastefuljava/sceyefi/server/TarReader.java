/*
 * Small working replacement of the sceyefi library (org.tastefuljava.sceyefi), which can't be had:
 * reads the tar archive an Eye-Fi card uploads (ustar and old tar headers, GNU long names),
 * one regular file at a time, straight from the upload stream.
 */
package org.tastefuljava.sceyefi.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;

final class TarReader {

	private static final int BLOCK = 512;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	static final class Entry {
		final String name;
		final Date lastModified;
		final long size;

		Entry(String name, Date lastModified, long size) {
			this.name = name;
			this.lastModified = lastModified;
			this.size = size;
		}
	}

	private final InputStream in;
	private final byte[] header = new byte[BLOCK];
	/** The current entry's data, and the padding after it. */
	private BoundedStream data = new BoundedStream(null, 0, null);
	private long padding;

	TarReader(InputStream in) {
		this.in = in;
	}

	/** The next regular file, or null at the end of the archive. */
	Entry next() throws IOException {
		String longName = null;
		while (true) {
			skipFully(data.remaining + padding);
			data.remaining = padding = 0;
			int n = readBlock();
			if (n == 0 || isZero(header)) {
				return null;
			}
			if (n < BLOCK) {
				throw new EOFException("Truncated tar header");
			}
			long size = number(header, 124, 12);
			long mtime = number(header, 136, 12);
			char type = (char) header[156];
			data = new BoundedStream(in, size, "Truncated tar entry");
			padding = (BLOCK - size % BLOCK) % BLOCK;
			if (type == 'L') {
				longName = trimNul(readData());
				continue;
			}
			if (type != '0' && type != '\0' && type != '7') {
				longName = null;
				continue;
			}
			String name = longName;
			if (name == null) {
				name = string(header, 0, 100);
				if (header[257] == 'u' && header[258] == 's' && header[259] == 't'
						&& header[260] == 'a' && header[261] == 'r') {
					String prefix = string(header, 345, 155);
					if (prefix.length() > 0) {
						name = prefix + "/" + name;
					}
				}
			}
			return new Entry(name, new Date(mtime * 1000L), size);
		}
	}

	/** The data of the entry that next() returned. */
	InputStream entryStream() {
		return data;
	}

	private byte[] readData() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream data = entryStream();
		byte[] buf = new byte[BLOCK];
		for (int n = data.read(buf); n >= 0; n = data.read(buf)) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private int readBlock() throws IOException {
		int n = 0;
		while (n < BLOCK) {
			int r = in.read(header, n, BLOCK - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		return n;
	}

	private void skipFully(long n) throws IOException {
		byte[] buf = new byte[4096];
		while (n > 0) {
			int r = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (r < 0) {
				throw new EOFException("Truncated tar archive");
			}
			n -= r;
		}
	}

	private static boolean isZero(byte[] b) {
		for (byte x : b) {
			if (x != 0) {
				return false;
			}
		}
		return true;
	}

	private static String trimNul(byte[] b) {
		int end = 0;
		while (end < b.length && b[end] != 0) {
			++end;
		}
		return new String(b, 0, end, UTF8);
	}

	private static String string(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && b[end] != 0) {
			++end;
		}
		return new String(b, off, end - off, UTF8);
	}

	/** An octal field, or a base-256 one (high bit of the first byte set). */
	private static long number(byte[] b, int off, int len) {
		long value = 0;
		if ((b[off] & 0x80) != 0) {
			value = b[off] & 0x7f;
			for (int i = off + 1; i < off + len; ++i) {
				value = value << 8 | (b[i] & 0xff);
			}
			return value;
		}
		int i = off;
		while (i < off + len && b[i] == ' ') {
			++i;
		}
		for (; i < off + len && b[i] >= '0' && b[i] <= '7'; ++i) {
			value = value * 8 + (b[i] - '0');
		}
		return value;
	}
}
