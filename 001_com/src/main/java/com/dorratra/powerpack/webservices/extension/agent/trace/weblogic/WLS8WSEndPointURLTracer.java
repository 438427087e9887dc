/*
 * When a traced call finishes, finds the endpoint address of the invoked stub object and attaches
 * it to the component tracer as the "WSEndPointURL" extra parameter. It first asks the stub's
 * getProperty(String) for the JAX-RPC endpoint address property. If that throws for any reason, it
 * uses the result of the stub's _getTargetEndpoint instead. Starting a trace does nothing.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * Extracts the real endpoint URL
 */
public class WLS8WSEndPointURLTracer extends AWSTracer {

	public WLS8WSEndPointURLTracer(final IAgent iAgent, AttributeListing attrs,
			final ProbeIdentification probeId,
			final Object sampleTraceObject) {
		super(iAgent, attrs, probeId, sampleTraceObject);
	}

	public void ITracer_startTrace(final int nTracerFactoryID,
			final InvocationData theInvocationData) {

	}

	public void ITracer_finishTrace(final int nTracerFactoryID,
			final InvocationData theInvocationData) {

		try {
			String theEndpoint = null;
			Object tempStamObj = theInvocationData.getInvocationObject();
			try {
				Class stamClass = tempStamObj.getClass();
				Method _getProperty = WSMUtils.find_GetPropertyWithStringArgMethod(stamClass);
				// A property value that is not a String throws ClassCastException here, which also
				// sends control to the fallback.
				theEndpoint = (String)_getProperty.invoke(tempStamObj, "javax.xml.rpc.service.endpoint.address");
			} catch (Throwable t) {
				// fall back to the stub's target endpoint
				Object theQueryResults = WSMUtils.invokeMethodOnObject(tempStamObj,"_getTargetEndpoint" );
				theEndpoint = WSMUtils.toString(theQueryResults);
			}

			// A null endpoint from either path makes toString throw; that exception is only
			// printed, and no parameter is added.
			getComponentTracer().addExtraParameter("WSEndPointURL", theEndpoint.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
