/*
 * Small working replacement of the sceyefi library (org.tastefuljava.sceyefi), which can't be had:
 * the integrity digest an Eye-Fi card sends with each upload. The file is cut in 512-byte blocks
 * (the last one padded with zeros); each block gets the 16-bit one's complement sum that TCP/IP
 * uses, over little-endian words; the digest is the MD5 of these sums (little-endian, in order)
 * followed by the hex-decoded upload key.
 */
package org.tastefuljava.sceyefi.server;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class IntegrityDigest {

	private static final int BLOCK_SIZE = 512;

	private final ByteArrayOutputStream sums = new ByteArrayOutputStream();
	private final byte[] block = new byte[BLOCK_SIZE];
	private int fill;

	void update(byte[] b, int off, int len) {
		while (len > 0) {
			int n = Math.min(len, BLOCK_SIZE - fill);
			System.arraycopy(b, off, block, fill, n);
			fill += n;
			off += n;
			len -= n;
			if (fill == BLOCK_SIZE) {
				addBlock();
			}
		}
	}

	/** The digest in lowercase hex; the digest can't take more bytes afterwards. */
	String finish(byte[] uploadKey) {
		if (fill > 0) {
			for (int i = fill; i < BLOCK_SIZE; ++i) {
				block[i] = 0;
			}
			addBlock();
		}
		sums.write(uploadKey, 0, uploadKey.length);
		return EyeFiServer.md5Hex(sums.toByteArray());
	}

	private void addBlock() {
		int sum = checksum(block);
		sums.write(sum & 0xff);
		sums.write(sum >>> 8);
		fill = 0;
	}

	static int checksum(byte[] block) {
		long sum = 0;
		for (int i = 0; i + 1 < block.length; i += 2) {
			sum += (block[i] & 0xff) | (block[i + 1] & 0xff) << 8;
		}
		while ((sum >>> 16) != 0) {
			sum = (sum >>> 16) + (sum & 0xffff);
		}
		return (int) (~sum & 0xffff);
	}

	/** A stream that feeds this digest with every byte read through it. */
	InputStream wrap(InputStream in) {
		return new FilterInputStream(in) {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				int n = read(one, 0, 1);
				return n < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) {
					update(b, off, n);
				}
				return n;
			}

			@Override
			public long skip(long n) throws IOException {
				byte[] buf = new byte[4096];
				long done = 0;
				while (done < n) {
					int r = read(buf, 0, (int) Math.min(buf.length, n - done));
					if (r < 0) {
						break;
					}
					done += r;
				}
				return done;
			}
		};
	}
}
