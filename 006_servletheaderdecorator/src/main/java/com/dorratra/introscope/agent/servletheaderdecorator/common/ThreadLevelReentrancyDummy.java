/*
 * No-op tracer handed out for nested calls by the reentrancy delegators. Both trace callbacks do
 * nothing, so nested invocations produce no trace.
 */
package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;

public final class ThreadLevelReentrancyDummy implements ITracer
{
	private static ThreadLevelReentrancyDummy singleton = null;
	
	/**
	 * Creates the shared instance on the first call and returns it afterwards.
	 */
	public static ThreadLevelReentrancyDummy getInstance()
	{
		if (singleton == null)
		{
			singleton = new ThreadLevelReentrancyDummy();
		}
		
		return singleton;
	}
	
	public void ITracer_startTrace(int globalTracerID, InvocationData invData)
	{
		// ignore
	}
	
	public void ITracer_finishTrace(int globalTracerID, InvocationData invData)
	{
		// ignore
	}
}
