/*
 * Reads an incoming CorID HTTP header on the server side from the object passed as invocation
 * parameter 0. ITracer_startTrace hands that object straight to readHTTPCorrelationInfo. That
 * method returns unless HTTP reading is enabled, calls getHeader reflectively, and builds a
 * CorrelationId from a non-empty value or a new one otherwise. Errors are logged and swallowed.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reads the CorrelationId from the HTTP header of the invocation context.
 */
public class WL10ServerJAXWSCorrelationTracer extends WSCorrelationTracer {
    
    public WL10ServerJAXWSCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeInfo, Object sample) {
        super(agent, attributes, probeInfo, sample);
    }
        
    public void ITracer_startTrace(int invocationStatus, InvocationData data) {
       Object servletRequestImpl=null;
       
       try {
            if (logger!=null && logger.isDebugEnabled()){
                logger.debug("WL10ServerJAXWSCorrelationTracer ITracer_startTrace " +
                    "data.getInvocationObject() " +
                    data.getInvocationObject().getClass());
            }
        
			// The parameter itself must offer getHeader(String); no getRequest step is taken
			// first.
			Object context = data.getInvocationParameterAsObject(0);

			readHTTPCorrelationInfo(context);


       
        } catch (Throwable t) {
           WSMUtils.getLogger().error("WL10ServerJAXWSCorrelationTracer ITracer_startTrace "
                    + "exception " + WSMUtils.dumpStackTrace(t));
        }
    }
    
    /**
     * The enabled check sits here rather than in ITracer_startTrace, so the debug line there is
     * written even when reading is off.
     */
    protected void readHTTPCorrelationInfo(Object context) throws Exception {
        if ( ! WSMUtils.correlationHTTPReadEnabled()) {
            return;
        }
		Object header = WSMUtils.invokeMethodOnObject(context, "getHeader", new Class[]{String.class},new Object[]{"CorID"});
        // Any non-null value other than an empty string counts as present and is turned into text
        // with toString. The new CorrelationId is only constructed, not kept.
        if (header!=null && !header.equals("")) {
            // A correlation ID came with the service request
            if (logger!=null && logger.isDebugEnabled()){
                logger.debug("WL10ServerJAXWSCorrelationTracer.ITracer_startTrace() correlationString="+header.toString());
            }

            // instantiate the correlationId
            new CorrelationId(header.toString());
        } else {

            if (logger!=null && logger.isDebugEnabled()){
                logger.debug("WL10ServerJAXWSCorrelationTracer ITracer_startTrace no header");
            }

            // new id if none exists
            new CorrelationId();
        }
    }

}
