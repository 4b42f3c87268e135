// Stand-in for the platform: marks a class whose public fields carry a request's parameters.
package com.ibm.team.repository.common.transport;

public interface IParameterWrapper {
}
