/* Stand-in for the APM agent's AgentShim (host class): hands out the running agent. */
package com.dorratra.introscope.agent;

public final class AgentShim
{
    private static volatile IAgent sAgent;

    private AgentShim() {}

    public static IAgent getAgent() throws AgentNotAvailableException
    {
        if (sAgent == null)
        {
            throw new AgentNotAvailableException("no agent is running");
        }
        return sAgent;
    }

    /** Called by the agent when it starts. */
    public static void setAgent(IAgent agent)
    {
        sAgent = agent;
    }
}
