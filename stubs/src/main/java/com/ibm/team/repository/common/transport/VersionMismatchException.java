// Stand-in for the platform: a client that asks for another version of a service.
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

public class VersionMismatchException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public VersionMismatchException(String message) {
		super(message);
	}
}
