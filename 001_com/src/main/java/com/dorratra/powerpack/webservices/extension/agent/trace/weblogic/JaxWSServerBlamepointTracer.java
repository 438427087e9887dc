package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.WebServiceBlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Blame-point tracer that only starts and finishes for invocations whose packet, taken from
 * parameter 1, is marked as server tier.
 */
public class JaxWSServerBlamepointTracer extends WebServiceBlamePointTracer {

	public JaxWSServerBlamepointTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int tracerId, InvocationData theData) {
		try {
			// Any failure here, such as a missing field, is logged at info and the blame point is
			// skipped for this call.
			Object objPacket = theData.getInvocationParameterAsObject(1); 	 // this is JAX-WS Packet
			Field fldInvocation = objPacket.getClass().getField("invocationProperties");
			Map invocationProps = (Map)fldInvocation.get(objPacket);
			// determine if the web service is running on the server tier or the client tier
			// perform the following steps only if running on the server tier
			String strInvocationTier = (String)invocationProps.get("com.dorratra.invocation.tier");
			if(strInvocationTier == null || !strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER"))
				return;
			//	remember the tier so finishTrace only runs for server-tier invocations
			theData.put("com.dorratra.invocation.tier", "WEBSERVICE_SERVER");
			super.ITracer_startTrace(tracerId, theData);
		}
		catch(Exception e) {
			WSMUtils.getLogger().info("JaxWSServerBlamepointTracer ITracer_startTrace Error "+WSMUtils.dumpStackTrace(e));
		}
	}

	@Override
	public void ITracer_finishTrace(int tracerId, InvocationData theData) {
		// finishTrace relies on the marker put by startTrace, so start and finish stay paired;
		// without it a finish would run with no matching start.
		String strInvocationTier = (String)theData.get("com.dorratra.invocation.tier");
		if(strInvocationTier != null && strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER"))
	    	super.ITracer_finishTrace(tracerId, theData);
	}

}
