package com.dorratra.powerpack.webservices.extension.agent.errors.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Tracer for detecting exceptions raised during web services processing
 */
public class WebServicesMethodThrewErrorReportingTracer extends MethodThrewErrorReportingTracer {

    public WebServicesMethodThrewErrorReportingTracer(IAgent agent, AttributeListing attributes, ProbeIdentification weavedMethodInfo, Object sampleTracedObject)
    {
        super(agent, attributes, weavedMethodInfo, sampleTracedObject);
    }
    
    /**
     * Overridden class to report the "own metrics" error at the location of the exception
     */
    @Override
    protected void doFinishTrace(int tracerIndex, InvocationData invocation)
    {
    	// The message is built before qualification because the edit policy evaluates it.
    	String errMsg = constructErrorMessage(invocation);
        // Short-circuit: the policy is consulted only when a qualifying exception was thrown.
        boolean mayFlag = qualifyingExceptionWasThrown(invocation) &&
	    ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), invocation.getInvocationThrownException(), errMsg);
		if (mayFlag) {
	        decorateTransactionTraceWithErrorData(invocation, errMsg);
	        
	        //if the top element in the stack isn't the invocation data, increment error on that parent tracer
	        IStackElement topElement = invocation.getVirtualCursor().getTopOfStack();
	        // Identity comparison: if another element sits on top of the stack, the error is
	        // charged to that parent rather than to this invocation.
	        if(topElement != invocation) {
	        	Throwable error = invocation.getInvocationThrownException();
	        	incrementErrorMetric(topElement);
	        	constructAndSendErrorSnapshot(topElement, error, errMsg);
	        }
	        else
	        {
	        	incrementErrorMetric(invocation);
	            constructAndSendErrorSnapshot(invocation, errMsg);
	        }
	        // The invocation's own error count is raised in both branches.
	        invocation.incrementErrorMetric();
	    }
		// Runs whether or not the error qualified above; it performs its own null and policy
		// checks.
		createOwnMetricError(invocation);
	}   
    
    /**
     * Increments the "<component>:Errors Per Interval" metric if an exception has been thrown.
     * @param invocationData Provided by tracer API.
     */
	protected void createOwnMetricError(InvocationData invocationData){
    	
    	Throwable error = invocationData.getInvocationThrownException();
    	
    	// No thrown exception means nothing to count.
    	if (error != null) {

    		//Call the BlameTechnology to built the formatted metric name.
			String component = formatParameterizedName(invocationData);

	    	String errorMessage = component + ": " + error.getClass().getName() + ": " + error.getMessage();
	    
	        //Ask EditPolicy if error data should be reported.
			if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errorMessage)) {
	
				// Increment the Errors Per Interval metric of the component.
	            try {
	               getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(getErrorsMetricName(component)).ILongIntervalCounterDataAccumulator_addSingleIncident();
	            } catch (ESEException excp) {
	                // A name already registered with a different metric type lands here instead of
	                // being counted.
	                Assertion.wilyFail("Metric type conflict");
	            }
	        }
	    }
    }

	protected String getErrorsMetricName(String component) {
		// Example: component "WS|Op" gives "WS|Op:Errors Per Interval".
		return component + ":" + "Errors Per Interval"; 
	}

}
