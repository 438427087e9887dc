package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * A name formatter for web service calls: resolves the namespace, service name and operation
 * name of the traced call that fill the {namespace}, {servicename} and {operationname}
 * placeholders.
 */
public interface IWSNameFormatter extends INameFormatter
{
    /**
     * Implementations decide what an unresolved name gives. WSDMFaultFormatter returns fixed
     * Unknown names.
     */
    public String getNamespace(InvocationData data);

    public String getServiceName(InvocationData data);

    public String getOperationName(InvocationData data);
}
