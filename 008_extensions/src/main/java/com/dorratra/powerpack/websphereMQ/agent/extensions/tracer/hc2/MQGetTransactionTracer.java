/*
 * Traces an MQ get call and, once the call finishes, registers the received message's message and
 * correlation IDs for transaction correlation. A static initializer prepares the class-loader
 * helpers and reflection with the loading thread's context class loader, and may create the
 * discovery processor, before any instance exists. Start of trace only logs. Finish may reset the
 * message's feedback code first. Then, only when the current trace should be propagated, it skips
 * the agent's own handshake and discovery queues, excluded queues and one reason code, and passes
 * the IDs to MQTransactionTracerUtil.addToCorrelation.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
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
      // Uses the context class loader of whichever thread first loads this class, so later lookups
      // depend on that thread's loader.
      ClassLoader classloader = Thread.currentThread().getContextClassLoader();
      MQClassLoaderUtil.initialize(classloader);
      Reflection.initialise(classloader);
      if(TraceProperties.shouldStartDiscovery()) {
       // The returned instance is discarded; the call is made only so the singleton gets created.
       MQDiscoveryDataProcessor.getInstance(); //For initialization
      }
    }

	public MQGetTransactionTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fLogger.debug(kModule, "Inside MQGetTransactionTracer consutructor");
	}

	/**
	 * No data accumulator is used.
	 */
	protected IDataAccumulator createDataAccumulator(String name) {
		return null;
	}

	@Override
	/**
	 * Only logs on startTrace.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		fLogger.debug(kModule, "Inside ITracer_startTrace");
	}

	@Override
	/**
	 * When a get finishes, the received message is added for correlation.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		fLogger.debug(kModule, "Inside ITracer_finishTrace");
		try {
			/*
			 * Check if we should propagate the trace or not
			 */
			boolean traceOn = FilterController.shouldCurrentTraceBePropagated();

			// The first invocation parameter is taken as the message object; it is passed to the
			// feedback and ID helpers below.
			Object mqMessage = data.getInvocationParameterAsObject(0);


			//Change Feedback
			if(TraceProperties.shouldTraceMQSYSVIEW()){
				 int feedbackCode = MQTransactionTracerUtil.getMQMessageFeedback(mqMessage);
				 if((feedbackCode == 99990001)
						 || (feedbackCode == 99990000)) {
					 MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 0);
				 }
			}

			if (traceOn) {
				Object object = data.getInvocationObject();

				Object handShakeQueue = HandshakeReader.getReadQueue();
				Object discoveryQueue = MQDiscoveryDataWriter.getWriteQueue();
				// Compared by reference with the queue objects the agent reads and writes itself,
				// so its own handshake and discovery traffic is never correlated.
				if ((object == handShakeQueue) || (object == discoveryQueue)) {
					fLogger.debug(kModule, "Invocation object is Handshake queue, no MQ correlated transaction trace");
				} else {

                    String resolvedQueueName = MQTransactionTracerUtil.getQueueName(object);
                    String resolvedQMName = MQTransactionTracerUtil.getQueueManagerName(object);
                    // Exclusion is decided on the queue manager and queue name pair read from the
                    // invocation object.
                    if (!MQTransactionTracerUtil.shouldExcludeQueue(resolvedQMName,
                                resolvedQueueName)) {
                        int reasonCode = MQTransactionTracerUtil.getMQReasonCode(object);
                        // The reason code comes from the queue object, not the message; any value
                        // other than 2033 goes on to correlation.
                        if (reasonCode != 2033) {
                            String messageID = MQTransactionTracerUtil.getMQMessageID(mqMessage);
                            String correlationID = MQTransactionTracerUtil.getMQCorrelationID(mqMessage);
                            // Passes the invocation data along with the IDs so the correlation
                            // helper can work from the current call.
                            MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID, data);
                        }
                    } else {
                        fLogger.debug(kModule, resolvedQueueName+" is in exclude list to avoid mq tracing");
                    }
				}
			}
		} catch (Exception ex) {
			// Any exception from the helpers is logged at debug level and not rethrown, so a
			// failure here does not propagate to the caller.
			fLogger.debug(kModule, ex.getMessage(), ex);
		}
	}

}
