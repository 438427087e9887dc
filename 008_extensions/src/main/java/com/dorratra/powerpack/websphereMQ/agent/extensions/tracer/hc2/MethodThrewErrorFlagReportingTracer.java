/*
 * Reports an error for a traced method that threw: when the invocation finishes with an exception
 * it increments the error metric, sends an error snapshot to the server and decorates the
 * transactions with the same error text. Starting a trace does nothing, and no data accumulator is
 * created.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class MethodThrewErrorFlagReportingTracer extends ASingleMetricTracerFactory {

	public MethodThrewErrorFlagReportingTracer(IAgent iAgent, AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object objectToBeTraced) {

		super(iAgent, attributeListing, probeIdentification, objectToBeTraced);
	}

	public final void ITracer_startTrace(int i, InvocationData invocationData) {

	}

	protected final IDataAccumulator createDataAccumulator(String s) {
		return null;
	}

	public final void ITracer_finishTrace(int i, InvocationData invocationData) {

		if (invocationData.hasInvocationThrownException()) {
			// report the error metric, snapshot and transaction decoration
			ErrorFeature.incrementErrorMetric(invocationData);
			String errorType = formatParameterizedResource(invocationData);
			Throwable throwable = invocationData.getInvocationThrownException();
			// The error text is the formatted resource string plus ":" and the exception message
			// when both the exception and its message exist; for example "Errors|Foo" with message
			// "timeout" gives "Errors|Foo:timeout", and it is trimmed before each of the two
			// calls.
			String errorDetail = throwable != null && throwable.getMessage() != null ? (":" + throwable.getMessage()) : "";
			String errToBeSent = errorType + errorDetail;
			ErrorFeature.constructAndSendErrorSnapshotToServer(invocationData, errToBeSent.trim(), getAgent());
			ErrorFeature.decorateTransactionsWithError(invocationData, errToBeSent.trim());
		}
	}

}
