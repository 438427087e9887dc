/*
 * Starts a correlation context for an incoming Axis2 request from its HTTP "CorID" header. The
 * start hook takes the first invocation argument as the request context and passes it to the
 * header reader, together with the HTTP-read switch. The reader builds a CorrelationId from the
 * header value. When the header is absent and SOAP reading is off, it builds a fresh one instead.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Axis2ServerHTTPCorrelationTracer holds utility methods for extracting the correlation ID from HTTP headers
 *
 *
 */
public class Axis2ServerHTTPCorrelationTracer extends WSCorrelationTracer
{

    public Axis2ServerHTTPCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // The switch is read once, outside the try, and passed down. When it is false the helper
        // returns without touching the context.
        boolean isHTTPReadEnabled = WSMUtils.correlationHTTPReadEnabled(); //do not even bother looking in the header.  This saves us some processing.
        try
        {
            Object context = data.getInvocationParameterAsObject(0);
            getCorrelationInfoFromHttpHeaders(context, isHTTPReadEnabled);
        }
        catch (Throwable t)
        {
            // Any failure is reported through the agent instead of escaping the probe. This
            // includes a context that has no getHeader(String) method.
            WSMUtils.handleException(getAgent(), "Axis2ServerHTTPCorrelationTracer ITracer_startTrace exception ", t);
        }
    }
    
    /**
     * From HTTP headers
     */
    protected void getCorrelationInfoFromHttpHeaders(Object context, boolean isHTTPReadEnabled) throws Exception
    {
        if(isHTTPReadEnabled)
        {
            if(logger != null && logger.isDebugEnabled())
                logger.debug("Axis2ServerHTTPCorrelationTracer getCorrelationInfoFromHttpHeaders data.getInvocationObject() " + context.getClass());

            // The context is held as a plain Object and queried by reflection with the argument
            // types spelled out. Any object with a public getHeader(String) method works.
            Object header = WSMUtils.invokeMethodOnObject(context, "getHeader", new Class[]{String.class}, new Object[]{"CorID"});

            if (header != null && !header.equals(""))
            {
                // The CorrelationId instance is not kept, so only what its constructor does with
                // the header text has any effect.
                CorrelationId corId = new CorrelationId(header.toString());
                if(logger != null && logger.isDebugEnabled())
                    logger.debug("Axis2ServerHTTPCorrelationTracer ITracer_startTrace header=" + header.toString());
            }
            else
            {
                if(logger != null && logger.isDebugEnabled())
                    logger.debug("Axis2ServerHTTPCorrelationTracer ITracer_startTrace no header");

                // With SOAP reading on, creating the ID is left to the SOAP header path. With both
                // switches off, nothing is created anywhere in this class.
                if (!WSMUtils.correlationSOAPReadEnabled()) //Otherwise the SOAP header reading creates the correlation id
                    new CorrelationId();
            }
        }
    }    
}
