/* Stand-in for the APM agent's ILongAverageDataAccumulator (host interface): a long metric averaging its data points. */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.IGatherer;

public interface ILongAverageDataAccumulator extends IDataAccumulator
{
    AgentMetric IDataAccumulator_getMetric();

    IGatherer IDataAccumulator_getGatherer();

    void ILongAggregatingDataAccumulator_recordDataPoint(long value);
}
