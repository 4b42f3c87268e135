/*
 * Tests share one lazily started server and one captured log, so content, counters and log text
 * left by one test are seen by the next. For that reason tests clear the system properties they
 * set and empty the log before they assert on it.
 */
package com.ibm.team.repository.servlet;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the servlet once, in embedded Jetty on a free port with the real web.xml and the test class path,
 * and sends it requests. Every user's password is its name.
 */
public class JazzServer {

	static final HttpClient CLIENT = HttpClient.newHttpClient();

	private static final StringWriter LOG = new StringWriter();

	private static Server server;

	static synchronized HttpRequest request(String method, String path, String user, String body, String... headers)
			throws Exception {
		if (server == null) {
			// Copies the root logger into LOG with only the message and a newline per event, which
			// is the form the tests match against.
			Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%m%n"), LOG));
			// Port 0 lets the system pick a free port. The real port is read back from the first
			// connector on every request.
			server = new Server(0);
			server.addBean(new HashLoginService("jazz", "stubs/realm.properties"));
			WebAppContext webApp = new WebAppContext("src/main/webapp", "/jazz");
			// Parent-first loading lets the webapp use the test and stub classes on the class
			// path.
			webApp.setParentLoaderPriority(true);
			server.setHandler(webApp);
			server.start();
		}
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/jazz" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (user != null) {
			String credentials = user + ':' + user;
			request.header("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		// Headers come as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// when the last name has no value.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return request.build();
	}

	static HttpResponse<String> send(String method, String path, String user, String body, String... headers)
			throws Exception {
		return CLIENT.send(request(method, path, user, body, headers), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> get(String path, String user, String... headers) throws Exception {
		return send("GET", path, user, null, headers);
	}

	/**
	 * @return what the servlet logged since the last call
	 */
	static synchronized String takeLog() {
		String log = LOG.toString();
		LOG.getBuffer().setLength(0);
		return log;
	}
}
