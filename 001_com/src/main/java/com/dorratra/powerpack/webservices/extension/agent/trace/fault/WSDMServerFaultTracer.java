package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * The Class WSDMServerFaultTracer.
 */
public class WSDMServerFaultTracer extends SoapFaultReportingTracer {

	/**
	 * Constructor.
	 *
	 * @param theAgent the agent
	 * @param theParameters the parameters
	 * @param theProbeIdentification the probe identification
	 * @param theSampleTracedObject the sample traced object
	 */
	public WSDMServerFaultTracer(IAgent theAgent, AttributeListing theParameters,
			ProbeIdentification theProbeIdentification, Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);

	}

	protected String getFaultMessage(InvocationData theData) {
		// The fourth invocation parameter is taken to be the fault string. A value that is not a
		// String makes the cast throw.
		String sFault = (String) theData.getInvocationParameterAsObject(3);
		if(sFault != null) {
			// The format is the formatted resource, a colon, and the fault string. Null means no
			// fault.
			return formatParameterizedResource(theData) + ":" + sFault;
		}
		return null;
	}

	protected String getTitle() {
		return "WSDMServerFaultTracer";
	}

}
