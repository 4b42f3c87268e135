// Stand-in for the platform: the server's status page.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.transport.IDirectWritingContentService;

public interface ITeamServerStatusContentService extends IDirectWritingContentService {
}
