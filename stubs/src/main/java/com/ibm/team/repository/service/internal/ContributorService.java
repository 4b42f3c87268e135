// Stand-in for the platform: the contributors, read from contributors.properties ("userId = active | archived").
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.AbstractService;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ContributorService extends AbstractService implements IInternalContributorService {

	private static final String ADMIN = "ADMIN"; //$NON-NLS-1$

	private final Properties contributors = loadProperties("contributors.properties"); //$NON-NLS-1$

	public UUID fetchContributorItemIdByUserId(String userId) {
		if (contributors.getProperty(userId) == null) {
			return null;
		} else if (ADMIN.equals(userId)) {
			return Contributor.ADMIN_UUID;
		}
		return UUID.valueOf(java.util.UUID.nameUUIDFromBytes(userId.getBytes(StandardCharsets.UTF_8)).toString());
	}

	public boolean fetchIsArchived(String userId) {
		return "archived".equals(contributors.getProperty(userId, "").trim()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
