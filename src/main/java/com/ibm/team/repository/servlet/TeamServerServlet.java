package com.ibm.team.repository.servlet;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.servlet.internal.Messages;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a team server servlet.  
 * <p>
 * The servlet will go to the contributor service to obtain an 
 * item id for the user after that the user is authenticated. 
 * To alter these settings it is possible to extend the class and 
 * override the method getContributor().
 */
public class TeamServerServlet extends AbstractTeamServerServlet {
    
    private static final String ALLOWING_ADMIN_ACCESS = "TeamServerServlet.AllowingAdminAccess"; //$NON-NLS-1$
    private static final String ALLOWING_IDENTITY_ASSERTION = "TeamServerServlet.AllowingIdentityAssertion"; //$NON-NLS-1$
    private static final String AUTHENTICATION_WITH_ARCHIVED_USER = "TeamServerServlet.AuthenticationWithArchivedUser"; //$NON-NLS-1$
	
    private static final long serialVersionUID = 1L;
    private static final Log LOGGER = LogFactory.getLog(TeamServerServlet.class);
    private final List<String> loggedUserIds = new ArrayList<String>();
    
    /**
     * Returns true the first time a given user id is seen, so that an
     * authentication warning is logged only once per user.
     */
    private boolean shouldLogAuthWarningForUserId(final String userId) {
        final boolean unseen;
        // Check and add happen under one lock because one servlet instance serves concurrent
        // requests, so two threads meeting the same new id still log only once. Ids are never
        // removed, so each id warns at most once per servlet instance.
        synchronized(loggedUserIds) {
            unseen = !loggedUserIds.contains(userId);
            if (unseen) {
                loggedUserIds.add(userId);
            }
        }
        return unseen;
    }

    protected UUID getContributor(ITeamServiceContext teamServiceContext, String userId) throws TeamRepositoryException {
        // A null or empty userId does not throw; it maps to GUEST_UUID below.
        if (null == teamServiceContext) throw new IllegalArgumentException(
                "teamServiceContext must not be null"); //$NON-NLS-1$
		
        UUID contribUUID = null;
        if ((userId != null) && userId.length() != 0) {
            //Get user information from team server using ws impl method	
            try
            {
                IInternalContributorService contribService = getInternalContributorService();
				
                contribUUID = contribService.fetchContributorItemIdByUserId(userId);
                // Recorded before any failover so that the archived lookup below runs only for
                // users the contributor service actually found.
                boolean userExists = contribUUID != null;
				
                // Allow admin failover if the user account is missing or if the user does not yet exist in the database
                if (contribUUID == null && teamServiceContext.isUserInRole("JazzAdmins")) { //$NON-NLS-1$
                    // Only a missing user in the JazzAdmins role fails over; a missing user
                    // outside that role falls through and ends up returned as null.
                    contribUUID = Contributor.ADMIN_UUID;
                    String warningMsg = NLS.bind(Messages.getServerString("TeamServerServlet.UserMissingFailoverToAdmin"), userId, new Object[] { "ADMIN" }); //$NON-NLS-1$ //$NON-NLS-2$
                    if (shouldLogAuthWarningForUserId(userId)) {
                        LOGGER.warn(warningMsg);
                    }
                    
                    // No need to check for archived since we assume that admin is not
                    // archived
                    return contribUUID;
                }
                
                //Determine if this is an archived user attempting to get in
                final boolean isArchived = userExists && contribService.fetchIsArchived(userId);
                if (isArchived) {
                    //User is archived. Don't let them on
                    String warningMsg = NLS.bind(Messages.getServerString(AUTHENTICATION_WITH_ARCHIVED_USER), userId);
                    // Unlike the failover warnings, this one is logged on every attempt, not once
                    // per id.
                    LOGGER.warn(warningMsg);
                    return null;
                }
            } catch (TeamServiceRegistryException exp) {
                // Allow admin failover if the database is not available
                if (teamServiceContext.isUserInRole("JazzAdmins")) { //$NON-NLS-1$
                    contribUUID = Contributor.ADMIN_UUID;
                    String warningMsg = NLS.bind(Messages.getServerString("TeamServerServlet.DbDownFailoverToAdmin"), userId, new Object[] { "ADMIN" }); //$NON-NLS-1$ //$NON-NLS-2$
                    if (shouldLogAuthWarningForUserId(userId)) {
                        LOGGER.warn(warningMsg);
                    }
                    return contribUUID;
                }
                String msg = NLS.bind(Messages.getServerString("TeamServerServlet.AuthenticatedButNotFound"), userId); //$NON-NLS-1$
                // Any user outside JazzAdmins gets null when the registry lookup fails, and the
                // exception is logged on every attempt.
                LOGGER.warn(msg, exp);
                contribUUID = null;
            }
        } else { 
            contribUUID = Contributor.GUEST_UUID;
        }
		
        // Applies when the contributor service itself maps the user id to ADMIN_UUID.
        if (Contributor.ADMIN_UUID.equals(contribUUID) && !isAdminAccessAllowed()) {
            // if admin access is not allowed but we found the admin user id we need to return null
            return null;
        }
		
	    return contribUUID;
    }
    
    /*
     * Look at the base class getUserId() and then try to use the trust assertion from a trusted source (an intermediary)
     * so it can return the user on behalf of the client.
     */
    protected String getUserId(HttpServletRequest req)
    {
        // A container-authenticated user always takes precedence, and the assertion header is read
        // only when the base class finds none.
        String userId = super.getUserId(req);
        if (userId != null)
        {
            return userId;
        }
        if (isIdentityAssertionAllowed())
        {            
	        // The header value is URL-decoded as UTF-8, so "first%20last" becomes "first last".
	        // Without the header the result is null. UTF-8 is a charset every Java platform must
	        // support, so the catch is not expected to run; if it did, null is returned.
	        userId = req.getHeader("X-com-ibm-team-userid"); //$NON-NLS-1$
	        if (userId != null)
	        try
	        {
	            return URLDecoder.decode(userId, "UTF-8"); //$NON-NLS-1$
	        }
	        catch (UnsupportedEncodingException e)
	        {
	            // Ignore exception on encoding
	        }
        }
        return null;
    }
    
    @Override
    public void init() {
       super.init();
       // Runs once per servlet initialization, after super.init(), so the settings appear in the
       // startup log.
       logSecuritySettings();
    }
    
    /**
     * Log important security settings (such as admin access) at startup so
     * that they are visible in the log.
     */
    private void logSecuritySettings() {
        if (isAdminAccessAllowed()) {
            LOGGER.warn(Messages.getServerString(ALLOWING_ADMIN_ACCESS));
        }

        if (isIdentityAssertionAllowed()) {
            LOGGER.warn(Messages.getServerString(ALLOWING_IDENTITY_ASSERTION));
        }
    }

}
