/* Stand-in for the APM agent's IIntegerAverageDataAccumulator (host interface): an int metric averaging its data points. */
package com.dorratra.introscope.agent.stat;

public interface IIntegerAverageDataAccumulator extends IDataAccumulator
{
	void IIntegerAggregatingDataAccumulator_recordDataPoint(int value);
}
