// Stand-in for the platform: a service that answers HTTP requests itself.
package com.ibm.team.repository.common.transport;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ITeamRestService {

	public void service(String method, String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException;
}
