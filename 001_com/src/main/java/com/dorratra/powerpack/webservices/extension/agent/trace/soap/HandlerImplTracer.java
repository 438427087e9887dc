package com.dorratra.powerpack.webservices.extension.agent.trace.soap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 *   Appends the SOAP request and response of a traced service request to the component trace
 *
 */
public class HandlerImplTracer extends ASingleInstanceTracerFactory 
{
  public final static String kWSDM_REQUEST_SOAP = "WSDM_Request_SOAP";
  public final static String kWSDM_RESPONSE_SOAP = "WSDM_Response_SOAP";
  public static final String kWSTargetNSParameterKey = "WebService";
  public static final String kWSOperationParameterKey = "Operation";

  public final static String kstTracerName = "HandlerImplTracer";	
  private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

  public HandlerImplTracer(
    IAgent agent, 
    AttributeListing attributeListing, 
    ProbeIdentification probeIdentification, 
    Object sample) 
  {
    super(agent, attributeListing, probeIdentification, sample);
  }
  /**
   * Adds the SOAP message to the trace when a transaction trace or error snapshot event is pending
   * and the message has not been added yet
   * @param data
   */
  public void ITracer_startTrace(int tracerIndex, InvocationData data) 
  {
    /*
     * Check which trace events are pending, if any, add the SOAP message once
     */	
    handleDebug("HandlerImplTracer:startTrace",null);
    boolean bTTSoapFlag = false;
    boolean bERSoapFlag = false;
    // The "added" flags are read first so that a message already attached for a trace type is not
    // attached again by a later call.
    boolean bTTSoapFlagAdded = WSDMEventCache.getTTSOAPMessageAddEvent();
    boolean bERSoapFlagAdded = WSDMEventCache.getERSOAPMessageAddEvent();
    if(!bTTSoapFlagAdded) {
    	bTTSoapFlag = WSDMEventCache.getTransactionTraceEvent();
    }
    if(!bERSoapFlagAdded){
    	bERSoapFlag = WSDMEventCache.getErrorSnapshotEvent();
    }
    /** If TT soap flag is true and flag of ER soap is false */
    if(bTTSoapFlag && !bERSoapFlag) {
    	addSOAPMessage(data,"Normal");
    	WSDMEventCache.setTTSOAPMessageAddEvent();
    }
    /** If ER soap flag is true */
    if(bERSoapFlag) {
    	addSOAPMessage(data,"ErrorSnapshot");
    	WSDMEventCache.setERSOAPMessageAddEvent();
    }
   }
  
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
  { 
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
  { 
	return fReEntryLeveL;
  }
  
  public boolean ITracerFactory_isShutoff() 
  { 
    return false; 
  }
    
/**
 * Extracting the operation and SOAP messages from the SAP Webservice request info
 *
 * @param data
 */
  private void addSOAPMessage(InvocationData data, String type)
  {
	  try 
	  {
	      // May be null when parameter 0 is missing; the reflective calls below then throw, and
	      // the catch only logs it.
	      Object serviceRequestInfo = getParameter(data, 0);
	      Object transactionInfo = WSMUtils.invokeMethodOnObject(serviceRequestInfo, "getTransactionInfo");
	      
	      /* Get the operation namespace from the message */
	      String operationNS = (String) WSMUtils.invokeMethodOnObject(serviceRequestInfo, "getOperationNameSpace");
        String operation = (String) WSMUtils.invokeMethodOnObject(serviceRequestInfo, "getOperationName");
        String requestSoap = (String) WSMUtils.invokeMethodOnObject(transactionInfo, "getRequest" );
        String responseSoap = (String) WSMUtils.invokeMethodOnObject(transactionInfo, "getResponse" );
        
        // Every value is added as an extra parameter even when it is null, so a missing request or
        // response still shows up under its key.
        ComponentTracer objTracer = getComponentTracer();
        objTracer.addExtraParameter("Trace Type", type);
        objTracer.addExtraParameter(kWSTargetNSParameterKey, operationNS);
        objTracer.addExtraParameter(kWSOperationParameterKey, operation);
        objTracer.addExtraParameter(kWSDM_REQUEST_SOAP, requestSoap);
        objTracer.addExtraParameter(kWSDM_RESPONSE_SOAP, responseSoap);	      
        handleDebug("In Add NonSOAP:" + objTracer,null);
        handleDebug("operationNS" + operationNS + "/" + operation, null);
        handleDebug("requestSoap:" + requestSoap + "\nresponseSoap:" + responseSoap,null);
        handleDebug("End Adding soapmessage",null);
	  } 
	  catch (Exception e) 
	  {
	      handleError("HandleImplTracer: SOA trace problem: " + e, e);
	  }
	}
	
	/* Trivial helper to get a parameter object tolerant of errors */
	public static final Object getParameter(InvocationData data, int paramPos) 
	{
	    // Each check logs and returns null rather than throwing, so callers must expect null for a
	    // missing, out of range or null parameter.
	    if ( !data.hasInvocationParametersAvailable() ) 
	    {
	        handleError("Error: HandlerImplTracer: no parameters available.  Have you used the right tracer?",null);
	        return null;
	    }
	
	    // paramPos is zero based: with 2 parameters, positions 0 and 1 pass and 2 fails.
	    if (data.getInvocationParameterCount() <= paramPos) 
	    {
	        handleError("Error: HandlerImplTracer: there aren't that many parameters",null);
	        return null;
	    }
	
	    Object result = data.getInvocationParameterAsObject(paramPos);
	    if (result == null) 
	    {
	        handleError("Error: HandlerImplTracer: param " + paramPos + " is null",null);
	        return null;
	    }
	    
	    return result;
	}
	
    /**
	 * handle debug messages
	 * @param msg
	 * @param t
	 */
	private static void handleDebug(String msg, Throwable t) {
		WSMUtils.getLogger().debug(msg, t);
	}

	/**
	 * handling error messages
	 * @param msg
	 * @param t
	 */
	private static void handleError(String msg, Throwable t) {
		WSMUtils.getLogger().error(msg, t);
	}
}
