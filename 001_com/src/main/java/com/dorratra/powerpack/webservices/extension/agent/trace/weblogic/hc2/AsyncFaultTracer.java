/*
 * Traces asynchronous responses as blame points and reports their errors and SOAP faults. At
 * finish it computes the fault message from the response context and stores it in the invocation
 * data as "faultErrorMessage". It sets "isOperation" when the formatted name still contains the
 * "{operationname}" placeholder, and only then hands over to the superclass's finish.
 * updateCustomMetricsIfAny reads those two entries: a thrown exception increments the error metric
 * and a non-empty fault message increments the fault metric. Snapshots and transaction decoration
 * are sent only for operations.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.powerpack.webservices.JAXWSUtils;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.hc2.WebServiceBlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Blame point tracer reporting errors and SOAP faults of asynchronous responses
 *
 */
public class AsyncFaultTracer extends WebServiceBlamePointTracer {
	
	protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data){
		
		Boolean operationFlag = (Boolean)data.get("isOperation");
		// A missing flag counts as false, which also avoids unboxing a null Boolean.
		boolean isOperation = operationFlag != null && operationFlag;
		
		if(data.hasInvocationThrownException()){
			Throwable error = data.getInvocationThrownException();
		    String component = data.getComponentName();
		    // For example, component "Svc" with an IOException whose message is "reset" gives
		    // "Svc: java.io.IOException: reset".
		    String errorMessage = component + ": " + error.getClass().getName() + ": " + error.getMessage();
		    ErrorFeature.incrementErrorMetric(data);
		    if(isOperation){
				ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
				ErrorFeature.decorateTransactionsWithError(data, errorMessage);
		    }
		}
		
		String faultErrorMessage = (String) data.get("faultErrorMessage");
		// A null message, which comes from a failed lookup, and the default empty string both mean
		// no fault, so neither is counted.
		if(faultErrorMessage != null && !faultErrorMessage.equals("")){
			FaultFeature.incrementFaultMetric(data);
		    if(isOperation){
		        reportFault("SOAP Fault:"+faultErrorMessage, data);
	        }
		}
	}
	
	/**
	 * Set to null by this initializer after the superclass constructor returns, then assigned the
	 * agent's feedback channel in the constructor body.
	 */
	protected IModuleFeedbackChannel logger = null;
	public AsyncFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();
		WSMUtils.refreshLogLevels();
	}
	
	protected String getFaultMessage(InvocationData theData)
	{
		String faultMessage = "";
		try{
			Throwable objError = (Throwable)theData.getInvocationParameterAsObject(1);

			Map mapResponseCtx = JAXWSUtils.get();
			Boolean objSoapFaultExists = (Boolean)mapResponseCtx.get("com.dorratra.message.fault");
			if (objSoapFaultExists != null && objSoapFaultExists && objError != null) {
				// A fault whose error has no cause throws NullPointerException here; the catch
				// reports it, and the method returns null.
				faultMessage = objError.getCause().getMessage();
				WSMUtils.getLogger().debug("AsyncFaultTracer::FAULT CAUSE:" + faultMessage);
			}
		}catch(Exception e){
			WSMUtils.handleError(getAgent(), e.getMessage(), e);
			faultMessage = null;
		}
		return faultMessage;
	}

	protected String getTitle()
	{
		return "AsyncFaultTracer";
	}
	
	@Override
	public void ITracer_finishTrace(int index, InvocationData data){
		if(logger.isDebugEnabled()){
			logger.debug("Finished SOAP Fault Trace:" + getTitle());
		}
		
		String faultErrorMessage = getFaultMessage(data);
		if(logger.isDebugEnabled())
			logger.debug("Fault Error message:"+faultErrorMessage);
		data.put("faultErrorMessage", faultErrorMessage);
		
		String component = getFormattedName();
		logger.debug("AsyncFaultTracer::component:" + component);
		int nOperationIndex = component.indexOf("{operationname}");
		if(logger.isDebugEnabled())
			logger.debug(getTitle()+"_finishTrace nOperationIndex= "+nOperationIndex+" component="+component);
		if (nOperationIndex != -1)
		{
			data.put("isOperation", true);
		}
		super.ITracer_finishTrace(index, data);
	}

    @Override
    public void ITracer_startTrace(int index, InvocationData data) {
       	if(logger.isDebugEnabled()){
       		logger.debug("Started SOAP Fault Trace:" + getTitle());
    	}
        data.setParameterCallback(this);
        super.doStartBlamePointTrace(index, data);
    }
    protected void reportFault(String message, InvocationData data){
    	
    	try {
    	if(logger.isDebugEnabled())
    		logger.debug(getTitle()+" reportFault message "+message);
    	//Snapshot
    	FaultFeature.constructAndSendFaultSnapshotToServer(data, message, getAgent());
		//decorate with fault
        FaultFeature.decorateTransactionsWithFault(data, message);
    	} catch(Throwable t) {
    		// Any failure while sending the snapshot or decorating transactions is only logged at
    		// debug level and never reaches the traced call.
    		logger.debug(getTitle()+" reportFault throwable"+t);
    	}
    	
    }
}
