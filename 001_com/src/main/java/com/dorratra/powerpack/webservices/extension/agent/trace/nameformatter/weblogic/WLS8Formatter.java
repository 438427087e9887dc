/*
 * Derives names for a call on a stub, where the intercepted object is the stub itself. The service
 * name is the stub's endpoint address, read first through a getProperty lookup and then through
 * _getTargetEndpoint. The namespace comes from WLS8StubImplTracer and falls back to the service
 * name. The operation name is the string form of the first invocation parameter.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;
import com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.WLS8StubImplTracer;

import java.lang.reflect.Method;

/**
 * Service/namespace/operation name extractor methods.
 */
public class WLS8Formatter extends ANameFormatter {

    public WLS8Formatter(IAgent agent) {
        super(agent);
    }

    @Override
    public String getNamespace(InvocationData data) {

        Object stub = data.getInvocationObject();

        String namespaceURI = WLS8StubImplTracer.getNamespaceURI(stub);
        
        if ( namespaceURI == null || namespaceURI.equals("") ) {
        	// This goes through the runtime class's getServiceName, so a subclass override changes
        	// this fallback too.
        	namespaceURI = this.getServiceName(data);
        }
        
        namespaceURI = WSMUtils.formatURLToBeResourceSafe(namespaceURI);
        
        
        // When both the namespace lookup and the service fallback fail, "UnknownService" is turned
        // into "UnknownNamespace".
        return namespaceURI.equals("UnknownService") ? "UnknownNamespace" : namespaceURI;
        
    }

    @Override
    public String getOperationName(InvocationData data) {
        String name = null;
        try {

            Object operation = data.getInvocationParameterAsObject(0);

            name = WSMUtils.toString(operation);

        } catch (Throwable bomb) {
            WSMUtils.handleError(getAgent(), "WebServices_Error_Determining_Operation_Name", bomb);
        }
        // A null or empty string form of the first parameter, or a failure reading it, gives
        // "UnknownOperationName".
        return (name == null || name.equals("")) ? "UnknownOperationName" : name;
    }

    @Override
    public String getServiceName(InvocationData data) {

        String name = null;
        try {

            Object stub = data.getInvocationObject();

            try {
                Class cl = stub.getClass();
                // A missing method, a failed invocation or a non-String result all throw into the
                // inner catch, which switches to _getTargetEndpoint.
                Method _getProperty = WSMUtils.find_GetPropertyWithStringArgMethod(cl);
                name = (String) _getProperty.invoke(stub, new Object[] { "javax.xml.rpc.service.endpoint.address" });
            } catch (Throwable t) {

                // If this fallback also throws, the outer catch reports the error, name stays
                // null, and the method returns "UnknownService".
                Object url = WSMUtils.invokeMethodOnObject(stub, "_getTargetEndpoint");

                name = WSMUtils.toString(url);
            }
            name = WSMUtils.formatURLToBeResourceSafe(name);

        } catch (Throwable t) {
            WSMUtils.handleError(getAgent(), "WebServices_Error_Determining_Service_Name", t);
        }
        return (name == null || name.equals("")) ? "UnknownService" : name;

    }

}
