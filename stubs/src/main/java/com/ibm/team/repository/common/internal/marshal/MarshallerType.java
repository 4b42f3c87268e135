// Stand-in for the platform: the kinds of marshaller.
package com.ibm.team.repository.common.internal.marshal;

public enum MarshallerType {
	WEB_SERVICES_LITERAL
}
