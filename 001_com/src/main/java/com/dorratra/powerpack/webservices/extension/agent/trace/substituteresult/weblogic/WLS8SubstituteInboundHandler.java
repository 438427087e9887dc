package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic;

import com.dorratra.powerpack.webservices.WSMUtils;

public class WLS8SubstituteInboundHandler {
	
	public static Object substituteResult(Object tracedObject,Object handlers) { 
		WSMUtils.refreshLogLevels();

		Object newChain = null; 

		try {
			
			ClassLoader wsdmClassLoader = WSMUtils.setClassLoader(tracedObject,WSMUtils.getAgent());
		
			
			//	Get a handle on the WLS8ModifyHandler and List classes through the WSDM class loader
			Class handlerChain = Class.forName("java.util.List", true, wsdmClassLoader);
			// java.util.List resolves to the same class through any loader, so only
			// WLS8ModifyHandler depends on the loader chosen above.
			Class entryClass = Class.forName("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS8ModifyHandler", true, wsdmClassLoader);
			
			//	Set up arguments for a call to the method modifyInboundGlobalHandler on the WLS8ModifyHandler class
			Class params[] = { handlerChain };
			Object objects[] = {handlers};

			//	Invoke modifyInboundGlobalHandler, passing in the List that is expected 
			newChain = WSMUtils.invokeMethodOnClass(entryClass, "modifyInboundGlobalHandler", params, objects);
			
			
		} catch (Throwable bomb) {
				// Any failure, ThreadDeath included, returns the original handlers so the caller
				// keeps its configured list.
				newChain = handlers;
				WSMUtils.getLogger().error("substituteResult "+WSMUtils.dumpStackTrace(bomb));
		} 
		
		return newChain;

	}
}
