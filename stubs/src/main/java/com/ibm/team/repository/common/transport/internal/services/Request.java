// Stand-in for the platform: a demarshalled service call.
package com.ibm.team.repository.common.transport.internal.services;

import java.util.List;

public class Request {

	private final String interfaceName;
	private final String method;
	private final List<String> parameters;

	public Request(String interfaceName, String method, List<String> parameters) {
		this.interfaceName = interfaceName;
		this.method = method;
		this.parameters = parameters;
	}

	public String getInterface() {
		return interfaceName;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * @return the parameters' texts, in order
	 */
	public List<String> getParameters() {
		return parameters;
	}
}
