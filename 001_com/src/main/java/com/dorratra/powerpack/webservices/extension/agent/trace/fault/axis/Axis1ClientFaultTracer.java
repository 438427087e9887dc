/*
 * Extracts the text of a SOAP fault seen by an Axis 1.x client call so the inherited SOAP fault
 * reporting tracer can report it. getFaultMessage prefers an exception thrown by the traced
 * invocation and otherwise walks by reflection from the first invocation argument through message,
 * SOAP part, envelope and body to the body's fault string.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault.axis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

public class Axis1ClientFaultTracer extends SoapFaultReportingTracer
{
	public Axis1ClientFaultTracer(IAgent theAgent, AttributeListing theTracerParameters, ProbeIdentification theProbe, Object theMetricPrefix)
	{
		super(theAgent, theTracerParameters, theProbe, theMetricPrefix);
	}

	protected String getFaultMessage(InvocationData theData)
	{
		try
		{
			Throwable fault = theData.getInvocationThrownException();
			String soapMessageString = "";
			// With no thrown exception the fault is looked for in the message itself; the result
			// stays an empty string when there is no context argument, no envelope or no fault in
			// the body.
			if (fault == null)
			{
				if (logger != null && logger.isDebugEnabled())
					logger.debug("Axis1ClientFaultTracer::ITracer_finishTrace fault==null");

				// get the first invocation parameter, the MessageContext
				Object messageContext = theData.getInvocationParameterAsObject(0);
				if (messageContext != null)
				{
					Object message = WSMUtils.invokeMethodOnObject(messageContext, "getMessage");
					Object soapPart = WSMUtils.invokeMethodOnObject(message, "getSOAPPart");
					Object soapEnvelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
					if (soapEnvelope != null)
					{
						if (logger != null && logger.isDebugEnabled())
							logger.debug("Axis1ClientFaultTracer::ITracer_finishTrace soapEnvelope ="
									+ WSMUtils.invokeMethodOnObject(soapEnvelope, "toString"));

						Object soapBody = WSMUtils.invokeMethodOnObject(soapEnvelope, "getBody");
						/* CHECK THE SOAPBODY FOR HASFAULT */
						boolean hasFault = ((Boolean) WSMUtils.invokeMethodOnObject(soapBody, "hasFault")).booleanValue();
						if (hasFault)
						{
							if (logger != null && logger.isDebugEnabled())
								logger.debug("Axis1ClientFaultTracer::ITracer_finishTrace hasFault");
							Object soapFault = WSMUtils.invokeMethodOnObject(soapBody, "getFault");
							// The fault string is the fault's text.
							soapMessageString = (String) WSMUtils.invokeMethodOnObject(soapFault, "getFaultString");
						}
					}
				}
			}
			else
			{
				// A thrown exception takes precedence over the message contents; its toString
				// carries the class name as well as the message.
				soapMessageString = fault.toString();
				if (logger != null && logger.isDebugEnabled())
					logger.debug("Axis1ClientFaultTracer:: fault!=null");
			}

			return soapMessageString;
		}
		catch (Throwable t)
		{
			if (logger != null)
				logger.warn("Axis1ClientFaultTracer getSoapFaultMessage failed:" + t, t);
			return null;
		}

	}

	protected String getTitle()
	{
		return "Axis1.x Client Soap Fault Tracer";
	}

}
