// Stand-in for the platform: the server-only contributor service.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IInternalContributorService {

	/**
	 * @return the contributor's item id, or null when the user is no contributor
	 */
	public UUID fetchContributorItemIdByUserId(String userId) throws TeamRepositoryException;

	public boolean fetchIsArchived(String userId) throws TeamRepositoryException;
}
