// Stand-in for the platform: a request or answer that cannot be marshalled.
package com.ibm.team.repository.common.internal.marshal;

import com.ibm.team.repository.common.TeamRepositoryException;

public class MarshallingException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public MarshallingException(String message, Throwable cause) {
		super(message, cause);
	}
}
