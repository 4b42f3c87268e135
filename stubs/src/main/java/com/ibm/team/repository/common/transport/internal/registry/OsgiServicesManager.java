// Stand-in for the platform: looks services up in the service registry.
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;

/**
 * In this stub, services come from the TeamServiceRegistry declarations read from the class path,
 * not from an OSGi service registry.
 */
public class OsgiServicesManager {

	public static final OsgiServicesManager INSTANCE = new OsgiServicesManager();

	public Object getServiceByClass(Class serviceInterface) throws TeamServiceRegistryException {
		return TeamServiceRegistry.INSTANCE.getService(serviceInterface.getName());
	}

	/**
	 * @param implementationClassName the implementation asked for, or null for any
	 */
	public Object getService(Class serviceInterface, String implementationClassName) throws TeamServiceRegistryException {
		Object service = getServiceByClass(serviceInterface);
		if (implementationClassName != null && !implementationClassName.equals(service.getClass().getName())) {
			throw new TeamServiceRegistryException(NLS.bind("{0} is not implemented by {1}", serviceInterface.getName(), //$NON-NLS-1$
					new Object[] { implementationClassName }), null);
		}
		return service;
	}

	public Class getClassForInterface(String interfaceName) throws TeamServiceRegistryException {
		if (interfaceName == null || interfaceName.length() == 0) {
			throw new TeamServiceRegistryException("No service interface named", null); //$NON-NLS-1$
		}
		try {
			return Class.forName(interfaceName, false, TeamServiceRegistry.INSTANCE.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new TeamServiceRegistryException(e.getMessage(), e);
		}
	}

	public Object getServiceForRemoteAccess(String interfaceName) throws TeamServiceRegistryException {
		return TeamServiceRegistry.INSTANCE.getService(interfaceName);
	}
}
