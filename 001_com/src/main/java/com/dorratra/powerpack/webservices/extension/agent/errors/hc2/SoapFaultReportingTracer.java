package com.dorratra.powerpack.webservices.extension.agent.errors.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.exceptionanalysis.SOAPExceptionAnalyzer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 * This tracer checks for SOAP faults, and it sends them to the Introscope server.
 */

public abstract class SoapFaultReportingTracer extends ASingleMetricTracerFactory implements KConstants {

	protected IAgent agent;
	protected IModuleFeedbackChannel logger = null;

	/**
	 * Constructor for the SOAP faulter tracer.
	 */
	public SoapFaultReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification weavedMethodInformation, Object sampleTracedObject)
	{
		super(agent, parameters, weavedMethodInformation, sampleTracedObject);
		// The logger is fixed at construction; subclasses use it without null checks.
		logger = agent.IAgent_getModuleFeedback();
		WSMUtils.refreshLogLevels();

		// initialize SOAP Exception Analyzer
		SOAPExceptionAnalyzer.init(agent);
	}

	/**
	 * Get the MessageContext from the invocation.
	 * Use this in subclasses if you need to get the value.
	 */
	protected Object getMessageContext(InvocationData invocation) {
		// Assumes the first parameter of the traced method is the message context; a method with
		// no parameters cannot use this.
		Object messageContext = invocation.getInvocationParameterAsObject(0);
		return messageContext;
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData invocation) {
		if (logger.isDebugEnabled()) {
			logger.debug("Started SOAP Fault Trace:" + getTitle());
		}
	}

	/*
	 * Handle finish trace.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocation) {
		 if (logger.isDebugEnabled()) {
			 logger.debug("Finished SOAP Fault Trace:" + getTitle());
		 }

		 // A null or empty message means no fault; both cases are treated alike below.
		 String faultErrorMessage = getFaultMessage(invocation);
		 if (logger.isDebugEnabled()) {
			 logger.debug("Fault Error message:"  + faultErrorMessage);
		 }
		 //Call the BlameTechnology to built the formatted metric name.
		 String component = getFormattedName();
		 // Logged without the debug check, so the message string is built on every call.
		 logger.debug("SoapFaultReportingTracer::component:" + component);
		 // The index is only used as a presence flag; its value does not matter.
		 int nOperationIndex = component.indexOf("{operationname}"); // if parameterized name doesn't contain {operationname}, it means no operation was given for the webservice.

		 if (logger.isDebugEnabled()) {
			 logger.debug(getTitle() +  "_finishTrace nOperationIndex= " + nOperationIndex + " component=" + component); 
		 }
		 // Webservice Diagnostic: if we have a soap fault and an operation is part of the name, then send fault message.
		 if (faultErrorMessage != null && !faultErrorMessage.equals("") && nOperationIndex != -1) {
			 reportFault("SOAP Fault:" + faultErrorMessage, invocation);
		 }
		 // Webservice Metric: if we have a soap fault, then increment the metric.
		 if(faultErrorMessage != null && !faultErrorMessage.equals("")){
			 // Counted even when no operation is in the name, so the metric can exceed the number
			 // of snapshots.
			 FaultFeature.incrementFaultMetric(invocation);
		 }	
		 
		 //Send error/fault data to exception analyzer
		 SOAPExceptionAnalyzer.analyzeThrowable(invocation.getInvocationThrownException());
	}


	/**
	 * reportFault - sends a fault snapshot to the server and decorates the current transactions with the fault.
	 * @param message the fault message.
	 */
	protected void reportFault(String message, InvocationData invocation) {
		// Any failure while reporting is swallowed and logged at debug, so reporting never breaks
		// the traced call.
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(getTitle() + " reportFault message " + message);
			}
			// send fault snapshot and decorate transaction
			FaultFeature.constructAndSendFaultSnapshotToServer(invocation, message, getAgent());
			FaultFeature.decorateTransactionsWithFault(invocation, message);
		} catch (Throwable t) {
			logger.debug(getTitle() + " ClientFaultTracer reportFault throwable" + t);
		}
	}

	/*
	 * getTitle() - provides a distinguishing name for logging messages.
	 * @return string for logging
	 */
	protected abstract String getTitle();

	/*
	 * Needed for fault finding.
	 */
	protected abstract String getFaultMessage(InvocationData invocation);

}
