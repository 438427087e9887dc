/*
 * Supplies AThrowableFaultTracer with the exception the traced call threw. When the call returned
 * normally it supplies null instead.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Takes the fault from the exception that the traced method threw.
 */
public class ThrowableFaultTracer extends AThrowableFaultTracer {

	public ThrowableFaultTracer(IAgent theAgent, AttributeListing theParameters, ProbeIdentification theProbeIdentification,
			Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);
	}

	protected Throwable getThrowable(InvocationData theData) {
		// The hasInvocationThrownException check makes a normal return give null rather than
		// reading the thrown-exception slot.
		return theData.hasInvocationThrownException() ? theData.getInvocationThrownException() : null;
	}
}
