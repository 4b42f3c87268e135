// Stand-in for the platform: a service that serves and stores content by uri.
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;

public interface ITeamContentService {

	/**
	 * @return the content at the uri, or null
	 */
	public TeamContent get(String uri) throws TeamRepositoryException, IOException;

	public void put(TeamContent content) throws TeamRepositoryException, IOException;
}
