/*
 * Switches off header insertion and header reading in the MQ properties, then runs
 * MQPutCorrelationTracer around a traced put and MQGetCorrelationTracer around a traced get. The
 * put must leave the message without a CorIDForSOAPInvocation property. The get must keep the
 * header that the caller set unchanged and must not adopt it as the thread's correlation id.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import org.junit.Test;

import static com.dorratra.powerpack.websphereMQ.agent.extensions.MQTestAgent.*;
import static org.junit.Assert.*;

/** mq.headerinsertion.enabled and mq.headerread.enabled off: the header tracers leave messages and correlation alone. */
public class MQHeaderSwitchesOffTest {

	@Test
	public void headerTracersDoNothingWhenSwitchedOff() throws Exception {
		ACommonAgent agent = start("mq.autodiscovery.enabled=false\nmq.headerinsertion.enabled=false\nmq.headerread.enabled=false\n",
				new IndexedProperties());
		MQQueueManager qm = new MQQueueManager("QM1");
		qm.defineQueue("ORDERS", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
		MQQueue orders = qm.accessQueue("ORDERS", 16 | 1);

		MQMessage sent = new MQMessage();
		call(orders, "put", new Object[] { sent, new MQPutMessageOptions() },
				new MQPutCorrelationTracer(agent, new AttributeListing(), probe(orders, "put"), null));
		try {
			// Reading a property that was never set throws MQException rather than returning null,
			// so the test expects that exception and checks its reason code.
			sent.getStringProperty("CorIDForSOAPInvocation");
			fail("no header inserted");
		} catch (MQException e) {
			assertEquals(2471, e.reasonCode);
		}

		MQMessage withHeader = new MQMessage();
		withHeader.setStringProperty("CorIDForSOAPInvocation", "FROMCALLER:1");
		// This put runs untraced, so the header on the queued message is only the one the caller
		// set.
		orders.put(withHeader);
		MQMessage received = new MQMessage();
		// Copying the message id makes the get retrieve the message just put.
		received.messageId = withHeader.messageId;
		call(orders, "get", new Object[] { received, new MQGetMessageOptions() },
				new MQGetCorrelationTracer(agent, new AttributeListing(), probe(orders, "get"), null));
		assertEquals("FROMCALLER:1", received.getStringProperty("CorIDForSOAPInvocation"));
		// With header reading off, the thread's correlation id is not taken from the header.
		assertNotEquals("FROMCALLER:1", new CorrelationId().getId());
	}
}
