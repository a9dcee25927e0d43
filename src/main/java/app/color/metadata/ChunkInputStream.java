/*
 * Wraps an InputStream for forward-only parsing. It counts the bytes consumed since construction
 * in position, and readFully, skip and transferTo all advance it. Reads and skips that would pass
 * limit throw EOFException as if the stream had ended. Multi-byte numbers follow the endianness
 * last set, and the small readers share one buffer.
 */
package app.color.metadata;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the chunks and fields of an image container from a stream: counts its position, reads
 * big-endian (default) or little-endian numbers, and stops at an optional limit as at the end of
 * the stream.
 */
class ChunkInputStream {

	private final InputStream in;
	private long position;
	private long limit = Long.MAX_VALUE;
	private boolean bigEndian = true;
	/**
	 * Shared by readByte, readUint16, readUint32 and transferTo, so none of them is reentrant.
	 */
	private final byte[] buffer = new byte[8192];

	public ChunkInputStream(InputStream in) {
		this.in = in;
	}

	public void setBigEndian(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	/**
	 * Absolute position past which nothing is read.
	 */
	public void setLimit(long limit) {
		this.limit = limit;
	}

	public long position() {
		return position;
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		// The limit is checked before reading, so a read that would cross it consumes nothing.
		if (position + len > limit) {
			throw new EOFException();
		}
		int done = 0;
		while (done < len) {
			int n = in.read(b, off + done, len - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
			position += n;
		}
	}

	public byte[] readBytes(int len) throws IOException {
		if (len < 0) {
			throw new IOException("Bad length: " + len);
		}
		byte[] b = new byte[len];
		readFully(b, 0, len);
		return b;
	}

	public byte readByte() throws IOException {
		readFully(buffer, 0, 1);
		return buffer[0];
	}

	public int readUint16() throws IOException {
		readFully(buffer, 0, 2);
		int b0 = buffer[0] & 0xFF;
		int b1 = buffer[1] & 0xFF;
		return bigEndian ? ((b0 << 8) | b1) : ((b1 << 8) | b0);
	}

	public long readUint32() throws IOException {
		readFully(buffer, 0, 4);
		long v = 0;
		for (int i = 0; i < 4; i++) {
			// For little-endian, the bytes are taken from last to first. The bytes 01 00 00 00
			// give 1 little-endian and 16777216 big-endian.
			int b = buffer[bigEndian ? i : 3 - i] & 0xFF;
			v = (v << 8) | b;
		}
		return v;
	}

	/**
	 * Skips exactly n bytes, or throws at the end of the stream.
	 */
	public void skip(long n) throws IOException {
		if (position + n > limit) {
			throw new EOFException();
		}
		while (n > 0) {
			// InputStream.skip may return 0 before the end; reading one byte tells a pause from
			// the real end.
			long s = in.skip(n);
			if (s <= 0) {
				// skip may stop early without being at the end; a read tells which
				if (in.read() < 0) {
					throw new EOFException();
				}
				s = 1;
			}
			n -= s;
			position += s;
		}
	}

	/**
	 * Copies exactly n bytes to out and returns n.
	 */
	public long transferTo(OutputStream out, long n) throws IOException {
		long left = n;
		while (left > 0) {
			// Copies in pieces of at most the 8192-byte buffer. Each piece passes through
			// readFully, so the limit and end-of-stream checks still apply.
			int len = (int)Math.min(buffer.length, left);
			readFully(buffer, 0, len);
			out.write(buffer, 0, len);
			left -= len;
		}
		return n;
	}
}
