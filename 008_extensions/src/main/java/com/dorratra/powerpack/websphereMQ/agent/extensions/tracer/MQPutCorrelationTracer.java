/*
 * Writes an outgoing correlation ID into each MQ message as it is put, for the receiving side to
 * read. This happens in ITracer_startTrace and only when header insertion is enabled and MQ v6
 * does not appear to be present. The static block must prepare MQClassLoaderUtil before its
 * reflective setStringProperty method can be invoked. ITracer_finishTrace does nothing.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.MonitoredClassFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MQPutCorrelationTracer extends ASingleMetricTracerFactory {

	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();

	public static final Module kModule = new Module("MQPutCorrelationTracer");

	static {
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
		Reflection.initialise(classloader);
	}

	public MQPutCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification,
			Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
		fLogger.debug(kModule, "Inside MQPutCorrelationTracer consutructor");
	}

	@Override
	protected IDataAccumulator createDataAccumulator(String accumulatorName) {
		return null;
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		if (TraceProperties.shouldInsertIntoMQHeader()) {
			// With MQ v6 detected, the method returns before any message is touched, so no
			// property is written.
			if (MonitoredClassFactory.mqV6AppearsToBePresent()) {
				return;
			}
			Object messageObject = null;
			int invocationParamCount = invocationData.getInvocationParameterCount();
			// Picks the message argument by count: with 2 parameters it is index 0; with 4 it is 4
			// - 3 = 1; with 5 it is 2.
			if (invocationParamCount == 2) {
				messageObject = invocationData.getInvocationParameterAsObject(0);
			} else {
				messageObject = invocationData.getInvocationParameterAsObject(invocationParamCount - 3);
			}
			fLogger.debug(kModule, "MQ Message Object Class "
					+ (messageObject == null ? null : messageObject.getClass().getName()));

			if (messageObject != null) {
				// A fresh CorrelationId is built for each put, and its header-stripped form is the
				// value stored.
				CorrelationId correlationId = new CorrelationId();
				String corrID = correlationId.getOutgoingCorrelationIdStrippedForHeader();
				try {
					// The property is written through a reflective method handle; a failure is
					// logged, and the put proceeds without the property.
					MQClassLoaderUtil.mMQMessage_setStringProperty.invoke(messageObject, "CorIDForSOAPInvocation",
							corrID);
				} catch (Exception e) {
					fLogger.debug(kModule, "Cannot set the correaltion ID " + e.getMessage(), e);
				}
				fLogger.debug(kModule, "MQ Put CorrelationString = " + corrID);
			}
		}
	}

	/**
	 * Nothing is needed after the put, since the ID was already written before the message was
	 * sent.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
	}

}
