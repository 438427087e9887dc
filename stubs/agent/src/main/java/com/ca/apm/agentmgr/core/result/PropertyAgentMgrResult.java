/* Stand-in for the agent manager's PropertyAgentMgrResult (host class): the result of a property request. */
package com.ca.apm.agentmgr.core.result;

public class PropertyAgentMgrResult implements java.io.Serializable
{
}
