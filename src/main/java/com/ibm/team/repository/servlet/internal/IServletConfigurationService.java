package com.ibm.team.repository.servlet.internal;

/**
 * Represents the configuration overrides for this particular web container.
 */
public interface IServletConfigurationService {

	/**
	 * @return the configured host name to use when creating the repository
	 *         URL, or null if not set.
	 */
	public String getHostName();

    /**
     * @return true if the environment should allow admin access.
     */
    public boolean isAdminAccessAllowed();

    /**
     * @return true if the environment should allow an intermediary to send the
     *         the userid of the user they are acting on behalf of.
     */
    public boolean isIdentityAssertionAllowed();

    /**
     * @return true if we should log any exceptions that are thrown during
     *         request processing.
     */
    public boolean isLoggingExceptions();
    
    /**
     * @return whether the canonical hostname should be used
     */
    public boolean useCanonicalHostName();
    
    /**
     * Determines whether gzip compression is used in the servlet config
     * @return whether the config specifies gzip compression should be used
     */
    public boolean useGzipConfiguration();
    
    /**
     * Determines whether the given url path allows anonymous access. If this method returns
     * false you still might be able to access anonymously through other means.
     * @param urlPath the path portion of a URL (which has already been parsed out)
     * @return whether anonymous access is allowed
     */
    public boolean isAnonymousAccessAllowed(String urlPath);
}
