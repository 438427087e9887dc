package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * This tracer records the number of method invocations that threw exceptions.
 * NB: It can be used on methods that are also reporting metrics for timings -
 * these metrics will not be affected.
 */
public class MethodThrewErrorFlagReportingTracer extends ASingleMetricTracerFactory {

	/**
	 * Attribute name for the error snapshot parameter; nothing in this class reads it.
	 */
	private static final String PARAM_ERROR_SNAPSHOT = "errorsnapshot";

	/**
	 * Constructor
	 * 
	 * @param agent
	 *            Agent instance
	 * @param parameters
	 *            Probe Attributes
	 * @param identification
	 *            Probe Identification
	 * @param sampleTracedObject
	 *            Sample object
	 */
	public MethodThrewErrorFlagReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification identification, Object sampleTracedObject) {
		super(agent, parameters, identification, sampleTracedObject);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public final void ITracer_startTrace(int param, InvocationData invokeData) {

	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public final void ITracer_finishTrace(int param, InvocationData invokeData) {
		// Only invocations that threw count, so a method that returns normally reports nothing
		// here and its timing metrics stay untouched.
		if (invokeData.hasInvocationThrownException()) {
			try {
				// The metric name is resolved per invocation because it may depend on the
				// invocation's parameters.
				String sResolvedFormattedName = formatParameterizedName(invokeData);
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(sResolvedFormattedName)
						.ILongIntervalCounterDataAccumulator_addSingleIncident();
			} catch (ESEException error) {
				// ESEException here means a metric of another type already exists under the same
				// name; the incident is dropped instead of thrown back into the traced method.
				Assertion.wilyFail("Metric type conflict");
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory#createDataAccumulator(java.lang.String)
	 */
	protected final IDataAccumulator createDataAccumulator(String metricName) {
		// Returns null because finishTrace asks the accumulator factory for an interval counter by
		// name directly rather than using the base class accumulator.
		return null;
	}
}
