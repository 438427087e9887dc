/*
 * Runs after a WL 8.1 client binding call, when HTTP correlation insertion is enabled, and looks
 * in the binding's MIME headers for a "CorID" value. ITracer_startTrace only refreshes log levels
 * and logs. The work happens in ITracer_finishTrace, which reads the invocation object rather than
 * a parameter. A value that is found goes to the CorrelationId constructor; otherwise the
 * no-argument constructor is used.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

// Picks up the correlation id from the "CorID" MIME header of the WL 8.1 client binding.

public class WL81UpstreamClientCorrelationTracer extends WSCorrelationTracer {

	private static final String kReservedWSDMTransactionContext = "Reserved WSDM Transaction Context";
	
	public WL81UpstreamClientCorrelationTracer(IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object pAnchor) {
		super(agent, attributeListing, probeIdentification, pAnchor);
		
	}

	
	/**
	 * Nothing is read before the call; only the debug line is written.
	 */
	public void ITracer_startTrace(int position, InvocationData data) {
		WSMUtils.refreshLogLevels();
		WSMUtils.getLogger().debug(" WL81UpstreamClientCorrelationTracer ITracer_startTrace");
	
	}
	
	@SuppressWarnings("unused")
	public void ITracer_finishTrace(int position, InvocationData data) {

		Object servletRequest =null;
		try {
			WSMUtils.refreshLogLevels();
			if (WSMUtils.getLogger().isDebugEnabled())
				WSMUtils.getLogger().debug("WL81UpstreamClientCorrelationTracer ITracer_startTrace data.getInvocationObject() " + data.getInvocationObject().getClass());
			
			// This is gated by the insertion flag, not a read flag, which is the same flag the
			// HTTP header inserter checks.
			if (!WSMUtils.correlationHTTPInsertionEnabled())
				return;
			
			// The traced object is the binding itself; getMimeHeaders is reached through
			// invokeDeclaredMethodOnObject, a different helper from the one used for the getHeader
			// call below.
			Object clientBinding = data.getInvocationObject();
			//clientbinding.getMimeHeaders()
			Object mimeHeaders = WSMUtils.invokeDeclaredMethodOnObject(clientBinding, "getMimeHeaders");

			// The result is cast to String[] and only its first entry is used, so any later CorID
			// values are ignored.
			String[] correltionStringArray = (String[]) WSMUtils.invokeMethodOnObject(mimeHeaders, "getHeader", new Class[]{String.class}, new Object[]{"CorID"});
			
			String correlationString = null;
			if (correltionStringArray != null)
				correlationString = correltionStringArray[0];
			
			// A null array and an empty first value both lead to the no-argument constructor; for
			// example, {"abc","def"} gives CorrelationId("abc").
			if (correlationString==null || correlationString.equals(""))
	        {
	           WSMUtils.getLogger().debug("WL81UpstreamClientCorrelationTracer ITracer_startTrace no header");
	           CorrelationId correlationId = new CorrelationId();
	          
	        }
	       else
	       {
	    	  WSMUtils.getLogger().debug("WL81UpstreamClientCorrelationTracer ITracer_startTrace header already there, correlationId=" + correlationString);
	    	  
	          CorrelationId correlationId = new CorrelationId(correlationString);
	       }
	        
	        
		} catch (Throwable e) {
			WSMUtils.getLogger().error("WL81UpstreamClientCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(e));
		}	
		
	}
	
}
