// Stand-in for the platform: the declared versions of the services.
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

public class ComponentRegistry {

	public static final ComponentRegistry INSTANCE = new ComponentRegistry();

	/**
	 * @return the declared version of the interface, or of the interface that the alias names; "" when none
	 */
	public String getServiceVersion(String interfaceNameOrAlias) {
		String version = TeamServiceRegistry.INSTANCE.getVersion(interfaceNameOrAlias);
		if (version == null) {
			String interfaceName = ServiceProviderRegistry.INSTANCE.getServiceNameForAlias(interfaceNameOrAlias);
			version = interfaceName == null ? null : TeamServiceRegistry.INSTANCE.getVersion(interfaceName);
		}
		return version == null ? "" : version; //$NON-NLS-1$
	}
}
