package com.ibm.team.repository.servlet;

import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.ParameterWrapperHandler;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.ServiceNotAvailableException;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.VersionMismatchException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.common.transport.internal.services.Request;
import com.ibm.team.repository.common.transport.services.LocalTeamService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.HashUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemRenderService;
import com.ibm.team.repository.service.ITeamServerStatusContentService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.identity.DelegatedHttpRequest;
import com.ibm.team.repository.service.internal.identity.UserIdentity;
import com.ibm.team.repository.service.internal.identity.UserIdentityHelper;
import com.ibm.team.repository.service.internal.oauth.IInternalOAuthServiceProvider;
import com.ibm.team.repository.service.internal.oauth.IRequestHandler;
import com.ibm.team.repository.servlet.internal.CountingInputStream;
import com.ibm.team.repository.servlet.internal.CountingOutputStream;
import com.ibm.team.repository.servlet.internal.IServletConfigurationService;
import com.ibm.team.repository.servlet.internal.Messages;
import com.ibm.team.repository.servlet.internal.ModelledRestServiceMethodInfo;
import com.ibm.team.repository.servlet.internal.TeamLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xmlsoap.schemas.soap.envelope.EnvelopePackage;

/**
 * Instance state (host name cache, logged stack-trace hashes, lazily found counter service) is
 * shared by all concurrent requests on this servlet, so each piece is mutated only under a lock:
 * the map's own monitor, or a synchronized method or block.
 */
public abstract class AbstractTeamServerServlet extends HttpServlet {

	/**
	 * Unlike the NLS_ keys below, this constant already holds the resolved server string, so it is
	 * passed straight to NLS.bind with no further Messages lookup.
	 */
	private static final String NLS_EXCEPTION_PROCESSING_REQUEST = Messages
			.getServerString("AbstractTeamServerServlet.ExceptionProcessingRequest"); //$NON-NLS-1$

	/**
	 * The remaining NLS_ constants are message keys, resolved through Messages.getServerString
	 * where they are used and then filled in with NLS.bind.
	 */
	private static final String NLS_INVALID_METHOD_INFO = "AbstractTeamServerServlet.InvalidMethodInfo"; //$NON-NLS-1$

	/**
	 * Appended by logWarningWithClientDetails when a trimmed message does not already end with it,
	 * so the requester details always start a new sentence.
	 */
	private static final String LINE_ENDING_PUNCTUATION = "."; //$NON-NLS-1$

	private static final String NLS_MARSHALLING_EXCEPTION_FOR_SERVICE = "AbstractTeamServerServlet.MarshallingExceptionForService"; //$NON-NLS-1$

	private static final String NLS_NEW_STACK_HASH = "AbstractTeamServerServlet.NewStackHash"; //$NON-NLS-1$

	private static final String NLS_PREVIOUSLY_SEEN_STACK_HASH = "AbstractTeamServerServlet.PreviouslySeenStackHash"; //$NON-NLS-1$

	private static final String NLS_REMOTE_EXECUTION_NOT_ALLOWED = "AbstractTeamServerServlet.RemoteExecutionNotAllowed"; //$NON-NLS-1$

	private static final String NLS_REQUESTER_DETAILS = "AbstractTeamServerServlet.RequesterDetails"; //$NON-NLS-1$

	private static final String NLS_REQUEST_NOT_SUPPORTED = "AbstractTeamServerServlet.RequestNotSupported"; //$NON-NLS-1$

	private static final String NLS_SERVICE_DOES_NOT_HAVE_IMPLEMENTATION_CLASS = "AbstractTeamServerServlet.ServiceDoesNotHaveImplementationClass"; //$NON-NLS-1$

	private static final String NLS_SERVICE_DOES_NOT_HAVE_METHOD = "AbstractTeamServerServlet.ServiceDoesNotHaveMethod"; //$NON-NLS-1$

	private static final String NLS_SERVICE_NOT_AVAILABLE = "AbstractTeamServerServlet.ServiceNotAvailable"; //$NON-NLS-1$

	private static final String NLS_SERVICE_NOT_FOUND = "AbstractTeamServerServlet.ServiceNotFound"; //$NON-NLS-1$

	private static final String NLS_UNABLE_TO_GET_METHOD_INFO = "AbstractTeamServerServlet.UnableToGetMethodInfo"; //$NON-NLS-1$

	private static final String NLS_UNKNOWN_METHOD_NAME = "_NoId.AbstractTeamServerServlet.UnknownMethodName"; //$NON-NLS-1$

	private static final String NLS_UNKNOWN_USER_ID = "_NoId.AbstractTeamServerServlet.UnknownUserId"; //$NON-NLS-1$

	private static final String NLS_VERSION_MISMATCH = "AbstractTeamServerServlet.VersionMismatch"; //$NON-NLS-1$

	/**
	 * Bound with a service interface name and a method name to key the counters, for example
	 * a.b.IFoo and get giving a.b.IFoo.get().
	 */
	private static final String COUNTER_NAME_TEMPLATE = "{0}.{1}()"; //$NON-NLS-1$

	private static final String HEADER_CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS-1$

	private static final String SERVICE_METHOD_GET = "get"; //$NON-NLS-1$

	private static final String SERVICE_METHOD_PUT = "put"; //$NON-NLS-1$

	private static final String CONTENT_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream"; //$NON-NLS-1$

	private static final String CONTENT_TYPE_TEXT_JSON = "text/json"; //$NON-NLS-1$

	private static final String CONTENT_TYPE_TEXT_JSON_UTF_8 = CONTENT_TYPE_TEXT_JSON + "; charset=utf-8"; //$NON-NLS-1$

	private static final String CONTENT_TYPE_TEXT_XML_UTF_8 = "text/xml; charset=utf-8"; //$NON-NLS-1$

	private static final String GZIP = "gzip"; //$NON-NLS-1$

	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding"; //$NON-NLS-1$

	private static final String HEADER_ACCEPT = "Accept"; //$NON-NLS-1$

	private static final String HEADER_LAST_MODIFIED = "Last-Modified"; //$NON-NLS-1$

	private static final String HEADER_X_METHOD_OVERRIDE = "X-Method-Override"; //$NON-NLS-1$

	private final static String UTF8_ENCODING = HttpUtil.CharsetEncoding.UTF8.toString();

	/**
	 * Each service method gets three range counters in this group, all under the same counter
	 * name: elapsed seconds, bytes sent and bytes received.
	 */
	private static final String COUNTER_GROUP = "web service"; //$NON-NLS-1$

	private static final String COUNTER_FACET_TIME = "1. elapsed time (seconds)"; //$NON-NLS-1$

	private static final String COUNTER_FACET_SENT = "2. bytes sent to client"; //$NON-NLS-1$

	private static final String COUNTER_FACET_RCVD = "3. bytes received from client"; //$NON-NLS-1$

	/**
	 * Shared argument list for modelled REST methods whose info has no parameter class; being
	 * empty it can be reused by every call.
	 */
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	/**
	 * Used as the default for null path parts and compared only with equals, so its identity never
	 * matters.
	 */
	private static final String EMPTY_STRING = new String();

	/**
	 * Splits clean paths with a limit, so the last segment keeps any further slashes.
	 */
	private static final Pattern PATTERN_SLASH = Pattern.compile("/"); //$NON-NLS-1$

	/**
	 * Matched with find on the raw path info; only the start is anchored, so /oauth-authorize and
	 * /secure/oauth... also match, which is why the authorize pattern is tested separately inside
	 * the OAuth branch.
	 */
	private static final Pattern PATTERN_OAUTH = Pattern.compile("^/(secure/)?oauth"); //$NON-NLS-1$

	private static final Pattern PATTERN_OAUTH_AUTHORIZE = Pattern.compile("^/(secure/)?oauth-authorize"); //$NON-NLS-1$

	/**
	 * Prefixes stripped from the front of a path by getCleanPath and put back after the context
	 * path by getRepoURL.
	 */
	private static final String PATH_TEAM = "team/"; //$NON-NLS-1$

	private static final String PATH_SECURE = "secure/"; //$NON-NLS-1$

	private static final String PATH_PUBLIC = "public/"; //$NON-NLS-1$

	private static final String URI_ADMIN = "admin"; //$NON-NLS-1$

	private static final String URI_WEB = "web"; //$NON-NLS-1$

	private static final String SERVICE_TYPE_RPC = "RPC"; //$NON-NLS-1$

	private static final String SERVICE_TYPE_CONTENT = "content"; //$NON-NLS-1$

	private static final char FORWARD_SLASH = '/';

	private static final Log LOGGER = LogFactory.getLog(AbstractTeamServerServlet.class);

	/**
	 * Upper bound for the host name cache; once reached, getHostName clears the whole map instead
	 * of evicting one entry.
	 */
	private static final int MAX_HOST_NAMES = 100;

	/**
	 * Maps a stack-trace hash to when it was first logged in full; WeakHashMap is not
	 * synchronized, so every read and write happens inside a block locked on this map.
	 */
	private final WeakHashMap<String, PreviousLogEntry> loggedExceptions = new WeakHashMap<String, PreviousLogEntry>();

	/**
	 * Joins the servlet path and the path info, drops the leading character and
	 * strips a leading team/, secure/, public/ or oauth prefix. For example:
	 * / or "" -> empty string.
	 * /team/admin or /secure/admin -> admin
	 * 
	 * @param request
	 */
	private static String getCleanPath(HttpServletRequest request) {
		// Example: servlet path "" and path info /secure/service/a.b.IFoo/x/y join to
		// /secure/service/a.b.IFoo/x/y, lose the leading slash, then lose secure/, leaving
		// service/a.b.IFoo/x/y.
		StringBuffer buffer = new StringBuffer(75);

		/*
		 * The serverpath is something like: /ccm/admin and the pathInfo is
		 * /team/admin.
		 */
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();

		// Null parts become empty because appending a null String to a StringBuffer would write
		// the text null into the path.
		if (servletPath == null) {
			servletPath = EMPTY_STRING;
		}

		if (pathInfo == null) {
			pathInfo = EMPTY_STRING;
		}

		buffer.append(servletPath);
		buffer.append(pathInfo);

		// Guarded so a path where both parts were null stays empty instead of deleteCharAt
		// throwing on an empty buffer.
		if (buffer.length() > 0) {
			buffer.deleteCharAt(0);
		}

		// At most one prefix is removed and only at index 0, and each needs its trailing slash:
		// team/admin becomes admin, but a bare team stays team.
		if (buffer.indexOf(PATH_TEAM) == 0) {
			buffer.delete(0, PATH_TEAM.length());
		} else if (buffer.indexOf(PATH_SECURE) == 0) {
			buffer.delete(0, PATH_SECURE.length());
		} else if (buffer.indexOf(PATH_PUBLIC) == 0) {
			buffer.delete(0, PATH_PUBLIC.length());
		} else if (buffer.indexOf("oauth/") == 0) { //$NON-NLS-1$
			buffer.delete(0, "oauth/".length()); //$NON-NLS-1$
		}

		return buffer.toString();
	}

	/**
	 * Returns the service name or an empty string. Does return null if the URI is invalid.<br/><br/>
	 * Assumes the following URI format:  <br/>
	 * team/service/[serviceInterface]/relative/path <br/> <br/>
	 * or  <br/> <br/>
	 * team/[uriAlias](/relative/path) 
	 * 
	 * @param request
	 * @return - null if an appropriate serivce cannot be found.
	 */
	private static String getServiceName(HttpServletRequest request) {
		// Two forms are handled: service/a.b.IFoo/x splits, with limit 3, into service, a.b.IFoo
		// and x and yields a.b.IFoo, while a bare service yields the empty string that
		// dispatchRequest treats as a request for the service list.
		String uri = getCleanPath(request);
		String[] segments = PATTERN_SLASH.split(uri, 3);

		if (segments.length > 0 && segments[0].equals(SERVICE_SEGMENT)) {
			if (segments.length > 1) {
				return segments[1];
			}
			return EMPTY_STRING;
		} else if (segments.length > 0) {
			/*
			 * The uri is something like /ccm/[uriAlias]/relative/path. The
			 * uriAlias is guaranteed to not contain slashes. We want to get the
			 * service name corresponding to the uri alias.
			 */
			String uriAlias = segments[0];
			// The version lookup is used as an existence test for the alias: an empty version
			// means nothing registered it, and null is returned so dispatchRequest treats the path
			// as a non-service page.
			String version = ComponentRegistry.INSTANCE.getServiceVersion(uriAlias);
			if (EMPTY_STRING.equals(version)) {
				/*
				 * The alias did not match anything.
				 */
				return null;
			}

			/*
			 * Let's get the service name that handles this alias.
			 */
			String serviceName = ServiceProviderRegistry.INSTANCE.getServiceNameForAlias(uriAlias);

			// An alias with a version but no registered service name is also reported as null, so
			// callers cannot tell the two failures apart.
			if (serviceName == null) {
				return null;
			}

			return serviceName;
		}

		return null;
	}

	/**
	 * Returns the relative path after the service segment. Assumes the following
	 * URI format:  <br/>
	 * team/service/[serviceInterface]/relative/path.
	 * 
	 * @param request
	 * @return
	 */
	private static String getServiceRelativePath(HttpServletRequest request) {
		// For service/a.b.IFoo/x/y the limit-3 split gives x/y; for alias/x/y the alias branch
		// runs instead and yields x/y as well.
		String uri = getCleanPath(request);
		String[] segments = PATTERN_SLASH.split(uri, 3);

		if (segments.length > 2 && segments[0].equals(SERVICE_SEGMENT)) {
			return segments[2];
		}

		if (segments.length > 1) {
			String alias = segments[0];
			/*
			 * We have a uri format of the form "team/[uriAlias]/relative/path".
			 */
			String version = ComponentRegistry.INSTANCE.getServiceVersion(alias);
			// An unknown alias gives an empty relative path rather than null, so callers such as
			// content services always receive a string.
			if (EMPTY_STRING.equals(version)) {
				/*
				 * The alias did not match anything.
				 */
				return EMPTY_STRING;
			}

			// Re-split with limit 2 so everything after the alias, slashes included, becomes the
			// relative path.
			segments = PATTERN_SLASH.split(uri, 2);
			return segments[1];
		}

		return EMPTY_STRING;
	}

	private static final String SERVICE_SEGMENT = "service"; //$NON-NLS-1$

	/**
	 * In dispatchRequest a service segment with this exact value is replaced by the
	 * IItemRenderService interface name before any lookup.
	 */
	private static final String DEFAULT_SERVICE_SEGMENT_NAME = "{default}"; //$NON-NLS-1$

	static {
		/*
		 * Ensure that the EMF SOAP package is loaded (so as to be able to demarshall SOAP messages)
		 */
		EnvelopePackage.eINSTANCE.eAllContents();   // make sure we get the package loaded
	}

	/**
	 * Callback handed to the OAuth provider; when invoked it goes straight to handleRequest,
	 * entering dispatch at the same point service() reaches after its own version and
	 * authentication steps.
	 */
	private IRequestHandler handler = new IRequestHandler() {
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
				IOException {
			handleRequest(request, response);
		}
	};

	/**
	 * Written only inside the synchronized block in init, which checks it so the one-time setup
	 * happens at most once per servlet.
	 */
	private boolean initialized;

	private ICounterService counterService;

	/**
	 * Records that the registry lookup has been made, so a null counter service is not looked up
	 * again on every request.
	 */
	private boolean counterServiceObtained = false;

	/**
	 * Stays null until init runs; getHostName locks on this map, so it depends on init having been
	 * called first.
	 */
	private Map<String, String> hostNameMap; // lazy initialized within init()

	/**
	 * Handles forced authentication and auth-type detection in service(), and is shut down in
	 * destroy.
	 */
	private UserIdentityHelper identityHelper = new UserIdentityHelper();

	protected AbstractTeamServerServlet() {
		super();
		setInitialized(false);
	}

	/**
	 * Added only to XML responses, in doPost and in the non-JSON modelled REST path, telling the
	 * client which marshaller format the body uses.
	 */
	private void addMarshallingHeader(HttpServletResponse response) {
		response.addHeader("X-com-ibm-team-marshaller-version", "0.2"); //$NON-NLS-1$//$NON-NLS-2$
	}

	/**
	 * Runs on every request that is counted, before any getCounter call for the same name; a null
	 * service means counting is switched off and nothing is created.
	 */
	private void createCounters(ICounterService eCounterService, String classAndMethod) {
		if (eCounterService == null) {
			return;
		}

		eCounterService.createRangeCounter(COUNTER_GROUP, classAndMethod, COUNTER_FACET_TIME);
		eCounterService.createRangeCounter(COUNTER_GROUP, classAndMethod, COUNTER_FACET_SENT);
		eCounterService.createRangeCounter(COUNTER_GROUP, classAndMethod, COUNTER_FACET_RCVD);
	}

	/**
	 * The three checks run in order, so a null class is reported before a null implementation, and
	 * an implementation of the wrong type is refused before any wrapper is built.
	 */
	private ITeamService createTeamService(Class serviceClass, Object implementation, String version) {
		if (serviceClass == null) {
			throw new IllegalArgumentException("serviceClass must not be null"); //$NON-NLS-1$
		} else if (implementation == null) {
			throw new IllegalArgumentException("implementation must not be null"); //$NON-NLS-1$
		} else if (!serviceClass.isInstance(implementation)) {
			throw new IllegalArgumentException("implementation does not implement serviceClass=" + serviceClass + " implementation=" + implementation); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}

		Class implementationClass = implementation.getClass();
		// The wrapper receives the class loader of the implementation's own class rather than that
		// of the interface.
		ClassLoader serviceClassLoader = implementationClass.getClassLoader();
		return new LocalTeamService(serviceClass, implementation, serviceClassLoader, version);
	}

	/**
	 * Undoes init in reverse order: the identity helper is shut down and the registry started in
	 * init is stopped before the container's own destroy runs.
	 */
	public void destroy() {
		identityHelper.shutdown();
		TeamServiceRegistry.INSTANCE.stop();
		super.destroy();
	}

	/**
	 * Reached through super.service only for services that are neither REST kind; it serves
	 * content services and refuses RPC services.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		long timeStart = now();

		ITeamService teamService = getTeamService();
		Class teamServiceClass = teamService.getServiceClass();
		final String teamServiceName = teamServiceClass.getName();
		Object implementation = teamService.getImplementation();
		boolean isContentService = implementation instanceof ITeamContentService;

		// An RPC service gets no response body here; because the response stays uncommitted, the
		// finally block in dispatchRequest then answers 500.
		if (!isContentService) {
			String message = NLS.bind(Messages.getServerString(NLS_REQUEST_NOT_SUPPORTED), request.getMethod(),
					new Object[] { SERVICE_TYPE_RPC, teamServiceName });
			logWarningWithClientDetails(message, request);
			return;
		}

		ITeamContentService teamContentService = (ITeamContentService) implementation;
		String uri = getServiceRelativePath(request);

		TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
		teamServiceContext.setMethod(SERVICE_METHOD_GET);

		// Responses default to private caching; only a granted httpCaching license flips this, and
		// either lookup failure simply leaves private caching on while logging at debug level.
		boolean cachePrivate = true;
		try {
			ILicenseService licenseService = (ILicenseService) OsgiServicesManager.INSTANCE
					.getServiceByClass(ILicenseService.class);
			licenseService.assertLicense("com.ibm.team.repository.support.httpCaching"); //$NON-NLS-1$
			cachePrivate = false;
		} catch (TeamServiceRegistryException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Error retrieving license service: %s", e.getMessage())); //$NON-NLS-1$
			}
		} catch (LicenseNotGrantedException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("httpcaching license not available: %s", e.getMessage())); //$NON-NLS-1$
			}
		}

		TeamContent teamContent = null;
		try {
			// A direct-writing service pushes content through the receiver during getWithReceiver,
			// so the flag is copied into a final local that the anonymous receiver can capture.
			if (teamContentService instanceof IDirectWritingContentService) {
				final boolean finalPrivateCache = cachePrivate;
				((IDirectWritingContentService) teamContentService)
						.getWithReceiver(uri, new IDirectWritingContentService.ITeamContentReceiver() {
							public void receiveContent(TeamContent tc) throws IOException, InternalRepositoryException {
								sendBackContent(tc, teamServiceName, timeStart, response, finalPrivateCache);
							}
						});
			} else {
				teamContent = teamContentService.get(uri);
				sendBackContent(teamContent, teamServiceName, timeStart, response, cachePrivate);
			}
		} catch (Throwable exception) {
			if (isLoggingExceptions()) {
				String exceptionClassName = getClassName(exception);
				String message = NLS.bind(NLS_EXCEPTION_PROCESSING_REQUEST, exceptionClassName, new Object[] {
						request.getMethod(), teamServiceClass, SERVICE_METHOD_GET });
				logWarningWithClientDetails(message, request, exception);
			}

			String methodName = request.getMethod();
			int returnCode = ServerHttpUtil.toHttpStatusCode(exception);
			sendFaultResponse(response, methodName, teamServiceName, exception, ServerHttpUtil.getCharset(request)
					.toCharset(), returnCode);
			InputStream ins = request.getInputStream();
			ins.close();
			return;
		}
	}

	/**
	 * Writes one piece of content; it is called once by the plain path and possibly from inside
	 * the receiver callback on the direct-writing path, and records elapsed time in its finally
	 * block.
	 */
	private void sendBackContent(TeamContent teamContent, String teamServiceName, long timeStart,
			HttpServletResponse response, boolean privateCacheHeaders) throws IOException {
		ICounterService eCounterService = getCounterService();
		String counterName = NLS.bind(COUNTER_NAME_TEMPLATE, teamServiceName, new Object[] { SERVICE_METHOD_GET });

		createCounters(eCounterService, counterName);
		try {
			// A committed response cannot take headers, so nothing is written; the finally block
			// still records the elapsed time.
			if (response.isCommitted()) {
				return;
			}

			// Null content means nothing exists at the URI and is answered with 404 rather than an
			// empty body.
			if (teamContent != null) {
				String contentType = getMediaType(teamContent);
				response.setContentType(contentType);
				setCacheHeaders(teamContent, response, privateCacheHeaders);
				int contentLength = teamContent.getSize();
				response.setContentLength(contentLength);
				OutputStream ostream = response.getOutputStream();
				// The counting wrapper updates the sent-bytes counter as bytes pass, and closing
				// it closes the servlet stream underneath.
				if (eCounterService != null) {
					IRangeCounter counter = eCounterService.getCounter(COUNTER_GROUP, counterName,
							COUNTER_FACET_SENT);
					ostream = new CountingOutputStream(eCounterService, counter, ostream);
				}
				teamContent.pumpBytes(ostream, -1);
				ostream.close();
			} else {
				ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND);
			}

		} finally {
			if (eCounterService != null) {
				long now = now();
				long timeElapsed = now - timeStart;
				IRangeCounter counter = eCounterService.getCounter(COUNTER_GROUP, counterName,
						COUNTER_FACET_TIME);
				// Elapsed milliseconds become seconds, for example 1250 ms recorded as 1.25.
				eCounterService.updateCounter(counter, timeElapsed / 1000.0);
			}
		}
	}

	/**
	 * Content here is served as unchanging: the last-modified time is rounded to whole seconds,
	 * Expires is set 31104000 seconds ahead (360 × 86400, converted to milliseconds by the factor
	 * 1000), and every response carries the same fixed ETag.
	 */
	private void setCacheHeaders(TeamContent teamContent, HttpServletResponse response, boolean cachePrivate) {
		long lastModifiedTime = getLastModifiedTime(teamContent);
		response.setDateHeader(HEADER_LAST_MODIFIED, lastModifiedTime);
		response.setDateHeader("Expires", System.currentTimeMillis() + 31104000L * 1000); //$NON-NLS-1$

		ServerHttpUtil.cacheNeverExpires(response, cachePrivate);
		response.setHeader("ETag", "immutable"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Method info is found from the service class, HTTP method and relative path; a missing or
	 * invalid match answers 400, otherwise the method is invoked by reflection and its result
	 * marshalled as JSON or XML.
	 */
	private void doModelledRestService(ITeamModelledRestService restService,
			ITeamServiceContext teamServiceContext) throws IOException {
		HttpServletRequest httpServletRequest = teamServiceContext.getHttpServletRequest();
		HttpServletResponse httpServletResponse = teamServiceContext.getHttpServletResponse();
		Class restServiceClass = restService.getClass();
		String requestMethod = httpServletRequest.getMethod();
		String uri = getServiceRelativePath(httpServletRequest);
		ModelledRestServiceMethodInfo info = ModelledRestServiceMethodInfo.get(restServiceClass, requestMethod, uri);

		if (info == null) {
			String message = Messages.getServerString(NLS_UNABLE_TO_GET_METHOD_INFO);
			ServerHttpUtil.sendError(httpServletResponse, HttpServletResponse.SC_BAD_REQUEST, message);
			return;
		}

		if (!info.isValid()) {
			String message = Messages.getServerString(NLS_INVALID_METHOD_INFO);
			ServerHttpUtil.sendError(httpServletResponse, HttpServletResponse.SC_BAD_REQUEST, message);
			return;
		}

		// Decided before invocation so that both the normal response and the error path use the
		// same format.
		boolean useJson = detectShouldUseJson(httpServletRequest);
		ICounterService eCounterService = getCounterService();
		ITeamService teamService = teamServiceContext.getTeamService();
		Class teamServiceClass = teamService.getServiceClass();
		String teamServiceName = teamServiceClass.getName();
		Method method = info.getMethod();
		String methodName = method.getName();
		String counterName = NLS.bind(COUNTER_NAME_TEMPLATE, teamServiceName, new Object[] { methodName });

		// createCounters already ignores a null service, so this guard only skips a redundant
		// call.
		if (eCounterService != null) {
			createCounters(eCounterService, counterName);
		}

		Object result = null;
		try {
			// Parameter parsing sits outside the timed block, so only the service method's own run
			// time reaches the elapsed-time counter.
			Object[] parameters = getParameters(httpServletRequest, info);
			/*
			 * Structure the code this way for statistics sake. We wouldn't want
			 * to log all the rest of the stuff.
			 */
			long timeStart = now();
			// The finally block records elapsed time even when the invoked method throws.
			try {
				result = method.invoke(restService, parameters);
			} finally {
				if (eCounterService != null) {
					long timeStop = now();
					long timeElapsed = timeStop - timeStart;
					IRangeCounter counter = eCounterService.getCounter(COUNTER_GROUP, counterName,
							COUNTER_FACET_TIME);
					eCounterService.updateCounter(counter, timeElapsed / 1000.0);
				}
			}

			/*
			 * This line is here so that the status can be set in one place.
			 */
			httpServletResponse.setStatus(HttpServletResponse.SC_OK);

			// JSON is sent as text/json with UTF-8; otherwise the XML type is used and the
			// marshaller header is added below.
			String contentType = useJson ? CONTENT_TYPE_TEXT_JSON_UTF_8 : CONTENT_TYPE_TEXT_XML_UTF_8;
			httpServletResponse.setContentType(contentType);

			HttpUtil.MediaType mtype = HttpUtil.MediaType.JSON;
			if (!useJson) {
				addMarshallingHeader(httpServletResponse);
				mtype = HttpUtil.MediaType.XML;
			}

			HttpUtil.CharsetEncoding encoding = ServerHttpUtil.getCharset(httpServletRequest);
			ServerHttpUtil.setContentType(mtype, encoding, httpServletResponse);

			WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE
					.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
			// 1 marshals JSON, 0 marshals XML
			int marshalType = useJson ? 1 : 0;
			// The declared return type, not the runtime class of the result, is handed to the
			// marshaller, so a null result can still be marshalled.
			Class<?> returnType = method.getReturnType();
			webServicesMarshaller.marshalServiceResponse(methodName, teamServiceName, returnType, result, marshalType,
					httpServletResponse.getOutputStream(), encoding.toCharset());

		} catch (Exception e) {
			// Reflection wraps the service's exception in InvocationTargetException; unwrapping
			// makes the log line and the JSON error describe the service's own exception class.
			Throwable source = e;
			if (e instanceof InvocationTargetException) {
				source = e.getCause();
			}
			String exceptionClassName = getClassName(source);
			String message = NLS.bind(NLS_EXCEPTION_PROCESSING_REQUEST, exceptionClassName, new Object[] {
					requestMethod, teamServiceName, methodName });
			if (isLoggingExceptions()) {
				logWarningWithClientDetails(message, httpServletRequest, source);
			}

			if (useJson) {
				ServerHttpUtil.serializeError(httpServletRequest, httpServletResponse,
						getRepoURL(httpServletRequest, true), source);
			} else {
				ServerHttpUtil.sendError(httpServletResponse, ServerHttpUtil.toHttpStatusCode(e));
			}
		} finally {
			// Reached on every exit; if neither the success path nor the error path committed the
			// response, it is closed with 200 and an empty body.
			if (!httpServletResponse.isCommitted()) {
				httpServletResponse.setStatus(HttpServletResponse.SC_OK);
				httpServletResponse.getOutputStream().close();
			}
		}

	}

	/**
	 * Returns true when any Accept header contains text/json anywhere, for example text/xml,
	 * text/json;q=0.1 gives true, while application/json alone gives false.
	 */
	private boolean detectShouldUseJson(HttpServletRequest httpServletRequest) {
		/*
		 * This does not count the q-values but that is acceptable here.
		 */
		Enumeration<String> headers = httpServletRequest.getHeaders(HEADER_ACCEPT);
		while (headers.hasMoreElements()) {
			String header = headers.nextElement();
			int index = header.indexOf(CONTENT_TYPE_TEXT_JSON);
			if (index >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Serves RPC calls: a SOAP request is demarshalled from the body, the named method is invoked,
	 * and the result or fault is marshalled back, with optional gzip and byte counters.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		long timeStart = now();

		ITeamService teamService = getTeamService();
		Class teamServiceClass = teamService.getServiceClass();
		final String teamServiceName = teamServiceClass.getName();
		Object implementation = teamService.getImplementation();
		boolean isContentService = implementation instanceof ITeamContentService;
		// Content services are refused before the body is touched, so 500 can be sent at once with
		// nothing left to drain.
		if (isContentService) {
			String message = NLS.bind(Messages.getServerString(NLS_REQUEST_NOT_SUPPORTED), request.getMethod(),
					new Object[] { SERVICE_TYPE_CONTENT, teamServiceName });
			logWarningWithClientDetails(message, request);

			// We already read nothing (no input stream read). That means we can return now.
			ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE
				.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);

		// The counting wrappers sit directly on the servlet streams, beneath any gzip stream, so
		// sent bytes count what actually goes over the wire after compression.
		CountingInputStream countingRequestStream = new CountingInputStream(request.getInputStream());
		CountingOutputStream countingResponseStream = new CountingOutputStream(response.getOutputStream());

		InputStream requestStream = countingRequestStream;
		OutputStream responseStream = countingResponseStream;

		Request serviceRequest;
		try {
			// A body that cannot be demarshalled returns 500 here, before the counted try block,
			// so no counters are created or updated for it.
			serviceRequest = webServicesMarshaller.demarshalInputStreamToServiceRequest(requestStream,
					ServerHttpUtil.getCharset(request).toCharset());
		} catch (MarshallingException marshallingException) {
			String message = NLS.bind(Messages.getServerString(NLS_MARSHALLING_EXCEPTION_FOR_SERVICE), teamServiceName,
					new Object[] {});
			handleException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message,
					marshallingException);
			return;
		}

		TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
		// The RPC method name from the SOAP request is stored in the context, where doGet and
		// doPut store get or put.
		teamServiceContext.setMethod(serviceRequest.getMethod());

		// Check to see if we will return using gzip.
		boolean gzip = false;
		// Gzip needs both the configuration switch and any Accept-Encoding header containing the
		// substring gzip; q-values are not read, so gzip;q=0 still counts.
		if (useGzipConfiguration()) {
			Enumeration<String> headers = request.getHeaders(HEADER_ACCEPT_ENCODING);
			while (!gzip && headers.hasMoreElements()) {
				String header = headers.nextElement();
				int index = header.indexOf(GZIP);
				if (index >= 0) {
					gzip = true;
				}
			}
		}

		addMarshallingHeader(response);
		Charset charset = ServerHttpUtil.getCharset(request).toCharset();
		// With gzip only the Content-Encoding header is set here, while the uncompressed branch
		// sets the XML content type.
		if (gzip) {
			response.setHeader(HEADER_CONTENT_ENCODING, GZIP);
			// 8 * 1024 gives an 8192-byte buffer; closing this stream in the finally block is what
			// writes the gzip trailer.
			responseStream = new GZIPOutputStream(responseStream, 8 * 1024);
		} else {
			ServerHttpUtil.setContentType(request, response, HttpUtil.MediaType.XML);
		}

		String method = serviceRequest.getMethod();
		try {
			// Collects the failure instead of letting it propagate, so a fault can still be
			// written into the same, possibly compressed, response stream.
			Throwable caughtException = null;
			try {
				executeMethod(teamService, serviceRequest, response, responseStream, charset);
			} catch (InvocationTargetException exception) {
				caughtException = exception.getTargetException();
			} catch (Exception exception) {
				caughtException = exception;
			}

			if (caughtException != null) {
				String serviceInterface = serviceRequest.getInterface();
				if (isLoggingExceptions()) {
					String exceptionClassName = getClassName(caughtException);
					String message = NLS.bind(NLS_EXCEPTION_PROCESSING_REQUEST, exceptionClassName, new Object[] {
							request.getMethod(), serviceInterface, method });
					logWarningWithClientDetails(message, request, caughtException);
				}
				// RPC faults travel inside a marshalled body with status 200, unlike content
				// requests, where the fault status comes from toHttpStatusCode.
				sendFaultResponse(response, webServicesMarshaller, method, serviceInterface, caughtException,
						responseStream, charset, HttpServletResponse.SC_OK);
			}
		} finally {
			// Counters are created only here, once the method name is known from the request, for
			// example a.b.IFoo.fetchItems().
			ICounterService eCounterService = getCounterService();
			String counterName = NLS.bind(COUNTER_NAME_TEMPLATE, teamServiceName, new Object[] { method });

			// Both streams are closed before the byte counts are read, so buffered and gzip
			// trailer bytes are included in the sent total.
			requestStream.close();
			responseStream.close();

			createCounters(eCounterService, counterName);
			if (eCounterService != null) {
				long now = now();
				long timeElapsed = now - timeStart;
				IRangeCounter counter = eCounterService.getCounter(COUNTER_GROUP, counterName,
						COUNTER_FACET_TIME);
				eCounterService.updateCounter(counter, timeElapsed / 1000.0);

				counter = eCounterService.getCounter(COUNTER_GROUP, counterName, COUNTER_FACET_RCVD);
				eCounterService.updateCounter(counter, countingRequestStream.getBytesTransmitted());

				counter = eCounterService.getCounter(COUNTER_GROUP, counterName, COUNTER_FACET_SENT);
				eCounterService.updateCounter(counter, countingResponseStream.getBytesTransmitted());
			}
		}
	}

	/**
	 * Builds a TeamContent from request headers and hands the body stream to the content service's
	 * put; non-content services are logged and left uncommitted for dispatchRequest to answer 500.
	 */
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		long timeStart = now();

		ITeamService teamService = getTeamService();
		Class teamServiceClass = teamService.getServiceClass();
		String teamServiceName = teamServiceClass.getName();
		Object implementation = teamService.getImplementation();
		boolean isContentService = implementation instanceof ITeamContentService;

		if (!isContentService) {
			String message = NLS.bind(Messages.getServerString(NLS_REQUEST_NOT_SUPPORTED), request.getMethod(),
					new Object[] { SERVICE_TYPE_RPC, teamServiceName });
			logWarningWithClientDetails(message, request);
			return;
		}

		ITeamContentService teamContentService = (ITeamContentService) implementation;
		String uri = getServiceRelativePath(request);
		ICounterService eCounterService = getCounterService();
		String counterName = NLS.bind(COUNTER_NAME_TEMPLATE, teamServiceName, new Object[] { SERVICE_METHOD_PUT });

		createCounters(eCounterService, counterName);

		try {
			TeamContent teamContent = new TeamContent(uri);
			String contentType = request.getContentType();
			teamContent.setContentType(contentType);
			// getDateHeader returns -1 when the header is absent, so the stored timestamp is then
			// one millisecond before the epoch.
			long lastModifiedTime = request.getDateHeader(HEADER_LAST_MODIFIED);
			Timestamp lastModified = new Timestamp(lastModifiedTime);
			teamContent.setLastModified(lastModified);
			// getContentLength returns -1 when the length is unknown, and that value is stored as
			// the size unchanged.
			int size = request.getContentLength();
			teamContent.setSize(size);
			InputStream inputStream = request.getInputStream();
			if (eCounterService != null) {
				IRangeCounter counter = eCounterService.getCounter(COUNTER_GROUP, counterName,
						COUNTER_FACET_RCVD);
				// Received bytes are counted as the content service reads them, so the total
				// reflects how much of the body the service actually consumed.
				inputStream = new CountingInputStream(eCounterService, counter, inputStream);
			}
			teamContent.setInputStream(inputStream);

			TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
			teamServiceContext.setMethod(SERVICE_METHOD_PUT);

			teamContentService.put(teamContent);

		} catch (Throwable throwable) {
			if (isLoggingExceptions()) {
				String exceptionClassName = getClassName(throwable);
				Class serviceClass = teamService.getServiceClass();
				String message = NLS.bind(NLS_EXCEPTION_PROCESSING_REQUEST, exceptionClassName, new Object[] {
						request.getMethod(), serviceClass, SERVICE_METHOD_PUT });
				logWarningWithClientDetails(message, request, throwable);
			}
			int returnCode = ServerHttpUtil.toHttpStatusCode(throwable);
			sendFaultResponse(response, request.getMethod(), teamService.getServiceClass().getName(), throwable,
					ServerHttpUtil.getCharset(request).toCharset(), returnCode);
			request.getInputStream().close();
			return;

		} finally {
			if (eCounterService != null) {
				long now = now();
				long timeElapsed = now - timeStart;
				IRangeCounter counter = eCounterService.getCounter(COUNTER_GROUP, counterName,
						COUNTER_FACET_TIME);
				eCounterService.updateCounter(counter, timeElapsed / 1000.0);
			}
		}

		// If the content service wrote nothing itself, the request ends with an empty 200
		// response.
		if (!response.isCommitted()) {
			/*
			 * This line is here so that the status can be set in one place.
			 */
			response.setStatus(HttpServletResponse.SC_OK);
			response.getOutputStream().close();
		}
	}

	/**
	 * Passes the HTTP method, relative path, request and response straight to the REST service,
	 * which writes the whole response itself; only elapsed time is counted here.
	 */
	private void doRestService(ITeamRestService restService, ITeamServiceContext teamServiceContext) throws IOException {
		HttpServletRequest request = teamServiceContext.getHttpServletRequest();
		String uri = getServiceRelativePath(request);
		ICounterService eCounterService = getCounterService();
		String teamServiceName = teamServiceContext.getTeamService().getServiceClass().getName();
		String method = request.getMethod();
		// The counter uses the real HTTP method, so a POST overridden to DELETE is still counted
		// under a.b.IFoo.POST().
		String counterName = NLS.bind(COUNTER_NAME_TEMPLATE, teamServiceName, new Object[] { method });

		if (eCounterService != null) {
			createCounters(eCounterService, counterName);
		}

		long timeStart = now();
		try {
			/*
			 * Allow a header to override the method. This is helpful for those
			 * that do not have the ability to send any method other than a GET
			 * or a POST.
			 */
			String methodName = request.getMethod();
			String override = request.getHeader(HEADER_X_METHOD_OVERRIDE);

			// The override header is upper-cased, so delete arrives at the service as DELETE.
			if (override != null) {
				methodName = override.toUpperCase();
			}

			restService.service(methodName, uri, teamServiceContext.getHttpServletRequest(), teamServiceContext
					.getHttpServletResponse());

		} finally {
			if (eCounterService != null) {
				long now = now();
				long timeElapsed = now - timeStart;
				IRangeCounter counter = eCounterService.getCounter(COUNTER_GROUP, counterName,
						COUNTER_FACET_TIME);
				eCounterService.updateCounter(counter, timeElapsed / 1000.0);
			}
		}
	}

	/**
	 * Resolves the named method on the service, demarshals its arguments against the parameter
	 * types, re-checks the contributor for the context's user id, invokes the method and marshals
	 * the result as XML.
	 */
	private void executeMethod(ITeamService teamService, Request request, HttpServletResponse response,
			OutputStream responseOutputStream, Charset charset) throws Exception {
		Object implementation = teamService.getImplementation();
		if (implementation == null) {
			String message = NLS.bind(Messages.getServerString(NLS_SERVICE_DOES_NOT_HAVE_IMPLEMENTATION_CLASS),
					teamService.getServiceClass().getName(), new Object[] {});
			throw new ServiceNotAvailableException(message);
		}

		String requestMethodName = request.getMethod();
		Method method = teamService.getMethod(requestMethodName);

		// A method name the service lacks is thrown as ServiceNotAvailableException, which doPost
		// turns into a marshalled fault.
		if (method == null) {
			String message = NLS.bind(Messages.getServerString(NLS_SERVICE_DOES_NOT_HAVE_METHOD),
					teamService.getServiceClass().getName(), new Object[] { request.getMethod() });
			throw new ServiceNotAvailableException(message);
		}

		WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE
				.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
		Class[] parameterTypes = method.getParameterTypes();
		Object[] parameters = webServicesMarshaller.getRequestParameters(request, parameterTypes);
		TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
		String userId = teamServiceContext.getUserid();

		// With a non-empty user id the contributor is looked up again; a null result answers 403
		// with no body, and the method is not invoked.
		if ((userId != null) && (userId.length() != 0)) {
			UUID contributor = getContributor(teamServiceContext, userId);

			if (contributor == null) {
				ServerHttpUtil.sendError(response, HttpServletResponse.SC_FORBIDDEN);
				return;
			} else {
				teamServiceContext.setUserid(userId);
				teamServiceContext.setContributorUUID(contributor);
			}
		}

		// Reflection failures, including InvocationTargetException, propagate to doPost, which
		// unwraps them and marshals the fault.
		Object result = handleMethod(method, implementation, parameters);

		// If the service method committed the response itself, no result is marshalled over it;
		// the 0 passed below selects XML.
		if (!response.isCommitted()) {
			/*
			 * This line is here so that the status can be set in one place.
			 */
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(CONTENT_TYPE_TEXT_XML_UTF_8);
			Class<?> returnType = method.getReturnType();
			String interfaceName = request.getInterface();
			webServicesMarshaller.marshalServiceResponse(requestMethodName, interfaceName, returnType, result,
					0, responseOutputStream, charset);
		}
	}

	/**
	 * Example: context /ccm with path info /team/service redirects to /ccm/team/service/ followed
	 * by the status content service interface name and a closing slash.
	 */
	private void generateServiceList(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
			throws IOException {
		// Redirect to the server status content service
		String redirectURL = getRepoURL(httpServletRequest, false) + SERVICE_SEGMENT + FORWARD_SLASH
				+ ITeamServerStatusContentService.class.getName() + FORWARD_SLASH;
		httpServletResponse.sendRedirect(redirectURL);
	}

	/**
	 * Returns the simple class name for the classname of the object.
	 * 
	 * @param object
	 * @return
	 */
	private String getClassName(Object object) {
		Class clazz = object.getClass();
		String fullyQualifiedClassName = clazz.getName();
		int index = fullyQualifiedClassName.lastIndexOf('.') + 1;
		return fullyQualifiedClassName.substring(index);
	}

	private String getConfiguredHostName() {
		return getServletConfigurationService().getHostName();
	}

	/**
	 * A missing or empty content type falls back to application/octet-stream, which is also
	 * written back onto the content as its media type.
	 */
	private String getMediaType(TeamContent teamContent) {
		String contentType = teamContent.getContentType();

		if (contentType == null || contentType.length() == 0) {
			String mediaType = CONTENT_TYPE_APPLICATION_OCTET_STREAM;
			teamContent.setMediaType(mediaType);
			return mediaType;
		}
		return contentType;
	}

	/**
	 * Worker method to return the user's UUID.
	 * 
	 * @param teamServiceContext
	 * @param userId
	 * @return
	 * @throws TeamRepositoryException
	 */
	protected UUID getContributor(ITeamServiceContext teamServiceContext, String userId) throws TeamRepositoryException {
		return null;
	}

	/**
	 * Synchronized so the registry lookup happens at most once per servlet; if that lookup gives
	 * null, null is kept and counting stays off.
	 */
	private synchronized ICounterService getCounterService() {
		if (counterService != null) {
			return counterService;
		} else if (counterServiceObtained) {
			return counterService;
		}

		counterServiceObtained = true;
		counterService = (ICounterService) TeamServiceRegistry.INSTANCE.getService(ICounterService.class);
		return counterService;
	}

	/**
	 * Order of precedence: null request gives localhost, then the configured host name, then a
	 * cached value, then the request's server name, optionally replaced by its canonical DNS name
	 * and cached.
	 */
	private String getHostName(HttpServletRequest request) {
		String LOCALHOST = "localhost"; //$NON-NLS-1$

		if (request == null) {
			return LOCALHOST;
		}

		String value = getConfiguredHostName();
		if (value != null) {
			return value;
		}

		String hostName = request.getServerName();
		if (hostName == null) {
			return LOCALHOST;
		}

		Map<String, String> map = getHostNameMap();
		synchronized (map) {
			value = map.get(hostName);
		}

		if (value != null) {
			return value;
		}

		value = hostName;

		// The DNS lookup runs outside the lock, so two threads may resolve the same name at once;
		// both then store the same key, which is harmless.
		if (useCanonicalHostName()) {
			try {
				InetAddress inetAddress = InetAddress.getByName(hostName);
				value = inetAddress.getCanonicalHostName();
			} catch (UnknownHostException e) {
				// Cannot figure out the host... so don't set the value.
			}
		}
		synchronized (map) {
			// With 100 entries the map is emptied before the insert, leaving a single entry.
			if (map.size() >= MAX_HOST_NAMES) {
				map.clear();
			}
			map.put(hostName, value);
		}
		return value;
	}

	/**
	 * Lazy initialized in init().
	 * 
	 * @return
	 */
	private Map<String, String> getHostNameMap() {
		return hostNameMap;
	}

	/**
	 * Returns the IInternalContributorService.
	 * 
	 * @return
	 * @throws TeamServiceRegistryException
	 */
	protected final IInternalContributorService getInternalContributorService() throws TeamServiceRegistryException {
		return (IInternalContributorService) OsgiServicesManager.INSTANCE
				.getService(IInternalContributorService.class, null);
	}

	/**
	 * Rounded to whole seconds because HTTP date headers carry second precision, so conditional
	 * checks compare equal values.
	 */
	private long getLastModifiedTime(TeamContent teamContent) {
		Timestamp timestamp = teamContent.getLastModified();
		return ServerHttpUtil.roundToSeconds(timestamp.getTime());
	}

	/**
	 * Modelled REST methods take either no argument or one wrapper object built from the request
	 * by ParameterWrapperHandler.
	 */
	private Object[] getParameters(HttpServletRequest request, ModelledRestServiceMethodInfo info) {
		Class parameterClass = info.getParameterClass();

		if (parameterClass == null) {
			return EMPTY_OBJECT_ARRAY;
		}

		Object parameter = ParameterWrapperHandler.createParameterWrapperFromRequest(parameterClass, request);
		return new Object[] { parameter };
	}

	private String getRepoURL(HttpServletRequest httpServletRequest, boolean qualifiedWithHostname) {
		StringBuffer buffer = new StringBuffer(30);

		/*
		 * The serverpath is something like: /ccm/admin and the pathInfo is
		 * /team/admin.
		 */
		String servletPath = httpServletRequest.getServletPath();
		String pathInfo = httpServletRequest.getPathInfo();

		if (servletPath == null) {
			servletPath = EMPTY_STRING;
		}

		if (pathInfo == null) {
			pathInfo = EMPTY_STRING;
		}

		String servletURI = servletPath + pathInfo;

		/*
		 * http://host:port/ccm
		 */
		if (qualifiedWithHostname) {
			buffer.append(httpServletRequest.getScheme());
			buffer.append("://"); //$NON-NLS-1$
			String serverName = getHostName(httpServletRequest);
			buffer.append(serverName);
			int port = httpServletRequest.getServerPort();
			// getServerPort returns an int, so default ports are still written, for example :443.
			if (port != -1) {
				buffer.append(':');
				buffer.append(port);
			}
		}

		buffer.append(httpServletRequest.getContextPath());

		// Prefixes are matched against servlet path plus path info, but only the servlet path is
		// appended, so the matched prefix is added back explicitly, giving e.g. /ccm + "" + / +
		// team/.
		if (servletURI.indexOf("/" + PATH_TEAM) == 0) { //$NON-NLS-1$
			buffer.append(servletPath);
			buffer.append('/');
			buffer.append(PATH_TEAM);
		} else if (servletURI.indexOf("/" + PATH_SECURE) == 0) { //$NON-NLS-1$
			buffer.append(servletPath);
			buffer.append('/');
			buffer.append(PATH_SECURE);
		} else if (servletURI.indexOf("/" + PATH_PUBLIC) == 0) { //$NON-NLS-1$
			buffer.append(servletPath);
			buffer.append('/');
			buffer.append(PATH_PUBLIC);
			/*
			 * The oauth path terminates the repository context.
			 */
		} else if (servletURI.indexOf("/oauth/") == 0) { //$NON-NLS-1$
			buffer.append(servletPath);
			buffer.append('/');
			buffer.append("oauth"); //$NON-NLS-1$
		}

		String repoURL = buffer.toString();

		// Ensure a terminating slash (in all situations).
		if (repoURL.lastIndexOf(FORWARD_SLASH) != (repoURL.length() - 1)) {
			buffer.append(FORWARD_SLASH);
		}

		return buffer.toString();
	}

	/**
	 * Looked up from the registry on every call; each configuration check below goes through it.
	 */
	private IServletConfigurationService getServletConfigurationService() {
		return (IServletConfigurationService) TeamServiceRegistry.INSTANCE
				.getService(IServletConfigurationService.class);
	}

	private ITeamService getTeamService() {
		return getTeamServiceContext().getTeamService();
	}

	private ITeamServiceContext getTeamServiceContext() {
		return TeamServiceContext.getCurrent();
	}

	/**
	 * Return the remote user of the request. Can be overridden.
	 * 
	 * @param httpServletRequest
	 * @return
	 */
	protected String getUserId(HttpServletRequest httpServletRequest) {
		return httpServletRequest.getRemoteUser();
	}

	/**
	 * Extracts the user id from the request of the given context.
	 * 
	 * @param teamServiceContext
	 * @return null if the context is null.
	 */
	protected String getUserId(ITeamServiceContext teamServiceContext) {
		if (teamServiceContext == null) {
			return null;
		}

		HttpServletRequest request = teamServiceContext.getHttpServletRequest();
		return getUserId(request);
	}

	private void handleException(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			int statusCode, String message, Throwable exp) throws IOException {
		handleException(httpServletRequest, httpServletResponse, statusCode, message, exp, true);
	}

	/**
	 * Chooses one of three response formats: a marshalled XML fault when an exception exists and
	 * the http.useragent header names the remote team service client class; a JSON error when
	 * Accept asks for text/json; otherwise a plain status with the message.
	 */
	private void handleException(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			int statusCode, String message, Throwable exp, boolean shouldLog) throws IOException {
		if (shouldLog) {
			logWarningWithClientDetails(message, httpServletRequest, exp);
		}

		if (exp != null && "com.ibm.team.repository.transport.client.RemoteTeamService" //$NON-NLS-1$
				.equals(httpServletRequest.getHeader("http.useragent"))) { //$NON-NLS-1$
			// Method and interface names are null here because the failure happened before any
			// service method was identified.
			sendFaultResponse(httpServletResponse, null, null, exp, ServerHttpUtil.getCharset(httpServletRequest)
					.toCharset(), statusCode);
		} else if (detectShouldUseJson(httpServletRequest)) {
			ServerHttpUtil.serializeError(httpServletRequest, httpServletResponse,
					getRepoURL(httpServletRequest, true), statusCode, message);
		} else {
			ServerHttpUtil.sendError(httpServletResponse, statusCode, message);
		}
	}

	private Object handleMethod(Method method, Object implementation, Object[] parameters) throws Exception {
		return method.invoke(implementation, parameters);
	}

	/**
	 * HttpServlet.init(ServletConfig) calls this method; the synchronized check makes repeated
	 * calls return at once, and initialized is set only after the logger, host cache and registry
	 * are in place.
	 */
	public void init() {
		synchronized (this) {
			if (isInitialized()) {
				return;
			}

			TeamLogger.init();
			setHostNameMap(new HashMap<String, String>(17));
			TeamServiceRegistry.INSTANCE.start(new String[0]);
			setInitialized(true);
		}
	}

	/**
	 * Read from the configuration service on each call, so configuration changes apply without
	 * restarting the servlet.
	 */
	protected final boolean isAdminAccessAllowed() {
		return getServletConfigurationService().isAdminAccessAllowed();
	}

	protected final boolean isIdentityAssertionAllowed() {
		return getServletConfigurationService().isIdentityAssertionAllowed();
	}

	private boolean isInitialized() {
		return initialized;
	}

	private boolean isLoggingExceptions() {
		return getServletConfigurationService().isLoggingExceptions();
	}

	/**
	 * Used by dispatchRequest, where the failing method is not known, so the method name slot gets
	 * a fixed unknown-method text while the interface comes from the path.
	 */
	private void logWarningProcessingRequest(Exception exception, HttpServletRequest request) {
		if (!isLoggingExceptions()) {
			return;
		}

		String exceptionName = getClassName(exception);
		String methodName = request.getMethod();
		String interfaceClassName = getServiceName(request);
		String message = NLS.bind(NLS_EXCEPTION_PROCESSING_REQUEST, exceptionName, new Object[] { methodName,
				interfaceClassName, Messages.getServerString(NLS_UNKNOWN_METHOD_NAME) });
		logWarningWithClientDetails(message, request, exception);
	}

	private void logWarningWithClientDetails(String message, HttpServletRequest request) {
		logWarningWithClientDetails(message, request, null);
	}

	/**
	 * Logs stack traces (if available) once. The next time, it reports that a message that the
	 * previous exception has been logged.
	 * 
	 * @param message possibly multiline message.
	 * @param request HttpServletRequest so that the caller can be uniquely identified.
	 */
	private void logWarningWithClientDetails(String message, HttpServletRequest request, Throwable exp) {
		String user = getUserId(request);

		if (user == null) {
			user = Messages.getServerString(NLS_UNKNOWN_USER_ID);
		}

		String remoteHost = request.getRemoteHost();
		String remoteCallerDetails = NLS.bind(Messages.getServerString(NLS_REQUESTER_DETAILS), user,
				new Object[] { remoteHost });

		message = message.trim();
		// The capacity is only an estimate (one extra for the space); the builder still grows for
		// hash text appended later.
		StringBuilder fullMessage = new StringBuilder(message.length() + remoteCallerDetails.length() + 1);
		fullMessage.append(message);

		if (!message.endsWith(LINE_ENDING_PUNCTUATION)) {
			fullMessage.append(LINE_ENDING_PUNCTUATION);
		}

		fullMessage.append(' ');
		fullMessage.append(remoteCallerDetails);

		boolean shouldLogException = true;
		// Without an exception only the message is logged; with one whose hash is null, the full
		// stack trace is logged every time.
		if (exp == null) {
			shouldLogException = false;
		} else {
			String hash = HashUtil.getStacktraceHash(exp);

			if (hash != null) {
				fullMessage.append(' ');

				// The lookup and insert share one lock, so two threads hitting the same new trace
				// cannot both log it in full.
				synchronized (loggedExceptions) {
					PreviousLogEntry previousLog = loggedExceptions.get(hash);

					// A known hash gets a note with the date it was first logged and no stack
					// trace, keeping repeated failures to one line each.
					if (previousLog != null) {
						String previousDetail = NLS.bind(Messages.getServerString(NLS_PREVIOUSLY_SEEN_STACK_HASH),
								hash, new Object[] { previousLog.date });
						fullMessage.append(previousDetail);
						shouldLogException = false;
					} else {
						fullMessage.append(NLS.bind(Messages.getServerString(NLS_NEW_STACK_HASH), hash,
								new Object[] {}));
						PreviousLogEntry entry = new PreviousLogEntry();
						entry.date = new Date(System.currentTimeMillis());
						entry.hashValue = hash;
						loggedExceptions.put(hash, entry);
					}
				}
			}
		}

		if (shouldLogException) {
			LOGGER.warn(fullMessage.toString(), exp);
		} else {
			LOGGER.warn(fullMessage.toString());
		}
	}

	private long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Gets the raw servlet stream itself, for callers that hold no stream, and closes it even if
	 * marshalling fails.
	 */
	private void sendFaultResponse(HttpServletResponse response, String methodName, String interfaceName,
			Throwable exception, Charset charset, int returnCode) throws IOException {
		WebServicesMarshaller marshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE
				.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
		OutputStream outputStream = response.getOutputStream();
		try {
			sendFaultResponse(response, marshaller, methodName, interfaceName, exception, outputStream, charset,
					returnCode);
		} finally {
			outputStream.close();
		}

	}

	private void sendFaultResponse(HttpServletResponse response, WebServicesMarshaller marshaller, String methodName,
			String interfaceName, Throwable exception, OutputStream responseOutputStream, Charset charset,
			int returnCode) {
		// Status and XML content type are set before any bytes are marshalled, since headers
		// cannot change once the body starts; the 0 below selects XML.
		response.setStatus(returnCode);
		response.setContentType(CONTENT_TYPE_TEXT_XML_UTF_8);
		marshaller.marshalFaultServiceResponse(methodName, interfaceName, exception, 0,
				responseOutputStream, charset);
	}

	/**
	 * make sure the requested resource is not an unprotected servlet
	 * 
	 * @param request
	 * @return true if authentication is required, false otherwise
	 */
	private boolean requiresAuthentication(HttpServletRequest request) {

		String service = getServiceName(request);
		OsgiServicesManager instance = OsgiServicesManager.INSTANCE;
		try {
			Class<?> serviceInterface = instance.getClassForInterface(service);
			if (serviceInterface.getAnnotation(AllowAnonymousAccess.class) != null) {
				return false;
			}			
		} catch (TeamServiceRegistryException e) {			
		}
		
		String cleanPath = getCleanPath(request);
		boolean anonymousAllowed = getServletConfigurationService().isAnonymousAccessAllowed(cleanPath);
		if (anonymousAllowed)
			return false;

		return true;
	}

	/*
	 * Checks for OAuth credentials in the Authorization header or in the query string.
	 */
	private boolean hasOAuthAuthorization(HttpServletRequest request) {
		Enumeration<String> headers = request.getHeaders("Authorization"); //$NON-NLS-1$
		while (headers.hasMoreElements()) {
			String authorizationHeader = headers.nextElement();
			if (authorizationHeader.startsWith("OAuth ")) { //$NON-NLS-1$
				return true;
			}
		}
		//check for oauth query parameters to cover url
		String queryString = request.getQueryString();
		if((queryString != null) && (queryString.contains("oauth_signature=") || (queryString.contains("oauth_consumer_key=") && queryString.contains("oauth_nonce=")))) {
		    return true;
		}
		return false;
	}
	
	/**
	 * Steps run in a fixed order: context setup, OAuth hand-off, version check, authentication,
	 * the form-login shortcut and finally dispatch; each step that answers the request returns
	 * early.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {

		String contentEncoding = ServerHttpUtil.getContentEncoding(request);

		// The Content-Encoding is read first, and UTF-8 is set before any parameter or body read,
		// since the container applies the request encoding only to reads made after this call.
		request.setCharacterEncoding(UTF8_ENCODING);
		TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
		teamServiceContext.setContentEncoding(contentEncoding);
		teamServiceContext.setRepositoryURL(getRepoURL(request, true));

		try {
			String pathInfo = request.getPathInfo();
			if (pathInfo == null)
				pathInfo = ""; //$NON-NLS-1$

			// An unauthenticated authorize request is sent through container login; any other
			// OAuth request goes to the provider with the callback, and a missing provider gets
			// 503.
			if (PATTERN_OAUTH.matcher(pathInfo).find() || hasOAuthAuthorization(request)) {
				if (PATTERN_OAUTH_AUTHORIZE.matcher(pathInfo).find() && (request.getRemoteUser() == null)) {
					identityHelper.forceAuthenticate(request, response);
				} else {
					IInternalOAuthServiceProvider provider;
					try {
						provider = (IInternalOAuthServiceProvider) OsgiServicesManager.INSTANCE
								.getServiceByClass(IInternalOAuthServiceProvider.class);
					} catch (TeamServiceRegistryException e) {
						handleException(
								request,
								response,
								HttpServletResponse.SC_SERVICE_UNAVAILABLE,
								"The OAuth Service Provider is not currently available", e, isLoggingExceptions()); //$NON-NLS-1$
						return;
					}
					provider.handleOAuthRequest(request, response, handler);
				}
				return;
			}

			// The version check runs before authentication, so a mismatched client gets 400 even
			// without credentials.
			if (!compareClientServerVersions(request, response)) {
				return;
			}

			/*
			 * if the resource requires authentication, validate the user here. This code supports the secureURI
			 * handling while maintaining support for the servlet index based authentication.
			 */
			if (requiresAuthentication(request)) {
				// An unauthenticated caller must log in on a secure URL, when identity assertion
				// is off, or when the auth type is not Unsecure; otherwise an asserted user id
				// header is trusted, and without one the request goes on anonymously.
				if (request.getRemoteUser() == null) {
					/*
					 * A request to a secure URL, or without identity assertion over an unsecure authentication
					 * method, has to authenticate.
					 */
					boolean inSecureURL = pathInfo.startsWith("/" + PATH_SECURE); //$NON-NLS-1$
					boolean identityAssertionAllowed = isIdentityAssertionAllowed();
					String userId = request.getHeader("X-com-ibm-team-userid"); //$NON-NLS-1$
					UserIdentityHelper.AuthType authMethod = identityHelper.getAuthMethod(request);

					if (inSecureURL || !identityAssertionAllowed
							|| !UserIdentityHelper.AuthType.Type.Unsecure.equals(authMethod.getType())) {
						identityHelper.forceAuthenticate(request, response);
						return;
					}

					if (userId != null) {
						// Decoded as form encoding, so %20 and + both become a space.
						userId = URLDecoder.decode(userId, "UTF-8"); //$NON-NLS-1$
						try {
							IInternalContributorService contribService = getInternalContributorService();
							try {
								Set<String> inRoles = new HashSet<String>();
								UUID contrib = contribService.fetchContributorItemIdByUserId(userId);
								if (contrib != null) {
									// A user id known to the contributor service receives every
									// permission group; an unknown one gets an identity with no
									// roles, and a database failure leaves the request unwrapped
									// after the warning.
									for (String group : IPermissionService.ALL_GROUPS) {
										inRoles.add(group);
									}
								}
								UserIdentity identity = new UserIdentity(userId, inRoles);
								request = new DelegatedHttpRequest(request, identity);
							} catch (TeamRepositoryException e) {
								LOGGER.warn("Idenity assertion is turned on but the database cannot be contacted to look up requested user info", e); //$NON-NLS-1$
							}
						} catch (TeamServiceRegistryException exp) {
							handleException(
									request,
									response,
									HttpServletResponse.SC_SERVICE_UNAVAILABLE,
									"The request would not be processed because identity assertion was requested but the IInternalContributorService could not be loaded.", //$NON-NLS-1$
									exp, isLoggingExceptions());
							return;
						}
					}
				} else if (!isUserInAtLeastOneGroup(request)) {
					String message = MessageFormat.format(Messages.getClientString("AbstractTeamServerServlet.UserIsNotAMemberOfJ2EERoles"), //$NON-NLS-1$
									request.getRemoteUser());
					response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
					return;
				}
			}

			/*
			 * If we find "j_security_check" in the URL, normally (with "normal" servlets), the "actual work" is already
			 * completed.
			 */
			if (pathInfo.endsWith("/j_security_check")) { //$NON-NLS-1$
				UserIdentityHelper.AuthType authMethod = identityHelper.getAuthMethod(request);
				if (UserIdentityHelper.AuthType.Type.Form.equals(authMethod.getType())) {
					/*
					 * We should return an empty but successful page here.
					 */
					response.setStatus(HttpServletResponse.SC_OK);
					return;
				}
			}

			handleRequest(request, response);
		} finally {
			// Runs on every exit, early returns included, so nothing set for this request stays in
			// the context after it ends.
			teamServiceContext.clear();
		}
	}

	/**
	 * Checks the same group list that identity assertion grants, returning at the first role the
	 * container confirms.
	 */
	private boolean isUserInAtLeastOneGroup(HttpServletRequest request) {
		for (String group : IPermissionService.ALL_GROUPS) {
			if (request.isUserInRole(group)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Skips the check for non-service paths and for interfaces that cannot be loaded;
	 * dispatchRequest repeats the comparison with the resolved class.
	 */
	private boolean compareClientServerVersions(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String interfaceClassName = getServiceName(request);
		if ((interfaceClassName == null) || (interfaceClassName.length() == 0)) {
			return true;
		}

		/*
		 * Ensure that the client's version of the service is compatible with the version of the service that is currently
		 * being used by the server.
		 */

		OsgiServicesManager instance = OsgiServicesManager.INSTANCE;
		Class<?> serviceClass;
		try {
			serviceClass = instance.getClassForInterface(interfaceClassName);
		} catch (TeamServiceRegistryException e) {
			/*
			 * Without the service class the versions cannot be compared.
			 */
			return true;
		}

		String serviceClassVersionOnClient = request.getHeader("X-com-ibm-team-service-version"); //$NON-NLS-1$
		String serviceUri = serviceClass.getName();
		String serviceClassVersionOnServer = ComponentRegistry.INSTANCE.getServiceVersion(serviceUri);

		return doCompareClientServerVersions(request, response, interfaceClassName, serviceClassVersionOnClient,
				serviceClassVersionOnServer);
	}

	/**
	 * Plain string equality with no ordering: client 3 against server 4 answers 400 with a message
	 * naming both service versions plus the server's product version and build id, while a missing
	 * or empty client header is accepted.
	 */
	private boolean doCompareClientServerVersions(HttpServletRequest request, HttpServletResponse response,
			String interfaceClassName, String serviceClassVersionOnClient, String serviceClassVersionOnServer)
			throws IOException {
		if ((serviceClassVersionOnClient != null) && !serviceClassVersionOnClient.equals(EMPTY_STRING)
				&& !serviceClassVersionOnClient.equals(serviceClassVersionOnServer)) {

			String buildId = RepoServiceBundleActivator.getBuildId();
			String serverVersion = RepoServiceBundleActivator.getProductVersion();
			String message = NLS.bind(Messages.getServerString(NLS_VERSION_MISMATCH), interfaceClassName,
					new Object[] {
							serviceClassVersionOnServer,
							serviceClassVersionOnClient,
							serverVersion,
							buildId }
			);

			VersionMismatchException exp = new VersionMismatchException(message);
			exp.fillInStackTrace();
			handleException(request, response, HttpServletResponse.SC_BAD_REQUEST, message, exp, isLoggingExceptions());
			return false;
		}
		return true;
	}

	/**
	 * Shared entry point for service() after its checks and for the OAuth callback.
	 */
	private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		dispatchRequest(request, response);

	}

	private void dispatchRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		/*
		 * There are two different cases:
		 * 
		 * (1) The interface class name is null. This case handles all other requests that do not conform to
		 * /service/[uriAlias]/... naming. We will check to see if an admin page should be returned.
		 * 
		 * (2) The interface class name is not null. The implemented interface of the service wins. The Uri (which is
		 * actually broken down into the test /service/, the interfaceClassName, and the relativePath) are split.
		 */

		String interfaceClassName = getServiceName(request);
		// Null means no service matched; a null path info is treated as the root, which redirects
		// while anything else gets 404.
		if (interfaceClassName == null) {
			String requestedURL = request.getPathInfo();
			if (requestedURL == null) {
				requestedURL = "/"; //$NON-NLS-1$
			}

			if ("/".equals(requestedURL)) { //$NON-NLS-1$
				String homePage = getRepoURL(request, false);
				boolean userIsAdmin = request.isUserInRole("JazzAdmins"); //$NON-NLS-1$

				// Admins go to the admin page and others to the web page, except when the clean
				// path is exactly web, for example servlet path /web with no path info, which
				// redirects to admin instead.
				if (userIsAdmin) {
					/*
					 * Forward to the admin page.
					 */
					homePage += URI_ADMIN;
				} else {
					/*
					 * Forward to the "web" page. Only exception is when the request path is web.
					 */
					String requestPath = getCleanPath(request);
					if (URI_WEB.equals(requestPath)) {
						homePage += URI_ADMIN;
					} else {
						homePage += URI_WEB;
					}
				}

				response.sendRedirect(homePage);
			} else {
				ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND);
			}
			return;
		}

		// An empty name comes from a bare service segment and is answered with a redirect to the
		// service list.
		if (interfaceClassName.length() == 0) {
			generateServiceList(request, response);
			return;
		}

		/*
		 * IItemRenderService is the default in so far as a uri of ... /service/{default}/... actually means
		 * IItemRenderService.
		 */
		if (interfaceClassName.equals(DEFAULT_SERVICE_SEGMENT_NAME)) {
			interfaceClassName = IItemRenderService.class.getName();
		}

		if (interfaceClassName != null) {
			// A service not marked remoteable answers 503 with no exception, so handleException
			// never picks the marshalled fault format here.
			if (!TeamServiceRegistry.INSTANCE.isServiceRemoteable(interfaceClassName)) {
				String message = NLS.bind(Messages.getServerString(NLS_REMOTE_EXECUTION_NOT_ALLOWED),
						interfaceClassName, new Object[] {});
				handleException(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message, null,
						isLoggingExceptions());
				return;
			}
		}

		Class<?> serviceClass;
		Object implementation = null;

		try {
			// A missing interface class answers 404, while a missing implementation answers 503.
			serviceClass = OsgiServicesManager.INSTANCE.getClassForInterface(interfaceClassName);
		} catch (TeamServiceRegistryException e) {
			String message = NLS.bind(Messages.getServerString(NLS_SERVICE_NOT_FOUND), interfaceClassName, new Object[] {});
			handleException(request, response, HttpServletResponse.SC_NOT_FOUND, message, e, isLoggingExceptions());
			return;
		}

		try {
			implementation = OsgiServicesManager.INSTANCE.getServiceForRemoteAccess(interfaceClassName);
		} catch (TeamServiceRegistryException e) {
			String message = NLS.bind(Messages.getServerString(NLS_SERVICE_NOT_AVAILABLE), interfaceClassName,
					new Object[] {});
			handleException(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message, e,
					isLoggingExceptions());
			return;
		}

		/*
		 * Ensure that the client's version of the service is compatible with the version of the service that is currently
		 * being used by the server.
		 */
		String serviceUri = serviceClass.getName();
		String serviceClassVersionOnServer = ComponentRegistry.INSTANCE.getServiceVersion(serviceUri);
		String serviceClassVersionOnClient = request.getHeader("X-com-ibm-team-service-version"); //$NON-NLS-1$
		// Repeats the version comparison using the resolved class name, which covers paths where
		// the early check could not load the interface.
		boolean clientServerVersionsCompatible = doCompareClientServerVersions(request, response, interfaceClassName,
				serviceClassVersionOnClient, serviceClassVersionOnServer);
		if (!clientServerVersionsCompatible) {
			return;
		}

		// The context must be filled before super.service, because doGet, doPost and doPut find
		// their service only through the context.
		ITeamService teamService = createTeamService(serviceClass, implementation, serviceClassVersionOnServer);

		TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
		teamServiceContext.setHttpServlet(this);
		teamServiceContext.setHttpServletRequest(request);
		teamServiceContext.setHttpServletResponse(response);
		teamServiceContext.setTeamService(teamService);

		UUID contributor;
		String userId = getUserId(teamServiceContext);

		try {

			// userId may be null for anonymous requests; whatever getContributor returns, null is
			// refused with 403 and a lookup failure becomes 500.
			contributor = getContributor(teamServiceContext, userId);
			if (contributor == null) {
				ServerHttpUtil.sendError(response, HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		} catch (TeamRepositoryException exception) {
			String message = exception.getMessage();
			handleException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, exception);
			return;

		}

		teamServiceContext.setUserid(userId);
		teamServiceContext.setContributorUUID(contributor);
		implementation = teamService.getImplementation();

		// Delegate to super.service(..) so that the doGet, doPost,
		// ... methods will be invoked.
		try {
			// REST is tested first, so an implementation of both interfaces is served as plain
			// REST; anything else goes through HttpServlet.service, which calls doGet, doPost or
			// doPut by HTTP method.
			if (implementation instanceof ITeamRestService) {
				ITeamRestService teamRestService = (ITeamRestService) implementation;
				doRestService(teamRestService, teamServiceContext);

			} else if (implementation instanceof ITeamModelledRestService) {
				ITeamModelledRestService teamModelledRestService = (ITeamModelledRestService) implementation;
				doModelledRestService(teamModelledRestService, teamServiceContext);
			} else {
				super.service(request, response);
			}

		} catch (ServletException exception) {
			logWarningProcessingRequest(exception, request);
		} catch (IOException exception) {
			logWarningProcessingRequest(exception, request);
		} catch (RuntimeException exception) {
			logWarningProcessingRequest(exception, request);
		} finally {
			// Cleared here as well as in service(); an uncommitted response from any non-REST
			// handler becomes 500, which is how unsupported GET and PUT calls end, while REST
			// services own their response.
			teamServiceContext.clear();

			if (!(implementation instanceof ITeamRestService)) {
				if (!response.isCommitted()) {
					ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
		}
	}

	private void setHostNameMap(Map<String, String> hostNameMap) {
		this.hostNameMap = hostNameMap;
	}

	private void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * Read from the configuration service on each call, like the gzip switch below.
	 */
	private boolean useCanonicalHostName() {
		return getServletConfigurationService().useCanonicalHostName();
	}

	private boolean useGzipConfiguration() {
		return getServletConfigurationService().useGzipConfiguration();
	}

	/**
	 * Value stored per hash in loggedExceptions; the date is shown in repeat log lines to point
	 * back to where the full stack trace was logged.
	 */
	class PreviousLogEntry {
		String hashValue;
		Date date;

	}

}
