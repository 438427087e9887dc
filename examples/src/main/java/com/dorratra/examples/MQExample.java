/*
 * Runs the MQ tracers and the metric name formatter the way the agent would, and prints what they
 * record. main writes an MQ properties file with cross-process and sysview tracing on and an
 * exclusion pattern for AUDIT queues, then points the system property at that file. It then starts
 * the MQ agent service on a connected agent that has one trace filter. Each scenario then runs in
 * turn: a traced put and get on ORDERS, a read of the activity queue, a put on an excluded queue,
 * a dynamic queue from a model, a failing get, and a JMS send and receive. traced wraps each
 * native call in a backend tracer plus the given tracers. printParameters prints and then clears
 * the shared trace parameters, so each scenario shows only its own.
 */
package com.dorratra.examples;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.MQConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.trace.nameformatter.ANameFormatter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.service.MQAgentService;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.JMSReceiveCorrelationTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.JMSReceiveTransactionTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.JMSSendCorrelationTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.JMSSendTransactionTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQGetCorrelationTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQGetTransactionTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQPutCorrelationTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQPutTransactionTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MethodThrewErrorFlagReportingTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.QueueVOCacheTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2.MQBackendTracer;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.MQMessageConsumer;
import com.ibm.mq.jms.MQMessageProducer;
import com.ibm.mq.jms.MQSession;
import com.ibm.msg.client.jms.internal.JmsTextMessageImpl;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Plays the agent for part 008 (WebSphere MQ): starts the MQ agent service, builds the MQ tracers and the metric
 * name formatter as the agent does and runs them around puts and gets on queues of the in-memory queue manager
 * stand-in, and around a JMS send and receive, then prints the trace parameters, metric names and metrics recorded.
 */
public class MQExample
{
    /**
     * Template for every native call run through traced; for example, a put on ORDERS of QM1
     * becomes "...|QM1|Queues|ORDERS", because {queue} expands to "Queues|" plus the queue name.
     */
    static final String kMetricName = "Backends|WebSphere MQ|{hostname}|{queuemanager}|Queues|{queue}";

    static ACommonAgent agent;
    /**
     * Shared by traced and the JMS scenario, and created only after the MQ service has started.
     */
    static ANameFormatter formatter;
    /**
     * Lets traced print the backend metric names for the first call only.
     */
    static boolean backendMetricsShown;

    public static void main(String[] args) throws Exception
    {
        File dir = Files.createTempDirectory("mqexample").toFile();
        try (FileWriter writer = new FileWriter(new File(dir, MQConstants.PROPERTIES_FILE)))
        {
            // The backslashes are escaped once for Java and once for the properties format, so the
            // pattern arrives as AUDIT\..* with a literal dot, and AUDIT.LOG on QM1 matches it.
            writer.write("mq.crossprocesstracing.enabled=true\nmq.sysviewtracing.enabled=true\nmq.autodiscovery.enabled=false\n"
                + "QM1.mqtracing.exclude.queues.regex=AUDIT\\\\..*\n");
        }
        // Points the MQ service's properties lookup at the file just written, before the service
        // is started below.
        System.setProperty(MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE, new File(dir, MQConstants.PROPERTIES_FILE).getPath());

        IndexedProperties profile = new IndexedProperties();
        profile.setProperty("introscope.agent.forceStandardBlameMetrics", "true");
        agent = new ACommonAgent(profile);
        ((com.dorratra.util.feedback.ModuleFeedbackChannel) agent.IAgent_getModuleFeedback()).setDebugEnabled(Boolean.getBoolean("mqexample.debug"));
        IsengardServerConnectionManager connection = new IsengardServerConnectionManager(agent.IAgent_getModuleFeedback());
        agent.setIsengardServerConnection(connection);
        new MQAgentService().IAgentService_startService(agent, new HashMap());
        ITransactionTraceFilter filter = new ITransactionTraceFilter() {};
        // This one filter is what the end of main removes to show the activity-queue cache being
        // emptied.
        connection.addTransactionTraceFilter(filter);
        agent.IAgent_getComponentTracer().setCurrentTracePropagated(true);
        formatter = new ANameFormatter(agent);

        // the MQ administrator's part: a queue manager with its queues
        MQEnvironment.hostname = "mqhost1";
        MQQueueManager qm = new MQQueueManager("QM1");
        qm.defineQueue("ORDERS", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
        qm.defineQueue("AUDIT.LOG", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
        qm.defineQueue("REPLY.MODEL", MQQueueManager.QUEUE_TYPE_MODEL, MQQueueManager.DEFINITION_PREDEFINED, null);

        MQQueue orders = qm.accessQueue("ORDERS", 16 | 32 | 1);
        MQMessage sent = new MQMessage();
        sent.writeString("order 4711");
        System.out.println("--- put on QM1/ORDERS");
        // traced starts and finishes its tracers in array order, so here the correlation tracer
        // runs before the transaction tracer in both phases.
        traced(orders, "put", new Object[] { sent, new MQPutMessageOptions() },
            new MQPutCorrelationTracer(agent, new AttributeListing(), probe("com.ibm.mq.MQQueue", "put"), null),
            new MQPutTransactionTracer(agent, new AttributeListing(), probe("com.ibm.mq.MQQueue", "put"), null));
        System.out.println("sent message property CorIDForSOAPInvocation: " + sent.getStringProperty("CorIDForSOAPInvocation"));
        printParameters();

        System.out.println("--- get on QM1/ORDERS");
        MQMessage received = new MQMessage();
        // For the get the order is reversed: the transaction tracer runs first and the correlation
        // tracer second, in both phases.
        traced(orders, "get", new Object[] { received, new MQGetMessageOptions() },
            new MQGetTransactionTracer(agent, new AttributeListing(), probe("com.ibm.mq.MQQueue", "get"), null),
            new MQGetCorrelationTracer(agent, new AttributeListing(), probe("com.ibm.mq.MQQueue", "get"), null));
        System.out.println("received: " + received.readString(received.getMessageLength()));
        printParameters();

        // Reads the message that the traced calls left on the activity queue and prints its
        // correlation id.
        MQQueue activity = qm.accessQueue("SYSTEM.ADMIN.ACTIVITY.QUEUE", 1);
        MQMessage dummy = new MQMessage();
        activity.get(dummy);
        System.out.println("activity queue message (correlation id " + MQTransactionTracerUtil.getMQCorrelationID(dummy) + "): "
            + dummy.readString(dummy.getMessageLength()));

        System.out.println("--- put on the excluded queue QM1/AUDIT.LOG");
        // AUDIT.LOG matches the exclusion pattern, so this put is meant to leave no trace
        // parameters.
        traced(qm.accessQueue("AUDIT.LOG", 16 | 32), "put", new Object[] { new MQMessage(), new MQPutMessageOptions() },
            new MQPutTransactionTracer(agent, new AttributeListing(), probe("com.ibm.mq.MQQueue", "put"), null));
        printParameters();

        System.out.println("--- dynamic queue from QM1/REPLY.MODEL");
        // The arguments mirror the accessQueue call below: the model queue name, the open options,
        // an empty queue manager name, the dynamic name pattern and an empty alternate user id.
        InvocationData open = new InvocationData(probe("com.ibm.mq.MQQueueManager", "accessQueue"), qm,
            new Object[] { "REPLY.MODEL", Integer.valueOf(32 | 16), "", "REPLY.*", "" });
        QueueVOCacheTracer cacheTracer = new QueueVOCacheTracer(agent, new AttributeListing(), probe("com.ibm.mq.MQQueueManager", "accessQueue"), null);
        // The cache tracer sees the arguments at start and the opened queue at finish, so the
        // return value has to be set between the two calls.
        cacheTracer.ITracer_startTrace(0, open);
        MQQueue reply = qm.accessQueue("REPLY.MODEL", 32 | 16, "", "REPLY.*", "");
        open.setInvocationReturnValue(reply);
        cacheTracer.ITracer_finishTrace(0, open);
        // The dynamic name is generated from "REPLY.*"; MQ pads names with blanks, hence the trim.
        System.out.println("opened " + reply.name.trim());
        // No extra tracers are passed, so only the formatter and the backend tracer act on the
        // dynamic queue.
        traced(reply, "put", new Object[] { new MQMessage(), new MQPutMessageOptions() });

        System.out.println("--- get on the empty QM1/ORDERS");
        AttributeListing errorName = new AttributeListing();
        errorName.setAttribute("name", "Backends|WebSphere MQ|Queues|ORDERS:Errors Per Interval");
        // ORDERS is empty again after the earlier get, so this get throws and the error tracer
        // counts one error under the fixed name.
        traced(orders, "get", new Object[] { new MQMessage(), new MQGetMessageOptions() },
            new MethodThrewErrorFlagReportingTracer(agent, errorName, probe("com.ibm.mq.MQQueue", "get"), null));

        System.out.println("--- JMS send and receive on QM1/ORDERS");
        MQSession session = new MQSession(qm);
        MQMessageProducer producer = session.createProducer(session.createQueue("ORDERS"));
        JmsTextMessageImpl order = session.createTextMessage("order 4712");
        InvocationData send = new InvocationData(probe("com.ibm.mq.jms.MQMessageProducer", "send"), producer, new Object[] { order });
        ITracer[] sendTracers = { new JMSSendCorrelationTracer(agent, new AttributeListing(), send.getProbeInformation().getProbeIdentification(), null),
            new JMSSendTransactionTracer(agent, new AttributeListing(), send.getProbeInformation().getProbeIdentification(), null) };
        // The JMS template has no "Queues|" segment of its own, because {queue} supplies it; this
        // one gives "...|QM1|Queues|ORDERS".
        System.out.println("metric name: " + formatter.INameFormatter_format("Backends|WebSphere MQ|{hostname}|{queuemanager}|{queue}", send));
        for (ITracer tracer : sendTracers) tracer.ITracer_startTrace(0, send);
        producer.send(order);
        for (ITracer tracer : sendTracers) tracer.ITracer_finishTrace(0, send);
        System.out.println("sent " + order.getJMSMessageID() + " with CorIDForSOAPInvocation " + order.getStringProperty("CorIDForSOAPInvocation"));
        printParameters();
        MQMessageConsumer consumer = session.createConsumer(session.createQueue("ORDERS"));
        InvocationData receive = new InvocationData(probe("com.ibm.mq.jms.MQMessageConsumer", "receive"), consumer, new Object[0]);
        ITracer[] receiveTracers = { new JMSReceiveTransactionTracer(agent, new AttributeListing(), receive.getProbeInformation().getProbeIdentification(), null),
            new JMSReceiveCorrelationTracer(agent, new AttributeListing(), receive.getProbeInformation().getProbeIdentification(), null) };
        for (ITracer tracer : receiveTracers) tracer.ITracer_startTrace(0, receive);
        // receive(1000) waits up to one second; the message is set as the return value before
        // finishTrace so the receive tracers can read it.
        receive.setInvocationReturnValue(consumer.receive(1000));
        for (ITracer tracer : receiveTracers) tracer.ITracer_finishTrace(0, receive);
        System.out.println("received " + ((JmsTextMessageImpl) receive.getInvocationReturnValueAsObject()).getText());
        printParameters();

        System.out.println("--- transaction trace session ends");
        // The count is printed before and after the only filter is removed, to show the cache
        // being emptied once no filter is left.
        System.out.println("cached activity queues: " + MQTransactionTracerUtil.qmActivityQueues.size());
        connection.removeTransactionTraceFilter(filter);
        System.out.println("cached activity queues: " + MQTransactionTracerUtil.qmActivityQueues.size());

        System.out.println("--- metrics recorded");
        agent.IAgent_getMetricRecordingAdministrator().getMetrics().forEach((name, value) -> System.out.println(name + " = " + value));
        agent.IAgent_getMetricRecordingAdministrator().getMetricGroups().forEach((name, metrics) -> System.out.println("group " + name + ": " + metrics));
        // System.exit ends the JVM even if the service or the connection left threads running.
        System.exit(0);
    }

    static ProbeIdentification probe(String className, String method)
    {
        // The third part of the probe identification is left empty.
        return new ProbeIdentification(className, method, "");
    }

    /** A traced call as the agent runs it: a backend blame point named by the formatter, the tracers around the call. */
    static void traced(Object target, String method, Object[] arguments, ITracer... tracers) throws Exception
    {
        // The probe uses the target's runtime class name, so for the native calls the formatter
        // and the tracers see com.ibm.mq.MQQueue.
        InvocationData data = new InvocationData(probe(target.getClass().getName(), method), target, arguments);
        String component = formatter.INameFormatter_format(kMetricName, data);
        System.out.println("metric name: " + component);
        // Slot 0 holds the component name from which the backend tracer builds its metric names.
        data.setComponentNameAt(component, 0);
        MQBackendTracer backend = new MQBackendTracer(agent, new AttributeListing(), data.getProbeInformation().getProbeIdentification(), null);
        // The start element stands for the calling frontend, so the frontend's Called Backends
        // metrics are recorded as well.
        backend.getElementOnStartTrace(target, 0, data, new WilyTransactionElement("Frontends|Apps|OrderApp", null));
        for (ITracer tracer : tracers)
        {
            tracer.ITracer_startTrace(0, data);
        }
        try
        {
            // Any method other than put is looked up with the get parameter types, so only put and
            // get can be run through traced.
            Class<?>[] types = method.equals("put")
                ? new Class<?>[] { MQMessage.class, MQPutMessageOptions.class } : new Class<?>[] { MQMessage.class, MQGetMessageOptions.class };
            target.getClass().getMethod(method, types).invoke(target, arguments);
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            MQException thrown = (MQException) e.getCause();
            System.out.println("the call threw: reason " + thrown.reasonCode);
            // The cause is recorded on the data so that the tracers finishing next see a failed
            // call.
            data.setInvocationThrownException(thrown);
        }
        for (ITracer tracer : tracers)
        {
            tracer.ITracer_finishTrace(0, data);
        }
        // The backend tracer ends after all the others, so its timing encloses theirs.
        backend.getElementOnEndTrace(target, 0, data, null);
        if (!backendMetricsShown)
        {
            System.out.println("backend metrics: " + ((WilyTransactionElement) data.getStartCursorAt(0)).getMetricNames());
            backendMetricsShown = true;
        }
    }

    static void printParameters()
    {
        System.out.println("trace parameters: " + agent.IAgent_getComponentTracer().getExtraParameters());
        // Clearing after printing keeps one scenario's parameters from showing up in the next.
        agent.IAgent_getComponentTracer().clearExtraParameters();
    }
}
