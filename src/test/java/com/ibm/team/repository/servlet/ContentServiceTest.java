/*
 * Exercises content services over HTTP: the status page's headers, storing a file under {default}
 * and reading it back, the transfer counters the status page then lists, and the errors for
 * missing content, a read-only service and unsupported methods.
 */
package com.ibm.team.repository.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class ContentServiceTest {

	private static final String STATUS = "/service/com.ibm.team.repository.service.ITeamServerStatusContentService/";

	@Test
	public void getOfADirectWritingService() throws Exception {
		HttpResponse<String> page = JazzServer.get(STATUS, "alice");
		assertEquals(200, page.statusCode());
		assertTrue(page.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		// Content-Length counts UTF-8 bytes, not characters, so the body is re-encoded before the
		// comparison.
		assertEquals(page.body().getBytes("UTF-8").length,
				Integer.parseInt(page.headers().firstValue("Content-Length").get()));
		assertTrue(page.headers().firstValue("Last-Modified").isPresent());
		assertTrue(page.headers().firstValue("Expires").isPresent());
		assertEquals("immutable", page.headers().firstValue("ETag").get());
		// the stand-in licence server refuses the httpCaching licence
		assertTrue(page.headers().firstValue("Cache-Control").get().startsWith("private"));
	}

	@Test
	public void putThenGet() throws Exception {
		// %7B and %7D encode the braces of {default}.
		String path = "/service/%7Bdefault%7D/notes/a.txt";
		assertEquals(200, JazzServer.send("PUT", path, "alice", "some notes", "Content-Type", "text/x-notes").statusCode());
		HttpResponse<String> notes = JazzServer.get(path, "alice");
		assertEquals(200, notes.statusCode());
		assertEquals("some notes", notes.body());
		assertEquals("text/x-notes", notes.headers().firstValue("Content-Type").get());

		String page = JazzServer.get(STATUS, "alice").body();
		String counters = "web service / com.ibm.team.repository.service.IItemRenderService.";
		// Each PUT and GET is measured. The 10.0 minimum is the length of "some notes", counted as
		// received on the put and as sent on the get.
		assertTrue(page, page.contains(counters + "put() / 3. bytes received from client: count 1, minimum 10.0"));
		assertTrue(page, page.contains(counters + "get() / 2. bytes sent to client: count 1, minimum 10.0"));
		assertTrue(page, page.contains(counters + "get() / 1. elapsed time (seconds): count"));
	}

	@Test
	public void errorPaths() throws Exception {
		assertEquals(404, JazzServer.get("/service/%7Bdefault%7D/never/stored", "alice").statusCode());

		HttpResponse<String> readOnly = JazzServer.send("PUT", STATUS, "alice", "x");
		// A PUT to the read-only status page comes back as a SOAP fault that carries the service's
		// message.
		assertEquals(500, readOnly.statusCode());
		assertTrue(readOnly.body(), readOnly.body().contains("<faultstring>The status page is read-only</faultstring>"));

		JazzServer.takeLog();
		// The log was emptied just above, so each unsupported-method message can come only from
		// the request before it.
		assertEquals(500, JazzServer.send("POST", STATUS, "alice", "x").statusCode());
		assertTrue(JazzServer.takeLog().contains("POST request not supported by content service"));
		assertEquals(500, JazzServer.get("/service/com.example.IGreeting/", "alice").statusCode());
		assertTrue(JazzServer.takeLog().contains("GET request not supported by RPC service com.example.IGreeting"));
	}
}
