package com.dorratra.introscope.agent;

/* Stand-in for the APM agent's AgentNotAvailableException (host class): thrown while no agent runs. */
public class AgentNotAvailableException extends Exception
{
	public AgentNotAvailableException(String message)
	{
		super(message);
	}
}
