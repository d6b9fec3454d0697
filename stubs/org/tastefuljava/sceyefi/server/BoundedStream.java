/*
 * Small working replacement of the sceyefi library (org.tastefuljava.sceyefi), which can't be had:
 * the next {@code length} bytes of a stream (a request body, a tar entry's data).
 */
package org.tastefuljava.sceyefi.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class BoundedStream extends InputStream {
	private final InputStream in;
	private final String truncated;
	/** Bytes not yet read. */
	long remaining;

	BoundedStream(InputStream in, long length, String truncated) {
		this.in = in;
		this.remaining = length;
		this.truncated = truncated;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n < 0) {
			throw new EOFException(truncated);
		}
		remaining -= n;
		return n;
	}
}
