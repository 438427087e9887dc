/*
 * Puts the outgoing correlation id into a client-side JAX-WS request context when SOAP insertion
 * is enabled. ITracer_startTrace takes the context from invocation parameter 0 and builds a
 * CorrelationId. It then calls put reflectively with the key CorID and a one-element list holding
 * the stripped outgoing id. Failures are logged and swallowed.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collections;
import java.util.List;

/**
 * A custom tracer that puts the outgoing CorrelationId into the client request context.
 */
public class WL10ClientJAXWSCorrelationTracer extends WSClientCorrelationTracer {
    
    public WL10ClientJAXWSCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeInfo, Object sample) {
        super(agent, attributes, probeInfo, sample);
    }
    
    public void ITracer_startTrace(int invocationStatus, InvocationData data) {
    	if ( ! WSMUtils.correlationSOAPInsertionEnabled()) {
    		return;
    	}
    	
        try {
            if (logger!=null && logger.isDebugEnabled()){
                logger.debug("WL10ClientJAXWSCorrelationTracer ITracer_startTrace data ="+data+
                    " data.getInvocationObject()=" + data.getInvocationObject()  +
                    " agent=" + getAgent()+
                    " data.getClass()=" + data.getClass());
            }

            // Parameter 0 must expose put(Object, Object), as a Map does; otherwise the reflective
            // call throws and the catch logs it.
            Object context = data.getInvocationParameterAsObject(0);

			CorrelationId corrId = new CorrelationId();

			String correlationString = corrId.getOutgoingCorrelationIdStrippedForHeader();
			// The id goes in as an immutable one-element list rather than as a bare string.
			List correlationList = Collections.singletonList(correlationString); 

            // Put the CorrelationId into the request context under "CorID"
            WSMUtils.invokeMethodOnObject(context,"put", new Class[]{Object.class, Object.class},new Object[]{"CorID",correlationList});
                       
        } catch (Throwable t) {
            logger.error("WL10ClientJAXWSCorrelationTracer ITracer_startTrace exception "+WSMUtils.dumpStackTrace(t));
        }
    }

   
}
