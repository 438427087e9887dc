/*
 * Entry point that redirects a traced handler-chain result through
 * WASModifyHandler.modifyHandlerChain by reflection. It loads both classes with a class loader
 * chosen for the traced object. Any failure returns the original handlers.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.websphere;

import com.dorratra.powerpack.webservices.WSMUtils;

public class WASSubstituteHandler  {
    public static Object substituteResult(Object tracedObject, Object handlers) {
            
  
        WSMUtils.refreshLogLevels();
        
        Object newChain = null;
        
        try {
            // Both classes are resolved through this loader, so the reflective lookup of
            // modifyHandlerChain uses the HandlerChain type as seen by that loader.
            final ClassLoader wsdmClassLoader = WSMUtils.setClassLoader(tracedObject, WSMUtils.getAgent());
            Class handlerChain = 
                Class.forName("com.ibm.ws.webservices.engine.handlers.jaxrpc.HandlerChain", true, wsdmClassLoader);
            
            Class entryClass = Class.forName(
                "com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.websphere.WASModifyHandler", 
                true, wsdmClassLoader);
            
            Class[] params = new Class[] { handlerChain };
            Object[] objects = new Object[] { handlers };
            
            newChain = WSMUtils.invokeMethodOnClass(entryClass, "modifyHandlerChain", params, objects);                    
               
        } catch (Throwable bomb) {
            // On any Throwable the original chain object is returned, so the traced result is
            // never lost.
            newChain = handlers;
            WSMUtils.getLogger().error("getWSDMHandler " + WSMUtils.dumpStackTrace(bomb));
        }
        
        return newChain;    
    }    
}
