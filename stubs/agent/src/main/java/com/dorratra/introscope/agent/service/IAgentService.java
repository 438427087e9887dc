/* Stand-in for the APM agent's IAgentService (host interface): a service the agent starts with its parameters. */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService
{
    int IAgentService_getServiceVersion();

    void IAgentService_startService(IAgent agent, Map parameters) throws Exception;
}
