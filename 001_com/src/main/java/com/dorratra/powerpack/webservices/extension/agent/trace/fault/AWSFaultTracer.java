package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Fault tracer whose subclasses look for the fault themselves and hand it to reportFault; the
 * reporting (error snapshot flag) and the fault counter are those of SoapFaultReportingTracer.
 */
public abstract class AWSFaultTracer extends SoapFaultReportingTracer {

	public AWSFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Reports the fault of the call, if it has one, and says whether it did.
	 */
	protected abstract boolean reportFaultIfExists(InvocationData data);

	/**
	 * Counts the call's fault when reportFaultIfExists found one.
	 */
	public void ITracer_finishTrace(int index, InvocationData data) {
		// reportFaultIfExists runs on every finish, and the counter moves only when it returns
		// true.
		if (reportFaultIfExists(data)) {
			ILongIntervalCounterDataAccumulator count = (ILongIntervalCounterDataAccumulator) getDataAccumulator(data);
			// A shut-off accumulator takes no incidents, so the fault is still reported but not
			// counted.
			if (!count.IDataAccumulator_isShutOff()) {
				count.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		}
	}

	/**
	 * Not used: the fault is found by reportFaultIfExists.
	 */
	protected String getFaultMessage(InvocationData data) {
		return null;
	}

	protected String getTitle() {
		// The runtime subclass name, for example the full name of ThrowableFaultTracer.
		return getClass().getName();
	}
}
