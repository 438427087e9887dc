package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.WSDMHandlerInstantiationException;
import com.dorratra.powerpack.webservices.handlers.weblogic9.WsdmWebLogic90Handler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.rpc.handler.HandlerInfo;

import weblogic.wsee.handler.HandlerException;
import weblogic.wsee.handler.HandlerListImpl;
import weblogic.wsee.handler.JaxrpcHandlerChain;
import weblogic.wsee.monitoring.HandlerStats;
import weblogic.wsee.ws.dispatch.server.JaxrpcChainHandler;

/**
 * Inserts the WSDM handler into the WebLogic 10.3 server and client dispatcher
 * handler chains.
 */
public class WLS103ModifyHandler {
	
	//Maintain the cache as a ThreadLocal variable so that it can be used by more than one
	//method in this class safely without the need for synchronization.
	private static ThreadLocal Cache = new ThreadLocal() {
		// Each thread gets its own empty HashMap on first access, so values stored by one thread
		// are never seen by another.
		protected synchronized Object initialValue() {
			return new HashMap();
		}
	}; 
	
	
	/**
	 * Holder idiom: the handler is built on the first getClientHandler() call, once per class
	 * loader, under the JVM's class-initialization locking. If getWSDMHandler fails it returns
	 * null, and that null stays cached.
	 */
	private static class ClientHandlerHolder {
		public static HandlerInfo wsdmHandler = null;
		static {
			wsdmHandler = getWSDMHandler(WSMUtils.getWSDMHandlerConfig("2"));
		}
	}
	
	public static HandlerInfo getClientHandler() {
		return ClientHandlerHolder.wsdmHandler;
	}
	
	/**
	 * Same as the client holder, but built from configuration "1".
	 */
	private static class ServerHandlerHolder {
		public static HandlerInfo wsdmHandler = null;
		static {
			wsdmHandler = getWSDMHandler(WSMUtils.getWSDMHandlerConfig("1"));
		}
	}
	
	public static HandlerInfo getServerHandler() {
		return ServerHandlerHolder.wsdmHandler;
	}
	
	/*
	 * Manage a threadlocal cache.
	 */

	public static void set(Object key, Object value) {
		get().put(key, value);
		WSMUtils.getLogger().debug("Set value in threadlocal cache:"
		                            + get().size() + get());
	}
    
	/**
	 * Returns null when the key was never set on this thread or the cache has been cleared since.
	 */
	public static Object get(Object key) {
		WSMUtils.getLogger().debug("Get value in threadlocal cache:"
		                            + get().size() + get());
		
		return get().get(key);
	}
    
	private static Map get() {
		return (Map)Cache.get();
	}
	
	
	/**
	 * modifyHandlerList calls this in its finally block, so a value set for one call does not
	 * carry over to later calls on the same thread.
	 */
	public static void clear() {
		get().clear();
	}

	
	
	/**
	 * Wraps WsdmWebLogic90Handler in an initialized JaxrpcHandlerChain and returns a HandlerInfo
	 * for JaxrpcChainHandler whose config carries that chain. The given Hashtable is changed in
	 * place: two WebLogic keys are added. Any failure except ThreadDeath gives null; ThreadDeath
	 * is rethrown so a thread stop is not swallowed.
	 */
	public static HandlerInfo getWSDMHandler(Hashtable config) {
		HandlerInfo WSDMHandler = null;

		try {        
			HandlerListImpl handlers = new HandlerListImpl();

			handlers.add("WSDM Weblogic 9 Handler",
					new HandlerInfo(WsdmWebLogic90Handler.class,
							config, null));

			JaxrpcHandlerChain handlerChain = 	new JaxrpcHandlerChain(handlers);

			handlerChain.init();

			config.put("weblogic.wsee.handler.jaxrpcHandlerChain",
					handlerChain);
			config.put("weblogic.wsee.handler.jaxrpcHandlerChainPoolSize",
			"0");

			WSDMHandler = new HandlerInfo(JaxrpcChainHandler.class,
					config,
					null);
		} catch (ThreadDeath bomb) {
			throw bomb;
		} catch (Throwable bomb) {
			WSMUtils.getLogger().error("getWSDMHandler "+WSMUtils.dumpStackTrace(bomb));
		}

		return WSDMHandler;
	}

	/**
	 * Chooses server or client insertion by the dispatcher class name stored in the thread-local
	 * cache. That value must be set on this thread before the call. With no entry or an unknown
	 * dispatcher, the list comes back unchanged. Errors are logged and the same list object is
	 * returned. The cache is cleared in every case.
	 */
	public static HandlerListImpl modifyHandlerList(HandlerListImpl handlers) {
		HandlerListImpl newHandlers = handlers;
		WSMUtils.refreshLogLevels();
		
		try {
			WSMUtils.getLogger().debug("WLS103ModifyHandler modifyHandlerList");
			
			String dispatcherType = null;
			
			dispatcherType = (String)WLS103ModifyHandler.get("com.dorratra.powerpack.webservices.WLS103Dispatcher");

			WSMUtils.getLogger().debug("WLS103ModifyHandler:: cache size"+get().size());
			WSMUtils.getLogger().debug("WLS103ModifyHandler:: dispatcherType: " + dispatcherType );
			
			if (dispatcherType != null) {				
				if (dispatcherType.equals("weblogic.wsee.ws.dispatch.server.ServerDispatcher")) {
					WSMUtils.getLogger().debug("WLS103ModifyHandler modifyHandlerList ServerDispatcher");
					newHandlers = WLS103ModifyHandler.getServerHandlerList(handlers);
				} else if (dispatcherType.equals("weblogic.wsee.ws.dispatch.client.ClientDispatcher")) {
					WSMUtils.getLogger().debug("WLS103ModifyHandler modifyHandlerList ClientDispatcher");
					newHandlers = WLS103ModifyHandler.getClientHandlerList(handlers);
				} else {
					WSMUtils.getLogger().debug("Detected unsupported Weblogic103 dispatcher");
				}
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable th) {
			try {
		    	WSMUtils.getLogger().error("WLS103ModifyHandler modifyHandlerList error:"+WSMUtils.dumpStackTrace(th));
		    } catch (Throwable throwable) {}
		} finally {
		    try {
		    	WLS103ModifyHandler.clear();
		    } catch (Throwable throwable) {}
		}
		
		return newHandlers;
	}

	private static final HandlerStats kEmptyHandlerStats = new WLS9EmptyHandlerStats();
	/**
	 * Returns the index of the first entry named handlerName, or -1 if there is none; the loop
	 * stops at the first match.
	 */
	protected static int findHandler(String handlerName, HandlerListImpl handlers) {
		int pos = -1;
		for (int iter = 0; iter < handlers.size() && (pos < 0); iter++) {
			if (handlers.getName(iter).equals(handlerName) ) {
				pos = iter;
			}
		}
		return pos;
	}
	
	/**
	 * Calculates the position in the handler list where the WSDM handler should be inserted.
	 * @param 	handlers			The existing handler list 
	 * @return 	int					The insertion point
	 */
	private static int getServerInsertPoint(HandlerListImpl handlers) {

		// The insertion point is just after JAX_RPC_CHAIN_HANDLER if present. Otherwise it is at
		// CODEC_HANDLER's index, just before it. Otherwise it is before the last entry: a 5-entry
		// list with no match gives 4, and an empty list gives 0.
		int insertPoint = findHandler("JAX_RPC_CHAIN_HANDLER", handlers);

		if (insertPoint == -1) {
			insertPoint = findHandler("CODEC_HANDLER", handlers);
			if (insertPoint == -1)
				insertPoint = Math.max(0, handlers.size() - 1);
		} else
			insertPoint++;

		return insertPoint;
	}
			
	protected static HandlerListImpl appendWSDMHandler(HandlerListImpl handlers, HandlerInfo WSDMHandler)
			throws WSDMHandlerInstantiationException {
		
		// Inserts the server WSDM handler at getServerInsertPoint; a null list is returned as
		// null.
		WSMUtils.getLogger().debug("WLS103ModifyHandler: Appending WSDM handler to handler chain");
		// only add the new handler if there isn't one already
		if (handlers != null &&
			!handlers.contains("WSDM Server Observer Handler")) {
			
			int insertPoint = getServerInsertPoint(handlers);
			try {
				handlers.insert("WSDM Server Observer Handler",
						insertPoint,
						WSDMHandler);
			}
			catch (HandlerException bomb) {
				//rethrow the exception with WSDMException to stop 
				//additional transformations on this server instance
				throw new WSDMHandlerInstantiationException(bomb);
			}
			
			try {
				// When the list reports stats at the new index, the shared no-op stats entry is
				// inserted at that index too. If this step fails, the handler inserted above is
				// removed before rethrowing.
				HandlerStats stats = handlers.getStats(insertPoint);
				if (stats != null) {
					handlers.insert(insertPoint, kEmptyHandlerStats);
				}
			}
			catch (Throwable bomb) {
				try {
					handlers.remove(insertPoint);
				}
				catch (Throwable throwable) {}
				
				//rethrow the exception with WSDMException to stop 
				//additional transformations on this server instance
				throw new WSDMHandlerInstantiationException(bomb);
			}
		}
		
		return handlers;
	}
	
	private static HandlerListImpl getServerHandlerList(HandlerListImpl handlers)
	throws AgentNotAvailableException, WSDMHandlerInstantiationException {
		HandlerInfo wsdmHandler = WLS103ModifyHandler.getServerHandler();
		return appendWSDMHandler(handlers, wsdmHandler);
	}
	

	
	/**
	 * Calculates the position in the handler list where the WSDM handler should be inserted.
	 * @param 	handlers			The existing handler list 
	 * @return 	int					The insertion point
	 */
	private static int getClientInsertPoint(HandlerListImpl handlers) {

		// place the handler before the JAX-RPC chain handler, or else right after the addressing handler
		int insertPoint = findHandler("JAX_RPC_CHAIN_HANDLER", handlers);
		// If ADDRESSING_HANDLER is also missing, -1 + 1 gives 0, the front of the list.
		if (insertPoint == -1)
			insertPoint = findHandler("ADDRESSING_HANDLER", handlers) + 1;
		
		return insertPoint;
	}
	
	
	protected static HandlerListImpl prependWSDMHandler(HandlerListImpl handlers, HandlerInfo WSDMHandler)
	throws WSDMHandlerInstantiationException {
		WSMUtils.getLogger().debug("WLS9ModifyHander::prependWSDMHandler");
		// only add the new handler if there isn't one already
		if (handlers != null &&
				!handlers.contains("WSDM Client Observer Handler")) {

			int insertPoint = getClientInsertPoint(handlers);
			try {
				handlers.insert("WSDM Client Observer Handler",
						insertPoint,
						WSDMHandler);
				
			} catch (HandlerException bomb) {
				//rethrow the exception with WSDMException to stop 
				//additional transformations on this server instance
				
				throw new WSDMHandlerInstantiationException(bomb);
			}
			
			try {
				// Same stats handling and removal on failure as in appendWSDMHandler.
				HandlerStats stats = handlers.getStats(insertPoint);
				if (stats != null) {
					handlers.insert(insertPoint, kEmptyHandlerStats);
				}
			}
			catch (Throwable bomb) {
				
				try {
					handlers.remove(insertPoint);
				}
				catch (Throwable throwable) {}
				
				//rethrow the exception with WSDMException to stop 
				//additional transformations on this server instance
				
				throw new WSDMHandlerInstantiationException(bomb);
			}
		}
		
		return handlers;
		
	}
	
	private static HandlerListImpl getClientHandlerList(HandlerListImpl handlers)
	throws AgentNotAvailableException, WSDMHandlerInstantiationException {
		HandlerInfo wsdmHandler = WLS103ModifyHandler.getClientHandler();
		return prependWSDMHandler(handlers, wsdmHandler);
	}
	
	
	/**
	 * Every callback is a no-op. The single shared instance, kEmptyHandlerStats, is inserted
	 * wherever a stats entry is needed.
	 */
	private static class WLS9EmptyHandlerStats implements HandlerStats {

		public void reportInitError(Throwable throwable) {}

		public void reportRequestTermination() {}

		public void reportRequestError(Throwable throwable) {}

		public void reportResponseTermination() {}

		public void reportResponseError(Throwable throwable) {}

		
	}
}
