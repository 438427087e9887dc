/*
 * Correlates MQ get calls with the current transaction trace once each call has finished. The
 * static block runs once, when the class loads. It prepares the reflective MQ helpers with the
 * loading thread's context class loader and may create the discovery processor.
 * ITracer_finishTrace reads the message from the first call argument. When MQSYSVIEW tracing is
 * on, it first clears marker feedback values. Then, only if the current trace is propagated, it
 * passes the message and correlation IDs to MQTransactionTracerUtil.addToCorrelation. The agent's
 * own handshake and discovery queues, excluded queues and the 2033 reason code are skipped.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataProcessor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataWriter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeReader;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MQGetTransactionTracer extends ASingleMetricTracerFactory implements MQTransactionTracerConstants {

	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();

	public static final Module kModule = new Module("MQGetTransactionTracer");

	static {
		// The context class loader of whichever thread first loads this class is the one the
		// reflective helpers resolve MQ types through.
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
		Reflection.initialise(classloader);

		// getInstance is called only for its side effect of creating the discovery processor
		// singleton; the returned instance is discarded.
		if (TraceProperties.shouldStartDiscovery())
			MQDiscoveryDataProcessor.getInstance();
	}

	public MQGetTransactionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fLogger.debug(kModule, "Inside MQGetTransactionTracer consutructor");
	}

	@Override
	protected IDataAccumulator createDataAccumulator(String accumulatorName) {
		// Returns null, so this factory supplies no data accumulator of its own.
		return null;
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		fLogger.debug(kModule, "Inside ITracer_startTrace");
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		fLogger.debug(kModule, "Inside ITracer_finishTrace");
		try {
			// The feedback reset below runs even when this is false; only the correlation step
			// depends on it.
			boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
			fLogger.debug(kModule, "traceOn.." + ":" + traceOn);
			// Parameter 0 is treated as the message object; for a get call it is read after the
			// call, so it holds the received message.
			Object mqMessage = data.getInvocationParameterAsObject(0);

			if (TraceProperties.shouldTraceMQSYSVIEW()) {
				// reset the marker feedback values back to 0
				int feedback = (MQTransactionTracerUtil.getMQMessageFeedback(mqMessage));
				// Only these two marker values are reset to 0; any other feedback value on the
				// message is left unchanged.
				if ((feedback == 99990001) || (feedback == 99990000)) {
					MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 0);
				}
			}

			if (traceOn) {
				Object object = data.getInvocationObject();
				Object handShakeQueue = HandshakeReader.getReadQueue();
				Object discoveryQueue = MQDiscoveryDataWriter.getWriteQueue();
				// Identity comparison against the queues the agent itself reads from and writes to
				// keeps its own handshake and discovery traffic out of correlation.
				if (object != handShakeQueue && object != discoveryQueue) {
					String queueName = MQTransactionTracerUtil.getQueueName(object);
					String queueManagerName = MQTransactionTracerUtil.getQueueManagerName(object);
					if (!MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {

						// 2033: no message available
						if (MQTransactionTracerUtil.getMQReasonCode(object) != 2033) {
							String messageID = MQTransactionTracerUtil.getMQMessageID(mqMessage);
							String correlationID = MQTransactionTracerUtil.getMQCorrelationID(mqMessage);
							MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID);
						}
					} else {
						fLogger.debug(kModule,
								queueName + " is in exclude list to avoid mq tracing");
					}
				} else {
					fLogger.debug(kModule,
							"Invocation object is Handshake queue, no MQ correlated transaction trace");
				}
			}
		} catch (Exception e) {
			// Any failure, including reflective ones, is logged at debug level and not rethrown.
			fLogger.debug(kModule, e.getMessage(), e);
		}
	}
}
