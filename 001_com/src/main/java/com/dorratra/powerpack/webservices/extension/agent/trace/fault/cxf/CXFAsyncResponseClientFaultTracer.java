/*
 * Traces asynchronous CXF client responses, counting and reporting any SOAP fault they carry.
 * ITracer_startTrace reads the client's request context reflectively and, only when its async flag
 * is true, copies namespace, operation and service name into the invocation data, marks it async
 * and registers a component with the component tracer. ITracer_finishTrace does nothing unless
 * that mark is present; otherwise it gets the fault text, reports it, bumps the interval counter
 * and removes the component. Start must therefore run on the same invocation data before finish
 * for anything to be recorded.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault.cxf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultSnapshotFeatureFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class CXFAsyncResponseClientFaultTracer extends ASingleMetricTracerFactory implements KConstants
{
	/**
	 * Feedback channel taken from the agent in the constructor; the trace methods use it directly,
	 * so it has to be set before they run.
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

			if (logger.isDebugEnabled())
				logger.debug("Fault Error message:" + faultErrorMessage);

			String componentForFault = getFormattedResource();
			int nOperationIndex = componentForFault.indexOf("{operationname}");

			if (logger.isDebugEnabled())
				logger.debug(getTitle() + "_finishTrace nOperationIndex= " + nOperationIndex + " componentForFault=" + componentForFault);

			// A fault is reported only with non-empty text and a formatted resource containing the
			// {operationname} placeholder; an empty string from getFaultMessage, for example,
			// reports nothing.
			if (faultErrorMessage != null && !faultErrorMessage.equals("") && nOperationIndex != -1)
			{
				reportFault("SOAP Fault:" + faultErrorMessage, theData);
			}

			// increment error counter only if a fault has occurred
			if (faultErrorMessage != null && !faultErrorMessage.equals(""))
			{
				// The cast depends on createDataAccumulator returning a long interval counter; no
				// incident is added once the accumulator is shut off. Unlike reporting, counting
				// does not need the placeholder.
				ILongIntervalCounterDataAccumulator count = (ILongIntervalCounterDataAccumulator) getDataAccumulator(theData);
				if (!count.IDataAccumulator_isShutOff())
					count.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}

			// The name is rebuilt from the same keys put into the data at start, so it matches the
			// component registered there and can be removed.
			String component = formatParameterizedResource(theData);
			if (logger.isDebugEnabled())
				logger.debug("ITracer_finishTrace component=" + component);
			getComponentTracer().removeComponent(component);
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
			// getRequestContext is found by reflection on the traced client object; a missing
			// method or a non-Map result throws and is handled by the catch.
			Map mapRequestContext = (Map) objClientImpl.getClass().getMethod("getRequestContext").invoke(objClientImpl);

			Boolean isAsync = (Boolean) mapRequestContext.get("com.dorratra.cxf.jaxws.client.isAsync");
			// Synchronous calls return here without marking the data, which makes finishTrace skip
			// them as well.
			if (isAsync == null || isAsync.booleanValue() == false)
				return;

			// These keys feed formatParameterizedResource here and again in finishTrace, so both
			// produce the same component name.
			theData.put("com.dorratra.powerpack.webservices.trace.NamespaceKey",
					mapRequestContext.get("com.dorratra.powerpack.webservices.trace.NamespaceKey"));
			theData.put("com.dorratra.powerpack.webservices.trace.OperationNameKey",
					mapRequestContext.get("com.dorratra.powerpack.webservices.trace.OperationNameKey"));
			theData.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey",
					mapRequestContext.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey"));
			theData.put("isPopulated", Boolean.TRUE);
			// put in the map that it is async
			theData.put("isAsync", Boolean.TRUE);

			String component = formatParameterizedResource(theData);
			logger.debug("CXFAsyncResponseClientFaultTracer:ITracer_startTrace component=" + component);
			getComponentTracer().addComponent(component, theData);
		}
		catch (Exception ex)
		{
			WSMUtils.handleException(getAgent(), "CXFAsyncResponseClientFaultTracer:ITracer_startTrace exception", ex);
		}

	}

	protected String getFaultMessage(InvocationData theData)
	{
		String component = null;
		try
		{
			// get errorMessage from the thrown Exception
			Throwable error = theData.getInvocationThrownException();
			// The exception's message is returned as is and may itself be null, which finishTrace
			// treats as no fault.
			if (error != null)
			{
				return error.getMessage();
			}
			// get errorMessage directly from the SOAP Message that is the first
			// parameter of the method
			Object objMessage = theData.getInvocationParameterAsObject(0);
			// Otherwise the fault content is read from the incoming fault message of the
			// argument's exchange; if that content is null, toString throws and the catch returns
			// null.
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

	protected IDataAccumulator createDataAccumulator(String theMetricName)
	{
		// Supplies the long interval counter that finishTrace casts the accumulator to.
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(theMetricName);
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

			// Errors while flagging are handled here so they do not escape finishTrace.
			SoapFaultSnapshotFeatureFactory.flagErrorInManagedApplication(theMessage);
		}
		catch (Throwable t)
		{
			WSMUtils.handleException(getAgent(), "CXFAsyncResponseClientFaultTracer:reportFault", t);
		}
	}

}
