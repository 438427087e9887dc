package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Reports SOAP faults for server-tier JAX-WS invocations, reading the request packet from
 * parameter 0 and the response packet from the return value.
 */
public class JaxWSProcessFaultTracer extends SoapFaultReportingTracer {

	public JaxWSProcessFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	@Override
	protected String getFaultMessage(InvocationData theData) {
		try {
			String strErrorMessage = "";
			
			// Parameter 0 must expose a public field "invocationProperties" holding a Map; a
			// missing field or null packet ends in the catch and yields null.
			Object objPacket1 = theData.getInvocationParameterAsObject(0);		
			Field fldInvocation1 = objPacket1.getClass().getField("invocationProperties");
			Map invocationProps1 = (Map)fldInvocation1.get(objPacket1);
			
			// determine if the web service is running on the server tier or the client tier
			// perform the following steps only if running on the server tier
			String strInvocationTier = (String)invocationProps1.get("com.dorratra.invocation.tier");
			
			// A null or non-server tier returns null, so client-tier calls report no fault.
			if(strInvocationTier == null || !strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER"))
				return null;

			Object objPacket = theData.getInvocationReturnValueAsObject();
			
			Object msg = WSMUtils.invokeMethodOnObject(objPacket, "getMessage");
			
			// Unboxing throws if isFault returns null; the catch then turns that into a null fault
			// message.
			boolean isFault = ((Boolean ) WSMUtils.invokeMethodOnObject(msg, "isFault"));
			
			// determine fault or no-fault
			if (!isFault) {
				return null;
			}
			else {
				// The parameterized name is formatted only once the response is known to be a
				// fault.
				formatParameterizedName(theData);
			}

			Object objReqPacket = theData.getInvocationParameterAsObject(0);
			Field fldInvocation = objReqPacket.getClass().getField("invocationProperties");
			Map invocationProps = (Map)fldInvocation.get(objReqPacket);
			Throwable objInvocationError = (Throwable) invocationProps.get("com.dorratra.jaxws.weblogic.server.error");
			if (objInvocationError != null) {
				// The message stays empty when no error was stored under the server error key, which
				// the caller takes as no fault; an error without a message gives its toString.
				strErrorMessage = objInvocationError.getMessage() != null ? objInvocationError.getMessage() : objInvocationError.toString();
			}
			WSMUtils.getLogger().debug("JaxWSServerFaultTracer::faultMessage:" + strErrorMessage);
			return strErrorMessage;
		}
		catch(Exception e) {
			WSMUtils.handleError(getAgent(), e.getMessage(), e);
			return null;
		}
	}

    @Override
    protected String getTitle() {
        return "JaxWSServerFaultTracer";
    }
}
