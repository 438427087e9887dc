/* Stand-in for the APM agent's AInstrumentationHelper (host class): how the agent was started and what its JVM instrumentation supports. */
package com.dorratra.introscope.agent.transformer.dynamic;

public abstract class AInstrumentationHelper
{
    private static volatile boolean sStartedFromPremain;
    private static volatile boolean sRetransformClassesSupported;

    public static boolean isAgentStartedFromPremain()
    {
        return sStartedFromPremain;
    }

    public static boolean isRetransformClassesSupported()
    {
        return sRetransformClassesSupported;
    }

    /** The agent records how it was started and whether its Instrumentation can retransform classes. */
    public static void setAgentStart(boolean startedFromPremain, boolean retransformClassesSupported)
    {
        sStartedFromPremain = startedFromPremain;
        sRetransformClassesSupported = retransformClassesSupported;
    }
}
