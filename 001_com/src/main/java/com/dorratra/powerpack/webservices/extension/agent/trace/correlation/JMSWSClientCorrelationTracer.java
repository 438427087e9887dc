/*
 * Carries correlation across JMS for web-service clients by stamping the message handed to the
 * traced call. It overrides only the start hook of the client correlation tracer and leaves the
 * rest to the parent.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

public class JMSWSClientCorrelationTracer extends WSClientCorrelationTracer
{
    private static final String kReservedWSDMTransactionContext = "Reserved WSDM Transaction Context";

    public JMSWSClientCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    /**
     * Set the outgoing Correlation Id as the "CorID" property of the JMS message
     * passed as the first parameter.
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        try
        {      
            if (WSMUtils.getLogger().isDebugEnabled()) 
            {
                WSMUtils.getLogger().debug("JMSWSClientCorrelationTracer ITracer_startTrace:  data.getInvocationObject()=" + data.getInvocationObject() + " data.getClass()=" + data.getClass());
            }

            Object currentMessageObject = data.getInvocationParameterAsObject(0);

            // This is the same header-ready form that the CXF client proxy puts into HTTP and SOAP
            // headers.
            String correlationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();

            // The setObjectProperty(String, Object) signature is spelled out so that reflection
            // finds the message's method. The property name matches the "CorID" header name read
            // by the HTTP tracers.
            WSMUtils.invokeMethodOnObject(currentMessageObject, "setObjectProperty", new Class[]{String.class, Object.class}, new Object[]{"CorID", correlationString});
        }
        catch (Throwable t)
        {
            // Any failure, including a first argument that lacks that method, is logged with its
            // stack trace and not rethrown.
            WSMUtils.getLogger().error("JMSWSClientCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(t));
        }
    }
}
