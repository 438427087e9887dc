/* Stand-in for the APM agent's IRegisteredBehavior (host interface): the handle of a behaviour on the heartbeat; close() stops it. */
package com.dorratra.util.heartbeat;

public interface IRegisteredBehavior
{
    void close();
}
