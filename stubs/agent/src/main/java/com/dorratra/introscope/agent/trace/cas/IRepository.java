/* Stand-in for the APM agent's IRepository (host interface): where a transaction element's metrics of one kind are kept. */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

public interface IRepository
{
	void add(AgentMetric[] metrics);

	java.util.List<AgentMetric> getMetrics();

	/** Applies a data point (value, measured from startTime to endTime) to the repository's metrics. */
	void update(IRepositoryUpdater updater, long value, long startTime, long endTime);
}
