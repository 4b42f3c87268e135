// Stand-in for the platform: hands out the marshallers.
package com.ibm.team.repository.common.internal.marshal;

import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;

public class MarshalFactory {

	public static final MarshalFactory eINSTANCE = new MarshalFactory();

	private final WebServicesMarshaller webServicesMarshaller = new WebServicesMarshaller();

	/**
	 * @return the marshaller of that type; WEB_SERVICES_LITERAL is the only one
	 */
	public Object getMarshaller(MarshallerType type) {
		return webServicesMarshaller;
	}
}
