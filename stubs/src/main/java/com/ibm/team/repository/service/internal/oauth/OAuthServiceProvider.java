// Plain stand-in for the OAuth sign-in service: it knows no consumers, so only a user the container has authenticated goes on.
package com.ibm.team.repository.service.internal.oauth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OAuthServiceProvider implements IInternalOAuthServiceProvider {

	public void handleOAuthRequest(HttpServletRequest request, HttpServletResponse response, IRequestHandler handler)
			throws ServletException, IOException {
		if (request.getRemoteUser() == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		handler.service(request, response);
	}
}
