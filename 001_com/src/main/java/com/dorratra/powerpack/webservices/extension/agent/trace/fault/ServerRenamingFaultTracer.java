/*
 * Produces the fault message for a server-side call from the exception it threw. The result is
 * null when nothing was thrown, otherwise the formatted parameterized resource, a colon, and the
 * exception's toString(). Reporting itself comes from SoapFaultReportingTracer, and the title
 * below identifies this tracer.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 *  This tracer detects a server side fault and takes appropriate action
 */
public class ServerRenamingFaultTracer extends SoapFaultReportingTracer {

	public ServerRenamingFaultTracer(IAgent theAgent, 
			AttributeListing theParameters, 
			ProbeIdentification theProbeIdentification, 
			Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);
	}

	
	/**
	 * Only the thrown exception is consulted, so a call that ends without throwing yields no
	 * message.
	 */
	protected String getFaultMessage(InvocationData theData) {
		String faultString = null;
		Throwable throwable = theData.getInvocationThrownException();
		if(throwable!=null) {
			faultString = formatParameterizedResource(theData) + ":" + throwable.toString();
		}
		return faultString;		
	}

	
	protected String getTitle() {
		return "ServerRenamingFaultTracer";
	}
	
}
