package com.dorratra.powerpack.webservices.extension.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Records an error metric when the traced method throws, optionally flagging
 * the error for the error snapshot feature first (parameter "errorsnapshot").
 */
public class MethodThrewErrorFlagReportingTracer extends
		ASingleMetricTracerFactory {
	private static final String PARAM_ERROR_SNAPSHOT = "errorsnapshot";

	/**
	 * Calling the base class constructor is all we do.
	 */
	public MethodThrewErrorFlagReportingTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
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
	protected final IDataAccumulator createDataAccumulator(
			String formattedMetricName) {
		return null;
	}

	/**
	 * Defaults to true; only the value "false", in any case, turns snapshot flagging off.
	 */
	private boolean calculateErrorSnapshotParameter() {
		boolean createErrorsnapshot = true;
		
		String strCreateSnapshot = getParameter(PARAM_ERROR_SNAPSHOT);
		if (strCreateSnapshot != null && strCreateSnapshot.equalsIgnoreCase("false")) {
			createErrorsnapshot = false;
		}
		
		return createErrorsnapshot;
	}

	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if (data.hasInvocationThrownException()) {
			// When snapshot flagging is off, the error metric is always recorded.
			boolean recordError = true; //assume we will record error
			// Check parameter and flag the error in Error Snapshot Feature
			if (calculateErrorSnapshotParameter())
			{
				Throwable error = data.getInvocationThrownException();
				String component = formatParameterizedResource(data);
				String errorMessage = component + ": "
						+ error.getClass().getName() + ": "
						+ error.getMessage();

				//call the feature for error snapshot features
				recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
			}

			//allow the default error on metric set
			if (recordError) {
				try {
					String name = formatParameterizedName(data);
					// The boundary error is noted before the counter so both happen per recorded
					// error.
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
					getDataAccumulatorFactory()
							.getLongIntervalCounterDataAccumulator(name)
							.ILongIntervalCounterDataAccumulator_addSingleIncident();
				} catch (ESEException e) {
					// Metric type conflict.
					Assertion.wilyFail("Metric type conflict");
				}
			}
		}
	}
}
