/*
 * Swaps a traced outbound handler list for the result of modifyOutboundGlobalHandler, called by
 * reflection on a helper class loaded through the loader that WSMUtils.setClassLoader returns; if
 * loading or invoking throws, the caller gets the original list back.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic;

import com.dorratra.powerpack.webservices.WSMUtils;

public class WLS8SubstituteOutboundHandler
{
	public static Object substituteResult(Object tracedObject,
	                                      Object handlers)
	{
		WSMUtils.refreshLogLevels();
		Object newChain = null;
		try
		{
			ClassLoader wsdmClassLoader = WSMUtils.setClassLoader(tracedObject,WSMUtils.getAgent());
			Class handlerChain =
			Class.forName("java.util.List",true,wsdmClassLoader);
			// Both the parameter type and the helper come from wsdmClassLoader, so the method
			// lookup uses the List type as that loader sees it.
			Class entryClass =
			Class.forName("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS8ModifyHandler",true,wsdmClassLoader);
			Class[] params = {handlerChain};
			Object[] objects = {handlers};
			// Whatever invokeMethodOnClass returns, including null, becomes the result.
			newChain = WSMUtils.invokeMethodOnClass(entryClass,"modifyOutboundGlobalHandler",params,objects);
		}
		catch (Throwable bomb)
		{
			newChain = handlers; //in case of an exception, return the original
			WSMUtils.getLogger().error("substituteResult " + WSMUtils.dumpStackTrace(bomb));
		}
		return newChain;
	}
}
