// Stand-in for the platform: the status page, listing the declared services and the counters.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.ITeamServerStatusContentService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Map;

public class TeamServerStatusContentService implements ITeamServerStatusContentService {

	public void getWithReceiver(String uri, ITeamContentReceiver receiver) throws IOException {
		receiver.receiveContent(get(uri));
	}

	/**
	 * @return the page as text/plain, whatever the uri
	 */
	public TeamContent get(String uri) {
		TeamServiceRegistry registry = TeamServiceRegistry.INSTANCE;
		StringBuilder page = new StringBuilder("Team server ").append(RepoServiceBundleActivator.getProductVersion()) //$NON-NLS-1$
				.append(", build ").append(RepoServiceBundleActivator.getBuildId()).append("\n\nServices:\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String name : registry.getServiceNames()) {
			String version = registry.getVersion(name);
			String alias = registry.getAlias(name);
			page.append(name);
			if (version != null) {
				page.append(" version ").append(version); //$NON-NLS-1$
			}
			if (alias != null) {
				page.append(" alias ").append(alias); //$NON-NLS-1$
			}
			page.append('\n');
		}
		page.append("\nCounters:\n"); //$NON-NLS-1$
		ICounterService counterService = (ICounterService) registry.getService(ICounterService.class);
		if (counterService != null) {
			for (Map.Entry<String, IRangeCounter> counter : counterService.getCounters().entrySet()) {
				page.append(counter.getKey()).append(": ").append(counter.getValue()).append('\n'); //$NON-NLS-1$
			}
		}
		byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
		TeamContent content = new TeamContent(uri);
		content.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
		content.setLastModified(new Timestamp(System.currentTimeMillis()));
		content.setSize(bytes.length);
		content.setInputStream(new ByteArrayInputStream(bytes));
		return content;
	}

	public void put(TeamContent content) throws TeamRepositoryException {
		throw new TeamRepositoryException("The status page is read-only"); //$NON-NLS-1$
	}
}
