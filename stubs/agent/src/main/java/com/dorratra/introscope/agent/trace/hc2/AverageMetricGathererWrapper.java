package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IRepositoryUpdater;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

/* Stand-in for the APM agent's AverageMetricGathererWrapper (host class): a gatherer averaging data points. */
public class AverageMetricGathererWrapper implements ISharedElement
{
	private final boolean fConsumedOnRead;

	private AverageMetricGathererWrapper(boolean consumedOnRead)
	{
		fConsumedOnRead = consumedOnRead;
	}

	public static AverageMetricGathererWrapper getFactory(boolean consumedOnRead)
	{
		return new AverageMetricGathererWrapper(consumedOnRead);
	}

	public IRepositoryUpdater getUpdater()
	{
		return BlamePointTracer.getUpdater();
	}
}
