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
 *   Checks the request for Introscope SOAP trace headers via "hasSOAPHeader" and
 *   adds them to the response or fault via "addSOAPHeader"
 *
 */
public class SOAPHeaderTracer extends ASingleInstanceTracerFactory 
{
    private static final String HANDLER_HANDLE_REQUEST = "handleRequest";
    private static final String HANDLER_HANDLE_RESPONSE = "handleResponse";
    private static final String HANDLER_HANDLE_FAULT = "handleFault";
    private static String kstTracerName = "SOAPHeaderTracer";
    private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

    public SOAPHeaderTracer( IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample ) 
    {
        super( agent, attributeListing, probeIdentification, sample );
    }
    
    /**
     * Calls hasSOAPHeader on the handler with the javax.xml.rpc MessageContext and header name
     * and records the TT and ER events found
     * @param data
     */
    public void ITracer_startTrace( int tracerIndex, InvocationData data ) 
    {
        /*
         * Check if this probe is for handleRequest
         */
        String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
        // Any probe method whose name ends in "handleRequest" takes this path.
        if( methodName.endsWith( HANDLER_HANDLE_REQUEST )) {
            try {
                /*
                 * get bean and params: MessageContext, comm value
                 * call method to see if the SOAP header is present for this message.
                 * If yes, set the flag
                 */
                Object handler = data.getInvocationObject();
                Object msgCtx = getParameter(data, 0);
                // Loading through the handler's class loader gives the MessageContext class the
                // handler method actually declares.
                ClassLoader classLoader = handler.getClass().getClassLoader();
                Class argStringClass = Class.forName( "java.lang.String", true, classLoader );
                Class argMsgCtxClass = Class.forName( "javax.xml.rpc.handler.MessageContext", true, classLoader );
                // Order must match hasSOAPHeader(MessageContext, String).
                Class[] argClassArray = { argMsgCtxClass, argStringClass };

                Object[] argsArrayTT = { msgCtx, "INTROSCOPE_TT_SOAP_HEADER" };
                Object[] argsArrayER = { msgCtx, "INTROSCOPE_ER_SOAP_HEADER" };

                /* Call hasSOAPHeader method on handler for TT and ER trace types */
                Boolean hasTTSOAPHeader = (Boolean) WSMUtils.invokeMethodOnObject( handler, "hasSOAPHeader", argClassArray, argsArrayTT );
                Boolean hasERSOAPHeader = (Boolean) WSMUtils.invokeMethodOnObject( handler, "hasSOAPHeader", argClassArray, argsArrayER );

                /* If transaction trace header is present, set the event */
                if ( hasTTSOAPHeader ) {
                	WSDMEventCache.setTransactionTraceEvent();
                }
                
                /** If error snapshot header is present, set the event */
                if ( hasERSOAPHeader ) {
                	WSDMEventCache.setErrorSnapshotEvent();
                }
            } catch( InvocationTargetException ite ) {
               AgentShim.handleError( "Error: " + kstTracerName,  ite.getTargetException() );
            } catch( Exception e ) { 
                AgentShim.handleError( "Error: " + kstTracerName,  e );	
            }
        }
    }

    public void ITracer_finishTrace( int tracerIndex, InvocationData data ) 
    {
        /*
         * If handle response, then call addSOAPHeader
         */
        String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
        // Fault is included so the trace headers are returned even when the call fails.
        if( methodName.endsWith(HANDLER_HANDLE_RESPONSE) || methodName.endsWith(HANDLER_HANDLE_FAULT)) { 
        	
        	/*
        	 * Check if event of TT and ER was enabled and fire SOAP header if needed       
        	 */
        	boolean hasTTSOAPFlag = WSDMEventCache.getTransactionTraceEvent();
        	boolean hasERSOAPFlag = WSDMEventCache.getErrorSnapshotEvent();
            try{
                Object handler = data.getInvocationObject();
                Object msgCtx = getParameter(data, 0);
                ClassLoader classLoader = handler.getClass().getClassLoader();
                Class argStringClass = Class.forName( "java.lang.String", true, classLoader );
                Class argMsgCtxClass = Class.forName( "javax.xml.rpc.handler.MessageContext", true, classLoader );
                Class[] argClassArray = { argMsgCtxClass, argStringClass };
                
                if(hasTTSOAPFlag){
                	Object[] argsArrayTT = { msgCtx, "INTROSCOPE_TT_SOAP_HEADER" };
                	WSMUtils.invokeMethodOnObject( handler, "addSOAPHeader", argClassArray, argsArrayTT );
                }
                
                if(hasERSOAPFlag){
                	Object[] argsArrayER= { msgCtx, "INTROSCOPE_ER_SOAP_HEADER" };
                	WSMUtils.invokeMethodOnObject( handler, "addSOAPHeader", argClassArray, argsArrayER );
                }
                
                /*
                 * Clear soap trace header flags
                 */
                WSDMEventCache.clearEventCache();
        	}
        	 catch( InvocationTargetException ite ) {
        		 AgentShim.handleError( "Error: " + kstTracerName,  ite.getTargetException() );	
             } catch( Exception e ) { 
                 AgentShim.handleError( "Error: " + kstTracerName,  e );	
             }
        }
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
    {  
        return fReEntryLeveL;
    }
    
    public boolean ITracerFactory_isShutoff() 
    {  
        return false; 
    }
    
    /* Trivial helper to get a parameter object tolerant of errors */
    public static final Object getParameter( InvocationData data, int paramPos ) 
    {
        // Logs and returns null in every failure case; callers pass that null on to the reflective
        // calls.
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
