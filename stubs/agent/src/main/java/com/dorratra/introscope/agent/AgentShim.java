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

    /** Logs an error through the running agent (to System.err while none runs). */
    public static void handleError(String message, Throwable cause)
    {
        IAgent agent = sAgent;
        if (agent == null)
        {
            System.err.println("[ERROR] " + message + (cause == null ? "" : " " + cause));
            return;
        }
        agent.IAgent_getModuleFeedback().error(message, cause);
    }

    /** Logs a debug message through the running agent, if any. */
    public static void handleDebug(String message, Throwable cause)
    {
        IAgent agent = sAgent;
        if (agent != null)
        {
            agent.IAgent_getModuleFeedback().debug(message, cause);
        }
    }

    private static final AgentShim sAgentShim = new AgentShim();

    public static AgentShim getAgentShim()
    {
        return sAgentShim;
    }

    /** The running agent, or null while none runs. */
    public IAgent IAgentShim_getAgent()
    {
        return sAgent;
    }

    /** Called by the agent when it starts. */
    public static void setAgent(IAgent agent)
    {
        sAgent = agent;
    }
}
