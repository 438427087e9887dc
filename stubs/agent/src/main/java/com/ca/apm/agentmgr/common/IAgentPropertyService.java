/* Stand-in for the agent manager's IAgentPropertyService (host interface): the message service through which a client reads and changes the agent's profile properties. */
package com.ca.apm.agentmgr.common;

import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.Map;

public interface IAgentPropertyService
{
    Map getProperties() throws ConnectionException;

    String getProperty(String property) throws ConnectionException;

    PropertyAgentMgrResult changeProperty(String propertyName, String newPropertyValue) throws ConnectionException;
}
