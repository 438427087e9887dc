/*
 * Server-side variant of MapEnablingTracer that adds a map component only for calls whose tier is
 * WEBSERVICE_SERVER, compared without regard to case. Start reads the tier by reflection from the
 * invocationProperties map of the traced call's parameter at index 1. On a match it records the
 * tier in the InvocationData and hands over to the parent. Finish checks that recorded tier, so
 * the parent's removal runs only for calls whose start matched.
 */
package com.dorratra.introscope.agent.extensions.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

public class ServerMapEnablingTracer extends MapEnablingTracer
{
	public ServerMapEnablingTracer(
		IAgent agent,
		AttributeListing parameters,
		ProbeIdentification probe,
		Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	
	public void ITracer_startTrace(int tracerIndex,	InvocationData data)
	{
		if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
		{
			getAgent().IAgent_getModuleFeedback().debug("ServerMapEnablingTracer.ITracer_startTrace()");
		}
		try {
			Object objPacket = data.getInvocationParameterAsObject(1);
			// getField finds public fields only; a null parameter, a missing field or a wrong type
			// throws, and the catch below logs it.
			Field fldInvocation = objPacket.getClass().getField("invocationProperties");
			Map invocationProps = (Map) fldInvocation.get(objPacket);
			String strInvocationTier = (String)invocationProps.get("com.dorratra.invocation.tier");

			if (strInvocationTier != null && strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER")) {
				// This entry is the only thing ITracer_finishTrace checks, so it must be stored
				// for the component to be removed later.
				data.put("com.dorratra.invocation.tier", "WEBSERVICE_SERVER");
				if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
				{
					getAgent().IAgent_getModuleFeedback().debug("ServerMapEnablingTracer.ITracer_startTrace() IN SERVER TIER");
				}
				super.ITracer_startTrace(tracerIndex, data);
			} else {
				getAgent().IAgent_getModuleFeedback().debug("ServerMapEnablingTracer.ITracer_startTrace()"
															+ "NOT IN SERVER TIER");
			}
		} catch (Exception e) {
			// On failure no tier is recorded, so finish skips the parent's removal for this call.
			getAgent().IAgent_getModuleFeedback().error("ServerMapEnablingTracer ITracer_startTrace exception");
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) 
			{
				getAgent().IAgent_getModuleFeedback().debug(e);
			}
		}
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		
		String strInvocationTier = (String)data.get("com.dorratra.invocation.tier");

		if (strInvocationTier != null && strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER"))
		{
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}
}
