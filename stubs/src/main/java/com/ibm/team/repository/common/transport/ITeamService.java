// Stand-in for the platform: a service interface with its implementation.
package com.ibm.team.repository.common.transport;

import java.lang.reflect.Method;

public interface ITeamService {

	public Class getServiceClass();

	public Object getImplementation();

	/**
	 * @return the service interface's public method of that name, or null
	 */
	public Method getMethod(String name);
}
