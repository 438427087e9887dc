/*
 * Splices a WSDM JAX-RPC handler into the global request or response handler chain that an Axis
 * engine is about to use, and returns the resulting chain. Each modify method reads the engine
 * from the thread's current message context and picks the client or server handler, which a holder
 * class builds lazily. An agent boolean property then decides whether that handler goes first or
 * last. Prepending and appending both build a new SimpleChain instead of changing the one passed
 * in. Any failure other than ThreadDeath, and any engine that is neither client nor server, yields
 * the chain as received.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.axis;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.UnsupportedHandlerException;
import com.dorratra.powerpack.webservices.extension.agent.WSDMHandlerInstantiationException;

import java.util.Hashtable;

import org.apache.axis.AxisEngine;
import org.apache.axis.Handler;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleChain;
import org.apache.axis.client.AxisClient;
import org.apache.axis.handlers.JAXRPCHandler;
import org.apache.axis.server.AxisServer;

public class Axis13ModifyGlobalHandler {
	private static final String kAxis13ClientGlobalRequestPrependHandler = "com.dorratra.introscope.soa.client.requesthandler.prependhandler";
	private static final String kAxis13ServerGlobalRequestAppendHandler = "com.dorratra.introscope.soa.server.requesthander.appendhandler";
	private static final String kAxis13ClientGlobalResponseAppendHandler = "com.dorratra.introscope.soa.client.responsehandler.appendhandler";
	private static final String kAxis13ServerGlobalResponsePrependHandler = "com.dorratra.introscope.soa.server.responsehander.prependhandler";
	private static final String kAxisClassNameWSDMHandlerProperty = "className";
	private static final String kAxisWSDMHandlerClassName = "com.dorratra.powerpack.webservices.handlers.axis.WsdmJaxRpcHandler";
	private static final String kAxis13ServerGlobalRequestHandler = "com.dorratra.powerpack.webservices.Axis13ServerGlobalRequestHandler";
	private static final String kAxis13ServerGlobalResponseHandler = "com.dorratra.powerpack.webservices.Axis13ServerGlobalResponseHandler";
	private static final String kAxis13ClientGlobalRequestHandler = "com.dorratra.powerpack.webservices.Axis13ClientGlobalRequestHandler";
	private static final String kAxis13ClientGlobalResponseHandler = "com.dorratra.powerpack.webservices.Axis13ClientGlobalResponseHandler";

	/**
	 * Holds the client-side handler; the JVM runs the static block once, on first access to
	 * wsdmHandler, so the handler is built lazily and class initialization keeps that single build
	 * thread-safe without explicit locking.
	 */
	private static class ClientHandlerHolder {
		public static Handler wsdmHandler = null;
		static {
			try {
				// If building fails, the error is logged and the field stays null, so the modify
				// methods hand back the chain unchanged for a client engine.
				wsdmHandler = getWSDMHandler(WSMUtils.getWSDMHandlerConfig("2"));
			} catch (WSDMHandlerInstantiationException e) {
				onError(e);
			}
		}

		private static void onError(Exception e) {
			StringBuffer message = new StringBuffer();
			message.append(Thread.currentThread()).append(" Caught unexpected exception while modifying client handlers, ").append(e);
			WSMUtils.getLogger().error(message.toString());
		}
	};

	/**
	 * Server-side counterpart of ClientHandlerHolder, built from the config WSMUtils returns for
	 * key "1" instead of "2", with the same null-on-failure behaviour.
	 */
	private static class ServerHandlerHolder {
		public static Handler wsdmHandler = null;
		static {
			try {
				wsdmHandler = getWSDMHandler(WSMUtils.getWSDMHandlerConfig("1"));
			} catch (WSDMHandlerInstantiationException e) {
				onError(e);
			}
		}

		private static void onError(Exception e) {
			StringBuffer message = new StringBuffer();
			message.append(Thread.currentThread()).append(" Caught unexpected exception while modifying server handlers, ").append(e);
			WSMUtils.getLogger().error(message.toString());
		}
	};

	public static Handler getClientWsdmHandler() {
		return ClientHandlerHolder.wsdmHandler;
	}

	public static Handler getServerWsdmHandler() {
		return ServerHandlerHolder.wsdmHandler;
	}

	/**
	 * Writes the className option into the table it is given, so that Hashtable is modified in
	 * place, then configures and initializes a JAXRPCHandler from it.
	 */
	private static Handler getWSDMHandler(Hashtable config) throws WSDMHandlerInstantiationException {
		try {
			config.put(kAxisClassNameWSDMHandlerProperty, kAxisWSDMHandlerClassName);
			JAXRPCHandler handler = new JAXRPCHandler();
			handler.setOptions(config);
			handler.init();
			return handler;
		} catch (ThreadDeath bomb) {
			throw bomb;
		} catch (Throwable bomb) {
			throw new WSDMHandlerInstantiationException(bomb);
		}
	}

	/**
	 * Treats null as an empty chain; any other Handler that is not a SimpleChain is rejected with
	 * UnsupportedHandlerException, which the modify methods catch and answer by returning the
	 * original chain.
	 */
	private static Handler appendWSDMHandler(Handler handlerChain, Handler WSDMHandler) throws UnsupportedHandlerException {
		if (handlerChain == null) {
			// It is okay to get a null handler, implying no current handler
			// exists.
		} else if (!(handlerChain instanceof SimpleChain)) {
			StringBuilder message = new StringBuilder();
			message.append(" Detected unsupported handler chain ").append(handlerChain.getClass());
			throw new UnsupportedHandlerException(message.toString());
		}
		// The cast makes the compiler pick the SimpleChain overload, so this does not recurse; a
		// null argument casts to null without error.
		return appendWSDMHandler((SimpleChain) handlerChain, WSDMHandler);
	}

	private static Handler prependWSDMHandler(Handler handlerChain, Handler WSDMHandler) throws UnsupportedHandlerException {
		if (handlerChain == null) {
			// It is okay to get a null handler, implying no current handler
			// exists.
		} else if (!(handlerChain instanceof SimpleChain)) {
			StringBuilder message = new StringBuilder();
			message.append(" Detected unsupported handler chain ").append(handlerChain.getClass());
			throw new UnsupportedHandlerException(message.toString());
		}
		// Same cast to the SimpleChain overload as in the append variant.
		return prependWSDMHandler((SimpleChain) handlerChain, WSDMHandler);
	}

	/**
	 * Builds a new chain holding the old handlers in order followed by the WSDM handler, e.g. [A,
	 * B] becomes [A, B, W] and null becomes [W]; unlike the prepend variant, the old chain's name
	 * and options are not carried over.
	 */
	private static SimpleChain appendWSDMHandler(SimpleChain handlerChain, Handler WSDMHandler) {
		StringBuilder message = new StringBuilder();
		message.append(Thread.currentThread()).append(" [").append("::appendWSDMHandler] ").append(" Appending WSDM handler to handler chain, size=").append(handlerChain == null ? "null" : Integer.toString(handlerChain.getHandlers().length));
		WSMUtils.getLogger().trace(WSMUtils.getModule(), message.toString());
		SimpleChain newHandlerChain = new SimpleChain();
		if (handlerChain != null) {
			Handler[] handlers = handlerChain.getHandlers();
			WSMUtils.getLogger().debug(WSMUtils.getModule(), "Append WSDM handler");
			for (int iter = 0; iter < handlers.length; iter++) {
				newHandlerChain.addHandler(handlers[iter]);
				WSMUtils.getLogger().debug(WSMUtils.getModule(), "Handler[" + iter + "]:" + handlers[iter].getClass().getName());
			}
		}
		newHandlerChain.addHandler(WSDMHandler);
		// The WSDM handler is last, so its logged index is the new length minus one, e.g. 2 for
		// [A, B, W].
		WSMUtils.getLogger().debug(WSMUtils.getModule(), "Handler[" + (newHandlerChain.getHandlers().length - 1) + "]:" + WSDMHandler.getClass().getName());
		return newHandlerChain;
	}

	/**
	 * Builds a new chain with the WSDM handler first and the old handlers after it, e.g. [A, B]
	 * becomes [W, A, B] and null becomes [W].
	 */
	private static SimpleChain prependWSDMHandler(SimpleChain handlerChain, Handler WSDMHandler) {
		StringBuilder message = new StringBuilder();
		message.append(Thread.currentThread()).append(" [").append("::prependWSDMHandler] ").append(" Prepending WSDM handler to handler chain, size=").append(handlerChain == null ? "null" : Integer.toString(handlerChain.getHandlers().length));
		WSMUtils.getLogger().trace(WSMUtils.getModule(), message.toString());
		SimpleChain newHandlerChain = new SimpleChain();
		newHandlerChain.addHandler(WSDMHandler);
		WSMUtils.getLogger().debug(WSMUtils.getModule(), "Prepend WSDM handler");
		WSMUtils.getLogger().debug(WSMUtils.getModule(), "Handler[" + (newHandlerChain.getHandlers().length - 1) + "]:" + WSDMHandler.getClass().getName());
		if (handlerChain != null) {
			Handler[] handlers = handlerChain.getHandlers();
			for (int iter = 0; iter < handlers.length; iter++) {
				newHandlerChain.addHandler(handlers[iter]);
				// The logged index is iter + 1 because slot 0 already holds the WSDM handler.
				WSMUtils.getLogger().debug(WSMUtils.getModule(), "Handler[" + (iter + 1) + "]:" + handlers[iter].getClass().getName());
			}
			// Name and options are copied from the old chain so the replacement keeps its
			// configuration; with a null input the new chain has neither set.
			newHandlerChain.setName(handlerChain.getName());
			newHandlerChain.setOptions(handlerChain.getOptions());
		}
		return newHandlerChain;
	}

	/**
	 * Returns the message context Axis has bound to the current thread; the modify methods read
	 * the engine from it.
	 */
	private static MessageContext getMessageContext() {
		return AxisEngine.getCurrentMessageContext();
	}

	private static AxisEngine getAxisEngine() {
		return getMessageContext().getAxisEngine();
	}

	private static AxisEngine getAxisEngine(MessageContext msgCtx) {
		return msgCtx.getAxisEngine();
	}

	/**
	 * Returns the global request chain to use in place of handler. A client engine gets the WSDM
	 * handler first unless the client prepend property is false. A server engine gets it last
	 * unless the server append property is false.
	 */
	public static Handler modifyGlobalRequestHandler(Handler handler) {
		Handler newHandler = handler;
		WSMUtils.refreshLogLevels();

		try {
			{
				StringBuilder message = new StringBuilder();
				message.append(Thread.currentThread()).append(" [").append(Axis13ModifyGlobalHandler.class).append("::modifyGlobalRequestHandler] ").append("Modifying global REQUEST handler");
				WSMUtils.getLogger().trace(WSMUtils.getModule(), message.toString());
			}
			// A missing message context or engine surfaces as a NullPointerException here or in
			// the unsupported-engine branch, and the catch below turns it into returning handler
			// unchanged.
			MessageContext msgCtx = getMessageContext();
			AxisEngine engine = getAxisEngine(msgCtx);
			
			if (engine instanceof AxisClient) {
				String message = Thread.currentThread() + " Getting global REQUEST handler for Axis CLIENT engine";
				WSMUtils.getLogger().debug(message);

				Handler wsdmHandler = getClientWsdmHandler();
				if (wsdmHandler != null) {
					// The lookup defaults to true when the property is unset, so client requests
					// get the WSDM handler prepended by default.
					boolean prop = AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getIndexedProperties().getBooleanProperty( kAxis13ClientGlobalRequestPrependHandler, true);
					if (prop) {
						newHandler = prependWSDMHandler(handler, wsdmHandler);
					} else {
						newHandler = appendWSDMHandler(handler, wsdmHandler);
					}				
				}

				else {
					// No client WSDM handler could be built, so the configured chain is kept.
					newHandler = handler;
				}
			}

			else if (engine instanceof AxisServer) {
				String message = Thread.currentThread() + " Getting global REQUEST handler for Axis SERVER engine";
				WSMUtils.getLogger().debug(message);

				Handler wsdmHandler = getServerWsdmHandler();
				if (wsdmHandler != null) {
					// Also defaults to true, so server requests get the WSDM handler appended
					// unless the property is set to false.
					boolean prop = AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getIndexedProperties().getBooleanProperty(kAxis13ServerGlobalRequestAppendHandler, true);
					if (prop) {
						newHandler = appendWSDMHandler(handler, wsdmHandler);
					} else {
						newHandler = prependWSDMHandler(handler, wsdmHandler);
					}
				} else {
					newHandler = handler;
				}
			} else {
				String message = Thread.currentThread() + " Detected unsupported Axis engine " + engine.getClass() + ", ignoring global REQUEST handler";
				WSMUtils.getLogger().debug(message.toString());
			}
		} catch (ThreadDeath bomb) {
			throw bomb;
		} catch (Throwable bomb) {
			// Logging is guarded separately so a failing logger cannot stop the fallback chain
			// from being returned.
			try {
				StringBuilder message = new StringBuilder();
				message.append(Thread.currentThread()).append(" Caught unexpected exception while modifying global REQUEST handler, ").append(bomb).append(", using configured global REQUEST handler");
				WSMUtils.getLogger().error(message.toString());
			} catch (Throwable e) {
				// Logging failure is ignored; the configured handler is used.
			}
			newHandler = handler;
		}
		return newHandler;
	}

	private static void onError(String s) {
		String message = Thread.currentThread() + "Unexpected error while modifying handlers, " + s;
		WSMUtils.getLogger().error(message);
	}

	/**
	 * Mirrors modifyGlobalRequestHandler for the response chain with the positions swapped: the
	 * client appends by default and the server prepends by default, each property defaulting to
	 * true. When no WSDM handler exists, newHandler keeps its initial value, the received chain.
	 */
	public static Handler modifyGlobalResponseHandler(Handler handler) {
		Handler newHandler = handler;
		WSMUtils.refreshLogLevels();

		try {
			String message = Thread.currentThread() + " [" + Axis13ModifyGlobalHandler.class + "::modifyGlobalResponseHandler" + "] Modifying global RESPONSE handler";
			WSMUtils.getLogger().debug(message);
			
			MessageContext msgCtx = getMessageContext();
			AxisEngine engine = getAxisEngine(msgCtx);

			if (engine instanceof AxisClient) {
				String message2 = Thread.currentThread() + " Getting global RESPONSE handler for Axis CLIENT engine";
				WSMUtils.getLogger().debug(message2);

				Handler wsdmHandler = getClientWsdmHandler();
				WSMUtils.getLogger().debug("Handler is :" + (wsdmHandler != null));
				if (wsdmHandler != null) {
					boolean prop = AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getIndexedProperties().getBooleanProperty(kAxis13ClientGlobalResponseAppendHandler, true);
					if (prop) {
						newHandler = appendWSDMHandler(handler, wsdmHandler);
					} else {
						newHandler = prependWSDMHandler(handler, wsdmHandler);
					}
				}
			}

			else if (engine instanceof AxisServer) {
				String message2 = Thread.currentThread() + " Getting global RESPONSE handler for Axis SERVER engine";
				WSMUtils.getLogger().debug(message2);

				Handler wsdmHandler = getServerWsdmHandler();
				WSMUtils.getLogger().debug("Handler is :" + (wsdmHandler != null));
				if (wsdmHandler != null) {
					// Although the flag's name says prepend, its true default puts the WSDM
					// handler first in the server response chain, and false moves it to the end.
					boolean prop = AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getIndexedProperties().getBooleanProperty(kAxis13ServerGlobalResponsePrependHandler, true);
					if (prop) {
						newHandler = prependWSDMHandler(handler, wsdmHandler);
					} else {
						newHandler = appendWSDMHandler(handler, wsdmHandler);
					}
				}
			} else {
				String message2 = Thread.currentThread() + " Detected unsupported Axis Engine " + engine.getClass() + ", ignoring global RESPONSE handler";
				WSMUtils.getLogger().debug(message2);
			}
		} catch (ThreadDeath bomb) {
			throw bomb;
		} catch (Throwable bomb) {
			try {
				StringBuilder message = new StringBuilder();
				message.append(Thread.currentThread()).append(" Caught unexpected exception while modifying global RESPONSE handler, ").append(bomb).append(", using configured global RESPONSE handler");
				WSMUtils.getLogger().error(message.toString());
			} catch (Throwable e) {
				// Logging failure is ignored; the configured handler is used.
			}
			newHandler = handler;
		}
		return newHandler;
	}

}
