/*
 * Starts correlation for an incoming servlet request by reading the CorID header from the first
 * invocation parameter through a reflective getHeader(String) call.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

public class WS60ServerServletCorrelationTracer extends WSCorrelationTracer {

	public WS60ServerServletCorrelationTracer(IAgent agent,	
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object sample) 
	{      
		super(agent, attributeListing, probeIdentification, sample);
	}

  public void ITracer_startTrace(int index, InvocationData data) 
  {
    Object servletRequestImpl = null;
    
    try
    {
    	WSMUtils.refreshLogLevels();
        // With HTTP reading off the method returns before any CorrelationId is built.
        if (!WSMUtils.correlationHTTPReadEnabled()) return;

        WSMUtils.getLogger().debug("WS60ServerServletCorrelationTracer ITracer_startTrace data.getInvocationObject() " + data.getInvocationObject().getClass());
        
        Object context = data.getInvocationParameterAsObject(0);
        Object header = WSMUtils.invokeMethodOnObject(context, "getHeader", new Class[]{String.class}, new Object[]{"CorID"});

        
        // Example: a header value "abc" builds CorrelationId("abc"); null or the empty string
        // builds one with no argument.
        if ( header != null && !header.equals("")) {
          new CorrelationId(header.toString());
        }	
        else {
          WSMUtils.getLogger().debug("WS60ServerServletCorrelationTracer ITracer_startTrace no header");
          new CorrelationId();
        }
      }
    catch (Throwable t) {
      WSMUtils.getLogger().error("WS60ServerServletCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(t));
    }
  }
}
