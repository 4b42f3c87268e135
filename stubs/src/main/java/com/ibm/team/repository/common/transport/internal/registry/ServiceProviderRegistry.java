// Stand-in for the platform: finds the service that a uri alias names.
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

public class ServiceProviderRegistry {

	public static final ServiceProviderRegistry INSTANCE = new ServiceProviderRegistry();

	/**
	 * @return the interface declared with this alias, or null
	 */
	public String getServiceNameForAlias(String alias) {
		for (String name : TeamServiceRegistry.INSTANCE.getServiceNames()) {
			if (alias.equals(TeamServiceRegistry.INSTANCE.getAlias(name))) {
				return name;
			}
		}
		return null;
	}
}
