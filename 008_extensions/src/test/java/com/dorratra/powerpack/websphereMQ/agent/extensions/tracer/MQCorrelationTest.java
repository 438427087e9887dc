/*
 * Tests put and get correlation for the plain and hc2 tracer generations, and header correlation
 * ids, against one agent and queue manager QM1 shared by the whole class. The agent starts with
 * cross-process and sysview tracing on, and with per-queue-manager exclusion rules that the
 * exclusion test relies on. Each test builds tracer instances reflectively and runs a put or get
 * through MQTestAgent's call. It then checks the parameters on the shared component tracer, the
 * invocation data, the activity queue or the message fields. Because everything is shared, each
 * test first drains ORDERS and the activity queue and clears recorded parameters.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.TimeZone;

import static com.dorratra.powerpack.websphereMQ.agent.extensions.MQTestAgent.*;
import static org.junit.Assert.*;

/** MQ put/get correlation (both tracer generations) and header correlation ids, cross-process tracing on. */
public class MQCorrelationTest {

	static ACommonAgent agent;
	static MQQueueManager qm;
	static ComponentTracer tracer;
	MQQueue orders;

	@BeforeClass
	public static void startAgent() throws Exception {
		// QM0's rule is no regular expression: it is skipped, and QM1's rule still applies
		agent = start("mq.crossprocesstracing.enabled=true\nmq.sysviewtracing.enabled=true\nmq.autodiscovery.enabled=false\n"
				+ "QM0.mqtracing.exclude.queues.regex=AUDIT[\n"
				+ "QM1.mqtracing.exclude.queues.regex=AUDIT\\\\..*\n", new IndexedProperties());
		tracer = agent.IAgent_getComponentTracer();
		qm = new MQQueueManager("QM1");
		qm.defineQueue("ORDERS", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
		// AUDIT.LOG matches QM1's exclusion rule, while ORDERS does not.
		qm.defineQueue("AUDIT.LOG", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
	}

	@Before
	public void emptyQueues() throws Exception {
		orders = qm.accessQueue("ORDERS", 16 | 32 | 1);
		// Leftover messages from one test would otherwise satisfy or break another test's gets and
		// depth checks.
		for (MQQueue queue : new MQQueue[] { orders, qm.accessQueue("SYSTEM.ADMIN.ACTIVITY.QUEUE", 1) }) {
			while (queue.getCurrentDepth() > 0) {
				queue.get(new MQMessage());
			}
		}
		tracer.clearExtraParameters();
	}

	ITracer[] tracers(Class<?>... classes) throws Exception {
		ITracer[] tracers = new ITracer[classes.length];
		for (int i = 0; i < classes.length; i++) {
			// Takes the first public constructor and passes the same ORDERS put probe for every
			// tracer class, get tracers included.
			tracers[i] = (ITracer) classes[i].getConstructors()[0].newInstance(agent, new AttributeListing(), probe(orders, "put"), null);
		}
		return tracers;
	}

	InvocationData put(MQQueue queue, MQMessage message, Class<?>... tracerClasses) throws Exception {
		return call(queue, "put", new Object[] { message, new MQPutMessageOptions() }, tracers(tracerClasses));
	}

	InvocationData get(MQQueue queue, MQMessage message, Class<?>... tracerClasses) throws Exception {
		return call(queue, "get", new Object[] { message, new MQGetMessageOptions() }, tracers(tracerClasses));
	}

	static String parameter(MQMessage message) {
		// The key the tracers record is "Cor" followed by the message id string, mapped to
		// "IScopeMQID".
		return "Cor" + MQTransactionTracerUtil.getMQMessageID(message);
	}

	@Test
	public void putAndGetCarryTheMessageIdAndPutLeavesAnActivityMessage() throws Exception {
		MQMessage sent = new MQMessage();
		TimeZone zone = TimeZone.getDefault();
		// A non-default zone shows that PUT_DATE_TIME is written as epoch milliseconds, which no
		// zone can change. The finally block restores the zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			put(orders, sent, MQPutTransactionTracer.class);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(Collections.singletonMap(parameter(sent), "IScopeMQID"), tracer.getExtraParameters());

		MQMessage activity = new MQMessage();
		qm.accessQueue("SYSTEM.ADMIN.ACTIVITY.QUEUE", 1).get(activity);
		// The activity message is linked to the put through the sent message's id, used as its
		// correlation id.
		assertArrayEquals(sent.messageId, activity.correlationId);
		assertEquals(0, activity.persistence);
		String text = activity.readString(activity.getMessageLength());
		assertTrue(text, text.startsWith("APPLICATION_NAME=CA_WILY_MQPP||PUT_DATE_TIME=" + sent.putDateTime.getTimeInMillis() + "||"));
		assertTrue(text, text.contains("||QUEUE_MANAGER_NAME=QM1||QUEUE_NAME=ORDERS||"));

		// Cleared so that only what the get records is compared.
		tracer.clearExtraParameters();
		MQMessage received = new MQMessage();
		get(orders, received, MQGetTransactionTracer.class);
		assertEquals(Collections.singletonMap(parameter(sent), "IScopeMQID"), tracer.getExtraParameters());
	}

	@Test
	public void hc2TracersHandTheIdsToTheParameterCallback() throws Exception {
		MQMessage sent = new MQMessage();
		InvocationData putData = put(orders, sent, com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2.MQPutTransactionTracer.class);
		InvocationData getData = get(orders, new MQMessage(), com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2.MQGetTransactionTracer.class);
		// The hc2 tracers record nothing on the component tracer. The put and the get each carry
		// the same id in their callback parameters instead.
		assertTrue(tracer.getExtraParameters().isEmpty());
		assertEquals(Collections.singletonMap(parameter(sent), "IScopeMQID"), putData.getCallbackParameters());
		assertEquals(putData.getCallbackParameters(), getData.getCallbackParameters());
	}

	@Test
	public void putToARemoteQueueManagerAsksForActivityReports() throws Exception {
		MQMessage sent = new MQMessage();
		sent.report = 0x100;
		// Puts through the queue manager to queue manager QM2 rather than through an opened queue.
		call(qm, "put", new Object[] { "ORDERS", "QM2", sent, new MQPutMessageOptions() }, tracers(MQPutTransactionTracer.class));
		// The existing 0x100 bit is kept and 0x004 is added: 0x100 | 0x004 = 0x104.
		assertEquals(0x104, sent.report);
		// The reply-to queue name comes back padded, hence the trim.
		assertEquals("SYSTEM.ADMIN.ACTIVITY.QUEUE", sent.replyToQueueName.trim());
		assertEquals(Collections.singletonMap(parameter(sent), "IScopeMQID"), tracer.getExtraParameters());
	}

	@Test
	public void excludedQueueAndFailedGetAddNothing() throws Exception {
		MQQueue audit = qm.accessQueue("AUDIT.LOG", 16 | 32 | 1);
		// AUDIT.LOG is excluded by QM1's rule, so this put and the following get record nothing.
		put(audit, new MQMessage(), MQPutTransactionTracer.class);
		get(audit, new MQMessage(), MQGetTransactionTracer.class);
		// ORDERS was drained before the test, so this get fails with reason code 2033, and a
		// failed get records no id.
		InvocationData failed = get(orders, new MQMessage(), MQGetTransactionTracer.class);
		assertEquals(2033, ((MQException) failed.getInvocationThrownException()).reasonCode);
		assertTrue(tracer.getExtraParameters().isEmpty());
		assertEquals(0, qm.accessQueue("SYSTEM.ADMIN.ACTIVITY.QUEUE", 1).getCurrentDepth());
	}

	@Test
	public void sysviewFeedbackMarksTheMessageOnlyDuringThePut() throws Exception {
		MQMessage sent = new MQMessage();
		put(orders, sent, MQPutTransactionTracer.class);
		// The caller's message keeps a feedback of 0, while the stored copy carries 99990001. The
		// mark is therefore set only while the put runs.
		assertEquals(0, sent.feedback);
		MQMessage stored = new MQMessage();
		orders.get(stored);
		assertEquals(99990001, stored.feedback);
		get(orders, stored, MQGetTransactionTracer.class);
	}

	@Test
	public void headerCorrelationIdIsInsertedOnPutAndAdoptedOnGet() throws Exception {
		MQMessage sent = new MQMessage();
		put(orders, sent, MQPutCorrelationTracer.class);
		String header = sent.getStringProperty("CorIDForSOAPInvocation");
		// The header value equals the thread's outgoing correlation id in its stripped form.
		assertEquals(new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader(), header);

		// Clearing the thread's id means the adopted id can only come from the received message.
		CorrelationId.clearForCurrentThread();
		MQMessage received = new MQMessage();
		get(orders, received, MQGetCorrelationTracer.class);
		CorrelationId adopted = new CorrelationId();
		assertEquals(header, adopted.getId());
		assertTrue(adopted.isIncoming());
		try {
			// Reading the property must throw with reason code 2471, which shows the get tracer
			// has taken it off the received message.
			received.getStringProperty("CorIDForSOAPInvocation");
			fail("the header property stays on the received message");
		} catch (MQException e) {
			assertEquals(2471, e.reasonCode);
		}
	}
}
