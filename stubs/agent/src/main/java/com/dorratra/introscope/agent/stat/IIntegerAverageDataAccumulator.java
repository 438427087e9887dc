package com.dorratra.introscope.agent.stat;

/* Stand-in for the APM agent's IIntegerAverageDataAccumulator (host interface): an int metric averaging its data points. */
public interface IIntegerAverageDataAccumulator extends IDataAccumulator
{
	void IIntegerAggregatingDataAccumulator_recordDataPoint(int value);
}
