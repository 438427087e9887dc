package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;

/**
 * Base for the NetWeaver fault name formatters: the names come from the WSDM message context that
 * the WSDM handlers keep under "WSDM_TRANSID" (its operation namespace, service name and operation
 * name). Subclasses find that context in the traced call.
 */
public abstract class WSDMFaultFormatter extends ANameFormatter
{
    public WSDMFaultFormatter(IAgent agent)
    {
        super(agent);
    }

    /**
     * @return the WSDM message context of the traced call, or null when there is none yet
     */
    protected abstract Object getMessageContext(InvocationData data) throws RuntimeException;

    public String getNamespace(InvocationData data)
    {
        String namespace = getContextValue(data, "getOperationNameSpace");
        // Null and empty both give UnknownNamespace, and so does any failure in getContextValue.
        return (namespace == null || namespace.equals("")) ? "UnknownNamespace" : namespace;
    }

    public String getServiceName(InvocationData data)
    {
        String serviceName = getContextValue(data, "getServiceName");
        return (serviceName == null || serviceName.equals("")) ? "UnknownService" : serviceName;
    }

    public String getOperationName(InvocationData data)
    {
        String operationName = getContextValue(data, "getOperationName");
        return (operationName == null || operationName.equals("")) ? "UnknownOperationName" : operationName;
    }

    private String getContextValue(InvocationData data, String accessor)
    {
        try
        {
            // The context is looked up again for each name. An exception from getMessageContext is
            // handled like a failed accessor.
            Object wsdmContext = getMessageContext(data);
            // A result that is not a String fails the cast and also ends as null.
            return wsdmContext == null ? null : (String) WSMUtils.invokeMethodOnObject(wsdmContext, accessor);
        }
        catch (Throwable bomb)
        {
            // Any Throwable, errors included, ends as null, which the getters turn into the
            // Unknown names. The cause shows only at debug level.
            WSMUtils.getLogger().debug("WSDMFaultFormatter." + accessor + ": " + bomb);
            return null;
        }
    }
}
