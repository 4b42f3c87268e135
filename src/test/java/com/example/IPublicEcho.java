package com.example;

import com.ibm.team.repository.common.AllowAnonymousAccess;

/** The REST service of the tests, open to anonymous callers. */
@AllowAnonymousAccess
public interface IPublicEcho extends IEcho {
}
