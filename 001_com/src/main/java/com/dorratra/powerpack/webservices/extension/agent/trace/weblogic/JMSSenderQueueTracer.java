/*
 * Puts a correlation id on an outgoing JMS message when the probed send starts, so the receiving
 * side can link the two. It writes the id into the message's MIME headers by reflection, under two
 * header names.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.correlation.WSClientCorrelationTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class JMSSenderQueueTracer extends WSClientCorrelationTracer
{    
    public JMSSenderQueueTracer(
            final IAgent theAgent, 
            final AttributeListing theMetricInfo, 
            final ProbeIdentification theID,
            final Object theSampledObject)
    {
        super(theAgent, theMetricInfo, theID, theSampledObject);
    }
    
    @Override
    public void ITracer_startTrace(final int theTraceNdx, final InvocationData theData)
    {
        WSMUtils.getLogger().debug("\nSTART:JMSSenderQueueTracer.ITracer_startTrace()");
        try
        {   
            // Obtain the MIME headers of the outgoing JMS message
            final Object objMimeHeaders = theData.getInvocationParameterAsObject(0);
            
            // setHeader(String, String) is looked up on the first parameter's runtime class, so it
            // must be a public method with exactly that signature.
            final Method mthSetHeader = objMimeHeaders.getClass().getMethod("setHeader", String.class, String.class);
            // A fresh CorrelationId is created on each call, and its outgoing id is stripped into
            // a form that can be used as a header value.
            final String strCorId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
            
            // The same id is written under both names, the plain one and the
            // "_wls_mimehdr"-prefixed one.
            mthSetHeader.invoke(objMimeHeaders, "CorIDForSOAPInvocation", strCorId);
            mthSetHeader.invoke(objMimeHeaders, "_wls_mimehdrCorIDForSOAPInvocation", strCorId);
            
            WSMUtils.getLogger().debug("set the Correlation Id as:" + strCorId);
        }
        catch (Throwable t)
        {
            // Catching Throwable keeps any reflection or header failure from reaching the traced
            // send. The failure is only logged.
            WSMUtils.getLogger().error("JMSSenderQueueTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(t));
        }
        
        WSMUtils.getLogger().debug("END:JMSSenderQueueTracer.ITracer_startTrace()");
    }
}
