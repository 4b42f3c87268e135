/*
 * Checks how the servlet admits callers: the Basic challenge, guest access by annotation or URL
 * prefix, asserted identities, and the rules for archived, unknown and ADMIN users. resetSettings
 * clears the properties after every test, so the shared server sees its defaults again.
 */
package com.ibm.team.repository.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.common.model.Contributor;

import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Test;

public class AccessTest {

	private static final String ECHO = "/service/com.example.IEcho/x";

	@After
	public void resetSettings() {
		System.clearProperty("servlet.allowedAnonymousURLPrefixes");
		System.clearProperty("ws.allow.identity.assertion");
		System.clearProperty("ws.allow.admin.access");
	}

	@Test
	public void challengeAndAnonymousAccess() throws Exception {
		HttpResponse<String> challenge = JazzServer.get(ECHO, null);
		assertEquals(401, challenge.statusCode());
		assertEquals("basic realm=\"jazz\"", challenge.headers().firstValue("WWW-Authenticate").get().toLowerCase());

		// IPublicEcho carries @AllowAnonymousAccess, so it answers without credentials as the
		// guest contributor, whose user id prints as null.
		assertEquals("GET x null " + Contributor.GUEST_UUID, JazzServer.get("/service/com.example.IPublicEcho/x", null).body());
		// The setting lists prefixes separated by '|'. Once one of them covers the IEcho path, the
		// request without credentials passes as guest.
		System.setProperty("servlet.allowedAnonymousURLPrefixes", "web | service/com.example.IEcho");
		assertEquals("GET x null " + Contributor.GUEST_UUID, JazzServer.get(ECHO, null).body());
	}

	@Test
	public void identityAssertion() throws Exception {
		assertEquals(401, JazzServer.get(ECHO, null, "X-com-ibm-team-userid", "alice").statusCode());
		System.setProperty("ws.allow.identity.assertion", "true");
		// %61 is the percent-encoding of 'a', so the header value is expected to be decoded to
		// alice.
		String echo = JazzServer.get(ECHO, null, "X-com-ibm-team-userid", "%61lice").body();
		assertTrue(echo, echo.startsWith("GET x alice ") && !echo.endsWith(Contributor.GUEST_UUID.toString()));
		// Under /secure the asserted identity does not authenticate.
		assertEquals(401, JazzServer.get("/secure" + ECHO, null, "X-com-ibm-team-userid", "alice").statusCode());
		assertEquals(403, JazzServer.get(ECHO, null, "X-com-ibm-team-userid", "carol").statusCode());
	}

	@Test
	public void contributorRules() throws Exception {
		assertEquals(200, JazzServer.get(ECHO, "alice").statusCode());
		HttpResponse<String> noGroup = JazzServer.get(ECHO, "dave");
		assertEquals(403, noGroup.statusCode());
		assertTrue(noGroup.body().contains("User dave is not a member of the J2EE roles"));

		JazzServer.takeLog();
		assertEquals(403, JazzServer.get(ECHO, "bob").statusCode());
		assertTrue(JazzServer.takeLog().contains("User bob is archived and was refused."));

		assertEquals("GET x carol " + Contributor.ADMIN_UUID, JazzServer.get(ECHO, "carol").body());
		assertEquals(200, JazzServer.get(ECHO, "carol").statusCode());
		// Carol is let in twice, but the message must be logged exactly once. split with limit -1
		// keeps trailing empty pieces, so pieces minus one counts the occurrences.
		assertEquals(1, JazzServer.takeLog().split("User carol is not a contributor: let in as ADMIN.", -1).length - 1);

		// A login as ADMIN is refused until ws.allow.admin.access is true.
		assertEquals(403, JazzServer.get(ECHO, "ADMIN").statusCode());
		System.setProperty("ws.allow.admin.access", "true");
		assertEquals("GET x ADMIN " + Contributor.ADMIN_UUID, JazzServer.get(ECHO, "ADMIN").body());
	}
}
