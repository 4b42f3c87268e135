// Stand-in for the platform: the base of the services, with their configuration.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.InternalRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class AbstractService {

	private static final String INTERNAL = ".internal"; //$NON-NLS-1$

	private static final Properties CONFIGURATION = loadProperties("teamserver.properties"); //$NON-NLS-1$

	/**
	 * @return the system property of that name, else the value in teamserver.properties, else null
	 */
	protected String getStringConfigProperty(String name) {
		return System.getProperty(name, CONFIGURATION.getProperty(name));
	}

	protected boolean getBooleanConfigProperty(String name) {
		return Boolean.parseBoolean(getStringConfigProperty(name));
	}

	/**
	 * @return the implementation's package without a trailing .internal
	 */
	protected String getComponentId() {
		String name = getClass().getPackageName();
		return name.endsWith(INTERNAL) ? name.substring(0, name.length() - INTERNAL.length()) : name;
	}

	/**
	 * @return the properties of that class path resource; none when it is missing
	 */
	protected static Properties loadProperties(String resourceName) {
		Properties properties = new Properties();
		try (InputStream in = AbstractService.class.getClassLoader().getResourceAsStream(resourceName)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new InternalRepositoryException(e.getMessage(), e);
		}
		return properties;
	}
}
