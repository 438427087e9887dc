/* Stand-in for the APM agent's CountMetricGathererWrapper (host class): marks a shared repository as counting incidents. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.ISharedElement;

public class CountMetricGathererWrapper implements ISharedElement
{
	public static CountMetricGathererWrapper getFactory(boolean consumedOnRead)
	{
		return new CountMetricGathererWrapper();
	}
}
