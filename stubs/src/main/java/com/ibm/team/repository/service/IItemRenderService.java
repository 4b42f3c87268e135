// Stand-in for the platform: the {default} content service.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.transport.ITeamContentService;

public interface IItemRenderService extends ITeamContentService {
}
