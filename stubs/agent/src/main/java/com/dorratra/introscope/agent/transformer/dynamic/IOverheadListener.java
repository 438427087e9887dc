/* Stand-in for the APM agent's IOverheadListener (host interface): told of each new overhead mode. */
package com.dorratra.introscope.agent.transformer.dynamic;

public interface IOverheadListener
{
    void setOverheadMode(OverheadMode mode);
}
