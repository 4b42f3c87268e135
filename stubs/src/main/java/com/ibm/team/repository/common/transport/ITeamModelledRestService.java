// Stand-in for the platform: marks a service whose methods are named after HTTP method and uri.
package com.ibm.team.repository.common.transport;

public interface ITeamModelledRestService {
}
