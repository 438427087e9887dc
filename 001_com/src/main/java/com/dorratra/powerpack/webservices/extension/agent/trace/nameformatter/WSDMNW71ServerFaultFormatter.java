/*
 * Server-side counterpart of the client fault formatter. It reads the WSDM_TRANSID property
 * through reflection from the dynamic context reached via the first invocation parameter, and
 * hands it to the WSDMFaultFormatter base class as the message context.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;

public class WSDMNW71ServerFaultFormatter extends WSDMFaultFormatter {
    public WSDMNW71ServerFaultFormatter(IAgent agent) {
        super(agent);
    }

    @Override
    protected Object getMessageContext(InvocationData data) throws RuntimeException {
    	Object wsdmContextObj = null;
    	try {
    		// The first parameter holds the provider context helper
    		Object providerContextHelperImplObj = data.getInvocationParameterAsObject(0);
            Object dynamicContext = WSMUtils.invokeMethodOnObject(providerContextHelperImplObj, "getDynamicContext");
            ClassLoader wilyCL = WSMUtils.getWilyClassLoader();
            // No property lookup happens before the agent's class loader is available, so early
            // calls return null. Exceptions from the reflective calls are caught, logged at debug
            // level and also give null.
            if( wilyCL == null ) {
                WSMUtils.getLogger().debug("Ignore WSDMNW71ServerFaultFormatter invocation before RuntimeProcessingEnvironment is created");
            } else {
                Class[] paramTypes = new Class[] { String.class };
                Object[] params = new Object[] { "WSDM_TRANSID" };
                wsdmContextObj = WSMUtils.invokeMethodOnObject(dynamicContext, "getProperty", paramTypes, params);
            }
    	} catch (Exception e) {
            WSMUtils.getLogger().debug("WSDMNW71ServerFaultFormatter.getMessageContext:" + e.toString());
    	}
        return wsdmContextObj;
    }

}
