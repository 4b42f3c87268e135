// Stand-in for the licence server: it always refuses.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.util.NLS;

public class LicenseService implements ILicenseService {

	public void assertLicense(String licenseId) throws LicenseNotGrantedException {
		throw new LicenseNotGrantedException(NLS.bind("The licence {0} is not granted", licenseId)); //$NON-NLS-1$
	}
}
