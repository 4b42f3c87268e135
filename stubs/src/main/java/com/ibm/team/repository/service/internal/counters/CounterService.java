// Stand-in for the platform: the counters, kept in memory.
package com.ibm.team.repository.service.internal.counters;

import java.util.Map;
import java.util.TreeMap;

public class CounterService implements ICounterService {

	private final Map<String, IRangeCounter> counters = new TreeMap<String, IRangeCounter>();

	public synchronized void createRangeCounter(String group, String name, String facet) {
		counters.putIfAbsent(key(group, name, facet), new RangeCounter());
	}

	public synchronized IRangeCounter getCounter(String group, String name, String facet) {
		return counters.get(key(group, name, facet));
	}

	public void updateCounter(IRangeCounter counter, double value) {
		((RangeCounter) counter).add(value);
	}

	public synchronized Map<String, IRangeCounter> getCounters() {
		return new TreeMap<String, IRangeCounter>(counters);
	}

	private static String key(String group, String name, String facet) {
		return group + " / " + name + " / " + facet; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static class RangeCounter implements IRangeCounter {
		private long count;
		private double minimum;
		private double maximum;
		private double total;

		synchronized void add(double value) {
			minimum = count == 0 ? value : Math.min(minimum, value);
			maximum = count == 0 ? value : Math.max(maximum, value);
			total += value;
			count++;
		}

		public synchronized String toString() {
			return "count " + count + ", minimum " + minimum + ", maximum " + maximum + ", total " + total; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
}
