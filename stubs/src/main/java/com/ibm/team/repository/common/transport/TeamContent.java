// Stand-in for the platform: content with its type, date and size, read from a stream.
package com.ibm.team.repository.common.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

public class TeamContent {

	private final String uri;
	private String contentType;
	private String mediaType;
	private Timestamp lastModified;
	private int size;
	private InputStream inputStream;

	public TeamContent(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public Timestamp getLastModified() {
		return lastModified;
	}

	public void setLastModified(Timestamp lastModified) {
		this.lastModified = lastModified;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * Copies at most max bytes (-1: all of them) of the content to out, then closes the content's stream.
	 */
	public void pumpBytes(OutputStream out, int max) throws IOException {
		try (InputStream in = inputStream) {
			byte[] buffer = new byte[8192];
			long left = max < 0 ? Long.MAX_VALUE : max;
			int count;
			while (left > 0 && (count = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
				out.write(buffer, 0, count);
				left -= count;
			}
		}
	}
}
