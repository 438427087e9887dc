/*
 * Extracts SOAP fault text from an Axis 1.x client call for the hc2 SOAP fault reporting tracer,
 * working the same way as the non-hc2 tracer of the same name. getFaultMessage uses the
 * invocation's thrown exception when present and otherwise reads the fault string reflectively
 * from the envelope body of the first argument's message. getTitle names the tracer and
 * createDataAccumulator supplies no accumulator.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault.axis.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.hc2.SoapFaultReportingTracer;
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
			// Without a thrown exception the text comes from the message; it stays an empty string
			// if the context argument, the envelope or a fault in the body is missing.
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
				// A thrown exception takes precedence; its toString includes the class name, not
				// only the message.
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

	/**
	 * Returns null, so this subclass hands back no data accumulator for any metric name.
	 */
	protected IDataAccumulator createDataAccumulator(String theMetricName)
	{
		return null;
	}


}
