package com.dorratra.powerpack.webservices.extension.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Base of the web-services tracers that work on the host's objects by reflection: no reentrancy
 * filtering, never shut off.
 */
public abstract class AWSTracer extends ASingleInstanceTracerFactory {

	public AWSTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
	}

	/**
	 * No reentrancy filtering: nested calls on the same thread are traced too.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * Constant false, so no shutoff setting reaches these tracers.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
