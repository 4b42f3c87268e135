package com.example;

import com.ibm.team.repository.common.TeamRepositoryException;

/** An RPC service of the tests. */
public interface IGreeting {

	/**
	 * Each method is called as a SOAP envelope posted to /service/com.example.IGreeting.
	 */
	String greet(String name, int times);

	String[] split(String words);

	void ping();

	String fail(String message) throws TeamRepositoryException;

	String whoAmI();
}
