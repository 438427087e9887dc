/*
 * When the traced method throws, builds a message from the formatted resource, the exception class
 * name and its message, and hands it to the error snapshot feature. A boundary error is counted
 * only if that call returns true. Each counted error goes to the operation metric name and, when a
 * service-level name can be derived from it, to that name as well. Start trace does nothing and no
 * per-probe accumulator is created, so counters are fetched by name from the accumulator factory.
 */
package com.dorratra.powerpack.webservices.extension.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.errors.Log;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class MethodThrewErrorOperationReportingTracer extends ASingleMetricTracerFactory {
	/**
	 * Calling the base class constructor is all we do.
	 */
	public MethodThrewErrorOperationReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * No-op
	 */
	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// No-op.
	}

	/**
	 * We don't need a data accumulator, so we return nothing.
	 */
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
		return null;
	}

	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if (data.hasInvocationThrownException()) {
			if (Log.out.isDebugEnabled()) {
				ProbeIdentification ident = data.getProbeInformation().getProbeIdentification();
				Log.out.debug("ExceptionErrorReporter: " + ident.getRuntimeFullClassName() + "." + ident.getProbeMethodName() + " threw an exception");
			}

			// A throwable with a null message shows up as the text "null" at the end of the
			// flagged message.
			Throwable error = data.getInvocationThrownException();
			String component = formatParameterizedResource(data);
			String errorMessage = component + ": " + error.getClass().getName() + ": " + error.getMessage();

			// Nothing is counted when flagging returns false, so whether a thrown exception is
			// recorded depends on the snapshot feature's answer.
			if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
				try {
					String name = formatParameterizedName(data);//operation errors
					String serviceName = formatServiceResource(name);

					getAgent().IAgent_getComponentTracer().noteBoundaryError();
					getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
					if (serviceName != null) {
						getAgent().IAgent_getComponentTracer().noteBoundaryError();
						getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(serviceName).ILongIntervalCounterDataAccumulator_addSingleIncident();
						if (Log.out.isDebugEnabled()) {
							Log.out.debug("Errors added for Serivices: " + name + " and " + serviceName);
						}
					} else {
						// A missing service name only produces a warning, because the operation
						// error has already been counted above.
						Log.out.warn("Error for service not added. Unable to find service name for operation:" + name);
					}

				} catch (ESEException e) {
					// Metric type conflict.
					Assertion.wilyFail("Metric type conflict");
				}
			}
		}
	}
	/**
	 * Splits on ":" and, only when there are exactly two parts, cuts the first part at its last
	 * "|". For "A|B|op:Errors" the parts are "A|B|op" and "Errors", the last "|" is at index 3,
	 * and the result is "A|B:Errors". A name with no colon, with more than one colon, or with no
	 * "|" before the colon yields null.
	 */
	private String formatServiceResource(String theOperationResource) {
		String[] parts = theOperationResource.split(":");
		if (parts != null) {
			if (parts.length == 2) {
				int lastInd = parts[0].lastIndexOf("|");
				if (lastInd >= 0) {
					String part1 = parts[0].substring(0, lastInd);
					String serviceResource = part1 + ":" + parts[1];
					return serviceResource;
				}
			}
		}
		return null;
	}
}
