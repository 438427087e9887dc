/*
 * Runs when a traced JMS receive call finishes and records the message id and correlation id
 * through MQTransactionTracerUtil.addToCorrelation for messages from queues that are not excluded.
 * The static initializer prepares MQClassLoaderUtil and Reflection, and creates the
 * MQDiscoveryDataProcessor instance when discovery is enabled. At finish, the message is found as
 * in the other tracers. When MQSYSVIEW tracing is on, the message's feedback field may be reset.
 * Recording happens only when the current trace is propagated and MQ v7 appears present. The queue
 * and queue manager are resolved from the destination, the listener or the message's session.
 * Every Exception is caught and logged at debug level, so none leaves ITracer_finishTrace.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.MonitoredClassFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataProcessor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class JMSReceiveTransactionTracer extends ASingleMetricTracerFactory implements MQTransactionTracerConstants {

    private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();
    public static final Module kModule = new Module("JMSReceiveTransactionTracer");

    static {
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        MQClassLoaderUtil.initialize(classloader);
        Reflection.initialise(classloader);

        // getInstance is called only so the instance gets created; its return value is discarded.
        if (TraceProperties.shouldStartDiscovery())
            MQDiscoveryDataProcessor.getInstance();
    }

    public JMSReceiveTransactionTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeIdentification, Object customData) {

        super(agent, attributes, probeIdentification, customData);
        fLogger.debug(kModule, "Inside JMSReceiveTransactionTracer consutructor");
    }

    protected IDataAccumulator createDataAccumulator(String metricName) {

        return null;
    }

    public void ITracer_startTrace(int traceIndex, InvocationData invocationData) {

        fLogger.debug(kModule, "Inside ITracer_startTrace");
    }

    public void ITracer_finishTrace(int traceIndex, InvocationData invocationData) {

        fLogger.debug(kModule, "Inside ITracer_finishTrace");

        try {

            // traceOn gates only the correlation step below; the feedback reset runs whether it is
            // true or false.
            boolean traceOn = this.getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
            fLogger.debug(kModule, "traceOn.." + ":" + traceOn);

            Object message = invocationData.getInvocationReturnValueAsObject();
            boolean async = false;
            if (message == null) {
                if (invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("onMessage")) {
                    message = invocationData.getInvocationParameterAsObject(0);
                    // async marks a message delivered through onMessage; the listener is later
                    // replaced by its parent for the queue-manager lookup.
                    async = true;
                }
            }
            if (message != null) {

                if (TraceProperties.shouldTraceMQSYSVIEW()) {

                    int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(message, "JMS_IBM_MQMD_Feedback");
                    // Only the two listed feedback values are replaced with 0; any other value is
                    // left unchanged.
                    if (feedback == 99990001 || feedback == 99990000)
                        MQTransactionTracerUtil.setJMSMessageIntProperty(message, "JMS_IBM_MQMD_Feedback", 0);
                }

                if (traceOn && MonitoredClassFactory.mqV7AppearsToBePresent()) {

                    Object listener = invocationData.getInvocationObject();
                    // The destination is read from the original invocation object, before any swap
                    // to the listener's parent.
                    Object destination = MQTransactionTracerUtil.getJMSDestinationObject(listener);
                    if (async)
                        listener = MQTransactionTracerUtil.getJMSListenerParent(listener);

                    String queue = null;
                    String queuemanager = null;

                    // The fallback order is destination, then the listener's activation spec, then
                    // the message's session. In the session case, missing values are only logged,
                    // and queue can stay null.
                    if (destination != null) {

                        queue = MQTransactionTracerUtil.getJMSDestinationName(destination);
                        queuemanager = CAMQUtils.getJMSObjectProperty(listener, "XMSC_WMQ_QUEUE_MANAGER");
                    }
                    else if (listener != null) {

                        queue = CAQueueUtils.getActivationSpecDestinationName(listener);
                        queuemanager = CAMQUtils.getJMSObjectProperty(listener, "XMSC_WMQ_QUEUE_MANAGER");
                    }
                    else {

                        Object session = CAMQUtils.getMessageSessionObject(message);
                        if (session != null) {
                            queuemanager = CAMQUtils.getJMSObjectProperty(session, "XMSC_WMQ_QUEUE_MANAGER");
                            if (queuemanager == null || queuemanager.equals(""))
                                MQPPLog.getLogger().debug(kModule, "JMSReceiveTransactionTracer" + "Unknown Queue Manager");
                            queue = CAQueueUtils.getListenerDestinationName(session);
                            if (queue == null || queue.equals(""))
                                MQPPLog.getLogger().debug(kModule, "JMSReceiveTransactionTracer" + "Unknown Queue");
                        }
                    }

                    // The queue must be non-blank; queuemanager may be null or empty and is passed
                    // to shouldExcludeQueue as it is.
                    if (queue != null && queue.trim().length() != 0 && !MQTransactionTracerUtil.shouldExcludeQueue(queuemanager, queue)) {

                        String msgid = MQTransactionTracerUtil.getJMSMessageID(message);
                        String correlation = MQTransactionTracerUtil.getJMSCorrelationID(message);
                        MQTransactionTracerUtil.addToCorrelation(this.getAgent(), msgid, correlation);
                    }
                }
            }
        }
        catch (Exception e) {

            fLogger.debug(kModule, e.getMessage(), e);
        }
    }
}
