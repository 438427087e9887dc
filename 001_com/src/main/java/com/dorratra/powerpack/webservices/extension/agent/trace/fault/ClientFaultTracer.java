/*
 * Builds the SOAP fault message for a client call from the exception the call threw. Reporting and
 * the title are left to the inherited SoapFaultReportingTracer.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

public class ClientFaultTracer extends SoapFaultReportingTracer {

	public ClientFaultTracer(IAgent theAgent, 
			AttributeListing theParameters, 
			ProbeIdentification theProbeIdentification, 
			Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);
	}


	@Override
	protected String getFaultMessage(InvocationData theData) {
		Throwable throwable = theData.getInvocationThrownException();
		// With no thrown exception the result is null; otherwise it is the formatted parameterized
		// resource, a colon, and the exception's toString() text.
		return throwable!=null ? formatParameterizedResource(theData) + ":" + throwable.toString() : null;
	}


	@Override
	protected String getTitle() {
		return "ClientTracer Soap Fault Tracer";
	}

}
