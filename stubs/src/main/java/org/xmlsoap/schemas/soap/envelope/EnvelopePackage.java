// Stand-in for the platform: the SOAP 1.1 envelope model, its namespace and elements.
package org.xmlsoap.schemas.soap.envelope;

import java.util.Arrays;
import java.util.Iterator;

public class EnvelopePackage {

	public static final String eNS_URI = "http://schemas.xmlsoap.org/soap/envelope/"; //$NON-NLS-1$

	public static final String ENVELOPE = "Envelope"; //$NON-NLS-1$

	public static final String HEADER = "Header"; //$NON-NLS-1$

	public static final String BODY = "Body"; //$NON-NLS-1$

	public static final String FAULT = "Fault"; //$NON-NLS-1$

	public static final EnvelopePackage eINSTANCE = new EnvelopePackage();

	/**
	 * @return the names of the model's elements
	 */
	public Iterator<String> eAllContents() {
		return Arrays.asList(ENVELOPE, HEADER, BODY, FAULT).iterator();
	}
}
