/*
 * Names a traced servlet-based web service call by its request URL. getNamespace reads
 * getRequestURL from the first invocation parameter through reflection, and getServiceName returns
 * that same value. No operation name is worked out; a fixed placeholder is returned. Nothing is
 * cached, so each call repeats the reflection.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;

/**
 * The Class WS60WSServerServletFormatter.
 */
public class WS60WSServerServletFormatter extends ANameFormatter {

    /**
     * Instantiates a new WS60 WS server servlet formatter.
     *
     * @param agent the agent
     */
    public WS60WSServerServletFormatter(IAgent agent) {
        super(agent);
    }

    /* (non-Javadoc)
     * @see com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter#getNamespace(com.dorratra.introscope.agent.trace.InvocationData)
     */
    @Override
    public String getNamespace(InvocationData data) {
        Object context = data.getInvocationParameterAsObject(0);
        String namespaceURI = null;
        try {
            // The URL object is turned into text with toString; a null result throws there and is
            // logged by the catch below.
            final Object requestURI = WSMUtils.invokeMethodOnObject(context, "getRequestURL");
            namespaceURI = requestURI.toString();
        } catch (Exception e) {
            WSMUtils.getLogger().error("WS60WSServerServletFormatter getNamespace exception " + WSMUtils.dumpStackTrace(e));
        }
        // A null or whitespace-only URL becomes UnknownNamespace, a different placeholder from the
        // UnknownService used by the other formatters.
        if (namespaceURI == null || namespaceURI.trim().length() == 0) {
            namespaceURI = "UnknownNamespace";
        }
        return namespaceURI;
    }

    /* (non-Javadoc)
     * @see com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter#getOperationName(com.dorratra.introscope.agent.trace.InvocationData)
     */
    @Override
    public String getOperationName(InvocationData data) {
        // The same placeholder is returned for every call.
        return "UnknownOperationName";
    }

    /* (non-Javadoc)
     * @see com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter#getServiceName(com.dorratra.introscope.agent.trace.InvocationData)
     */
    @Override
    public String getServiceName(InvocationData data) {
        // Service name and namespace are the same URL string, each computed by its own reflective
        // call.
        return getNamespace(data);
    }
}
