// Stand-in for the platform: a service that cannot answer the call.
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ServiceNotAvailableException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public ServiceNotAvailableException(String message) {
		super(message);
	}
}
