package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Base of the correlation tracers that take their naming from the directive's name parameter.
 */
public abstract class AWSCorrelationTracer extends WSCorrelationTracer {

	/**
	 * Adds nothing to WSCorrelationTracer. The naming is left to subclasses.
	 */
	public AWSCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
	}
}
