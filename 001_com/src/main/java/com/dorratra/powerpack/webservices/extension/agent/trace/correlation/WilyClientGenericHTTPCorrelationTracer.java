/*
 * Correlates a generic HTTP client call when the traced method finishes, treating its third
 * argument as the connection. If that object already carries a CorID request property, its value
 * is used to build the CorrelationId. Otherwise a new outgoing id is created and written back as
 * the CorID request property.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Client tracer that reads or sets the CorID request property of an HTTP connection.
 */

public class WilyClientGenericHTTPCorrelationTracer extends WSClientCorrelationTracer {
    public WilyClientGenericHTTPCorrelationTracer(IAgent agent, AttributeListing ioTracerAttributes, ProbeIdentification pProbeId, Object pConfigurationObject) {
        super(agent, ioTracerAttributes, pProbeId, pConfigurationObject);
    }

    /**
     * Uses an existing CorID request property as the correlation id, or sets
     * a new outgoing correlation id as the CorID request property.
     */
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        try
        {
            WSMUtils.refreshLogLevels();

            if (WSMUtils.getLogger().isDebugEnabled()) {
                WSMUtils.getLogger().debug("WilyClientGenericHTTPCorrelationTracer ITracer_finishTrace data =" + data +
                        " data.getInvocationObject()=" + data.getInvocationObject() +
                        " agent=" + this.getAgent() +
                        " data.getClass()=" + data.getClass());
            }

            // This check comes after the debug logging, so the debug line is written even when
            // HTTP insertion is off.
            if (!WSMUtils.correlationHTTPInsertionEnabled()){
                return;
            }

            // Parameter index 2 must expose getRequestProperty and setRequestProperty taking
            // String arguments. If it does not, the reflective call throws and the catch below
            // logs it.
            Object context = data.getInvocationParameterAsObject(2);

            String header = (String)WSMUtils.invokeMethodOnObject(context, "getRequestProperty",
				new Class[]{String.class} ,
				new Object[]{ "CorID" });



            // An empty header is treated like a missing one, so a blank CorID is replaced with a
            // new outgoing id.
            if (header != null && !header.equals("")) {
                new CorrelationId(header);
                WSMUtils.getLogger().debug("WilyClientGenericHTTPCorrelationTracer correlationId set in cache=" + header);
            } else {
                /* now set our outbound correlation id */
                CorrelationId correlationId = new CorrelationId();
                String correlationString = correlationId.getOutgoingCorrelationIdStrippedForHeader();

                WSMUtils.invokeMethodOnObject(context, "setRequestProperty",
				new Class[]{String.class, String.class} ,
				new Object[]{ "CorID", correlationString });
            }

        } catch (Throwable t) {
            // Failures are logged, not rethrown, so the traced call's result is unaffected.
            WSMUtils.getLogger().error("WilyClientGenericHTTPCorrelationTracer ITracer_finishTrace exception " + WSMUtils.dumpStackTrace(t));
        }
    }


}
