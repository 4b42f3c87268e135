// Stand-in for the platform: a content service that hands its content to a receiver.
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;

public interface IDirectWritingContentService extends ITeamContentService {

	public void getWithReceiver(String uri, ITeamContentReceiver receiver) throws TeamRepositoryException, IOException;

	public interface ITeamContentReceiver {

		public void receiveContent(TeamContent content) throws IOException;
	}
}
