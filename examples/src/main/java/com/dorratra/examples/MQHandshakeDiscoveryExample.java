package com.dorratra.examples;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.MQConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.metrics.ActivityReportMetric;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQPutTransactionTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.MQMonitorAgentsMonitor;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/**
 * Plays the agent and an MQ monitor agent for part 008's handshake and queue discovery: the MQ put tracer starts the
 * handshake and the discovery on the in-memory queue manager stand-in; the monitor agent answers the start message on
 * the handshake queue, which turns the MQ trace on; a traced put then leaves its dummy message on the activity queue
 * and its queue is sent as a queue packet to the discovery queue. Prints the messages and the handshake status metric.
 */
public class MQHandshakeDiscoveryExample
{
    /**
     * Used as the monitor's message id on the handshake queue and listed in
     * mqmonitor.mqagent.id.list.
     */
    static final String kMonitor = "MQMonitor1";

    static ACommonAgent agent;

    public static void main(String[] args) throws Exception
    {
        File dir = Files.createTempDirectory("mqhandshake").toFile();
        File file = new File(dir, MQConstants.PROPERTIES_FILE);
        try (FileWriter writer = new FileWriter(file))
        {
            // handshake.mqagent.id=42 must match the answer's message id "MQClient-42" below.
            writer.write("mq.crossprocesstracing.enabled=true\nhandshake.mqagent.id=42\nmqmonitor.mqagent.id.list=" + kMonitor + "\n");
        }
        System.setProperty(MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE, file.getPath());
        agent = new ACommonAgent(new IndexedProperties());
        agent.IAgent_getComponentTracer().setCurrentTracePropagated(true);

        // the MQ administrator's part: the handshake and discovery queues on the default queue manager, an application queue
        MQQueueManager handshakeQM = new MQQueueManager("");
        // The empty name passed to the MQQueueManager constructor above is the default queue
        // manager; the handshake and discovery queues live there, not on QM1.
        handshakeQM.defineQueue("CA_WILY_HANDSHAKE", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
        handshakeQM.defineQueue("CA_WILY_AUTODISCOVERY", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
        MQQueueManager qm = new MQQueueManager("QM1");
        qm.defineQueue("ORDERS", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
        // Output and inquire (16 | 32); the activity queue is opened for input only (1).
        MQQueue orders = qm.accessQueue("ORDERS", 16 | 32);
        MQQueue activity = qm.accessQueue("SYSTEM.ADMIN.ACTIVITY.QUEUE", 1);

        // the agent builds the put tracer; loading it starts the handshake and the discovery
        MQPutTransactionTracer tracer = new MQPutTransactionTracer(agent, new AttributeListing(),
            new ProbeIdentification("com.ibm.mq.MQQueue", "put", ""), null);
        // A shared instance. The same object is polled below for the handshake result.
        MQMonitorAgentsMonitor monitors = MQMonitorAgentsMonitor.getInstance(MQPPLog.getLogger());

        System.out.println("--- traced put before the handshake, all MQ monitored: " + monitors.isAllMQMonitored());
        tracedPut(tracer, orders, "order 1");
        System.out.println("activity queue depth: " + activity.getCurrentDepth());

        System.out.println("--- the MQ monitor agent " + kMonitor + " on the handshake queue");
        MQQueue handshake = handshakeQM.accessQueue("CA_WILY_HANDSHAKE", 1 | 16);
        // Waits up to 10 s for the message with id kMonitor, and throws MQException if none
        // arrives.
        MQMessage start = get(handshake, kMonitor, 10000);
        System.out.println("start message to " + kMonitor + ": " + start.readLine());
        MQMessage answer = new MQMessage();
        answer.messageId = "MQClient-42".getBytes();
        // Fields separated by "-|-": the answer string, the monitor id, and ALL_QM_MONITORED.
        answer.writeString("MQMONITOR_AGENT_START_STRING-|-" + kMonitor + "-|-ALL_QM_MONITORED");
        handshake.put(answer, new MQPutMessageOptions());
        // Polls up to 100 times, 50 ms apart (about 5 s), for the handshake to take effect.
        for (int i = 0; i < 100 && !monitors.isAllMQMonitored(); i++)
        {
            Thread.sleep(50);
        }
        ActivityReportMetric status = ActivityReportMetric.getInstance();
        System.out.println("all MQ monitored: " + monitors.isAllMQMonitored() + ", handshake status " + status.getStatusFlag() + ": "
            + status.getStatusMessage());

        System.out.println("--- traced put after the handshake");
        tracedPut(tracer, orders, "order 2");
        MQMessage dummy = new MQMessage();
        // No-wait get, which throws MQException if the traced put left no message on the activity
        // queue.
        activity.get(dummy);
        System.out.println("activity queue message: " + dummy.readString(dummy.getMessageLength()));

        System.out.println("--- discovery queue (the writer sends every 30 s)");
        MQQueue discovery = handshakeQM.accessQueue("CA_WILY_AUTODISCOVERY", 1);
        // The 40 s wait is longer than the 30 s send interval, so at least one packet is due.
        MQMessage packet = get(discovery, "MQClient-0", 40000);
        System.out.println("queue packet: " + packet.readObject());

        System.out.println("--- handshake metrics recorded");
        // Gives metric recording a second before the metrics are printed.
        Thread.sleep(1000);
        agent.IAgent_getMetricRecordingAdministrator().getMetrics().forEach((name, value) -> System.out.println(name + " = " + value));
        System.exit(0);
    }

    /** A put as the agent runs it with the tracer around it. */
    static void tracedPut(MQPutTransactionTracer tracer, MQQueue queue, String text) throws MQException
    {
        MQMessage message = new MQMessage();
        message.writeString(text);
        Object[] arguments = { message, new MQPutMessageOptions() };
        InvocationData data = new InvocationData(new ProbeIdentification("com.ibm.mq.MQQueue", "put", ""), queue, arguments);
        tracer.ITracer_startTrace(0, data);
        // The same options object given to the tracer is used for the real put.
        queue.put(message, (MQPutMessageOptions) arguments[1]);
        tracer.ITracer_finishTrace(0, data);
    }

    /** Gets the message with this id, waiting up to waitMillis for it. */
    static MQMessage get(MQQueue queue, String messageId, int waitMillis) throws MQException
    {
        MQMessage message = new MQMessage();
        // getBytes uses the platform charset. The default match options select the message by this
        // id.
        message.messageId = messageId.getBytes();
        MQGetMessageOptions options = new MQGetMessageOptions();
        // 1 is MQGMO_WAIT, so waitInterval applies; a timeout throws MQException.
        options.options = 1;
        options.waitInterval = waitMillis;
        queue.get(message, options);
        return message;
    }
}
