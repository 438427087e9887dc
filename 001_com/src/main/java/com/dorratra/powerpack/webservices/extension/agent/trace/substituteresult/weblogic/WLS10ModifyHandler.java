package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic;

import com.sun.java.xml.ns.javaee.HandlerChainType;
import com.sun.java.xml.ns.javaee.HandlerChainsDocument;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.handlers.weblogic10.WsdmClientJAXWSHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adds the WSDM handlers to WebLogic 10 handler chains.
 * 
 * buildHandlerChains adds the WSDM server handler chain to the server-side
 * handler chains, and modifyClientHandlerChains adds the WSDM JAX-WS
 * client handler to the client-side handler list.
 */
public class WLS10ModifyHandler{

	/**
	 * Combines the WSDM server handler chain with the given handler chains.
	 * 
	 * @return Object[]  The HandlerChainType[] consisting of the server
	 *                   side WSDM handler combined with the user
	 *                   specified handlers
	 * @param inputArray  An Object[] holding the existing HandlerChainType entries
	 */
	public static Object[] buildHandlerChains(Object[] inputArray) {
		// A null inputArray is treated as empty and yields a one-element array. Any failure
		// returns inputArray unchanged, possibly null.
		WSMUtils.refreshLogLevels();
		try{

			if (WSMUtils.getLogger().isDebugEnabled()) {
				if (inputArray!=null) {
					WSMUtils.getLogger().debug("WLS10ModifyHandler buildHandlerChains inputArray.length=" + inputArray.length);
				} else {
					WSMUtils.getLogger().debug("WLS10ModifyHandler buildHandlerChains inputArray null");
				}
			}





			// The WSDM server chain comes from this fixed XML; only its first handler-chain
			// element is used.
			String handlerXML =
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<handler-chains xmlns=\"http://java.sun.com/xml/ns/javaee\">\n" +
				"<handler-chain>\n" +
				"<handler>\n" +
				"<handler-class>com.dorratra.powerpack.webservices.handlers.weblogic10.WsdmJAXWSHandler</handler-class>\n" +
				"</handler>\n" +
				"</handler-chain>\n" +
				"</handler-chains>\n";

			HandlerChainsDocument handlerchainsdocument =
				HandlerChainsDocument.Factory.parse(handlerXML);

			int length = 0;

			if (inputArray != null) {
				length = inputArray.length;
			}
			
			// Created as HandlerChainType[] so the cast on return succeeds. Copying an input
			// element of another type throws ArrayStoreException, which is caught below.
			Object[] outputArray = new HandlerChainType[length+1];
			
			HandlerChainType handlerchaintype = 
				handlerchainsdocument.getHandlerChains().getHandlerChainArray()[0];
			
			boolean prop = WSMUtils.appendServerHandlerEnabled();

			// When appendServerHandlerEnabled() is true the WSDM chain goes first, otherwise last.
			// Example: inputs a, b give [wsdm, a, b] or [a, b, wsdm].
			if (prop == true) {
				//Put the new handler at the front of the list
				outputArray[0] = handlerchaintype;
				
				for (int i = 1; i < length+1; i++) {
					outputArray[i] = inputArray[i-1];
				}
			} else {
				// Put it at the end of the list
				for (int i = 0; i < length; i++) {
					outputArray[i] = inputArray[i];
				}
				outputArray[length] = handlerchaintype;
				
			}

			if (WSMUtils.getLogger().isDebugEnabled()) {
				for(int i=0;i<outputArray.length;i++) {
					WSMUtils.getLogger().debug("WLS10ModifyHandler( "+i+"):"+outputArray[i].getClass().getName());
				}
			}
			
			return (HandlerChainType[])outputArray;
		} catch (Throwable t) {

			try{
				WSMUtils.getLogger().error(WSMUtils.dumpStackTrace(t));
			}catch (Throwable throwable) {}

		}
		
		return inputArray;
	}

	/**
	 * Method to apply a wsdm handler to a client handler chain.
	 * 
	 * @param handlerInfos A list of handlers
	 * @return List: A modified list of handlers with WsdmClientJAXWSHandler added
	 * 
	 */
	public static List modifyClientHandlerChains(List handlerInfos) {

		WSMUtils.refreshLogLevels();
		// A new list is always built and handlerInfos itself is not changed. A null input gives a
		// list holding only the WSDM handler.
		List newHandlers = new ArrayList();
		try {
			boolean prop = WSMUtils.prependClientHandlerEnabled();

			WSMUtils.getLogger().debug("WLS10ModifyHandler modifyClientHandlerChains ");

			// prependClientHandlerEnabled() true puts the WSDM handler first; false puts it last.
			if (prop == true) {
				newHandlers.add(new WsdmClientJAXWSHandler());
			}
			
			if (handlerInfos != null) {
				newHandlers.addAll(handlerInfos);
			}
			
			if (prop == false) {
				newHandlers.add(new WsdmClientJAXWSHandler());
			}
			
			if (WSMUtils.getLogger().isDebugEnabled()) {
				Iterator it = newHandlers.iterator();
				while(it.hasNext()) {
					Object listEntry = it.next();
					WSMUtils.getLogger().debug("modifyClientHandlerChains "+listEntry.getClass());
				}
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable th) {
			try {
				WSMUtils.getLogger().error(WSMUtils.dumpStackTrace(th));
			} catch (Throwable throwable) {}
			// On failure the caller's list is returned as given, possibly null.
			newHandlers = handlerInfos;
		}
		
		return newHandlers;
	}

    
}
