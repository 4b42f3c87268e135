// Stand-in for the platform: the unchecked exception of the repository.
package com.ibm.team.repository.common;

public class InternalRepositoryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InternalRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
