// Stand-in for the platform: a service that is not declared or cannot be loaded.
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

public class TeamServiceRegistryException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public TeamServiceRegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
