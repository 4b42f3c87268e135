// Stand-in for the platform: the contributor item ids the servlet knows by name.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

public interface Contributor {

	public static final UUID ADMIN_UUID = UUID.valueOf("00000000-0000-0000-0000-000000000001"); //$NON-NLS-1$

	public static final UUID GUEST_UUID = UUID.valueOf("00000000-0000-0000-0000-000000000002"); //$NON-NLS-1$
}
