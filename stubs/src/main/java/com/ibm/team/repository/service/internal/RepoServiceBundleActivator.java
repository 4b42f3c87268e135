// Stand-in for the platform: the repository bundle's build id and product version.
package com.ibm.team.repository.service.internal;

public class RepoServiceBundleActivator {

	public static String getBuildId() {
		return "STANDIN-1"; //$NON-NLS-1$
	}

	public static String getProductVersion() {
		return "1.0.0"; //$NON-NLS-1$
	}
}
