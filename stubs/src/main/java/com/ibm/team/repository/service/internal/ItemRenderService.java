// Stand-in for the platform: the {default} content service, keeping what is put to a uri in memory.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.IItemRenderService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemRenderService implements IItemRenderService {

	private final Map<String, StoredContent> contents = new ConcurrentHashMap<String, StoredContent>();

	/**
	 * @return what was put to the uri, or null
	 */
	public TeamContent get(String uri) {
		StoredContent stored = contents.get(uri);
		if (stored == null) {
			return null;
		}
		TeamContent content = new TeamContent(uri);
		content.setContentType(stored.contentType);
		content.setLastModified(stored.lastModified);
		content.setSize(stored.bytes.length);
		content.setInputStream(new ByteArrayInputStream(stored.bytes));
		return content;
	}

	public void put(TeamContent content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		content.pumpBytes(bytes, -1);
		contents.put(content.getUri(), new StoredContent(content.getContentType(), content.getLastModified(),
				bytes.toByteArray()));
	}

	private static class StoredContent {
		final String contentType;
		final Timestamp lastModified;
		final byte[] bytes;

		StoredContent(String contentType, Timestamp lastModified, byte[] bytes) {
			this.contentType = contentType;
			this.lastModified = lastModified;
			this.bytes = bytes;
		}
	}
}
