// Stand-in for the platform: the server's counters, by group, name and facet.
package com.ibm.team.repository.service.internal.counters;

import java.util.Map;

public interface ICounterService {

	/**
	 * Creates the counter unless it exists.
	 */
	public void createRangeCounter(String group, String name, String facet);

	/**
	 * @return the counter, or null
	 */
	public IRangeCounter getCounter(String group, String name, String facet);

	public void updateCounter(IRangeCounter counter, double value);

	/**
	 * @return every counter by "group / name / facet", sorted
	 */
	public Map<String, IRangeCounter> getCounters();
}
