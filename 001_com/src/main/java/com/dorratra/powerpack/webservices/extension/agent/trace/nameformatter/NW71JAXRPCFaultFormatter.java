/*
 * Supplies the message context for WSDMFaultFormatter by reading the "WSDM_TRANSID" property from
 * the invocation's second parameter through a reflective getProperty(String) call. Returns null
 * when WSMUtils has no class loader yet, or when the call throws an Exception, which is logged
 * only at debug level.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;

public class NW71JAXRPCFaultFormatter extends WSDMFaultFormatter { 

  public NW71JAXRPCFaultFormatter(IAgent agent) {
    super(agent);
  }
  
  protected Object getMessageContext(InvocationData data) throws RuntimeException
  {    
    Object wsdmContextObj = null;
    
    try {
      Object propertyContext = data.getInvocationParameterAsObject(1);  
      ClassLoader wilyCL = WSMUtils.getWilyClassLoader();
      // The lookup is skipped until WSMUtils has a class loader; the log text ties this to the
      // runtime processing environment not existing yet.
      if (wilyCL == null) {
        WSMUtils.getLogger().debug("Ignore WSDMNW71ClientFaultFormatter invocation before RuntimeProcessingEnvironment is created");
        return wsdmContextObj;
      }
      wsdmContextObj = WSMUtils.invokeMethodOnObject(propertyContext, 
                                                        "getProperty", 
                                                        new Class[]{java.lang.String.class}, 
                                                        new Object[]{"WSDM_TRANSID"}
                                                        );
    }
    catch (Exception e) {
      WSMUtils.getLogger().debug("WSDMNW71ClientFaultFormatter.getMessageContext:" + e.toString());
    }
    return wsdmContextObj;
  }
}
