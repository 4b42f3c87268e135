/*
 * Modelled REST service whose methods the tests reach as things, count and broken. Parameters
 * carries the query values, and its getters are what is written back as the return value.
 */
package com.example;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

/** A modelled REST service of the tests. */
public interface IThings extends ITeamModelledRestService {

	Parameters getThings(Parameters parameters);

	int getCount();

	String getBroken() throws TeamRepositoryException;

	public static class Parameters implements IParameterWrapper {
		public String name;
		/**
		 * Stays 0 when the query gives no count.
		 */
		public int count;

		public String getName() {
			return name;
		}

		public int getCount() {
			return count;
		}
	}
}
