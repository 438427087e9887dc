/*
 * Reads the WSDM_TRANSID property from the dynamic context of a client call and returns it to the
 * WSDMFaultFormatter base class as the message context. The context is reached from the third
 * invocation parameter through reflective getDynamicContext and getProperty calls.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;

public class WSDMNW71ClientFaultFormatter extends WSDMFaultFormatter {
    public WSDMNW71ClientFaultFormatter(IAgent agent) {
        super(agent);
    }

    @Override
    protected Object getMessageContext(InvocationData data) throws RuntimeException {
        Object wsdmContextObj = null;
        try {
            // The third parameter holds the client configuration context
            Object clientCongurationContextObj = data.getInvocationParameterAsObject(2);
            Object dynamicContext = WSMUtils.invokeMethodOnObject(clientCongurationContextObj, "getDynamicContext");
            ClassLoader wilyCL = WSMUtils.getWilyClassLoader();
            // Until the agent's class loader exists, the property is not read and null is
            // returned. Any reflective failure is also logged at debug level and gives null rather
            // than propagating.
            if( wilyCL == null ) {
                WSMUtils.getLogger().debug("Ignore WSDMNW71ClientFaultFormatter invocation before RuntimeProcessingEnvironment is created");
            } else {
                Class[] paramTypes = new Class[] { String.class };
                Object[] params = new Object[] { "WSDM_TRANSID" };
                wsdmContextObj = WSMUtils.invokeMethodOnObject(dynamicContext, "getProperty", paramTypes, params);
            }
        } catch (Exception e) {
            WSMUtils.getLogger().debug("WSDMNW71ClientFaultFormatter.getMessageContext:" + e.toString());
        }
        return wsdmContextObj;
    }
}
