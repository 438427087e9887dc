package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic;

import com.dorratra.powerpack.webservices.WSMUtils;

public class WLS103SubstituteHandler {
	
	public static Object substituteResult(Object tracedObject, Object handlers) {
		WSMUtils.refreshLogLevels();
		Object newChain = null; 
	
		try {
			
			// Both classes are loaded through this loader and the call is made reflectively, so
			// modifyHandlerList's parameter type is the HandlerListImpl visible to that loader.
			ClassLoader wsdmClassLoader = WSMUtils.setClassLoader(tracedObject,WSMUtils.getAgent());
			
			//	Get a handle on the classes WLS103ModifyHandler and HandlerListImpl 
			Class handlerChain = Class.forName("weblogic.wsee.handler.HandlerListImpl", true, wsdmClassLoader);
			Class entryClass = Class.forName("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS103ModifyHandler", true, wsdmClassLoader);
			
			//	Set up arguments for a call to the method modifyHandlerList on the WLS103ModifyHandler class
			Class params[] = { handlerChain };
			Object objects[] = {handlers};

			//	Invoke modifyHandlerList, passing in the HandlerListImpl that is expected 
			newChain = WSMUtils.invokeMethodOnClass(entryClass, "modifyHandlerList", params, objects);
			
		} catch (Throwable bomb) {
				// Any failure, ThreadDeath included, gives the caller the original handlers back.
				newChain = handlers;
				WSMUtils.getLogger().error("WLS103 SubstituteResult "+WSMUtils.dumpStackTrace(bomb));
		} 
		
		return newChain;
	
	}
}
