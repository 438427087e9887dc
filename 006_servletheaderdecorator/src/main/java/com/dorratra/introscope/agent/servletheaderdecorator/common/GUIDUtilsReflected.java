package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.servletheaderdecorator.ServletHeaderDecorator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;

/**
 * Finds the transaction GUID of a servlet request, making one when the request has none; the
 * request is reached by reflection only, through the decorator's method table.
 */
public final class GUIDUtilsReflected
{
    /**
     * Request attribute that carries the GUID, so servlets the request is forwarded or included to
     * see the same GUID.
     */
    public static final String kstGuidAttributeName = "com.dorratra.decorator.guid";

    /**
     * Static helpers only; never instantiated.
     */
    private GUIDUtilsReflected() {}

    /**
     * Returns the GUID already set on the request, or generates a new one and sets it on the
     * request. The response is not read: the header is written by the caller.
     */
    public static String findOrGenerateAndSetGuidWithReflection(Object request, Object response, InvocationData data)
    {
        // The request is read through the decorator's method index, not by casting to the servlet
        // API.
        Object found = PPAbstractTracer.invoke1ArgReturnsObject(request, data,
            ServletHeaderDecorator.kiMethod_getAttribute, kstGuidAttributeName, String.class);
        // Only a String counts. A missing attribute, or one of another type, leads to a new GUID
        // that overwrites it.
        if (found instanceof String)
        {
            return (String) found;
        }

        String guid = GUIDGenerator.getInstance().generateKey();
        // The GUID is stored before returning. A servlet later forwarded or included with the same
        // request then finds it at the lookup above instead of generating another.
        PPAbstractTracer.invokeReturnsVoid(request, data, ServletHeaderDecorator.kiMethod_setAttribute,
            new Object[] { kstGuidAttributeName, guid }, new Class[] { String.class, Object.class });
        return guid;
    }
}
