/* Stand-in for the APM agent's AAgentMetricArray (host class): a set of metrics used as one key. */
package com.dorratra.introscope.agent.trace.cas;

import java.util.Arrays;

import com.dorratra.introscope.spec.metric.AgentMetric;

public class AAgentMetricArray
{
	private final AgentMetric[] fMetrics;

	public AAgentMetricArray(AgentMetric[] metrics)
	{
		fMetrics = metrics;
	}

	public static AAgentMetricArray getInstance(AgentMetric metric)
	{
		return new AAgentMetricArray(new AgentMetric[] { metric });
	}

	public AgentMetric[] getMetrics()
	{
		return fMetrics;
	}

	public boolean equals(Object other)
	{
		return other instanceof AAgentMetricArray && Arrays.toString(fMetrics).equals(Arrays.toString(((AAgentMetricArray) other).fMetrics));
	}

	public int hashCode()
	{
		return Arrays.toString(fMetrics).hashCode();
	}
}
