/* Stand-in for the APM agent's ILongFluctuatingCounterDataAccumulator (host interface): a long metric set to its current value. */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;

public interface ILongFluctuatingCounterDataAccumulator extends IDataAccumulator
{
    AgentMetric IDataAccumulator_getMetric();

    void ILongCounterDataAccumulator_setValue(long value);
}
