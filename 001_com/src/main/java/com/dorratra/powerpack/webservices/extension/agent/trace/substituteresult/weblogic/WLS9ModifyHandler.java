/*
 * Inserts an extra monitoring handler into WebLogic 9 web service handler lists, on both the
 * server and the client side. modifyHandlerList reads a dispatcher class name from a per-thread
 * map, which a caller must fill through set on the same thread beforehand. It chooses the server
 * or client path from that name, and a configuration flag then decides whether the handler goes
 * early or late in the list. The inserted HandlerInfo is built once per side by getWSDMHandler. It
 * wraps the real handler inside a JaxrpcHandlerChain, because the list runs that chain handler
 * rather than the inner handler directly.
 */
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
import weblogic.wsee.handler.HandlerList;
import weblogic.wsee.handler.JaxrpcHandlerChain;
import weblogic.wsee.monitoring.HandlerStats;
import weblogic.wsee.ws.dispatch.server.JaxrpcChainHandler;

public class WLS9ModifyHandler {

	/**
	 * Handler type codes passed to the insert and position helpers; any value other than
	 * kType_HandlerClient is treated as the server side.
	 */
	public static final int kType_HandlerClient = 0;
	public static final int kType_HandlerServer = 1;
	// common shared data that could possibly be passed via thread local
	private static ThreadLocal Cache = new ThreadLocal() {
		// Runs once per thread on its first Cache.get(), so each thread works with its own map and
		// threads never see each other's keys.
		protected synchronized Object initialValue() {
			return new HashMap();
		}
	};

	/**
	 * Class-initialization holder: the static block runs only when getClientHandler first touches
	 * this class, so the client HandlerInfo is built once and lazily; if building fails the field
	 * stays null.
	 */
	private static class ClientHandlerHolder {
		public static HandlerInfo wsdmHandler = null;
		static {
			wsdmHandler = WLS9ModifyHandler
					.getWSDMHandler(WSMUtils
							.getWSDMHandlerConfig("2"));
		}
	}

	public static HandlerInfo getClientHandler() {
		return (ClientHandlerHolder.wsdmHandler);
	}

	/**
	 * Same lazy holder as the client side, built from handler config "1" instead of "2".
	 */
	private static class ServerHandlerHolder {
		public static HandlerInfo wsdmHandler = null;
		static {
			wsdmHandler = WLS9ModifyHandler
					.getWSDMHandler(WSMUtils
							.getWSDMHandlerConfig("1"));
		}
	}

	public static HandlerInfo getServerHandler() {
		return (ServerHandlerHolder.wsdmHandler);
	}

	/**
	 * Stores a value for the current thread only; it lasts until clear() runs, which
	 * modifyHandlerList does on every call.
	 */
	public static void set(Object key, Object value) {
		get().put(key, value);
	}

	public static Object get(Object key) {
		return (get().get(key));
	}

	/**
	 * Returns the calling thread's map, created on first use by initialValue.
	 */
	private static Map get() {
		return ((Map) Cache.get());
	}

	public static void clear() {
		get().clear();
	}

	/**
	 * Builds the outer handler: a HandlerInfo for JaxrpcChainHandler whose config carries an
	 * initialized inner chain that runs WsdmWebLogic90Handler. The given Hashtable is changed in
	 * place; the two chain entries are added to the same table that the inner HandlerInfo also
	 * received.
	 */
	public static HandlerInfo getWSDMHandler(Hashtable config) {
		HandlerInfo WSDMHandler = null;
		try {
			/*
			 * this is a fancy double wrapped handler. In order to invoke
			 * handlers, WL 9.0 requires a JaxRpcChainedHandler with a
			 * HandlerList populated with the real handler.
			 * 
			 * First create our handlerinfo
			 */
			HandlerList handlers = new HandlerList();
			handlers.add("WSDM Weblogic 9 Handler",
					new HandlerInfo(
							WsdmWebLogic90Handler.class,
							config, null));
			// init() is called here, before the chain is stored, so it is ready when the outer
			// handler takes it from the config.
			JaxrpcHandlerChain handlerChain = new JaxrpcHandlerChain(handlers);
			handlerChain.init();

			/*
			 * now insert it
			 */
			config.put(
					"weblogic.wsee.handler.jaxrpcHandlerChain",
					handlerChain);
			config
					.put(
							"weblogic.wsee.handler.jaxrpcHandlerChainPoolSize",
							"0");
			WSDMHandler = new HandlerInfo(
					JaxrpcChainHandler.class,
					config, null);
		} catch (ThreadDeath bomb) {
			// ThreadDeath is rethrown so thread stops still work; every other failure is only
			// logged, and the method returns null.
			throw bomb;
		} catch (Throwable bomb) {
			WSMUtils.getLogger().error(
					"getWSDMHandler " + WSMUtils.dumpStackTrace(bomb));
		}
		return (WSDMHandler);
	}

	/**
	 * Hook into the transform handler for Weblogic 9. By intercepting prior to the
	 * creation of a HandlerList it is a way to insert a WSDM handler into the
	 * existing users handlers
	 * 
	 * @param handlers
	 *            the handler list to modify
	 * @return the handler list with the WSDM handler inserted, or the
	 *         original list on error
	 */
	public static HandlerList modifyHandlerList(HandlerList handlers) {
		HandlerList newHandlers = handlers; // in case of error, return original
		WSMUtils.refreshLogLevels();
		try {
			WSMUtils.getLogger().debug(
					"WLS9ModifyHandler modifyHandlerList");
			// The per-thread value set by the caller decides the branch; if it is absent or
			// unrecognized, the original list is returned unchanged.
			String dispatcherType = (String) get("com.dorratra.powerpack.webservices.WLS9Dispatcher");

			if (dispatcherType != null) {
				if (dispatcherType
						.equals("weblogic.wsee.ws.dispatch.server.ServerDispatcher")) {
					WSMUtils
							.getLogger()
							.debug(
									"WLS9ModifyHandler modifyHandlerList ServerDispatcher");
					newHandlers = getServerHandlerList(handlers);
				} else if (dispatcherType
						.equals("weblogic.wsee.ws.dispatch.client.ClientDispatcher")) {
					WSMUtils
							.getLogger()
							.debug(
									"WLS9ModifyHandler modifyHandlerList ClientDispatcher");
					newHandlers = getClientHandlerList(handlers);
				} else {
					WSMUtils
							.getLogger()
							.debug(
									"Detected unsupported Weblogic 9 dispatcher");
				}
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable th) {
			try {
				WSMUtils.getLogger().error(
						"WLS9ModifyHandler modifyHandlerList "
								+ WSMUtils.dumpStackTrace(th));
			} catch (Throwable t) {
			}
		} finally {
			try {
				// Runs whether or not an error occurred, so every per-thread value is gone before
				// the next call on this thread.
				clear();
				if (WSMUtils.getLogger().isDebugEnabled()) {
					final String userMessage = "WLS9ModifyHandler modifyHandlerList: Handler Order";
					WSMUtils.getLogger().debug(userMessage);
					// Logs each handler name in its final order, but only when debug logging is
					// on; errors here are swallowed so logging cannot change the result.
					for (int iter = 0; iter < newHandlers.size(); iter++) {
						WSMUtils.getLogger().debug(
								"WLS9ModifyHandler modifyHandlerList(" + iter
										+ "):" + newHandlers.getName(iter));
					}
				}
			} catch (Throwable bomb) {
			}
		}
		return (newHandlers);
	}
	
	/**
	 * Index for a late insertion. If JAX_RPC_CHAIN_HANDLER is present the new handler goes right
	 * after it. Otherwise it goes before ADDRESSING_HANDLER (client) or CODEC_HANDLER (server), or
	 * else before the last entry. Example: [A, JAX_RPC_CHAIN_HANDLER, B] gives 2; [A, B,
	 * CODEC_HANDLER] on the server gives 2; an empty list gives max(0, -1) = 0.
	 */
	private static int getHandlerAppendPoint (HandlerList handlers, int handlerType)
	{
		int insertPoint = findHandler("JAX_RPC_CHAIN_HANDLER", handlers);
		if (insertPoint == -1)
		{
			String handlerName = ((kType_HandlerClient == handlerType) ?
			              "ADDRESSING_HANDLER" : "CODEC_HANDLER");
			insertPoint = findHandler(handlerName, handlers);
			if (insertPoint == -1)
			{
				// otherwise insert before the last entry
				insertPoint = Math.max(0,(handlers.size() - 1));
			}
		}
		else
		{
			insertPoint++; // insert the next entry
		}
		
		return insertPoint;
	
	}

	/**
	 * Empty stats object inserted for the WSDM handler when the handler list
	 * keeps stats
	 */
	private final static weblogic.wsee.monitoring.HandlerStats kEmptyHandlerStats = new WLS9EmptyHandlerStats();
	
	/**
	 * Stats object whose every report method does nothing, so the inserted handler records no
	 * monitoring data.
	 */
	private static class WLS9EmptyHandlerStats implements HandlerStats
	{
		public void reportInitError(Throwable throwable) {;}
		public void reportRequestTermination() {;}
		public void reportRequestError(Throwable throwable) {;}
		public void reportResponseTermination() {;}
		public void reportResponseError(Throwable throwable) {;}
	};

	/**
	 * Inserts the WSDM handler at the append point unless it is already
	 * present.
	 * 
	 * @throws WSDMHandlerInstantiationException
	 */
	protected synchronized static HandlerList appendWSDMHandler(
			HandlerList handlers, HandlerInfo WSDMHandler, int handlerType) throws WSDMHandlerInstantiationException {
		WSMUtils
				.getLogger()
				.debug(
						"WLS9ModifyHandler: Appending WSDM handler to handler chain");
		if (handlers != null) {
			String name = ((handlerType == kType_HandlerClient) ? "WSDM Observer Client Handler"
					: "WSDM Server Observer Handler");
			// Duplicate guard: a list that already holds the handler under this name is returned
			// untouched, so repeated calls insert it only once.
			if (!handlers.contains(name)) {
				int insertPoint = getHandlerAppendPoint(handlers,handlerType);
				try {
					handlers.insert(name, insertPoint, WSDMHandler);
				} catch (HandlerException bomb) {
					throw new WSDMHandlerInstantiationException(bomb);
				}

				try {
					// If the list holds stats at the insert index, an empty stats entry is added
					// at that index for the new handler.
					if (handlers.getStats(insertPoint) != null) {
						handlers.insert(insertPoint, kEmptyHandlerStats);
					}
				} catch (Throwable bomb) {
					try {
						// Rollback: it tries to remove the handler inserted just above before
						// wrapping and rethrowing the error; a failure of the removal itself is
						// ignored.
						handlers.remove(insertPoint);
					} catch (Throwable t) {
					}
					throw new WSDMHandlerInstantiationException(bomb);
				}
			}
		}
		return handlers;
	}

	/**
	 * The server side appends when appendServerHandlerEnabled is true and prepends otherwise.
	 */
	private static HandlerList getServerHandlerList(HandlerList handlers)
			throws AgentNotAvailableException,
			WSDMHandlerInstantiationException {
		HandlerInfo wsdmHandler = getServerHandler();
		boolean prop = WSMUtils.appendServerHandlerEnabled();
		return ((prop) ? appendWSDMHandler(handlers, wsdmHandler,
				kType_HandlerServer) : prependWSDMHandler(
				handlers, wsdmHandler, kType_HandlerServer));
	}
	
	/**
	 * Index for an early insertion. If JAX_RPC_CHAIN_HANDLER is present the new handler goes
	 * before it, at its own index. Otherwise it goes right after ADDRESSING_HANDLER; if that is
	 * also absent, -1 + 1 puts it at index 0.
	 */
	private static int getHandlerPrependPoint(HandlerList handlers, int handlerType)
	{
		int insertPoint = findHandler("JAX_RPC_CHAIN_HANDLER", handlers);
		if (insertPoint == -1)
		{
			String handlerName = ((kType_HandlerClient == handlerType) ?
			              "ADDRESSING_HANDLER" : "CODEC_HANDLER");
			insertPoint = findHandler("ADDRESSING_HANDLER", handlers);
			insertPoint++;
		}
		return insertPoint;
	}

	/**
	 * Same steps, duplicate guard and rollback as appendWSDMHandler; only the position differs.
	 */
	protected synchronized static HandlerList prependWSDMHandler(
			HandlerList handlers, HandlerInfo WSDMHandler, int handlerType) throws WSDMHandlerInstantiationException {
		WSMUtils.getLogger().debug("WLS9ModifyHander::prependWSDMHandler");
		if (handlers != null) {
			String name = ((handlerType == kType_HandlerClient) ? "WSDM Observer Client Handler"
					: "WSDM Server Observer Handler");
			if (!handlers.contains(name)) {
				int insertPoint = getHandlerPrependPoint(handlers,handlerType);
				try {
					handlers.insert(name, insertPoint, WSDMHandler);
				} catch (HandlerException bomb) {
					throw new WSDMHandlerInstantiationException(bomb);
				}
				try {
					if (handlers.getStats(insertPoint) != null) {
						handlers.insert(insertPoint, kEmptyHandlerStats);
					}
				} catch (Throwable bomb) {
					try {
						handlers.remove(insertPoint);
					} catch (Throwable t) {
					}
					throw new WSDMHandlerInstantiationException(bomb);
				}
			}
		}
		return handlers;
	}

	/**
	 * The client side takes the opposite default to the server: it prepends only when
	 * prependClientHandlerEnabled is true and appends otherwise.
	 */
	private static HandlerList getClientHandlerList(HandlerList handlers)
			throws AgentNotAvailableException,
			WSDMHandlerInstantiationException {
		HandlerInfo wsdmHandler = getClientHandler();
		boolean prop = WSMUtils.prependClientHandlerEnabled();
		return ((prop) ? prependWSDMHandler(handlers, wsdmHandler,
				kType_HandlerClient) : appendWSDMHandler(handlers,
				wsdmHandler, kType_HandlerClient));
	}


	/**
	 * Returns the index of the first entry with exactly this name, or -1 when the list is null or
	 * has no match.
	 */
	protected static int findHandler(String handlerName, HandlerList handlers) {
		int pos = -1;
		if (handlers != null) {
			// The pos < 0 test ends the loop at the first match, so later duplicates are ignored.
			for (int iter = 0; ((iter < handlers.size())
					&& (pos < 0)); iter++) {
				if (handlers.getName(iter).equals(handlerName)) {
					pos = iter;
				}
			}
		}
		return pos;
	}
	
	
}
