/*
 * Answers the modelled REST test calls: it echoes the parameters, returns 42, and makes getBroken
 * always throw a version mismatch.
 */
package com.example;

import com.ibm.team.repository.common.transport.VersionMismatchException;

public class Things implements IThings {

	public Parameters getThings(Parameters parameters) {
		return parameters;
	}

	public int getCount() {
		return 42;
	}

	public String getBroken() throws VersionMismatchException {
		throw new VersionMismatchException("broken");
	}
}
