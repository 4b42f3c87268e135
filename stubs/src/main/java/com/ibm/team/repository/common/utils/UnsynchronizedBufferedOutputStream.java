// Stand-in for the platform: a buffered output stream without locks.
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Unlike java.io.BufferedOutputStream, no method here takes a lock, so only one thread at a time
 * may use a stream.
 */
public class UnsynchronizedBufferedOutputStream extends OutputStream {

	private final OutputStream out;
	private final byte[] buffer = new byte[8192];
	private int count;

	public UnsynchronizedBufferedOutputStream(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		if (count == buffer.length) {
			flushBuffer();
		}
		buffer[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (len > buffer.length - count) {
			flushBuffer();
			if (len >= buffer.length) {
				out.write(b, off, len);
				return;
			}
		}
		System.arraycopy(b, off, buffer, count, len);
		count += len;
	}

	public void flush() throws IOException {
		flushBuffer();
		out.flush();
	}

	public void close() throws IOException {
		try {
			flush();
		} finally {
			out.close();
		}
	}

	private void flushBuffer() throws IOException {
		if (count > 0) {
			out.write(buffer, 0, count);
			count = 0;
		}
	}
}
