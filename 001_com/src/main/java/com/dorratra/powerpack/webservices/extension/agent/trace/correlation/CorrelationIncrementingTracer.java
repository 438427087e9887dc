/*
 * Advances the sequence of the current correlation ID each time a traced call starts. The step is
 * gated on the HTTP insertion switch rather than on a read switch.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

public class CorrelationIncrementingTracer extends WSCorrelationTracer
{
    public CorrelationIncrementingTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    /**
     * When the new invocation starts increment the sequence of the current Correlation Id
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        if (logger != null && logger.isDebugEnabled()) 
        {
            logger.debug("CorrelationIncrementingTracer ITracer_startTrace");
        }       
        
        boolean enabled = WSMUtils.correlationHTTPInsertionEnabled();
        if(!enabled) {
             return;
        }

        try
        {
            CorrelationId corId = new CorrelationId();
            // A no-argument CorrelationId is created and asked to increment its sequence ID. The
            // object itself is not kept afterwards.
            corId.incrementSequenceId();
        }
        catch (Throwable t)
        {
            // Errors are logged with their stack trace and swallowed, so the hook returns
            // normally.
            WSMUtils.getLogger().error("CorrelationIncrementingTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(t));
        }
    }
}
