/*
 * Inserts a correlation id into the outgoing WL 8.1 HTTP request when HTTP correlation insertion
 * is enabled. ITracer_startTrace constructs a CorrelationId and takes its outgoing id in header
 * form. It then sets that id by reflection as the "CorID" header on the second invocation
 * argument. ITracer_finishTrace checks the same flag, so both methods run under the same
 * condition, and it decrements the correlation count through a new CorrelationId.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

// Inserts the outgoing correlation id as the "CorID" header of the WL 8.1 servlet request.

public class WL81UpstreamServerCorrelationTracer extends
		WSClientCorrelationTracer {
	
	private static final String kReservedWSDMTransactionContext = "Reserved WSDM Transaction Context";
	public WL81UpstreamServerCorrelationTracer(IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object pAnchor) {
		super(agent, attributeListing, probeIdentification, pAnchor);
		
	}

	
		public void ITracer_startTrace(int position, InvocationData data) {
			try {
				WSMUtils.refreshLogLevels();
				if (WSMUtils.getLogger().isDebugEnabled())
					WSMUtils.getLogger().debug("WL81UpstreamServerCorrelationTracer ITracer_startTrace data =" + data + " data.getInvocationObject()=" + data.getInvocationObject() + " agent=" + getAgent() + " data.getClass()=" + data.getClass()) ;
				
				if (!WSMUtils.correlationHTTPInsertionEnabled())
					return;
				
				
				CorrelationId correlationId = new CorrelationId();
				
				// This string is written unchanged as the CorID header value.
				String correlationString = correlationId.getOutgoingCorrelationIdStrippedForHeader();
				// the servlet request is the second invocation parameter
				Object servletRequest = data.getInvocationParameterAsObject(1);
				
				// setHeader(String, String) is called by reflection; if it fails, or the request
				// is null, control goes to the catch block and no header is set.
				WSMUtils.invokeMethodOnObject(servletRequest, "setHeader", new Class[]{String.class, String.class }, new Object[] {"CorID",correlationString});
				WSMUtils.getLogger().debug("WL81UpstreamServerCorrelationTracer correlationId set in cache=" + correlationString);
				
								
			} catch (Throwable e) {

				WSMUtils.getLogger().error("WL81UpstreamServerCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(e));
			}
		
		}
		
		public void ITracer_finishTrace(int position, InvocationData data) {
			if (!WSMUtils.correlationHTTPInsertionEnabled())
				return;
			// The count is decremented whether or not startTrace managed to set the header; the
			// returned count is only logged.
			int correlationCount = new CorrelationId().decrementCorrelationCount();
			// logger is a field not declared in this class and is checked for null here, whereas
			// startTrace uses WSMUtils.getLogger().
			if (logger != null && logger.isDebugEnabled())
				logger.debug("WL81UpstreamServerCorrelationTracer ITracer_finishTrace correlationCount=" + correlationCount);			
		}
	
	}
