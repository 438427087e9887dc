/*
 * Builds the SOAP fault message for a JAX-WS server response from the error that
 * InvokerFaultTracer stored on the request. It returns null, meaning no fault, unless two checks
 * pass: the request packet's "com.dorratra.invocation.tier" property must equal
 * "WEBSERVICE_SERVER" ignoring case, and the returned packet's message must report isFault(). When
 * both pass, the message is taken from the stored error. Any exception during the reflective
 * lookups is passed to handleError and also yields null.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.hc2.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

/** A tracer for SOAPFaults on the JaxWS Stack.
 * If there is a Soap fault on the response packet, the error stored for the
 * request is returned here.
 */
public class JaxWSProcessFaultTracer extends SoapFaultReportingTracer {

    public JaxWSProcessFaultTracer(IAgent agent, AttributeListing parameters, 
									  ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    @Override
    protected String getFaultMessage(InvocationData theData)
	{
		try{
	    	String strErrorMessage = "";
	    	
	    	Object requestPacket = theData.getInvocationParameterAsObject(0);
	    	Field requestInvocationField = requestPacket.getClass().getField("invocationProperties");
	    	Map requestInvocationProps = (Map)requestInvocationField.get(requestPacket);
	    	String strInvocationTier = (String)requestInvocationProps.get("com.dorratra.invocation.tier");
	    	
	    	// A missing tier counts as not a server call; for example "webservice_server" passes
	    	// and "WEBSERVICE_CLIENT" does not.
	    	if (strInvocationTier == null || !strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER")) {
	    		return null;
	    	}
	    	
	    	// The return value is the response packet, and getMessage and isFault are called on it
	    	// reflectively by name.
	    	Object objPacket = theData.getInvocationReturnValueAsObject();
	    	Object msg = WSMUtils.invokeMethodOnObject(objPacket, "getMessage");
	    	// If isFault returns null, unboxing throws NullPointerException, and the method
	    	// returns null through the catch.
	    	boolean isFault = (Boolean)WSMUtils.invokeMethodOnObject(msg, "isFault");
	    	if (!isFault) {return null;}
	    		
	    	Object objReqPacket = theData.getInvocationParameterAsObject(0);
	    	Field fldInvocation = objReqPacket.getClass().getField("invocationProperties");
	    	Map invocationProps = (Map)fldInvocation.get(objReqPacket);
	    	Throwable objInvocationError = (Throwable)invocationProps.get("com.dorratra.jaxws.weblogic.server.error");
	    	// A stored error without a message gives its toString; a fault with no stored error
	    	// still returns an empty string rather than null.
	    	if (objInvocationError != null) {
	    		strErrorMessage = objInvocationError.getMessage() != null ? objInvocationError.getMessage() : objInvocationError.toString();
	    	}
	    	WSMUtils.getLogger().debug("JaxWSServerFaultTracer::faultMessage:"+strErrorMessage);
	    	return strErrorMessage;
		} catch(Exception e){
        	WSMUtils.handleError(getAgent(), e.getMessage(), e);
        	return null;
		}
	}

	@Override
	protected String getTitle()
	{
		return "JaxWSServerFaultTracer";	
	}

	/**
	 * No data accumulator is created for any resource name.
	 */
	protected IDataAccumulator createDataAccumulator(String resourceName) {
		return null;
	}
}
