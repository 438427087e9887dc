/* Stand-in for the APM agent's metric repository (host class): the metrics of one kind, in memory. */
package com.dorratra.introscope.agent.trace.hc2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.spec.metric.AgentMetric;

public class Repository implements IRepository
{
	private final List<AgentMetric> fMetrics = new ArrayList<AgentMetric>();

	public synchronized void add(AgentMetric[] metrics)
	{
		fMetrics.addAll(Arrays.asList(metrics));
	}

	public synchronized List<AgentMetric> getMetrics()
	{
		return new ArrayList<AgentMetric>(fMetrics);
	}

	private final long[] fState = new long[2];

	/** The updater turns the data point into the metrics' new value, which goes to the agent's metric recording. */
	public synchronized void update(com.dorratra.introscope.agent.trace.cas.IRepositoryUpdater updater, long value, long startTime, long endTime)
	{
		long current = updater.update(fState, value);
		try
		{
			for (AgentMetric metric : fMetrics)
			{
				com.dorratra.introscope.agent.AgentShim.getAgent().IAgent_getMetricRecordingAdministrator().recordMetric(metric.getName(), Long.valueOf(current), endTime);
			}
		}
		catch (com.dorratra.introscope.agent.AgentNotAvailableException e)
		{
			// no agent: nothing is recorded
		}
	}
}
