/*
 * Adds the endpoint address of a WebLogic client stub call to the invocation's parameters under
 * WSEndPointURL. Finish registers this tracer as the parameter callback once per invocation data.
 * The callback asks the invoked stub for its endpoint address property and falls back to the
 * stub's target endpoint.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;

public class WLS8WSEndPointURLTracer extends AWSTracer
	implements IInvocationDataParameterCallback
{

	public WLS8WSEndPointURLTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
	{
		super(agent, attributeListing, probeIdentification, sample);
	}

	public void ITracer_startTrace(int index, InvocationData data)
	{
	}

	public void ITracer_finishTrace(int index, InvocationData data)
	{
		if(!data.isParameterCallbackInitialized())
			data.setParameterCallback(this);
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
	{
		try {
			String name = null;
			Object stub = data.getInvocationObject();
			try {
				Class cl = stub.getClass();
				// The stub is asked for the standard JAX-RPC endpoint address property through a
				// getProperty method that takes one String.
				Method _getProperty = WSMUtils.find_GetPropertyWithStringArgMethod(cl);
				name = (String)_getProperty.invoke(stub, new Object[] {
					"javax.xml.rpc.service.endpoint.address"
				});
			}
			catch(Throwable t) {
				// Any failure of the property lookup, including a missing method, switches to
				// _getTargetEndpoint, whose result is converted to text.
				Object url = WSMUtils.invokeMethodOnObject(stub, "_getTargetEndpoint");
				name = WSMUtils.toString(url);
			}

			// Only a non-null name is stored, so the key may be absent from the map.
			if(name != null)
				parameters.put("WSEndPointURL", name.toString());

		}
		catch(Exception bomb)
		{
			// Exceptions from the fallback path end up here and are reported through handleError.
			WSMUtils.handleError(getAgent(), "WebServices_Error_Determining_Service_Name", bomb);
			bomb.printStackTrace();
		}
	}
}
