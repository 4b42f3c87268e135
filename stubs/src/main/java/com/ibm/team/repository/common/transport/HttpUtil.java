// Stand-in for the platform: the charsets and media types of the transport.
package com.ibm.team.repository.common.transport;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

	public enum CharsetEncoding {
		UTF8(StandardCharsets.UTF_8);

		private final Charset charset;

		private CharsetEncoding(Charset charset) {
			this.charset = charset;
		}

		public Charset toCharset() {
			return charset;
		}

		public String toString() {
			return charset.name();
		}
	}

	public enum MediaType {
		XML("text/xml"), JSON("text/json"); //$NON-NLS-1$ //$NON-NLS-2$

		private final String type;

		private MediaType(String type) {
			this.type = type;
		}

		public String toString() {
			return type;
		}
	}
}
