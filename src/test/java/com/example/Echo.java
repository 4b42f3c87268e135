package com.example;

import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers the method, the uri, the user and the contributor it was called with. */
public class Echo implements IPublicEcho {

	/**
	 * Writes, for example, "GET x alice <uuid>". The user is null for anonymous callers, as
	 * AccessTest expects.
	 */
	public void service(String method, String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		response.getWriter().print(method + ' ' + uri + ' ' + context.getUserid() + ' ' + context.getContributorUUID());
	}
}
