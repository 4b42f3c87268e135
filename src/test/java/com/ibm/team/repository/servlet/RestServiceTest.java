/*
 * Calls REST services over HTTP: a plain one whose method can come from X-Method-Override, and a
 * modelled one that answers in XML by default or in JSON when Accept is text/json, together with
 * its errors.
 */
package com.ibm.team.repository.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class RestServiceTest {

	private static final String THINGS = "/service/com.example.IThings/";

	@Test
	public void restServiceWithMethodOverride() throws Exception {
		// The override turns the POST into DELETE, upper-cased. The echo prints the path that
		// follows the service name.
		HttpResponse<String> echo = JazzServer.send("POST", "/service/com.example.IEcho/a/b", "alice", "", "X-Method-Override", "delete");
		assertEquals(200, echo.statusCode());
		assertTrue(echo.body(), echo.body().startsWith("DELETE a/b alice "));
		assertTrue(JazzServer.send("PUT", "/service/com.example.IEcho/c", "alice", "").body().startsWith("PUT c alice "));
	}

	@Test
	public void modelledRestServiceInXmlAndJson() throws Exception {
		HttpResponse<String> xml = JazzServer.get(THINGS + "things?name=x&count=2", "alice");
		assertEquals(200, xml.statusCode());
		assertTrue(xml.headers().firstValue("Content-Type").get().startsWith("text/xml"));
		assertEquals("0.2", xml.headers().firstValue("X-com-ibm-team-marshaller-version").get());
		// Properties come out in name order, count before name, because the marshaller gathers the
		// getters into a sorted map.
		assertTrue(xml.body(), xml.body().contains("<m:getThingsResponse xmlns:m=\"com.example.IThings\">"
				+ "<returnValue><count>2</count><name>x</name></returnValue></m:getThingsResponse>"));

		HttpResponse<String> json = JazzServer.get(THINGS + "things?name=y", "alice", "Accept", "text/json");
		assertTrue(json.headers().firstValue("Content-Type").get().startsWith("text/json"));
		// name=y without a count leaves count at 0. The JSON keys follow the order interface,
		// method, returnValue.
		assertEquals("{\"interface\":\"com.example.IThings\",\"method\":\"getThings\",\"returnValue\":{\"count\":0,\"name\":\"y\"}}",
				json.body());
		assertTrue(JazzServer.get(THINGS + "count", "alice", "Accept", "text/json").body().endsWith("\"returnValue\":42}"));
	}

	@Test
	public void modelledRestServiceErrors() throws Exception {
		HttpResponse<String> noMethod = JazzServer.get(THINGS + "nothing", "alice");
		// An unknown method path gets 400 with a plain text message.
		assertEquals(400, noMethod.statusCode());
		assertEquals("Unable to get method info for this request.", noMethod.body());

		HttpResponse<String> json = JazzServer.get(THINGS + "broken", "alice", "Accept", "text/json");
		assertEquals(400, json.statusCode());
		assertTrue(json.body(), json.body().startsWith("{\"status\":400,\"errorClass\":"
				+ "\"com.ibm.team.repository.common.transport.VersionMismatchException\",\"errorMessage\":\"broken\""));
		// The VersionMismatchException from getBroken also gives 400 when the answer is XML.
		assertEquals(400, JazzServer.get(THINGS + "broken", "alice").statusCode());
	}
}
