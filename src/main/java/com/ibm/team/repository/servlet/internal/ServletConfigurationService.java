/*
 * Answers servlet configuration queries by reading named configuration properties through the base
 * service's string and boolean accessors, one property per query.
 */
package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.service.AbstractService;

import org.apache.commons.logging.LogFactory;

public class ServletConfigurationService extends AbstractService implements IServletConfigurationService {

    private static final String REPO_URL_HOSTNAME = "server.repourl.hostname"; //$NON-NLS-1$
	private static final String REPO_URL_USE_CANONICAL_HOSTNAME = "server.repourl.use-canonical-hostname"; //$NON-NLS-1$
    private static final String WS_ALLOW_ADMIN_ACCESS = "ws.allow.admin.access"; //$NON-NLS-1$
    private static final String WS_ALLOW_IDENTITY_ASSERTION = "ws.allow.identity.assertion"; //$NON-NLS-1$
    private static final String WS_EXCEPTION_LOGGED = "ws.exception.logged"; //$NON-NLS-1$
    private static final String WS_USE_GZIP = "ws.use.gzip"; //$NON-NLS-1$
    private static final String ALLOWED_URL_PREFIXES = "servlet.allowedAnonymousURLPrefixes";//$NON-NLS-1$
    
	public String getHostName()
	{
		return getStringConfigProperty(REPO_URL_HOSTNAME);
	}

	public boolean isAdminAccessAllowed() {
	    return getBooleanConfigProperty(WS_ALLOW_ADMIN_ACCESS);
	}
	
    public boolean isIdentityAssertionAllowed() {
        return getBooleanConfigProperty(WS_ALLOW_IDENTITY_ASSERTION);
    }
    
    public boolean isLoggingExceptions() {
        // Exception logging is on if the property is set, or failing that if debug is enabled on
        // the logger named by the component id plus ".ws.exception.logged".
        boolean logging = getBooleanConfigProperty(WS_EXCEPTION_LOGGED);
        if (!logging) {
            logging = LogFactory.getLog(getComponentId() + '.' + WS_EXCEPTION_LOGGED).isDebugEnabled();
        }
        return logging;
    }
    
    public boolean useCanonicalHostName() {
        return getBooleanConfigProperty(REPO_URL_USE_CANONICAL_HOSTNAME);
    }
    
    public boolean useGzipConfiguration() {
        return getBooleanConfigProperty(WS_USE_GZIP);
    }
    
    /**
     * The property holds URL path prefixes separated by '|', for example "/a | /b". Each prefix is
     * trimmed and empty entries are skipped, so "/b/c" matches while "/c" does not. An unset
     * property denies access.
     */
    public boolean isAnonymousAccessAllowed(String urlPath) {
        String urlPrefixes = getStringConfigProperty(ALLOWED_URL_PREFIXES);
        if(urlPrefixes != null) {
            // split takes a regular expression, so the pipe is escaped to be read as a literal
            // separator.
            String[] prefixes = urlPrefixes.split("\\|");//$NON-NLS-1$
            for(String prefix : prefixes) {
                prefix = prefix.trim();
                if(prefix.length() > 0 && urlPath.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
}
