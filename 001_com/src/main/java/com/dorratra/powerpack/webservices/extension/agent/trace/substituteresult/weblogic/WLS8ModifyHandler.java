/*
 * Builds one WSDM HandlerInfo for the client side and one for the server side, and adds the
 * matching one to a WebLogic 8 handler list. Each HandlerInfo wraps WsdmWebLogicHandler with the
 * config that WSMUtils.getWSDMHandlerConfig returns for "2" (client) or "1" (server), and is built
 * once per class loader the first time it is asked for. modifyOutboundGlobalHandler and
 * modifyInboundGlobalHandler read position flags from WSMUtils and return a new list with the
 * handler at the front or the end. If the handler could not be built, or anything fails, the
 * caller gets back the list it passed in.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic;

import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.WSDMHandlerInstantiationException;
import com.dorratra.powerpack.webservices.handlers.weblogic8.WsdmWebLogicHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.rpc.handler.HandlerInfo;

/**
 * Inserts the WSDM handler into the WebLogic 8 handler chain.
 */
public class WLS8ModifyHandler {
	
	private static final String kWLS8ClientHandlerInfos = "com.dorratra.powerpack.webservices.WLS8ClientHandlerInfos";
	private static final String kWLS8ServerHandlerInfos = "com.dorratra.powerpack.webservices.WLS8ServerHandlerInfos";
	
	
	/**
	 * The static block runs only when getClientWsdmHandler first touches this holder, so the
	 * handler is built lazily and once. If building it throws, wsdmHandler stays null, and the
	 * modify methods then leave the list unchanged.
	 */
	private static class ClientHandlerHolder {
		public static HandlerInfo wsdmHandler = null;
		static {
			try {
				wsdmHandler = getWSDMHandler(WSMUtils.getWSDMHandlerConfig("2"));
			} catch (WSDMHandlerInstantiationException e) {
				onError(e);
			}
		}
		/**
		 * The log message names the current thread only; the exception passed in is not written to
		 * it.
		 */
		private static void onError(Exception e) {
			StringBuffer message = new StringBuffer();
			message.append(Thread.currentThread());
			message.append(" Caught unexpected exception while creating SOA handlers");
			
			WSMUtils.getLogger().error(message.toString());
		}
	}
	
	public static HandlerInfo getClientWsdmHandler() {
		return ClientHandlerHolder.wsdmHandler;
	}
	

	/**
	 * Same lazy, build-once scheme as the client holder, but it uses config key "1".
	 */
	private static class ServerHandlerHolder {
		public static HandlerInfo wsdmHandler = null;
		static {
			try {
				wsdmHandler = getWSDMHandler(WSMUtils.getWSDMHandlerConfig("1"));
			} catch (WSDMHandlerInstantiationException e) {
				onError(e);
			}
		}
		private static void onError(Exception e) {
			StringBuffer message = new StringBuffer();
			message.append(Thread.currentThread());
			message.append(" Caught unexpected exception while creating SOA handlers");
			
			WSMUtils.getLogger().error(message.toString());
		}
	}
	
	public static HandlerInfo getServerWsdmHandler() {
		return ServerHandlerHolder.wsdmHandler;
	}
	

	/**
	 * This method manages the insert of the WSDM code into the client handlers.
	 * @param handlerInfos the configured client handlers
	 * @return the handler list including the WSDM handler
	 */
	public static List modifyOutboundGlobalHandler(List handlerInfos) {
		// Starts as the caller's own list instance, so a null handler or a failure returns exactly
		// what was passed in.
		List newHandlerInfos = handlerInfos;
		
		WSMUtils.refreshLogLevels();
		try {
			StringBuffer message = new StringBuffer();
			message.append(Thread.currentThread());
			message.append(" [");
			message.append(WLS8ModifyHandler.class);
			message.append("::modifyOutboundGlobalHandler] Modifying CLIENT global handler");
			WSMUtils.getLogger().trace(WSMUtils.getModule(),message.toString());
						
			message = new StringBuffer();
			message.append(Thread.currentThread());
			message.append(" Getting CLIENT global handler");
			WSMUtils.getLogger().debug(message.toString());
			
			// get the global handler to be added to all client proxies
			HandlerInfo wsdmHandler = WLS8ModifyHandler.getClientWsdmHandler();

			// Null here means the holder's static block failed.
			if (wsdmHandler != null)
			{
				// wsdm handler should be first or last?
				boolean prop = WSMUtils.prependClientHandlerEnabled();

				// For the client, a true flag puts WSDM first: [A, B] becomes [W, A, B]. A false
				// flag gives [A, B, W].
				newHandlerInfos = (prop == true)
				? prependWSDMHandler(handlerInfos, wsdmHandler)
				: appendWSDMHandler(handlerInfos, wsdmHandler);

			}
		} catch (ThreadDeath bomb) {
			throw bomb;
		} catch (Throwable bomb) {
			try {
				StringBuffer message = new StringBuffer();
				message.append(Thread.currentThread());
				message.append(" Caught unexpected exception while modifying CLIENT global handler, ");
				message.append(bomb);
				message.append(", using configured CLIENT global handler");
				WSMUtils.getLogger().error(message.toString());
			} catch (Throwable throwable) {}

			// Falls back to the configured list so client proxies still get their normal handlers.
			newHandlerInfos = handlerInfos;

			// On this path the dump shows the unmodified input list. Each entry is cast to
			// HandlerInfo before its class name is read.
			if (WSMUtils.getLogger().isDebugEnabled()) {
				WSMUtils.getLogger().debug("WLS8ModifyHandler: Clientside Handler Order");
				for(int iter = 0; iter < newHandlerInfos.size(); iter++) {
					WSMUtils.getLogger().debug("WLS8ModifyHandler  Handler("+iter+"):"+
							((HandlerInfo)newHandlerInfos.get(iter)).getHandlerClass().getName() );   
				}
			}
		} 

		return newHandlerInfos;
	}

	/**
	 * This method manages the insert of the WSDM code into the server handlers.
	 * @param handlerInfos the configured server handlers
	 * @return the handler list including the WSDM handler
	 */
	public static List modifyInboundGlobalHandler(List handlerInfos) {
		List newHandlerInfos = handlerInfos;
		WSMUtils.refreshLogLevels();
		try {
			StringBuffer message = new StringBuffer();
			message.append(Thread.currentThread());
			message.append(" [");
			message.append(WLS8ModifyHandler.class);
			message.append("::modifyInboundGlobalHandler] Modifying SERVER global handler");
			WSMUtils.getLogger().trace(WSMUtils.getModule(),message.toString());
						
			message = new StringBuffer();
			message.append(Thread.currentThread());
			message.append(" Getting SERVER handler");
			WSMUtils.getLogger().debug(message.toString());
			
			// get the handler to be added to the server handlers
			HandlerInfo wsdmHandler = WLS8ModifyHandler.getServerWsdmHandler();
			
			if (wsdmHandler != null) {
				// wsdm handler should be first or last?
				boolean prop = WSMUtils.appendServerHandlerEnabled();
				
				// The server flag works the other way round from the client one: true appends, so
				// [A, B] becomes [A, B, W], and false prepends.
				newHandlerInfos = (prop == true)?
				appendWSDMHandler(handlerInfos, wsdmHandler):
				prependWSDMHandler(handlerInfos, wsdmHandler);
			}
		} catch (ThreadDeath bomb) {
				throw bomb;
		} catch (Throwable bomb) {
			try {
				StringBuffer message = new StringBuffer();
				message.append(Thread.currentThread());
				message.append(" Caught unexpected exception while modifying SERVER handler, ");
				message.append(bomb);
				message.append(", using configured SERVER handler");
				WSMUtils.getLogger().error(message.toString());
			} catch (Throwable throwable) {}
			
			newHandlerInfos = handlerInfos;
		} 
		
		// Runs after the try on every path, so the final server order is logged whether or not
		// insertion succeeded.
		if (WSMUtils.getLogger().isDebugEnabled()) {
			WSMUtils.getLogger().debug("WLS8ModifyHandler: Serverside Handler Order");
			for(int iter = 0; iter < newHandlerInfos.size(); iter++) {
				WSMUtils.getLogger().debug("WLS8ModifyHandler  Handler("+iter+"):"+
						((HandlerInfo)newHandlerInfos.get(iter)).getHandlerClass().getName() );
			}
		}
		
		return newHandlerInfos;
	}
	
	private static List prependWSDMHandler(List handlers, HandlerInfo WSDMHandler)
	throws WSDMHandlerInstantiationException {
		StringBuffer message = new StringBuffer();
		message.append(Thread.currentThread());
		message.append(" [::prependWSDMHandler]  Prepending WSDM handler to handler chain, size=");
		message.append((handlers == null) ?
				"null" :
			Integer.toString(handlers.size()));
		
		WSMUtils.getLogger().trace(WSMUtils.getModule(),message.toString());
		
		// use an ArrayList to add the handler!
		List newHandlers = new ArrayList();
		// The handler goes into a fresh ArrayList, so the caller's list is never modified. A null
		// input yields a one-element list [W].
		newHandlers.add(WSDMHandler);
		
		if (handlers != null) {
			newHandlers.addAll(handlers);
		}
		
		return newHandlers;
	}

	
	private static List appendWSDMHandler(List handlers, HandlerInfo WSDMHandler)
			throws WSDMHandlerInstantiationException {
		
		StringBuffer message = new StringBuffer();
		message.append(Thread.currentThread());
		message.append(" [::appendWSDMHandler]  Appending WSDM handler to handler chain, size=");
		message.append((handlers == null) ?
				"null" :
				 Integer.toString(handlers.size()));
		
		WSMUtils.getLogger().trace(WSMUtils.getModule(),message.toString());
		
		// The existing entries are copied first so WSDM lands last. A null input yields [W].
		List newHandlers = new ArrayList();
		
		if (handlers != null) {
			newHandlers.addAll(handlers);
		}
		
		newHandlers.add(WSDMHandler);
		
		return newHandlers;
	}
	
	
	/**
	 * Any failure to construct the HandlerInfo is wrapped in WSDMHandlerInstantiationException,
	 * which the holder classes catch and log.
	 */
	private static HandlerInfo getWSDMHandler(Hashtable config) throws WSDMHandlerInstantiationException{
		try {
			HandlerInfo WSDMHandler =
			     new HandlerInfo(WsdmWebLogicHandler.class,
			    					 config,
			    					 null);
			
			return WSDMHandler;
		} catch (ThreadDeath bomb) {
			// ThreadDeath is rethrown unwrapped so that stopping the thread is not turned into an
			// ordinary instantiation error.
			throw bomb;
		} catch (Throwable bomb) {
			throw new WSDMHandlerInstantiationException(bomb);			
		}
	}
	
	
}
