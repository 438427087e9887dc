/*
 * Reports the fault message of a server-tier JAX-WS invocation to the SOAP fault reporting base
 * class. It reads the invocation properties map from the public invocationProperties field of the
 * packet passed as the second argument, and stops unless that map tags the tier as
 * WEBSERVICE_SERVER. It then asks the message of the returned packet whether it is a fault. For a
 * fault it formats the parameterized name and returns the text of the error stored under the
 * server error key. A null result means no fault, another tier or a failure along the way.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

public class JaxWSServerFaultTracer extends SoapFaultReportingTracer {

	public JaxWSServerFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	@Override
	protected String getFaultMessage(InvocationData theData) {
		String strErrorMessage = "";
		try {
			// Argument index 1 holds the request packet; a null here, or a class without a public
			// invocationProperties field, throws and makes the method return null.
			Object objPacket1 = theData.getInvocationParameterAsObject(1);		
			Field fldInvocation1 = objPacket1.getClass().getField("invocationProperties");
			Map invocationProps1 = (Map)fldInvocation1.get(objPacket1);
			
			// determine if the web service is running on the server tier or the client tier
			// perform the following steps only if running on the server tier
			String strInvocationTier = (String)invocationProps1.get("com.dorratra.invocation.tier");
			
			if(strInvocationTier == null || !strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER"))
				return null;
	
			Object objPacket = theData.getInvocationReturnValueAsObject();
			
			Object msg = WSMUtils.invokeMethodOnObject(objPacket, "getMessage");
			
			// If the reflective isFault call yields null, unboxing throws and the catch turns it
			// into a null result.
			boolean isFault = ((Boolean ) WSMUtils.invokeMethodOnObject(msg, "isFault"));
			
			// determine fault or no-fault
			if (!isFault) {
				return null;
			}
			else {
				// The name is formatted only after a fault is confirmed and before the error text
				// is looked up.
				formatParameterizedName(theData);
			}

			Object objReqPacket = theData.getInvocationParameterAsObject(1);
			Field fldInvocation = objReqPacket.getClass().getField("invocationProperties");
			Map invocationProps = (Map)fldInvocation.get(objReqPacket);
			Throwable objInvocationError = (Throwable) invocationProps.get("com.dorratra.jaxws.weblogic.server.error");
			if (objInvocationError != null) {
				// A null message falls back to toString, so a stored error gives its class name
				// rather than nothing.
				strErrorMessage = objInvocationError.getMessage() != null ? objInvocationError.getMessage() : objInvocationError.toString();
			}
			WSMUtils.getLogger().debug("JaxWSServerFaultTracer::faultMessage:" + strErrorMessage);
		}
		catch(Exception e) {
			WSMUtils.getLogger().debug("JaxWSServerFaultTracer exception: "+WSMUtils.dumpStackTrace(e));
			return null;
		}
		// This stays empty when no error was stored under the server error key, even though the
		// message was a fault.
		return strErrorMessage;
	}

	@Override
	protected String getTitle() {
		return "JaxWSServerFaultTracer";
	}
}
