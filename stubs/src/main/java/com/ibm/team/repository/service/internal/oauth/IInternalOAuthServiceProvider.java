// Stand-in for the platform: the OAuth sign-in service's interface.
package com.ibm.team.repository.service.internal.oauth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IInternalOAuthServiceProvider {

	public void handleOAuthRequest(HttpServletRequest request, HttpServletResponse response, IRequestHandler handler)
			throws ServletException, IOException;
}
