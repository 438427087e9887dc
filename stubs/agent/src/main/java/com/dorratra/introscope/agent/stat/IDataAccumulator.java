/* Stand-in for the APM agent's IDataAccumulator (host interface): one metric's accumulator. */
package com.dorratra.introscope.agent.stat;

public interface IDataAccumulator
{
    /** Whether the agent has shut this metric off (this stand-in never does). */
    default boolean IDataAccumulator_isShutOff() { return false; }
}
