/*
 * Checks how the servlet finds and vets a service before calling it: the service-version header,
 * services closed to remote calls, unknown or unavailable names, JSON errors with the repository
 * URL, the OAuth path, and logging of a repeated exception by stack hash.
 */
package com.ibm.team.repository.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class LookupTest {

	@After
	public void resetSettings() {
		System.clearProperty("server.repourl.hostname");
		System.clearProperty("ws.exception.logged");
	}

	@Test
	public void versionCheck() throws Exception {
		// /status/x reaches the status service by its alias. Version 2 is above the server's 1, so
		// the answer is 400 and names both versions and the product build.
		HttpResponse<String> mismatch = JazzServer.get("/status/x", "alice", "X-com-ibm-team-service-version", "2");
		assertEquals(400, mismatch.statusCode());
		assertTrue(mismatch.body(), mismatch.body().contains("the server has version 1, the client asked for version 2"
				+ " (server product version 1.0.0, build STANDIN-1)"));
		assertEquals(200, JazzServer.get("/status/x", "alice", "X-com-ibm-team-service-version", "1").statusCode());
		// With no version header the page is served.
		assertTrue(JazzServer.get("/status/x", "alice").body().startsWith("Team server"));
	}

	@Test
	public void lookupFailures() throws Exception {
		HttpResponse<String> internal = JazzServer.get("/service/com.ibm.team.repository.service.internal.IInternalContributorService/", "alice");
		// An internal service is found but refused with 503. An unknown name gives 404, and an
		// interface that is not a registered service gives 503.
		assertEquals(503, internal.statusCode());
		assertTrue(internal.body().startsWith("Remote execution not allowed"));
		HttpResponse<String> unknown = JazzServer.get("/service/com.example.INothing/", "alice");
		assertEquals(404, unknown.statusCode());
		assertEquals("Service com.example.INothing not found.", unknown.body());
		HttpResponse<String> undeclared = JazzServer.get("/service/java.lang.Runnable/", "alice");
		assertEquals(503, undeclared.statusCode());
		assertEquals("Service java.lang.Runnable is not available.", undeclared.body());
		assertEquals(404, JazzServer.get("/nothing", "alice").statusCode());

		System.setProperty("server.repourl.hostname", "jazz.example.org");
		String json = JazzServer.get("/service/com.example.INothing/", "alice", "Accept", "text/json").body();
		// The JSON error's repositoryURL takes its host from server.repourl.hostname but keeps the
		// real port, matched here by \d+.
		assertTrue(json, json.matches("\\{\"status\":404,.*\"repositoryURL\":\"http://jazz\\.example\\.org:\\d+/jazz/\"}"));
	}

	@Test
	public void oauthHandOff() throws Exception {
		// Basic login still works under /oauth. Only the first 11 characters are compared because
		// the contributor id follows them.
		assertEquals("GET x alice", JazzServer.get("/oauth/service/com.example.IEcho/x", "alice").body().substring(0, 11));
		assertEquals(401, JazzServer.get("/service/com.example.IEcho/x", null, "Authorization", "OAuth oauth_token=\"t\"").statusCode());
		HttpResponse<String> authorize = JazzServer.get("/oauth-authorize", null);
		assertEquals(401, authorize.statusCode());
		assertTrue(authorize.headers().firstValue("WWW-Authenticate").isPresent());
	}

	private static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so a part at the very end of the text is counted
		// too.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void exceptionLoggedOnce() throws Exception {
		File feed = new File(System.getProperty("java.io.tmpdir"), "teamserver-feed.log");
		long feedLength = feed.length();
		JazzServer.takeLog();
		// IItemRenderService declares no version: the servlet's second version check fails. The stack differs
		// with the container's thread that runs the call, so a failure is repeated within a few calls.
		for (int i = 0; i < 10; i++) {
			assertEquals(400, JazzServer.get("/service/%7Bdefault%7D/x", "alice", "X-com-ibm-team-service-version", "9").statusCode());
		}
		String log = JazzServer.takeLog();
		assertTrue(log, log.startsWith("Version mismatch for service com.ibm.team.repository.service.IItemRenderService: "
				+ "the server has version , the client asked for version 9 (server product version 1.0.0, build STANDIN-1)."
				+ " Requested by user alice from host 127.0.0.1. New stack hash "));
		int traces = count(log, "\ncom.ibm.team.repository.common.transport.VersionMismatchException: ");
		int repeats = count(log, " previously seen on ");
		// Every full stack trace comes with one New stack hash line, and each of the 10 failures
		// is logged either as a trace or as a repeat.
		assertEquals(log, count(log, "New stack hash"), traces);
		assertTrue(log, repeats > 0 && traces + repeats == 10);
		// Only the text appended to the feed file during this test is checked, starting at its
		// earlier length.
		String appended = new String(Files.readAllBytes(feed.toPath()), "UTF-8").substring((int) feedLength);
		assertTrue(appended, appended.contains("client asked for version 9"));

		// With ws.exception.logged false, the same failure writes nothing to the log.
		System.setProperty("ws.exception.logged", "false");
		assertEquals(400, JazzServer.get("/service/%7Bdefault%7D/x", "alice", "X-com-ibm-team-service-version", "9").statusCode());
		assertEquals("", JazzServer.takeLog());
	}
}
