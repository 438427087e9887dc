/*
 * Generic client name formatter that takes the namespace from the URL of the third invocation
 * parameter. It reports the same value as the service name and always gives an unknown operation
 * name.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;

/**
 * <P>
 * This is generic name formatter
 * </P>
 * 
 * 
 */
public class WilyClientGenericHTTPFormatter extends ANameFormatter {
	public WilyClientGenericHTTPFormatter(IAgent p_agent) {
        super(p_agent);
        WSMUtils.refreshLogLevels();
    }
	
	/**
	 * Get the namespace in a generic way, from the URL of the context.
	 */
	@Override
	public String getNamespace(InvocationData data) {
		  Object context = data.getInvocationParameterAsObject(2);
		  String namespaceURI = null;
		  try {
		        // Any failure, including a null context or a null URL, is logged and leads to
		        // "UnknownNamespace".
		        namespaceURI = WSMUtils.invokeMethodOnObject(context, "getURL").toString();
		  } catch (Exception e) {
		        WSMUtils.getLogger().error("WilyClientGenericHTTPFormatter getNamespace exception " + WSMUtils.dumpStackTrace(e));
		  }
		  
		  return (namespaceURI == null || namespaceURI.equals("")) ? "UnknownNamespace" : namespaceURI;
	}
	
	@Override
	public String getOperationName(InvocationData data) {
		return "UnknownOperationName";
	}

	@Override
	public String getServiceName(InvocationData data) {
		// Service names therefore follow the same URL lookup and fallback as the namespace.
		return getNamespace(data);
	}
}
