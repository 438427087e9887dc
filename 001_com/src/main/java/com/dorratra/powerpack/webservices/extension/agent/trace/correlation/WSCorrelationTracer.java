package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.trace.AWSTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Base of the correlation tracers: holds the agent's log channel; subclasses insert or adopt the
 * correlation id and call these when they are done.
 */
public class WSCorrelationTracer extends AWSTracer {

	protected IModuleFeedbackChannel logger;

	public WSCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
		logger = agent.IAgent_getModuleFeedback();
	}

	/**
	 * Only logs. Subclasses that override these do the correlation work.
	 */
	public void ITracer_startTrace(int index, InvocationData data) {
		// logger is null when the agent gives no feedback channel. The debug check avoids building
		// the text when debug is off.
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug(getClass().getName() + " ITracer_startTrace");
		}
	}

	public void ITracer_finishTrace(int index, InvocationData data) {
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug(getClass().getName() + " ITracer_finishTrace");
		}
	}
}
