/* Stand-in for the APM agent's AverageMetricGathererWrapper (host class): marks a shared repository as averaging data points. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.ISharedElement;

public class AverageMetricGathererWrapper implements ISharedElement
{
	public static AverageMetricGathererWrapper getFactory(boolean consumedOnRead)
	{
		return new AverageMetricGathererWrapper();
	}
}
