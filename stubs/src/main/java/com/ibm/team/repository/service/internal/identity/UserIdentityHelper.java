// Stand-in for the platform: tells how a request authenticated, and makes it authenticate.
package com.ibm.team.repository.service.internal.identity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserIdentityHelper {

	public static class AuthType {

		public enum Type {
			Form, Basic, ClientCert, Unsecure
		}

		private final Type type;

		AuthType(Type type) {
			this.type = type;
		}

		public Type getType() {
			return type;
		}
	}

	/**
	 * @return the request's authentication method; Unsecure when it carries none
	 */
	public AuthType getAuthMethod(HttpServletRequest request) {
		String authType = request.getAuthType();
		if (authType == null) {
			return new AuthType(AuthType.Type.Unsecure);
		} else if (HttpServletRequest.FORM_AUTH.equals(authType)) {
			return new AuthType(AuthType.Type.Form);
		} else if (HttpServletRequest.CLIENT_CERT_AUTH.equals(authType)) {
			return new AuthType(AuthType.Type.ClientCert);
		}
		return new AuthType(AuthType.Type.Basic);
	}

	/**
	 * Lets the container challenge the client (401 for BASIC).
	 */
	public void forceAuthenticate(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		request.authenticate(response);
	}

	/**
	 * Nothing to release: the container keeps the identities.
	 */
	public void shutdown() {
	}
}
