/*
 * Runs the JMS tracers around real producer sends and consumer receives on one shared session and
 * ORDERS queue, then checks the correlation data they leave. The agent is started once with
 * cross-process and sysview tracing on. Every tracer writes into the component tracer's single
 * extra-parameter map, so newTrace clears that map before each test. send starts all given tracers
 * on one shared InvocationData, performs the send, then finishes them in the same order; receive
 * passes its tracers to call around receiveNoWait. parameter builds the single entry a correlated
 * send or receive is expected to leave.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.MonitoredClassFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.trace.nameformatter.ANameFormatter;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.MQMessageConsumer;
import com.ibm.mq.jms.MQMessageProducer;
import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQSession;
import com.ibm.msg.client.jms.internal.JmsTextMessageImpl;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import static com.dorratra.powerpack.websphereMQ.agent.extensions.MQTestAgent.*;
import static org.junit.Assert.*;

/** JMS send/receive correlation (both tracer generations), the metric name of a send and JMS header correlation ids, cross-process tracing on. */
public class JMSCorrelationTest {

	static ACommonAgent agent;
	static ComponentTracer tracer;
	static MQSession session;
	static MQQueue orders;

	@BeforeClass
	public static void startAgent() throws Exception {
		agent = start("mq.crossprocesstracing.enabled=true\nmq.sysviewtracing.enabled=true\nmq.autodiscovery.enabled=false\n", new IndexedProperties());
		tracer = agent.IAgent_getComponentTracer();
		MQQueueManager qm = new MQQueueManager("QM1");
		qm.defineQueue("ORDERS", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
		session = new MQSession(qm);
		orders = session.createQueue("ORDERS");
		// as the MQ name formatter does when it first names a call
		MonitoredClassFactory.defineVersion(session);
	}

	@Before
	public void newTrace() {
		tracer.clearExtraParameters();
	}

	ITracer tracer(Class<?> tracerClass, Object target, String method) throws Exception {
		// Takes the first constructor that reflection returns and assumes it accepts the agent, an
		// attribute listing, the probe and null, as every tracer class passed here does.
		return (ITracer) tracerClass.getConstructors()[0].newInstance(agent, new AttributeListing(), probe(target, method), null);
	}

	InvocationData send(JmsTextMessageImpl message, Class<?>... tracerClasses) throws Exception {
		MQMessageProducer producer = session.createProducer(orders);
		ITracer[] tracers = new ITracer[tracerClasses.length];
		for (int i = 0; i < tracers.length; i++) {
			tracers[i] = tracer(tracerClasses[i], producer, "send");
		}
		// All tracers of a send share this one InvocationData, so callback parameters written by
		// any of them can be read back from the returned object.
		InvocationData data = new InvocationData(probe(producer, "send"), producer, new Object[] { message });
		for (ITracer each : tracers) {
			each.ITracer_startTrace(0, data);
		}
		producer.send(message);
		for (ITracer each : tracers) {
			each.ITracer_finishTrace(0, data);
		}
		return data;
	}

	InvocationData receive(Class<?>... tracerClasses) throws Exception {
		MQMessageConsumer consumer = session.createConsumer(orders);
		ITracer[] tracers = new ITracer[tracerClasses.length];
		for (int i = 0; i < tracers.length; i++) {
			tracers[i] = tracer(tracerClasses[i], consumer, "receive");
		}
		// receiveNoWait returns at once instead of blocking for a message.
		return call(consumer, "receiveNoWait", new Object[0], tracers);
	}

	static Map<String, String> parameter(JmsTextMessageImpl message) {
		// The key is "Cor" plus the message id without its first three characters, upper-cased;
		// for example, an id "ID:414d51ab" gives "Cor414D51AB", mapped to the value "IScopeMQID".
		return Collections.singletonMap("Cor" + message.getJMSMessageID().substring(3).toUpperCase(), "IScopeMQID");
	}

	@Test
	public void sendAndReceiveCarryTheMessageId() throws Exception {
		JmsTextMessageImpl sent = session.createTextMessage("order 4711");
		send(sent, JMSSendTransactionTracer.class);
		// The tracer outside the hc2 package puts its entry into the component tracer's shared
		// extra parameters.
		assertEquals(parameter(sent), tracer.getExtraParameters());
		assertEquals(0, sent.getIntProperty("JMS_IBM_MQMD_Feedback"));
		assertTrue(orders.getBooleanProperty("mdWriteEnabled"));

		// The map is cleared so that the entry checked after the receive can only come from the
		// receive tracer.
		tracer.clearExtraParameters();
		InvocationData received = receive(JMSReceiveTransactionTracer.class);
		assertEquals("order 4711", ((JmsTextMessageImpl) received.getInvocationReturnValueAsObject()).getText());
		// The receive yields the same key because it reads the id of the message that was sent
		// above.
		assertEquals(parameter(sent), tracer.getExtraParameters());
	}

	@Test
	public void hc2TracersHandTheIdsToTheParameterCallback() throws Exception {
		JmsTextMessageImpl sent = session.createTextMessage("order 4712");
		InvocationData sendData = send(sent, com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2.JMSSendTransactionTracer.class);
		InvocationData receiveData = receive(com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2.JMSReceiveTransactionTracer.class);
		// The hc2 tracers leave the shared map empty and put the entry on each call's own callback
		// parameters.
		assertTrue(tracer.getExtraParameters().isEmpty());
		assertEquals(parameter(sent), sendData.getCallbackParameters());
		assertEquals(parameter(sent), receiveData.getCallbackParameters());
	}

	@Test
	public void sendIsNamedByQueueManagerAndQueue() throws Exception {
		MQMessageProducer producer = session.createProducer(orders);
		String name = new ANameFormatter(agent).INameFormatter_format("MQ|{hostname}|{queuemanager}|{queue}",
				new InvocationData(probe(producer, "send"), producer, new Object[] { session.createTextMessage("x") }));
		// The host part is the local host name in lower case, and {queue} expands to
		// "Queues|ORDERS"; for example, a local host "Box1" gives "MQ|box1|QM1|Queues|ORDERS".
		assertEquals("MQ|" + InetAddress.getLocalHost().getHostName().toLowerCase() + "|QM1|Queues|ORDERS", name);
	}

	@Test
	public void aBindingsModeProducerWithoutHostOrConnectionNameListIsNamedByTheLocalHost() throws Exception {
		MQMessageProducer producer = session.createProducer(orders);
		// An empty host-name property leaves the formatter without a host from the producer, and
		// it falls back to the local host, so the name matches the previous test.
		producer.setStringProperty("XMSC_WMQ_HOST_NAME", "");
		String name = new ANameFormatter(agent).INameFormatter_format("MQ|{hostname}|{queuemanager}|{queue}",
				new InvocationData(probe(producer, "send"), producer, new Object[] { session.createTextMessage("x") }));
		assertEquals("MQ|" + InetAddress.getLocalHost().getHostName().toLowerCase() + "|QM1|Queues|ORDERS", name);
	}

	/** A message of another provider, whose class extends Object directly. */
	public static class FlatMessage {
		/**
		 * The test reads the inserted header back through getStringProperty, so the send tracer
		 * must have stored it in this map through setStringProperty.
		 */
		private final Map<String, String> fProperties = new java.util.HashMap<String, String>();

		public String getStringProperty(String name) {
			return fProperties.get(name);
		}

		public void setStringProperty(String name, String value) {
			fProperties.put(name, value);
		}
	}

	@Test
	public void headerCorrelationIdOfAMessageWithoutSuperclassesIsInsertedAndAdopted() throws Exception {
		MQMessageProducer producer = session.createProducer(orders);
		FlatMessage message = new FlatMessage();
		// Only startTrace is called, because the header is inserted before the send happens; no
		// actual send is needed.
		tracer(JMSSendCorrelationTracer.class, producer, "send").ITracer_startTrace(0,
				new InvocationData(probe(producer, "send"), producer, new Object[] { message }));
		String header = message.getStringProperty("CorIDForSOAPInvocation");
		assertEquals(new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader(), header);

		// Clearing the thread's correlation state ensures that any id found afterwards comes from
		// the message.
		CorrelationId.clearForCurrentThread();
		MQMessageConsumer consumer = session.createConsumer(orders);
		InvocationData received = new InvocationData(probe(consumer, "receive"), consumer, new Object[0]);
		// The receive tracer reads the header from the call's return value, so the message is set
		// before finishTrace.
		received.setInvocationReturnValue(message);
		tracer(JMSReceiveCorrelationTracer.class, consumer, "receive").ITracer_finishTrace(0, received);
		assertEquals(header, new CorrelationId().getId());
	}

	@Test
	public void headerCorrelationIdIsInsertedOnSendAndAdoptedOnReceive() throws Exception {
		JmsTextMessageImpl sent = session.createTextMessage("order 4713");
		send(sent, JMSSendCorrelationTracer.class);
		String header = sent.getStringProperty("CorIDForSOAPInvocation");
		assertEquals(new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader(), header);

		CorrelationId.clearForCurrentThread();
		receive(JMSReceiveCorrelationTracer.class);
		CorrelationId adopted = new CorrelationId();
		assertEquals(header, adopted.getId());
		// The adopted id is marked incoming, as for a transaction that arrives from another
		// process.
		assertTrue(adopted.isIncoming());
	}
}
