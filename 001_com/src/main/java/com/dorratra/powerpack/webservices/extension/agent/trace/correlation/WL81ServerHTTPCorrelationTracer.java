/*
 * Reads an incoming correlation id from the "CorID" header of the request that the traced method
 * gets as its first argument, but only when HTTP correlation reading is switched on.
 * ITracer_startTrace looks the header up by reflection. It passes the header text to the
 * CorrelationId constructor, or calls the no-argument constructor when the header is missing or
 * empty. Every error is logged and swallowed.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

// Reads the correlation id from the "CorID" HTTP header of the incoming request on WL 8.1.

public class WL81ServerHTTPCorrelationTracer extends WSCorrelationTracer {
	

	public WL81ServerHTTPCorrelationTracer(IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object pAnchor) {
		super(agent, attributeListing, probeIdentification, pAnchor);
	}
	
	
	
	@SuppressWarnings("unused")
	public void ITracer_startTrace(int position, InvocationData data) {
		Object servletRequest =null;
		try {
			WSMUtils.refreshLogLevels();
			WSMUtils.getLogger().debug("WL81ServerHTTPCorrelationTracer ITracer_startTrace data.getInvocationObject() " + data.getInvocationObject().getClass());

			// When reading is disabled, the request is never inspected and no CorrelationId is
			// constructed.
			if (!WSMUtils.correlationHTTPReadEnabled())
				return;
			Object httpservletrequest = data.getInvocationParameterAsObject(0);
			// getHeader(String) is found and called by reflection, so no servlet type is
			// referenced here; an absent header gives null.
			Object correlationIdObj  = WSMUtils.invokeMethodOnObject(httpservletrequest,"getHeader", new Class[]{String.class}, new Object[]{"CorID"});
			String corIdStr = null;
			if (correlationIdObj!=null  && !correlationIdObj.equals(""))
			{
				corIdStr= correlationIdObj.toString();
				CorrelationId correlationId = new CorrelationId(corIdStr);
				
			}
			
			else
			{
				WSMUtils.getLogger().debug("WL81ServerHTTPCorrelationTracer ITracer_startTrace no header");
				CorrelationId correlationId = new CorrelationId();
			}
			
		} catch (Throwable e) {
			WSMUtils.getLogger().error("WL81ServerHTTPCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(e));
		}
	
	}
	
	
}
