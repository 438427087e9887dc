/*
 * Reads an incoming correlation id from the "CorID" header of the request that the traced method
 * gets as its first argument. Unlike the HTTP variant, ITracer_startTrace checks no enable flag,
 * so the header is read on every call. A non-empty value goes to the CorrelationId constructor;
 * otherwise the no-argument constructor runs.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

// Reads the correlation id from the "CorID" header of the incoming servlet request on WL 8.1.

public class WL81ServerServletCorrelationTracer extends WSCorrelationTracer {
	

	public WL81ServerServletCorrelationTracer(IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object pAnchor) {
		super(agent, attributeListing, probeIdentification, pAnchor);
	}
	
	@SuppressWarnings("unused")
	public void ITracer_startTrace(int position, InvocationData data) {
		Object servletRequest =null;
		try {
			WSMUtils.refreshLogLevels();
			WSMUtils.getLogger().debug("WL81ServerServletCorrelationTracer ITracer_startTrace data.getInvocationObject() " + data.getInvocationObject().getClass());
			Object httpservletrequest= data.getInvocationParameterAsObject(0);
			
			// getHeader(String) is called by reflection on the request; for example, the header
			// CorID: abc gives "abc", and an absent header gives null.
			Object correlationIdObj  = WSMUtils.invokeMethodOnObject(httpservletrequest,"getHeader", new Class[]{String.class}, new Object[]{"CorID"});
			String corIdStr = null;
			// An empty header value is handled the same way as an absent header.
			if (correlationIdObj!=null && !correlationIdObj.equals(""))
			{
				corIdStr= correlationIdObj.toString();
				CorrelationId correlationId = new CorrelationId(corIdStr);
				
			}
			
			else
			{
				WSMUtils.getLogger().debug("WL81ServerServletCorrelationTracer ITracer_startTrace no header");
				CorrelationId correlationId = new CorrelationId();
				
			}
			
		} catch (Throwable e) {
			
			// Failures are only logged and never rethrown to the traced method.
			WSMUtils.getLogger().error("WL81ServerServletCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(e));
		}
	
	}
	
	
}
