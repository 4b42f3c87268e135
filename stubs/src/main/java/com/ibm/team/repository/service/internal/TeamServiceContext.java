// Stand-in for the platform: the context of the service call on this thread.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TeamServiceContext implements ITeamServiceContext {

	private static final ThreadLocal<TeamServiceContext> CURRENT = ThreadLocal.withInitial(TeamServiceContext::new);

	private String method;
	private HttpServlet httpServlet;
	private HttpServletRequest httpServletRequest;
	private HttpServletResponse httpServletResponse;
	private ITeamService teamService;
	private String userid;
	private UUID contributorUUID;
	private String contentEncoding;
	private String repositoryURL;

	public static TeamServiceContext getCurrent() {
		return CURRENT.get();
	}

	/**
	 * Empties the context.
	 */
	public void clear() {
		method = null;
		httpServlet = null;
		httpServletRequest = null;
		httpServletResponse = null;
		teamService = null;
		userid = null;
		contributorUUID = null;
		contentEncoding = null;
		repositoryURL = null;
	}

	/**
	 * @return whether the request's user is in the role; false without a request
	 */
	public boolean isUserInRole(String role) {
		return httpServletRequest != null && httpServletRequest.isUserInRole(role);
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public HttpServlet getHttpServlet() {
		return httpServlet;
	}

	public void setHttpServlet(HttpServlet httpServlet) {
		this.httpServlet = httpServlet;
	}

	public HttpServletRequest getHttpServletRequest() {
		return httpServletRequest;
	}

	public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
	}

	public HttpServletResponse getHttpServletResponse() {
		return httpServletResponse;
	}

	public void setHttpServletResponse(HttpServletResponse httpServletResponse) {
		this.httpServletResponse = httpServletResponse;
	}

	public ITeamService getTeamService() {
		return teamService;
	}

	public void setTeamService(ITeamService teamService) {
		this.teamService = teamService;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public UUID getContributorUUID() {
		return contributorUUID;
	}

	public void setContributorUUID(UUID contributorUUID) {
		this.contributorUUID = contributorUUID;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public String getRepositoryURL() {
		return repositoryURL;
	}

	public void setRepositoryURL(String repositoryURL) {
		this.repositoryURL = repositoryURL;
	}
}
