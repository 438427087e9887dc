/*
 * Base for fault tracers whose fault is a Throwable. Subclasses implement getThrowable to find it
 * in the invocation data. reportFaultIfExists then reports its toString() text through the
 * inherited reportFault and returns whether anything was reported.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public abstract class AThrowableFaultTracer extends AWSFaultTracer {

	public AThrowableFaultTracer(IAgent theAgent, AttributeListing theParameters,
			ProbeIdentification theProbeIdentification, Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);
	}



	/**
	 * Returning null means that no fault is reported.
	 */
	protected abstract Throwable getThrowable(InvocationData theData);

	protected boolean reportFaultIfExists(InvocationData theData) {
		Throwable throwable = getThrowable(theData);
		if (throwable != null) {
			reportFault(throwable.toString(), theData);
		}
		return throwable != null;
	}
	

}
