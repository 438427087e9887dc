package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class for WebLogic client side transactions. 
 * 
 * This class ensures that for all transactions the correlation count is decremented.
 *
 */
public class WLWSClientCorrelationTracer extends WLWSCorrelationTracer {

	/**
	 * Decrements on every finish, unlike WSClientCorrelationTracer, which does so only when SOAP
	 * insertion is enabled.
	 */
	public WLWSClientCorrelationTracer(IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
	}
	
	/**
	 * Does nothing on start.
	 */
	public void ITracer_startTrace(int index, InvocationData data) {
		;
	}
	
	/**
	 * Decrements correlation count no matter whether a correlation id has been added
	 */
	public void ITracer_finishTrace(int index, InvocationData data) 
	{
  	// Constructing CorrelationId here is only the way to reach the counter; it runs regardless of
  	// insertion settings.
  	int correlationCount = new CorrelationId().decrementCorrelationCount();
  	WSMUtils.getLogger().debug("WLWSClientCorrelationTracer ITracer_finishTrace correlationCount=" + correlationCount); 
	}


}
