// Stand-in for the platform: the licence server's interface.
package com.ibm.team.repository.common;

public interface ILicenseService {

	/**
	 * @throws LicenseNotGrantedException when the server holds no such licence
	 */
	public void assertLicense(String licenseId) throws LicenseNotGrantedException;
}
