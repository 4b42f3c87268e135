// Stand-in for the platform: a request made on behalf of another identity.
package com.ibm.team.repository.service.internal.identity;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class DelegatedHttpRequest extends HttpServletRequestWrapper {

	private final UserIdentity identity;

	public DelegatedHttpRequest(HttpServletRequest request, UserIdentity identity) {
		super(request);
		this.identity = identity;
	}

	public String getRemoteUser() {
		return identity.getUserId();
	}

	public Principal getUserPrincipal() {
		return identity::getUserId;
	}

	public boolean isUserInRole(String role) {
		return identity.getRoles().contains(role);
	}
}
