// Stand-in for the platform: what serves a request once OAuth has let it through.
package com.ibm.team.repository.service.internal.oauth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IRequestHandler {

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
