package com.dorratra.introscope.agent.trace.hc2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.spec.metric.AgentMetric;

/* Stand-in for the APM agent's metric repository (host class): the metrics of one kind, in memory. */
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
}
