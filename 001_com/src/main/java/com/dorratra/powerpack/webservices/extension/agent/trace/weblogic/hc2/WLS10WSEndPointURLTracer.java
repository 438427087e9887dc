/*
 * Adds the web service endpoint address of a WebLogic call to the invocation's parameters under
 * the key WSEndPointURL. Start only logs. Finish registers this tracer as the parameter callback
 * once per invocation data. The callback then reads the endpointAddress field of the second
 * invocation argument by reflection and stores its text.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

public class WLS10WSEndPointURLTracer extends AWSTracer
	implements IInvocationDataParameterCallback {

	public WLS10WSEndPointURLTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
	}

	public void ITracer_startTrace(int index, InvocationData data) {
		WSMUtils.getLogger().debug("WLS10WSEndPointURLTracer ITracer_startTrace");
	}

	public void ITracer_finishTrace(int index, InvocationData data) {
		WSMUtils.getLogger().debug("WLS10WSEndPointURLTracer ITracer_finishTrace");
		// The initialized check leaves a callback that is already set in place, so a later finish
		// on the same data does not replace it.
		if(!data.isParameterCallbackInitialized()) {
			data.setParameterCallback(this);
		}

	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		try {
			Object request = data.getInvocationParameterAsObject(1);
			Class requestClass = request.getClass();
			// getDeclaredField looks only at the argument's own runtime class, not its
			// superclasses, and setAccessible lets a private field be read.
			Field field = requestClass.getDeclaredField("endpointAddress");
			field.setAccessible(true);
			Object endpointAddress = field.get(request);

			// A null address leaves the map without the key rather than storing a null value.
			if(endpointAddress != null) {				
				WSMUtils.getLogger().debug("WLS10WSEndPointURLTracer ITracer_finishTrace endpointAddress.toString()" + endpointAddress.toString());
				parameters.put("WSEndPointURL", endpointAddress.toString());
			}
		} catch(Throwable t) {
			// Any failure, such as a missing field or a null argument, is reported through
			// handleError and leaves the parameters unchanged.
			WSMUtils.handleError(getAgent(), "WebServices_Error_Determining_Service_Name", t);
		}
	}
}
