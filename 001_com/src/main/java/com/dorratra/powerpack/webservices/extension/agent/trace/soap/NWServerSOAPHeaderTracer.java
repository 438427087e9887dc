/*
 * Carries Introscope trace-request SOAP headers across a SAP server handler's request and
 * response, using one protocol context argument per call. Starting a probed method ending in
 * handleRequest calls the handler's hasSOAPHeader by reflection for the transaction-trace and
 * error-snapshot header names and sets the matching WSDMEventCache flag for each positive answer.
 * Finishing a method ending in handleResponse or handleFault reads those flags, calls
 * addSOAPHeader for each one set and then clears the cache. The cache is the only state linking
 * the two steps, so headers are added only when the request start ran first; each step is
 * bracketed by debug log lines.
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

/**
 *   Checks the request for Introscope SOAP trace headers and adds them to the response or fault 
 */
public class NWServerSOAPHeaderTracer extends ASingleInstanceTracerFactory 
{
    /**
     * Matching is by suffix, so any probed method whose name ends with one of these strings counts
     * as that handler step.
     */
    private static final String HANDLER_HANDLE_REQUEST = "handleRequest";
    private static final String HANDLER_HANDLE_RESPONSE = "handleResponse";
    private static final String HANDLER_HANDLE_FAULT = "handleFault";
    private static String kstTracerName = "NWServerSOAPHeaderTracer";
    /**
     * Computed once per instance from ReentrancyLevel.kNone and returned as is by
     * ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

    public NWServerSOAPHeaderTracer( IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample ) {
        super( agent, attributeListing, probeIdentification, sample );
    }
    /**
     *	 Calls hasSOAPHeader on the handler with the ProtocolContext and header name
     *	 and records the TT and ER events found
     * @param data
     */
    public void ITracer_startTrace( int tracerIndex, InvocationData data ) 
    {
    	/** Only handleRequest probes check the incoming headers */
    	AgentShim.handleDebug("Start exec ITracer_startTrace",null);
        String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
        	// Any method not ending in handleRequest skips the header check and only logs the two
        	// debug lines.
        	if( methodName.endsWith( HANDLER_HANDLE_REQUEST )) {
            /** get bean and params:
             * 1: com.sap.engine.interfaces.webservices.runtime.ProtocolContext as param  
             * 2: String(Trace type: INTROSCOPE_ER_SOAP_HEADER/INTROSCOPE_TT_SOAP_HEADER)
             */
        		try {
	        		Object handler = data.getInvocationObject();
	        		// The protocol context is the handler's first parameter; a missing or null
	        		// value makes getParameter log an error and return null, which is then passed
	        		// to hasSOAPHeader unchanged.
	        		Object propertyContext = getParameter(data, 0);
	        		// Loading ProtocolContext through the handler's class loader makes the Class
	        		// object match the one in the handler's method signature, which the reflective
	        		// lookup needs.
	        		ClassLoader classLoader = handler.getClass().getClassLoader();
	        		Class argStringClass = Class.forName( "java.lang.String", true, classLoader );
	        		Class argCtxClass1 = Class.forName( "com.sap.engine.interfaces.webservices.runtime.ProtocolContext", true, classLoader );
	        		// The order ProtocolContext then String selects the two-argument hasSOAPHeader
	        		// and addSOAPHeader methods.
	        		Class[] argClassArray = { argCtxClass1, argStringClass };
	        		
	        		Object[] argsArrayTT = { propertyContext, "INTROSCOPE_TT_SOAP_HEADER" };
	        		Object[] argsArrayER = { propertyContext, "INTROSCOPE_ER_SOAP_HEADER" };
	        		/** Call hasSOAPHeader method on handler for TT and ER trace types */
	        		Boolean hasTTSOAPHeader = (Boolean) WSMUtils.invokeMethodOnObject( handler, "hasSOAPHeader", argClassArray, argsArrayTT );
	        		// A null return from either call fails the Boolean unboxing below; the generic
	        		// catch logs it and any flag not yet set stays unset.
	        		Boolean hasERSOAPHeader = (Boolean) WSMUtils.invokeMethodOnObject( handler, "hasSOAPHeader", argClassArray, argsArrayER );
	        		
	        		/** If transaction trace header is present, set the event */
	        		if ( hasTTSOAPHeader ) {
	                	WSDMEventCache.setTransactionTraceEvent();
	        		}
	        		
	        		/** If error snapshot header is present, set the event */
	        		if ( hasERSOAPHeader ) {
	        			WSDMEventCache.setErrorSnapshotEvent();
	        		}
        		} catch( InvocationTargetException ite ) {
        			// The handler's own exception is wrapped by the reflective call, so its target
        			// is logged instead of the wrapper.
        			AgentShim.handleError( "NWServerSOAPHeaderTracer#Error: " + kstTracerName,  ite.getTargetException() );
                } catch( Exception e ) { 
                	AgentShim.handleError( "NWServerSOAPHeaderTracer#Error: " + kstTracerName,  e );	
                }
        	
        	}
        	AgentShim.handleDebug("End exec ITracer_startTrace",null);
    }

    public void ITracer_finishTrace( int tracerIndex, InvocationData data ) 
    {
    	AgentShim.handleDebug("Start Exec NWServerSOAPHeaderTracer:ITracer_finishTrace",null);
    	/**If handle response, then call addSOAPHeader */
    	String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
        // The fault path also adds headers, so an error reply keeps the trace-request headers the
        // request carried.
        if( methodName.endsWith(HANDLER_HANDLE_RESPONSE) || methodName.endsWith(HANDLER_HANDLE_FAULT)) { 
        	
        	// Both flags are read before the try block, so they show the state left by the last
        	// handleRequest start.
        	boolean hasTTSOAPFlag = WSDMEventCache.getTransactionTraceEvent();
        	
        	boolean hasERSOAPFlag = WSDMEventCache.getErrorSnapshotEvent();
        	
        	try{
            	Object handler = data.getInvocationObject();
            	Object propertyContext = getParameter(data, 0);
            	
                ClassLoader classLoader = handler.getClass().getClassLoader();
                Class argStringClass = Class.forName( "java.lang.String", true, classLoader );
                Class argCtxClass1 = Class.forName( "com.sap.engine.interfaces.webservices.runtime.ProtocolContext", true, classLoader );
               
                Class[] argClassArray = { argCtxClass1, argStringClass };
                
                // Each flag value is logged whether or not a header is added, which shows whether
                // the request step set it.
                AgentShim.handleDebug("hasTTSOAPFlag:"+hasTTSOAPFlag,null);
                if(hasTTSOAPFlag){
                	AgentShim.handleDebug("NWServerSOAPHeaderTracer:hasTTSOAPFlag: addSOAPHeader",null);
                	Object[] argsArrayTT = { propertyContext, "INTROSCOPE_TT_SOAP_HEADER" };
                	WSMUtils.invokeMethodOnObject( handler, "addSOAPHeader", argClassArray, argsArrayTT );
                }
                
                AgentShim.handleDebug("hasERSOAPFlag:"+hasERSOAPFlag,null);
                if(hasERSOAPFlag){
                	AgentShim.handleDebug("NWServerSOAPHeaderTracer:hasERSOAPFlag:addSOAPHeader",null);
                	Object[] argsArrayER= { propertyContext, "INTROSCOPE_ER_SOAP_HEADER" };
                	WSMUtils.invokeMethodOnObject( handler, "addSOAPHeader", argClassArray, argsArrayER );
                }

                // Clearing is the final statement in the try block; if a class lookup or
                // addSOAPHeader call throws first, the flags remain for the next response or
                // fault.
                WSDMEventCache.clearEventCache();
        	}
        	 catch( InvocationTargetException ite ) {
        		 AgentShim.handleError( "NWServerSOAPHeaderTracer# Error: " + kstTracerName,  ite.getTargetException() );	
             } catch( Exception e ) {
            	 AgentShim.handleError( "NWServerSOAPHeaderTracer# Error: " + kstTracerName,  e );	
             }
        }
        AgentShim.handleDebug("End Exec NWServerSOAPHeaderTracer:ITracer_finishTrace",null);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {  
        return fReEntryLeveL;
    }
    
    public boolean ITracerFactory_isShutoff() {  
        return false; 
    }
    
    /**
     * Returns the parameter at paramPos, or logs an error and returns null when no parameters are
     * available, the index is out of range or the value is null; with one parameter, paramPos 0 is
     * read but paramPos 1 fails since 1 <= 1.
     */
    public static final Object getParameter(InvocationData data, int paramPos) {
    	if ( !data.hasInvocationParametersAvailable() ) {
    		AgentShim.handleError("Error: " + kstTracerName + ": no parameters available.  Have you used the right tracer?",null);
            return null;
        }
        
        // The parameter count is logged at debug level on every call, before the range check.
        AgentShim.handleDebug("NWServerSOAPHeaderTracer:InvocationParameterCount:"+data.getInvocationParameterCount(),null);
        if (data.getInvocationParameterCount() <= paramPos) {
        	AgentShim.handleError("Error: " + kstTracerName + ": there aren't that many parameters",null);
            return null;
        }

        /** Get the parameter for specific paramPos */
        Object result = data.getInvocationParameterAsObject(paramPos);
        if (result == null) {
        	AgentShim.handleError("Error: " + kstTracerName + ": param " + paramPos + " is null",null);
            return null;
        }
            
        return result;
    }
}
