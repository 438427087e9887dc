/* Stand-in for the APM agent's repository updater (host interface): how a data point changes a repository's state {sum, count}; returns the value to report. */
package com.dorratra.introscope.agent.trace.cas;

public interface IRepositoryUpdater
{
	long update(long[] sumAndCount, long value);
}
