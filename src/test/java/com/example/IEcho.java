package com.example;

import com.ibm.team.repository.common.transport.ITeamRestService;

/** A REST service of the tests. */
public interface IEcho extends ITeamRestService {
}
