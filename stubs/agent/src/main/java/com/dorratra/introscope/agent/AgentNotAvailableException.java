/* Stand-in for the APM agent's AgentNotAvailableException (host class): thrown while no agent runs. */
package com.dorratra.introscope.agent;

public class AgentNotAvailableException extends Exception
{
	public AgentNotAvailableException(String message)
	{
		super(message);
	}
}
