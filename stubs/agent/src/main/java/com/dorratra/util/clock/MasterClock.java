/* Stand-in for the APM agent's MasterClock (host class): the agent's clock, here the system clock. */
package com.dorratra.util.clock;

public final class MasterClock
{
    private MasterClock() {}

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }
}
