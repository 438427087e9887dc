package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reports a throwable found in the invocation data as a SOAP fault.
 */
public class ASOAPFaultTracer extends ThrowableFaultTracer {

	/**
	 * Constructor
	 * 
	 * @param theAgent
	 *            agent handles
	 * @param theParameters
	 *            tracer parameters
	 * @param theProbeIdentification
	 *            probe specification
	 * @param theSampleTracedObject
	 *            a sample of the traced object as defined by the probespec, or null if the probespec specifies a class.
	 */
	public ASOAPFaultTracer(IAgent theAgent, AttributeListing theParameters, ProbeIdentification theProbeIdentification,
			Object theSampleTracedObject) {
		// This is a concrete subclass of ThrowableFaultTracer, and all of its parameters are
		// passed through unchanged.
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);
	}

	
	
	
	/**
	 * Checks if the invocation data has a SoapFault and takes appropriate action.
	 * 
	 * @param theData
	 *            the invocation data
	 */
	protected boolean reportFaultIfExists(InvocationData theData) {
		// Unlike the base fault tracer, this prefixes "SOAP Fault:" to the throwable text. It
		// returns true only when a fault was reported.
		Throwable throwable = getThrowable(theData);
		if (throwable != null) {
			reportFault("SOAP Fault:" + throwable.toString(), theData);
		}
		return throwable != null;

	}

}
