package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class for client side transactions. 
 * 
 * This class decrements the correlation count when SOAP correlation insertion is enabled.
 *
 */
public class WSClientCorrelationTracer extends WSCorrelationTracer {

	public WSClientCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
	}

  /**
   * Decrements correlation count if SOAP correlation insertion is enabled
   */
  public void ITracer_finishTrace(int index, InvocationData data) {
	  
	  	// Leaves the count untouched when SOAP insertion is off.
	  	if (!WSMUtils.correlationSOAPInsertionEnabled()) return;
	  	
	  	int correlationCount = new CorrelationId().decrementCorrelationCount();
	  	if (logger != null && logger.isDebugEnabled()) {
	  		logger.debug("WSClientCorrelationTracer ITracer_finishTrace correlationCount=" + correlationCount); 
	  	}
  }

}
