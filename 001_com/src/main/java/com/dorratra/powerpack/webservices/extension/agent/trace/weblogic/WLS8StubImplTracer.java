package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.powerpack.webservices.WSMUtils;

/**
 * Helper of the WebLogic 8 JAX-RPC stub: the namespace of the service a stub calls.
 */
public class WLS8StubImplTracer
{
    /**
     * The namespace URI of the stub's service QName (stub._getService().getServiceName()), or null
     * when the stub does not tell it.
     */
    public static String getNamespaceURI(Object stub)
    {
        // Any failure along the reflective chain, including a null step or a non-String result, is
        // logged at debug and gives null; nothing propagates to the caller.
        try
        {
            Object service = WSMUtils.invokeMethodOnObject(stub, "_getService");
            Object serviceName = WSMUtils.invokeMethodOnObject(service, "getServiceName");
            return (String) WSMUtils.invokeMethodOnObject(serviceName, "getNamespaceURI");
        }
        catch (Throwable t)
        {
            WSMUtils.getLogger().debug("WLS8StubImplTracer.getNamespaceURI: " + t);
            return null;
        }
    }
}
