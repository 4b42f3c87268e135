/*
 * RPC service for the tests, called through SOAP envelopes. greet repeats the name with no
 * separator, so ("Ann", 2) gives "Hello AnnAnn". whoAmI returns the user id of the current service
 * context.
 */
package com.example;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.TeamServiceContext;

public class Greeting implements IGreeting {

	public String greet(String name, int times) {
		return "Hello " + name.repeat(times);
	}

	public String[] split(String words) {
		return words.split(" ");
	}

	public void ping() {
	}

	public String fail(String message) throws TeamRepositoryException {
		throw new TeamRepositoryException(message);
	}

	public String whoAmI() {
		return TeamServiceContext.getCurrent().getUserid();
	}
}
