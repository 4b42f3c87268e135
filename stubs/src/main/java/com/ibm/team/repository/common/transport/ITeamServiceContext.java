// Stand-in for the platform: what a service call knows of its request.
package com.ibm.team.repository.common.transport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ITeamServiceContext {

	public boolean isUserInRole(String role);

	public HttpServletRequest getHttpServletRequest();

	public HttpServletResponse getHttpServletResponse();

	public ITeamService getTeamService();
}
