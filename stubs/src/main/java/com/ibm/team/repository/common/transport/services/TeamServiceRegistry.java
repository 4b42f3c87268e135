// Stand-in for the platform: the service registry, read from every META-INF/teamservices.properties on the class path.
package com.ibm.team.repository.common.transport.services;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the declarations: lines "interface = implementation", "interface.version = version" and
 * "interface.alias = uri alias".
 */
public class TeamServiceRegistry {

	public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

	private static final String DECLARATIONS = "META-INF/teamservices.properties"; //$NON-NLS-1$

	private static final String VERSION = ".version"; //$NON-NLS-1$

	private static final String ALIAS = ".alias"; //$NON-NLS-1$

	private final Properties declarations = new Properties();

	private final Map<String, Object> services = new HashMap<String, Object>();

	/**
	 * Reads the declarations; the arguments are the platform launcher's.
	 */
	public synchronized void start(String[] args) {
		try {
			Enumeration<URL> resources = getClassLoader().getResources(DECLARATIONS);
			while (resources.hasMoreElements()) {
				try (InputStream in = resources.nextElement().openStream()) {
					declarations.load(in);
				}
			}
		} catch (IOException e) {
			throw new InternalRepositoryException(e.getMessage(), e);
		}
	}

	public synchronized void stop() {
		declarations.clear();
		services.clear();
	}

	/**
	 * @return the service's one instance, or null
	 */
	public Object getService(Class serviceInterface) {
		try {
			return getService(serviceInterface.getName());
		} catch (TeamServiceRegistryException e) {
			return null;
		}
	}

	/**
	 * @return the one instance of the implementation declared for the interface, created on first use
	 */
	public synchronized Object getService(String interfaceName) throws TeamServiceRegistryException {
		Object service = services.get(interfaceName);
		if (service == null) {
			String implementation = getDeclaration(interfaceName);
			if (implementation == null) {
				throw new TeamServiceRegistryException(NLS.bind("No implementation declared for {0}", interfaceName), null); //$NON-NLS-1$
			}
			try {
				service = getClassLoader().loadClass(implementation).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new TeamServiceRegistryException(e.getMessage(), e);
			}
			services.put(interfaceName, service);
		}
		return service;
	}

	/**
	 * @return false for the server-only services, those in an .internal. package
	 */
	public boolean isServiceRemoteable(String interfaceName) {
		return !interfaceName.contains(".internal."); //$NON-NLS-1$
	}

	/**
	 * @return the declared version of the interface, or null
	 */
	public String getVersion(String interfaceName) {
		return getDeclaration(interfaceName + VERSION);
	}

	/**
	 * @return the declared uri alias of the interface, or null
	 */
	public String getAlias(String interfaceName) {
		return getDeclaration(interfaceName + ALIAS);
	}

	/**
	 * @return the declared service interfaces, sorted
	 */
	public synchronized Set<String> getServiceNames() {
		Set<String> names = new TreeSet<String>();
		for (String key : declarations.stringPropertyNames()) {
			if (!key.endsWith(VERSION) && !key.endsWith(ALIAS)) {
				names.add(key);
			}
		}
		return names;
	}

	public ClassLoader getClassLoader() {
		return TeamServiceRegistry.class.getClassLoader();
	}

	private synchronized String getDeclaration(String key) {
		String value = declarations.getProperty(key);
		return value == null ? null : value.trim();
	}
}
