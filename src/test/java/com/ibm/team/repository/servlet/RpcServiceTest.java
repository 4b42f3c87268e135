/*
 * Posts SOAP envelopes to the IGreeting RPC service and checks answers, faults and gzip. call
 * writes the method as an element in the service's namespace with each parameter as an arg child.
 * The marshaller reads parameters by position, so the child names do not matter.
 */
package com.ibm.team.repository.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;

public class RpcServiceTest {

	private static String call(String method, String... parameters) {
		StringBuilder call = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><s:" + method + " xmlns:s=\"com.example.IGreeting\">");
		for (String parameter : parameters) {
			call.append("<arg>").append(parameter).append("</arg>");
		}
		return call + "</s:" + method + "></soapenv:Body></soapenv:Envelope>";
	}

	private static HttpResponse<String> post(String body, String... headers) throws Exception {
		return JazzServer.send("POST", "/service/com.example.IGreeting", "alice", body, headers);
	}

	@After
	public void resetSettings() {
		System.clearProperty("ws.use.gzip");
	}

	@Test
	public void calls() throws Exception {
		HttpResponse<String> greeting = post(call("greet", "Ann", "2"));
		assertEquals(200, greeting.statusCode());
		assertEquals("0.2", greeting.headers().firstValue("X-com-ibm-team-marshaller-version").get());
		assertTrue(greeting.body(), greeting.body().contains("<m:greetResponse xmlns:m=\"com.example.IGreeting\">"
				+ "<returnValue>Hello AnnAnn</returnValue></m:greetResponse>"));
		// An array result is written as one returnValue element per item.
		assertTrue(post(call("split", "a b")).body().contains("<returnValue>a</returnValue><returnValue>b</returnValue>"));
		// ping is void, so its response element is empty.
		assertTrue(post(call("ping")).body().contains("<m:pingResponse xmlns:m=\"com.example.IGreeting\"></m:pingResponse>"));
		assertTrue(post(call("whoAmI")).body().contains("<returnValue>alice</returnValue>"));
	}

	@Test
	public void faults() throws Exception {
		JazzServer.takeLog();
		HttpResponse<String> unknown = post(call("shout"));
		// Faults come back with status 200 and a SOAP faultstring, unlike the 500 for a body that
		// is not an envelope.
		assertEquals(200, unknown.statusCode());
		assertTrue(unknown.body(), unknown.body().contains("<faultstring>Service com.example.IGreeting does not have a method shout.</faultstring>"));
		HttpResponse<String> thrown = post(call("fail", "no luck"));
		assertEquals(200, thrown.statusCode());
		assertTrue(thrown.body().contains("<faultstring>no luck</faultstring>"));
		String log = JazzServer.takeLog();
		// The log names the exception type, the HTTP method and the service method of each failed
		// call.
		assertTrue(log, log.contains("ServiceNotAvailableException while processing POST request for com.example.IGreeting.shout()"));
		assertTrue(log, log.contains("TeamRepositoryException while processing POST request for com.example.IGreeting.fail()"));

		// A missing argument is caught by the parameter count check before any conversion.
		assertTrue(post(call("greet", "Ann")).body().contains("<faultstring>greet takes 2 parameters, the request holds 1</faultstring>"));
		assertEquals(500, post("not an envelope").statusCode());
	}

	@Test
	public void gzip() throws Exception {
		System.setProperty("ws.use.gzip", "true");
		// Sent through CLIENT directly to get the raw bytes. The Java HTTP client does not
		// decompress, so the test unzips the body itself.
		HttpResponse<byte[]> zipped = JazzServer.CLIENT.send(JazzServer.request("POST", "/service/com.example.IGreeting",
				"alice", call("greet", "Ann", "1"), "Accept-Encoding", "gzip"), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").get());
		String body = new String(new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes(), "UTF-8");
		assertTrue(body, body.contains("<returnValue>Hello Ann</returnValue>"));

		HttpResponse<String> plain = post(call("greet", "Ann", "1"));
		// Without Accept-Encoding the answer is not compressed, even with ws.use.gzip set.
		assertFalse(plain.headers().firstValue("Content-Encoding").isPresent());
		assertEquals("text/xml;charset=utf-8", plain.headers().firstValue("Content-Type").get().toLowerCase());
		assertTrue(plain.body().contains("<returnValue>Hello Ann</returnValue>"));
	}
}
