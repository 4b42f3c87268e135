/*
 * Checks that /service/ redirects to the status service, whose page lists the services with
 * version and alias, and that / sends alice to /web and ADMIN to /admin.
 */
package com.ibm.team.repository.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class ServiceListTest {

	private static final String STATUS_SERVICE = "com.ibm.team.repository.service.ITeamServerStatusContentService";

	@Test
	public void serviceListIsTheStatusPage() throws Exception {
		HttpResponse<String> list = JazzServer.get("/service/", "alice");
		assertEquals(302, list.statusCode());
		String location = list.headers().firstValue("Location").get();
		assertTrue(location, location.endsWith("/jazz/service/" + STATUS_SERVICE + "/"));

		String page = JazzServer.get("/service/" + STATUS_SERVICE + "/", "alice").body();
		// Each entry ends in \n. A service without a version or alias shows its name alone.
		assertTrue(page, page.contains(STATUS_SERVICE + " version 1 alias status\n"));
		assertTrue(page, page.contains("com.ibm.team.repository.servlet.internal.IServletConfigurationService\n"));
		assertTrue(page, page.contains("com.example.IGreeting\n"));
	}

	@Test
	public void homePageByRole() throws Exception {
		assertTrue(JazzServer.get("/", "alice").headers().firstValue("Location").get().endsWith("/jazz/web"));
		// The same path redirects by the caller's role.
		assertTrue(JazzServer.get("/", "ADMIN").headers().firstValue("Location").get().endsWith("/jazz/admin"));
	}
}
