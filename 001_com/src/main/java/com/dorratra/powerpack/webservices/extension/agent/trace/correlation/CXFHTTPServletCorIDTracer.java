/*
 * Picks up a correlation ID from the "CorID" header of an incoming servlet request when HTTP
 * reading is enabled. Only the start hook does any work. The finish hook is empty, the factory
 * declares no reentrancy level, and it never reports itself shut off.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

public class CXFHTTPServletCorIDTracer extends ASingleInstanceTracerFactory {

    public CXFHTTPServletCorIDTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int arg0, InvocationData arg1) {
        // do nothing
    }

    public void ITracer_startTrace(int arg0, InvocationData data) {
        try {
            boolean enabled = WSMUtils.correlationHTTPReadEnabled();
            if(!enabled) return;
            // The first probe argument is treated as the request and queried by reflection, so any
            // object with a public getHeader(String) method works.
            Object objServletRequest = data.getInvocationParameterAsObject(0);
            Object objCorId = WSMUtils.invokeMethodOnObject(objServletRequest, "getHeader", new Class[]{String.class}, new Object[]{"CorID"}) ;
            // Only a missing header stops here. An empty string is not filtered out and still
            // reaches CorrelationId.
            if(objCorId == null) return;
            getAgent().IAgent_getModuleFeedback().debug("Found CorId" + objCorId);
            CorrelationId corId = new CorrelationId(objCorId.toString(), true);

        } catch (Exception e) {
            // Exceptions are reported through the agent and not rethrown, so the hook always
            // returns normally.
            WSMUtils.handleException(getAgent(), "CXFHTTPServletCorIDTracer ITracer_startTrace", e);
        }
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
