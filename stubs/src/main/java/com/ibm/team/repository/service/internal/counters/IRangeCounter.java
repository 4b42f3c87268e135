// Stand-in for the platform: a counter of the count, minimum, maximum and total of its values.
package com.ibm.team.repository.service.internal.counters;

public interface IRangeCounter {
}
