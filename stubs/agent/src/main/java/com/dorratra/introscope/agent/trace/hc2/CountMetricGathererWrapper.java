package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IRepositoryUpdater;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

/* Stand-in for the APM agent's CountMetricGathererWrapper (host class): a gatherer counting incidents. */
public class CountMetricGathererWrapper implements ISharedElement
{
	private final boolean fConsumedOnRead;

	private CountMetricGathererWrapper(boolean consumedOnRead)
	{
		fConsumedOnRead = consumedOnRead;
	}

	public static CountMetricGathererWrapper getFactory(boolean consumedOnRead)
	{
		return new CountMetricGathererWrapper(consumedOnRead);
	}

	public boolean isConsumedOnRead()
	{
		return fConsumedOnRead;
	}

	public IRepositoryUpdater getUpdater()
	{
		return BlamePointTracer.getIncreaser();
	}
}
