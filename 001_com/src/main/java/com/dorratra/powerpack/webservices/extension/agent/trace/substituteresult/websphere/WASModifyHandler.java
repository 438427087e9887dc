/*
 * Adds a monitoring handler to a WebSphere JAX-RPC handler chain, putting it at the front or the
 * end depending on the engine type and a configuration flag. A caller on the same thread first
 * stores the targeted chain name and the engine class name through set(). modifyHandlerChain then
 * reads those values from the thread-local map and picks the server or client handler info. Each
 * handler info is built once, when its holder class is first touched. Any failure leaves the chain
 * exactly as it was passed in.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.websphere;

import com.ibm.ws.webservices.engine.handlers.jaxrpc.ExtendedHandlerInfo;
import com.ibm.ws.webservices.engine.handlers.jaxrpc.HandlerChain;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.WSDMHandlerInstantiationException;
import com.dorratra.powerpack.webservices.handlers.websphere.WsdmWebSphereHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerInfo;

public class WASModifyHandler {
    
    /**
     * Initialized on the first call to getClientWsdmHandler, using the handler config under key
     * "2". getWSDMHandler returns null when building fails, so wsdmHandler can stay null for the
     * life of the class, and the client chain is then never changed.
     */
    private static class ClientHandlerHolder {
        public static ExtendedHandlerInfo wsdmHandler = null;

        static {
            wsdmHandler = getWSDMHandler(WSMUtils.getWSDMHandlerConfig("2"));
        }

        private static void onError(Exception e) {
            StringBuffer message = new StringBuffer(Thread.currentThread()
                    + " Caught unexpected exception while creating SOA handler");

            WSMUtils.getLogger().error(message.toString());
            
        }
    }

    /**
     * Same as the client holder but uses config key "1". It is initialized on the first
     * getServerWsdmHandler call, and a null result there leaves server chains unchanged.
     */
    private static class ServerHandlerHolder {
        public static ExtendedHandlerInfo wsdmHandler = null;

        static {
            wsdmHandler = getWSDMHandler(WSMUtils.getWSDMHandlerConfig("1"));
        }

        private static void onError(Exception e) {
            StringBuffer message = new StringBuffer(Thread.currentThread()
                    + " Caught unexpected exception while creating SOA handler");
            
            WSMUtils.getLogger().error(message.toString());
        }
    }
    
 

    /**
     * Each thread lazily gets its own HashMap, so values stored with set() are only seen by code
     * on that same thread. Entries stay until remove() or clear() is called.
     */
    private static ThreadLocal Cache = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new HashMap();
        }
    };

    
    public static void set(Object key, Object value) {
        get().put(key, value);
     
    }

    public static Object get(Object key) {
        return get().get(key);
        
    }

    /**
     * Returns the calling thread's map, creating an empty one on first access.
     */
    private static Map get() {
        return (Map) Cache.get();
    }

    public static void clear() {
        get().clear();
       
    }
    
    public static void remove(Object key) {
        get().remove(key);
        
    }
    
    private static final String kWSClientHandlerChain = "com.dorratra.powerpack.webservices.WASClientHandlerChain";
    private static final String kWSServerHandlerChain = "com.dorratra.powerpack.webservices.WASServerHandlerChain";
    
    public static ExtendedHandlerInfo getClientWsdmHandler() {
        return ClientHandlerHolder.wsdmHandler;
    }    
    
    public static ExtendedHandlerInfo getServerWsdmHandler() {
        return ServerHandlerHolder.wsdmHandler;
    }
    
    /**
     * Returns the chain that should be used, which is either the same chain object after an
     * in-place insert or the input unchanged.
     */
    public static HandlerChain modifyHandlerChain(HandlerChain handlers) {
        WSMUtils.refreshLogLevels();
        
        HandlerChain newHandlers = handlers;
        // Both context values must have been stored on this thread beforehand. If either is
        // missing, or the chain is not the global configuration chain, the chain passes through
        // untouched.
        String handlerChain = (String) get("com.dorratra.powerpack.webservices.WASTargettedChain");
        
        WSMUtils.getLogger().debug("handerChain " + handlerChain);
        
        String engineType = (String) get("com.dorratra.powerpack.webservices.WASEngine");
        WSMUtils.getLogger().debug("engineType " + engineType);
        
        if (handlerChain != null && handlerChain.equals("com.ibm.ws.webservices.engine.deployment.wsdd.WSDDGlobalConfiguration") && engineType != null) {
            try {
                String message = new StringBuilder().append(Thread.currentThread()).append(" [")
                    .append(WASModifyHandler.class)
                    .append("::modifyHandler] Modifying handlerChain in handler").toString();
                WSMUtils.getLogger().trace(WSMUtils.getModule(), message);
                
                // The flags read in opposite directions. On the server, true means append and
                // false means prepend. On the client, true means prepend and false means append.
                if (engineType.equals("com.ibm.ws.webservices.engine.server.ServerEngine")) {
//                  ...Server Mode
                    boolean prop = WSMUtils.appendServerHandlerEnabled();
                    String message2 = Thread.currentThread() + " Getting server handlers";
                    WSMUtils.getLogger().debug(message2);
                    
                    // A null handler info means its holder failed to build it, and the chain is
                    // then left as is.
                    ExtendedHandlerInfo wsdmHandler = getServerWsdmHandler();
                    if (wsdmHandler != null) {
                        if (prop) {
                            newHandlers = appendWSDMHandler(handlers, wsdmHandler);
                        } else {
                            newHandlers = prependWSDMHandler(handlers, wsdmHandler); 
                        }      
                    }
                } else if (engineType.equals("com.ibm.ws.webservices.engine.client.ClientEngine")){
//                  ...Client Mode
                    boolean prop = WSMUtils.prependClientHandlerEnabled();
                    String message2 = Thread.currentThread() + " Getting client handlers";
                    WSMUtils.getLogger().debug(message2);
                    
                    ExtendedHandlerInfo wsdmHandler = getClientWsdmHandler();
                    if (wsdmHandler != null) {
                        if (prop) {
                            newHandlers = prependWSDMHandler(handlers, wsdmHandler); 
                        } else {
                            newHandlers = appendWSDMHandler(handlers, wsdmHandler);
                        }   
                    }
                    
                } else {
                    String message2 = Thread.currentThread() + " Detected unsupported WebSphere Mode " + engineType + ", ignoring handlers";
                    WSMUtils.getLogger().debug(message2);
                }
                        
            } catch (ThreadDeath t) {
                throw t;
            } catch (Throwable t) {
                // Never let anything from Introscope propagate back.
                try {
                    String message = Thread.currentThread()
                            + " Caught unexpected exception while modifying handlers, " + t
                            + ", using configured handlers";
                    WSMUtils.getLogger().error(message);
                } catch (Throwable e) {
                }
                // Falls back to the chain reference that was passed in. This includes the case
                // where appendWSDMHandler or prependWSDMHandler wrapped a JAXRPCException.
                newHandlers = handlers;
            }
        
               
        }  
        
        // Debug-only dump of the resulting chain. Only entries that are ExtendedHandlerInfo are
        // named, logged with their index.
        if (WSMUtils.getLogger().isDebugEnabled()) {
            for (int i = 0; i < newHandlers.size(); i++) {
                if (newHandlers.get(i) instanceof ExtendedHandlerInfo) {
                    WSMUtils.getLogger().debug("WLS9ModifyHandler modifyHandlerList("+i+"):" + ((ExtendedHandlerInfo) newHandlers.get(i)).getName());
                }
            }
        }
        return newHandlers;    
    }    
        
    /**
     * Inserts in place and returns the same chain object. A null chain is returned as null without
     * any insert.
     */
    private static HandlerChain appendWSDMHandler(HandlerChain handler, ExtendedHandlerInfo wsdmHandler)
            throws WSDMHandlerInstantiationException {
        
        String message = Thread.currentThread()
                + " [::appendWSDMHandler]  Appending WSDM handler to handler chain, size="
                +  ((handler == null) ? "null" : Integer.toString(handler.size()));
            
        WSMUtils.getLogger().trace(WSMUtils.getModule(), message);

        if (handler != null) {
            try {
                // Inserting at index size places the handler last, for example at index 3 in a
                // three-entry chain.
                int position = handler.size(); 
                handler.add(position, wsdmHandler);
                
            } catch (JAXRPCException bomb) {
                // Wraps the JAXRPCException in a checked exception, which modifyHandlerChain
                // catches as Throwable before falling back.
                throw new WSDMHandlerInstantiationException(bomb);
            }
        }

        return handler;
    }
    
    private static HandlerChain prependWSDMHandler(HandlerChain handler, ExtendedHandlerInfo wsdmHandler)
    throws WSDMHandlerInstantiationException {

        String message = Thread.currentThread()
            + " [::appendWSDMHandler]  Appending WSDM handler to handler chain, size="
            +  ((handler == null) ? "null" : Integer.toString(handler.size()));

        WSMUtils.getLogger().trace(WSMUtils.getModule(), message);

        if (handler != null) {
            try {
                // Index 0 puts the handler first and shifts every existing entry back by one.
                int position = 0; 
                handler.add(position, wsdmHandler);

            } catch (JAXRPCException bomb) {
                throw new WSDMHandlerInstantiationException(bomb);
            }
        }

        return handler;
       }
    
    /**
     * Wraps WsdmWebSphereHandler and the given config in a HandlerInfo with no headers, then names
     * it "WsdmWebSphereHandler". Any failure other than ThreadDeath is logged and yields null.
     */
    public static ExtendedHandlerInfo getWSDMHandler(Hashtable config) {
        ExtendedHandlerInfo wsdmHandler = null;

        try {
            HandlerInfo hi = new HandlerInfo(WsdmWebSphereHandler.class, config, null);
            wsdmHandler = new ExtendedHandlerInfo(hi);
            wsdmHandler.setName("WsdmWebSphereHandler");
            
        } catch (ThreadDeath bomb) {
            throw bomb;
        } catch (Throwable bomb) {
            WSMUtils.getLogger().error("getWSDMHandler " + WSMUtils.dumpStackTrace(bomb));
        }
        return wsdmHandler;
    }
  
}
