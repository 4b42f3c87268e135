// Stand-in for the platform: a service interface with its implementation in this server.
package com.ibm.team.repository.common.transport.services;

import com.ibm.team.repository.common.transport.ITeamService;

import java.lang.reflect.Method;

public class LocalTeamService implements ITeamService {

	private final Class serviceClass;
	private final Object implementation;

	/**
	 * The class loader and the version are the platform's bookkeeping; nothing here asks for them.
	 */
	public LocalTeamService(Class serviceClass, Object implementation, ClassLoader classLoader, String version) {
		this.serviceClass = serviceClass;
		this.implementation = implementation;
	}

	public Class getServiceClass() {
		return serviceClass;
	}

	public Object getImplementation() {
		return implementation;
	}

	public Method getMethod(String name) {
		for (Method method : serviceClass.getMethods()) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		return null;
	}
}
