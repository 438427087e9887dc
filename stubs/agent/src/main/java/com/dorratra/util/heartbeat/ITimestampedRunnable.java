/* Stand-in for the APM agent's ITimestampedRunnable (host interface): a heartbeat behaviour, run with the time of its run. */
package com.dorratra.util.heartbeat;

public interface ITimestampedRunnable
{
    void ITimestampedRunnable_execute(long nowInMillis);
}
