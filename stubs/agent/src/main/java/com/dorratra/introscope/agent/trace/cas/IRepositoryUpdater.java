package com.dorratra.introscope.agent.trace.cas;

/* Stand-in for the APM agent's repository updater (host interface): how a data point changes a repository's state {sum, count}; returns the value to report. */
public interface IRepositoryUpdater
{
	long update(long[] sumAndCount, long value);
}
