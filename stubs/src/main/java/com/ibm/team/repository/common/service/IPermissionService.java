// Stand-in for the platform: the server's J2EE groups.
package com.ibm.team.repository.common.service;

public interface IPermissionService {

	public static final String[] ALL_GROUPS = { "JazzAdmins", "JazzDWAdmins", "JazzGuests", "JazzUsers", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"JazzProjectAdmins" }; //$NON-NLS-1$
}
