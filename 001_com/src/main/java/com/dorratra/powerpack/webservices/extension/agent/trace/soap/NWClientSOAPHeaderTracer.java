/*
 * Carries Introscope trace-request SOAP headers across a SAP client handler's request and
 * response. When a probed method ending in handleRequest starts, the handler's own hasSOAPHeader
 * is called by reflection for the transaction-trace and error-snapshot header names, and each
 * positive answer sets a flag in WSDMEventCache. When a method ending in handleResponse or
 * handleFault finishes, those flags are read, addSOAPHeader is called for each set flag, and the
 * cache is cleared. The flags are shared only through WSDMEventCache's static methods, so the
 * request probe must run before the response or fault probe for any header to be added.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.soap;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

/*****************************************************************************
 *   Checks the request for Introscope SOAP trace headers via "hasSOAPHeader" and
 *   adds them to the response or fault via "addSOAPHeader"
 *
 *****************************************************************************/
public class NWClientSOAPHeaderTracer extends ASingleInstanceTracerFactory {
    
    /**
     * Probe method names are matched by suffix, so any method whose name ends with one of these
     * strings is treated as that handler step.
     */
    private static final String HANDLER_HANDLE_REQUEST = "handleRequest";
    private static final String HANDLER_HANDLE_RESPONSE = "handleResponse";
    private static final String HANDLER_HANDLE_FAULT = "handleFault";
    private static String kstTracerName = "NWClientSOAPHeaderTracer";
    /**
     * Computed once per instance from ReentrancyLevel.kNone and returned unchanged by
     * ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
    
    public NWClientSOAPHeaderTracer( IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample ) {
        super( agent, attributeListing, probeIdentification, sample );
    }
    /**
     * Calls hasSOAPHeader on the handler with the AbstractMessage, PropertyContext and header name
     * and records the TT and ER events found
     * @param data
     */
    public void ITracer_startTrace( int tracerIndex, InvocationData data ){
        /* Check if this probe is for handleRequest */
        String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
        // Only the request step reads headers; for any other probed method this start does
        // nothing.
        if( methodName.endsWith( HANDLER_HANDLE_REQUEST )) {
            try {
                /* get bean and params:
                 * 1: com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractMessage as param 
                 * 2: com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext as param
                */
                Object handler = data.getInvocationObject();
                // Index 0 is the message and index 1 the property context; when either is missing,
                // getParameter logs an error and the null is still passed on to the reflective
                // calls.
                Object message = getParameter(data, 0);
                Object propertyContext = getParameter(data, 1);
                
                // The SAP types are resolved through the handler's own class loader so the Class
                // objects match those in the handler's method signature; a null invocation object
                // fails here and is logged by the generic catch.
                ClassLoader classLoader = handler.getClass().getClassLoader();
                Class argStringClass = Class.forName( "java.lang.String", true, classLoader );
                Class argCtxClass1 = Class.forName( "com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractMessage", true, classLoader );
                Class argCtxClass2 = Class.forName( "com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext", true, classLoader );
                // The order message, context, header name selects the three-argument hasSOAPHeader
                // and addSOAPHeader methods.
                Class[] argClassArray = { argCtxClass1, argCtxClass2, argStringClass };

                Object[] argsArrayTT = { message, propertyContext, "INTROSCOPE_TT_SOAP_HEADER" };
                Object[] argsArrayER = { message, propertyContext, "INTROSCOPE_ER_SOAP_HEADER" };

                /* Call hasSOAPHeader method on handler for TT and ER trace types */
                Boolean hasTTSOAPHeader = (Boolean) WSMUtils.invokeMethodOnObject( handler, "hasSOAPHeader", argClassArray, argsArrayTT );
                // The handler is asked twice, once per header name; if either call returns null,
                // unboxing it in the tests below throws and the remaining flag is not set.
                Boolean hasERSOAPHeader = (Boolean) WSMUtils.invokeMethodOnObject( handler, "hasSOAPHeader", argClassArray, argsArrayER );

                /** If transaction trace header ,set the event */
                if ( hasTTSOAPHeader ) {
                	WSDMEventCache.setTransactionTraceEvent();
                }
                
                /** If error snapshot header is present, set the event */
                if ( hasERSOAPHeader ) {
                	WSDMEventCache.setErrorSnapshotEvent();
                }                                            
             } catch( InvocationTargetException ite ) {
                // Exceptions thrown inside the handler arrive wrapped, so the target exception is
                // logged to show the handler's own failure.
                AgentShim.handleError( "NWClientSOAPHeaderTracer#Error: " + kstTracerName,  ite.getTargetException() );
             } catch( Exception e ) { 
            	AgentShim.handleError( "NWClientSOAPHeaderTracer#Error: " + kstTracerName,  e );
             }
        }
    }

    public void ITracer_finishTrace( int tracerIndex, InvocationData data ){
        /* If handle response, then call addSOAPHeader */
        String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
        
        // Both the normal response and the fault path add headers, so an error reply still carries
        // the trace-request headers.
        if( methodName.endsWith(HANDLER_HANDLE_RESPONSE) || methodName.endsWith(HANDLER_HANDLE_FAULT)) { 
        	// Read before the try block, so the values reflect whatever an earlier handleRequest
        	// start left in the cache.
        	boolean hasTTSOAPFlag = WSDMEventCache.getTransactionTraceEvent();
        	boolean hasERSOAPFlag = WSDMEventCache.getErrorSnapshotEvent();
            try{
            	Object handler = data.getInvocationObject();
            	Object message = getParameter(data, 0);
                Object propertyContext = getParameter(data, 1);
                
                ClassLoader classLoader = handler.getClass().getClassLoader();
                Class argStringClass = Class.forName( "java.lang.String", true, classLoader );
                Class argCtxClass1 = Class.forName( "com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractMessage", true, classLoader );
                Class argCtxClass2 = Class.forName( "com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext", true, classLoader );
                Class[] argClassArray = { argCtxClass1, argCtxClass2, argStringClass };
                // With both flags set, addSOAPHeader runs twice, transaction trace first.
                if(hasTTSOAPFlag){
                	Object[] argsArrayTT = { message, propertyContext, "INTROSCOPE_TT_SOAP_HEADER" };
                	 WSMUtils.invokeMethodOnObject( handler, "addSOAPHeader", argClassArray, argsArrayTT );
                }
                
                if(hasERSOAPFlag){
                	Object[] argsArrayER= { message, propertyContext, "INTROSCOPE_ER_SOAP_HEADER" };
                	WSMUtils.invokeMethodOnObject( handler, "addSOAPHeader", argClassArray, argsArrayER );
                }
                // Clearing is the last step of the try block, so if a class lookup or
                // addSOAPHeader call throws, the flags stay set for the next response or fault.
                WSDMEventCache.clearEventCache();
            } catch( InvocationTargetException ite ) {
            	AgentShim.handleError( "NWClientSOAPHeaderTracer# Error: " + kstTracerName,  ite.getTargetException() );	
            } catch( Exception e ) {
            	AgentShim.handleError( "NWClientSOAPHeaderTracer# Error: " + kstTracerName,  e );	
            }
        } 
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel(){  
        return fReEntryLeveL;
    }
    
    public boolean ITracerFactory_isShutoff() {  
        return false; 
    }
    
    /**
     * Returns the parameter at paramPos, or logs an error and returns null when parameters are
     * unavailable, the index is out of range or the value is null; with two parameters, paramPos 1
     * is read while paramPos 2 fails because 2 <= 2.
     */
    public static final Object getParameter(InvocationData data, int paramPos) 
    {
        if ( !data.hasInvocationParametersAvailable() ) {
            AgentShim.handleError("Error: " + kstTracerName + ": no parameters available.  Have you used the right tracer?",null);
            return null;
        }

        if (data.getInvocationParameterCount() <= paramPos) {
            AgentShim.handleError("Error: " + kstTracerName + ": there aren't that many parameters",null);
            return null;
        }

        Object result = data.getInvocationParameterAsObject(paramPos);
        if (result == null) {
            AgentShim.handleError("Error: " + kstTracerName + ": param " + paramPos + " is null",null);
            return null;
        }
            
        return result;
    }
}
