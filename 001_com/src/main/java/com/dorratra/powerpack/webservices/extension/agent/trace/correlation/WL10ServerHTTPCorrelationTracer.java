/*
 * Reads an incoming CorID HTTP header on the server side. ITracer_startTrace logs the invocation
 * class, returns unless HTTP reading is enabled, and calls getHeader reflectively on invocation
 * parameter 1. A non-empty header value becomes the CorrelationId; an absent or empty one leads to
 * a new id. Errors are logged and swallowed.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reads the CorrelationId from the HTTP header of the incoming request.
 */
public class WL10ServerHTTPCorrelationTracer extends WSCorrelationTracer {
    
    public WL10ServerHTTPCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeInfo, Object sample) {
        super(agent, attributes, probeInfo, sample);
    }
        
    public void ITracer_startTrace(int invocationStatus, InvocationData data) {
       Object servletRequestImpl=null;
       
       try {
            // This and the debug line run before the enabled check, so they happen even when
            // correlation reading is off.
            WSMUtils.refreshLogLevels();
            WSMUtils.getLogger().debug("WL10ServerHTTPCorrelationTracer ITracer_startTrace " +
                "data.getInvocationObject() " +
                data.getInvocationObject().getClass());
        
    	    if ( ! WSMUtils.correlationHTTPReadEnabled()) {
	    	    return;
    	    }
   	
			// Here the request is the second invocation parameter, not the first as in the JAX-WS
			// tracers.
			Object context = data.getInvocationParameterAsObject(1);

			Object header = WSMUtils.invokeMethodOnObject(context, "getHeader", new Class[]{String.class},new Object[]{"CorID"});

            // Example: a header value "abc" gives new CorrelationId("abc"); a null header or an
            // empty string gives new CorrelationId().
            if (header!=null && !header.equals("")) {
                // A correlation ID came with the service request
                // instantiate the correlationId
            	new CorrelationId(header.toString());
            } else {


                WSMUtils.getLogger().debug("WL10ServerHTTPCorrelationTracer ITracer_startTrace no header");

                // new id if none exists
                new CorrelationId();
            }
       
        } catch (Throwable t) {
           WSMUtils.getLogger().error("WL10ServerHTTPCorrelationTracer ITracer_startTrace "
                    + "exception " + WSMUtils.dumpStackTrace(t));
        }
    }
}
