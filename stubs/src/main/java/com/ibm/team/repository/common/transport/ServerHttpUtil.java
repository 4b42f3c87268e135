// Stand-in for the platform: the server side of the transport's HTTP conventions.
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This stub ignores the request argument and returns UTF-8 for every request; it never reads a
 * charset that the request itself declares.
 */
public class ServerHttpUtil {

	private static final long ONE_YEAR_IN_SECONDS = 365L * 24 * 60 * 60;

	/**
	 * @return the charset of the request; the servlet sets every request to UTF-8
	 */
	public static HttpUtil.CharsetEncoding getCharset(HttpServletRequest request) {
		return HttpUtil.CharsetEncoding.UTF8;
	}

	public static String getContentEncoding(HttpServletRequest request) {
		return request.getHeader("Content-Encoding"); //$NON-NLS-1$
	}

	public static void setContentType(HttpServletRequest request, HttpServletResponse response, HttpUtil.MediaType mediaType) {
		setContentType(mediaType, getCharset(request), response);
	}

	public static void setContentType(HttpUtil.MediaType mediaType, HttpUtil.CharsetEncoding encoding,
			HttpServletResponse response) {
		response.setContentType(mediaType + "; charset=" + encoding); //$NON-NLS-1$
	}

	public static void sendError(HttpServletResponse response, int code) throws IOException {
		sendError(response, code, null);
	}

	/**
	 * Answers the status with the message as plain text, and commits the response.
	 */
	public static void sendError(HttpServletResponse response, int code, String message) throws IOException {
		response.setStatus(code);
		response.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
		String text = message == null ? "Error " + code : message; //$NON-NLS-1$
		response.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		response.flushBuffer();
	}

	public static int toHttpStatusCode(Throwable throwable) {
		if (throwable instanceof InvocationTargetException) {
			throwable = ((InvocationTargetException) throwable).getTargetException();
		}
		if (throwable instanceof ServiceNotAvailableException || throwable instanceof TeamServiceRegistryException) {
			return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
		}
		if (throwable instanceof VersionMismatchException) {
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repositoryURL,
			Throwable throwable) throws IOException {
		writeError(response, toHttpStatusCode(throwable), throwable.getClass().getName(), throwable.getMessage(),
				repositoryURL);
	}

	public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repositoryURL,
			int status, String message) throws IOException {
		writeError(response, status, null, message, repositoryURL);
	}

	/**
	 * Answers the error as a JSON body, and commits the response.
	 */
	private static void writeError(HttpServletResponse response, int status, String errorClass, String message,
			String repositoryURL) throws IOException {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("status", status); //$NON-NLS-1$
		error.put("errorClass", errorClass); //$NON-NLS-1$
		error.put("errorMessage", message); //$NON-NLS-1$
		error.put("repositoryURL", repositoryURL); //$NON-NLS-1$
		response.setStatus(status);
		setContentType(HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, response);
		response.getOutputStream().write(WebServicesMarshaller.toJson(error).getBytes(StandardCharsets.UTF_8));
		response.flushBuffer();
	}

	public static void cacheNeverExpires(HttpServletResponse response, boolean privateCache) {
		String scope = privateCache ? "private" : "public"; //$NON-NLS-1$ //$NON-NLS-2$
		response.setHeader("Cache-Control", scope + ", max-age=" + ONE_YEAR_IN_SECONDS); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static long roundToSeconds(long time) {
		return time / 1000 * 1000;
	}
}
