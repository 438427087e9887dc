/*
 * Reflectively hands a global request handler chain to
 * Axis13ModifyGlobalHandler.modifyGlobalRequestHandler and returns the chain it produces. It first
 * registers the WSDM handler class with Axis ClassUtils, then loads the Axis types and the entry
 * class through the class loader that WSMUtils.setClassLoader picks for the traced object.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.axis;

import com.dorratra.powerpack.webservices.WSMUtils;

public class AxisSubstituteRequestHandler {

	public static Object substituteResult(Object tracedObject,
			Object handlers) {
		WSMUtils.refreshLogLevels();
		Object newChain = null;
		try {
			WSMUtils.getLogger().debug("axissubstituterequesthandler.substitute()");
	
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
			// Handler is resolved through the same loader as the entry class, so the parameter
			// type used for the method lookup comes from that loader.
			Class handlerClass = Class.forName("org.apache.axis.Handler", true, wsdmClassLoader);
			Class entryClass = Class.forName("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.axis.Axis13ModifyGlobalHandler", true, wsdmClassLoader);
			Class[] params =
					new Class[] { handlerClass };
			Object [] objects = { handlers };
			newChain = WSMUtils.invokeMethodOnClass(entryClass, "modifyGlobalRequestHandler",
					params, objects);
		} catch (Throwable bomb) {
			newChain = handlers;
			WSMUtils.getLogger().error("getWSDMHandler " + WSMUtils.dumpStackTrace(bomb));
		}
		return newChain;
		
	}
}
