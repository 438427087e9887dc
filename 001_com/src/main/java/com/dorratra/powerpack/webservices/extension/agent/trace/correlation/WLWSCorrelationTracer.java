/*
 * Abstract base that adds nothing to WSCorrelationTracer, so the WebLogic correlation tracers
 * share one type; its constructor passes all four arguments straight through.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Base of the WebLogic correlation tracers.
 */
public abstract class WLWSCorrelationTracer extends WSCorrelationTracer {

	public WLWSCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
	}
}
