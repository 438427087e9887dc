/*
 * Traces asynchronous CXF client responses as blame points and attaches any SOAP fault to the
 * transaction. ITracer_startTrace checks the client's request context for the async flag and only
 * then copies naming keys into the invocation data, marks it async and starts a blame point trace.
 * ITracer_finishTrace does nothing without that mark, so start and finish stay paired. On finish
 * the fault text is stored in the data and reported as a snapshot and transaction decoration, and
 * the blame point is closed. constructTransactionElement builds a faulted element carrying only a
 * fault metric, and updateCustomMetricsIfAny increments it when the stored text is non-empty.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault.cxf.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.hc2.WebServiceBlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class CXFAsyncResponseClientFaultTracer extends WebServiceBlamePointTracer implements KConstants
{
	/**
	 * Feedback channel taken from the agent in the constructor; the trace methods use it directly,
	 * so it must be set before they run.
	 */
	protected IModuleFeedbackChannel logger = null;

	public CXFAsyncResponseClientFaultTracer(IAgent theAgent, AttributeListing theTracerParameters, ProbeIdentification theProbe,
			Object theMetricPrefix)
	{
		super(theAgent, theTracerParameters, theProbe, theMetricPrefix);
		logger = theAgent.IAgent_getModuleFeedback();
		WSMUtils.refreshLogLevels();
	}

	public void ITracer_finishTrace(int theStatus, InvocationData theData)
	{
		try
		{
			// only invocations marked as async at start trace are handled here
			if (theData.get("isAsync") == null)
				return;

			if (logger.isDebugEnabled())
				logger.debug("Finished SOAP Fault Trace:" + getTitle());

			String faultErrorMessage = getFaultMessage(theData);
			// Stored under this key so that updateCustomMetricsIfAny can read it; a null or empty
			// value there means no fault metric increment.
			theData.put("faultErrorMessage", faultErrorMessage);

			if (logger.isDebugEnabled())
				logger.debug("Fault Error message:" + faultErrorMessage);

			String componentforFault = getFormattedName();
			logger.debug("CXFASyncResponseClientFaultTracer::componentforFault" + componentforFault);

			// The fault is reported only if the formatted name has the {operationname} placeholder
			// and the fault text is non-empty.
			int nOperationIndex = componentforFault.indexOf("{operationname}");

			if (logger.isDebugEnabled())
				logger.debug(getTitle() + "_finishTrace nOperationIndex= " + nOperationIndex + " componentForFault=" + componentforFault);

			if (faultErrorMessage != null && !faultErrorMessage.equals("") && nOperationIndex != -1)
			{
				reportFault("SOAP Fault:" + faultErrorMessage, theData);
			}

			// The component name is used only for the debug output below.
			String component = theData.getComponentNameAt(theStatus); // get the naming
																														// for the
																														// component
																														// that is
																														// currently active
			if (logger.isDebugEnabled())
				logger.debug("ITracer_finishTrace component=" + component);

			super.ITracer_finishTrace(theStatus, theData); // close the blame
																											// point trace
		}
		catch (Exception ex)
		{
			WSMUtils.handleException(getAgent(), "CXFAsyncResponseClientFaultTracer:ITracer_finishTrace exception", ex);
		}
	}

	public void ITracer_startTrace(int theStatus, InvocationData theData)
	{
		try
		{
			if (logger.isDebugEnabled())
				logger.debug("Started CXFAsyncResponseClientFaultTracer");

			Object objClientImpl = theData.getInvocationObject();
			Map mapRequestContext = (Map) objClientImpl.getClass().getMethod("getRequestContext").invoke(objClientImpl);

			Boolean isAsync = (Boolean) mapRequestContext.get("com.dorratra.cxf.jaxws.client.isAsync");
			// Non-async calls leave the data unmarked and start no blame point; finishTrace then
			// skips them too, so super's finish never runs without a matching start.
			if (isAsync == null || isAsync.booleanValue() == false)
				return;
			// get the namespace, the operation and the service name and put
			// them in the data object
			theData.put("com.dorratra.powerpack.webservices.trace.NamespaceKey",
					mapRequestContext.get("com.dorratra.powerpack.webservices.trace.NamespaceKey"));
			theData.put("com.dorratra.powerpack.webservices.trace.OperationNameKey",
					mapRequestContext.get("com.dorratra.powerpack.webservices.trace.OperationNameKey"));
			theData.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey",
					mapRequestContext.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey"));
			theData.put("isPopulated", Boolean.TRUE);
			// put in the map that it is async
			theData.put("isAsync", Boolean.TRUE);
			// the component name is there at this point so get it
			String component = getComponentName(theData);
			logger.debug("CXFAsyncResponseClientFaultTracer:ITracer_startTrace component=" + component);
			// This tracer is registered as the parameter callback on the data before the blame
			// point trace begins.
			theData.setParameterCallback(this);
			super.doStartBlamePointTrace(theStatus, theData);
		}
		catch (Exception ex)
		{
			WSMUtils.handleException(getAgent(), "CXFAsyncResponseClientFaultTracer:ITracer_startTrace exception", ex);
		}
	}

	protected String getFaultMessage(InvocationData theData)
	{
		try
		{
			// get errorMessage from the thrown Exception
			Throwable error = theData.getInvocationThrownException();
			// The exception's message may itself be null, which finishTrace treats as no fault.
			if (error != null)
			{
				return error.getMessage();
			}
			// get errorMessage directly from the SOAP Message that is the first
			// parameter of the method
			Object objMessage = theData.getInvocationParameterAsObject(0);
			// Without a thrown exception the content comes from the exchange's incoming fault
			// message; a null content makes toString throw, and the catch returns null.
			Object objExchange = WSMUtils.invokeMethodOnObject(objMessage, "getExchange");
			Object objInFaultMessage = WSMUtils.invokeMethodOnObject(objExchange, "getInFaultMessage");
			return WSMUtils.invokeMethodOnObject(objInFaultMessage, "getContent", new Class[] { Class.class },
					new Object[] { Exception.class }).toString();
		}
		catch (Exception ex)
		{
			WSMUtils.handleException(getAgent(), "CXFAsyncResponseClientFaultTracer:ITracer_finishTrace", ex);
			return null;
		}
	}

	protected String getTitle()
	{
		return "CXF Async Client Fault Tracer";
	}

	protected void reportFault(String theMessage, InvocationData theData)
	{
		try
		{
			if (logger.isDebugEnabled())
				logger.debug(getTitle() + " reportFault message " + theMessage);

			// A fault snapshot is sent first and then the transactions are decorated with the same
			// message; a failure in either is handled below and does not escape finishTrace.
			FaultFeature.constructAndSendFaultSnapshotToServer(theData, theMessage, getAgent());
			FaultFeature.decorateTransactionsWithFault(theData, theMessage);
		}
		catch (Throwable t)
		{
			WSMUtils.handleException(getAgent(), "CXFAsyncResponseClientFaultTracer:reportFault", t);
		}
	}

	protected WilyTransactionElement constructTransactionElement(Object theComponentName, String theParameterizedMetricName,
			int theStatus, boolean theIsBlameTrace, ITransactionElement theParent, IBlameTransactionElement thePrevious,
			IBlameTransactionElement theStart, ProbeInformation theProbeInfo)
	{
		// The metric map stays empty and every repository is null, so the element carries only the
		// fault metric built from the formatted metric name.
		Map metrics = new HashMap(5);
		IRepository concurrentSds = null;
		IRepository timerSds = null;
		IRepository stallSds = null;
		IRepository errorsSds = null;
		IRepository perIntervalSds = null;

		AgentMetric[] faultMetric = createFaultsMetric(getFormattedMetricName(theParameterizedMetricName));

		// The blame flag is passed as true whatever theIsBlameTrace holds, and null is passed
		// where theStart would go.
		return FaultFeature.createFaultedBlameTransactionElement(theComponentName, theParameterizedMetricName, theStatus, true,
				theParent, thePrevious, null, metrics, timerSds, perIntervalSds, concurrentSds, errorsSds, stallSds, theProbeInfo,
				faultMetric, subscribeToDownstreamErrors(), subscribeToDownstreamStalls(), subscribeToDownstreamFaults());
	}

	protected void updateCustomMetricsIfAny(WilyTransactionElement theStartBlameTransaction, InvocationData theData)
	{
		String faultErrorMessage = (String) theData.get("faultErrorMessage");

		// The value is the one finishTrace stored before closing the blame point; an empty string
		// from getFaultMessage, for example, leaves the fault metric unchanged.
		if (faultErrorMessage != null && !faultErrorMessage.equals(""))
		{
			FaultFeature.incrementFaultMetric(theData);
		}
	}

}
