/*
 * Response-side twin of AxisSubstituteRequestHandler. It loads Axis13ModifyGlobalHandler through
 * the WSDM class loader chosen for the traced object and reflectively calls
 * modifyGlobalResponseHandler on the chain Axis is about to use, returning whatever that produces.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.axis;

import com.dorratra.powerpack.webservices.WSMUtils;

public class AxisSubstituteResponseHandler {
	
	/**
	 * Handle Axis engine calling the getter for global
	 * RESPONSE handler.
	 *
	 */
	public static Object substituteResult(Object tracedObject,
			Object handlers) {
		WSMUtils.refreshLogLevels();
		Object newChain = null;
		try {
			WSMUtils.getLogger().debug("axissubstituteresponsehandler.substitute()");
    		
			ClassLoader wsdmClassLoader = WSMUtils.setClassLoader(tracedObject, WSMUtils.getAgent());
    		
			// Register the WSDM handler class with Axis' ClassUtils under the WSDM class loader
			Class classUtils = Class.forName("org.apache.axis.utils.ClassUtils", true, wsdmClassLoader);
			Class[] utilsParams =
					new Class[] { String.class, 
								  Class.forName("java.lang.ClassLoader", true, wsdmClassLoader) };
			Object[] utilsArgs =
					new Object[] { "com.dorratra.powerpack.webservices.handlers.axis.WsdmJaxRpcHandler", wsdmClassLoader };
			WSMUtils.invokeMethodOnClass(classUtils, "setClassLoader",
						utilsParams, utilsArgs);
    		
			// Handler and the entry class come from the same loader, so the parameter type matches
			// the method signature seen by the reflective lookup.
			Class handlerClass = Class.forName("org.apache.axis.Handler", true, wsdmClassLoader);
			Class entryClass = Class.forName("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.axis.Axis13ModifyGlobalHandler", true, wsdmClassLoader);
			Class[] params =
					new Class[] { handlerClass };
			Object [] objects = { handlers };
			newChain = WSMUtils.invokeMethodOnClass(entryClass, "modifyGlobalResponseHandler",
					params, objects);
		} catch (Throwable bomb) {
			newChain = handlers;
			WSMUtils.getLogger().error("getWSDMHandler " + WSMUtils.dumpStackTrace(bomb));
		}
		return newChain;
	}
}
