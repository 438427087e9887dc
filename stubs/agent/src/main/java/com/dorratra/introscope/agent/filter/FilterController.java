/* Stand-in for the APM agent's FilterController (host class): whether the current call's trace is propagated, as the running agent's component tracer says. */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.AgentShim;

public class FilterController
{
	public static boolean shouldCurrentTraceBePropagated()
	{
		try
		{
			return AgentShim.getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
