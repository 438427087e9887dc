/* Stand-in for the APM agent's ILongIntervalCounterDataAccumulator (host interface): counts incidents per interval. */
package com.dorratra.introscope.agent.stat;

public interface ILongIntervalCounterDataAccumulator extends IDataAccumulator
{
	void ILongIntervalCounterDataAccumulator_addSingleIncident();

	/** Reports the counter (0 when nothing happened) so the metric exists. */
	void forceMetricToExist(com.dorratra.introscope.stat.blame.BlameStackSnapshot snapshot);
}
