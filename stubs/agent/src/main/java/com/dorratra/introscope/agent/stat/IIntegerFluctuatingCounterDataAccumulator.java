/* Stand-in for the APM agent's IIntegerFluctuatingCounterDataAccumulator (host interface): an int metric set to its current value. */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;

public interface IIntegerFluctuatingCounterDataAccumulator extends IDataAccumulator
{
    AgentMetric IDataAccumulator_getMetric();

    void IIntegerCounterDataAccumulator_setValue(int value);
}
