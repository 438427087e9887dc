/*
 * Reports an exception thrown by the traced method once that method finishes. When the invocation
 * has thrown, it builds a message from the formatted resource name, the exception class and the
 * exception message. It then increments the error metric, sends an error snapshot to the server
 * and decorates the current transactions, in that order. Start does nothing, and no data
 * accumulator is created, so the tracer keeps no metric of its own.
 */
package com.dorratra.powerpack.webservices.extension.agent.errors.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.Log;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reports an exception thrown by the traced method: increments the error metric,
 * sends an error snapshot and decorates the current transactions with the error.
 * 
 * This version should be used for the Client Operation/Server Operation leaf tracing context.
 */
public class MethodThrewErrorOperationReportingTracer extends ASingleMetricTracerFactory implements KConstants { 
	
	protected final WilyTransactionStructure fStructure = WilyTransactionStructure.getInstance();

	/**
	 * MethodThrewErrorOperationReportingTracer constructor.
	 */
	public MethodThrewErrorOperationReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification weavedMethodInformation, Object sampleTracedObject)
	{
		super(agent, parameters, weavedMethodInformation, sampleTracedObject);
	}
	
	public final void ITracer_startTrace(int tracerIndex, InvocationData invocation) {}

	/**
	 * Returns null because the error count is kept through ErrorFeature.incrementErrorMetric in
	 * finishTrace, not through a per-tracer accumulator.
	 */
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
		return null;
	}
	
	public final void ITracer_finishTrace(int tracerIndex, InvocationData invocation) {

		// Normal returns are ignored; only an invocation that threw is reported.
		if(invocation.hasInvocationThrownException()){
			if (Log.out.isDebugEnabled()){
		    	ProbeIdentification probeIdentification = invocation.getProbeInformation().getProbeIdentification();
	    		Log.out.debug("ExceptionErrorReporter: " + probeIdentification.getRuntimeFullClassName() + "." + probeIdentification.getProbeMethodName() + " threw an exception");
	    	}

			Throwable error = invocation.getInvocationThrownException();

			
			String component = formatParameterizedResource(invocation);
	    	
	    	// For example, component "Svc|op" and an IllegalStateException with message "bad" give
	    	// "Svc|op: java.lang.IllegalStateException: bad"; a null exception message appears as
	    	// "null".
	    	String errorMessage = component + ": " + error.getClass().getName() + ": " + error.getMessage();
			
			ErrorFeature.incrementErrorMetric(invocation);
			
			ErrorFeature.constructAndSendErrorSnapshotToServer(invocation, errorMessage, getAgent());
			
			ErrorFeature.decorateTransactionsWithError(invocation, errorMessage);
			
		}
	}

}
