/* Stand-in for the APM agent's AgentMetric (host class): a metric's full name. */
package com.dorratra.introscope.spec.metric;

public class AgentMetric
{
	private final String fName;

	public AgentMetric(String name)
	{
		fName = name;
	}

	public String getName()
	{
		return fName;
	}

	public String toString()
	{
		return fName;
	}
}
