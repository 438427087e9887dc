/*
 * Checks how the MQ agent service starts and how it caches activity queues. On a first agent that
 * has no server connection, startService blocks on a background thread, and the test interrupts
 * that thread. A second agent gets a connection before its service starts. Two transaction-trace
 * filters are added, and a traced put stores an open activity queue for the queue manager in the
 * static MQTransactionTracerUtil.qmActivityQueues. That entry stays while either filter remains,
 * and it is closed and removed only when the second filter goes.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.service;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQPutTransactionTracer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import org.junit.Test;

import java.util.HashMap;

import static com.dorratra.powerpack.websphereMQ.agent.extensions.MQTestAgent.*;
import static org.junit.Assert.*;

public class MQAgentServiceTest {

	@Test
	public void serviceWaitsForTheConnectionAndClosesCachedQueuesWhenTheLastTraceFilterGoes() throws Exception {
		final ACommonAgent waiting = start("mq.crossprocesstracing.enabled=true\nmq.autodiscovery.enabled=false\n", new IndexedProperties());
		Thread starting = new Thread() {
			public void run() {
				try {
					new MQAgentService().IAgentService_startService(waiting, new HashMap());
				} catch (Exception interrupted) {
				}
			}
		};
		starting.start();
		// join(500) returns after half a second whether or not the thread has ended, so isAlive
		// tells whether startService is still waiting.
		starting.join(500);
		assertTrue("waits while the agent has no server connection", starting.isAlive());
		// its next try comes after 15 s: end the wait and start the service on an agent that is connected
		starting.interrupt();
		// This unbounded join relies on the interrupt ending startService; the empty catch
		// swallows the exception that the interrupt raises.
		starting.join();

		ACommonAgent agent = start("mq.crossprocesstracing.enabled=true\nmq.autodiscovery.enabled=false\n", new IndexedProperties());
		IsengardServerConnectionManager connection = new IsengardServerConnectionManager(agent.IAgent_getModuleFeedback());
		// The connection is set before startService so that this start does not wait the way the
		// first one did.
		agent.setIsengardServerConnection(connection);
		new MQAgentService().IAgentService_startService(agent, new HashMap());

		ITransactionTraceFilter first = new ITransactionTraceFilter() {};
		ITransactionTraceFilter second = new ITransactionTraceFilter() {};
		// Two filters are used so the test can show that removing only one of them leaves the
		// cache alone.
		connection.addTransactionTraceFilter(first);
		connection.addTransactionTraceFilter(second);
		MQQueueManager qm = new MQQueueManager("QM1");
		qm.defineQueue("ORDERS", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
		MQQueue orders = qm.accessQueue("ORDERS", 16 | 32);
		call(orders, "put", new Object[] { new MQMessage(), new MQPutMessageOptions() },
				new MQPutTransactionTracer(agent, new AttributeListing(), probe(orders, "put"), null));
		// The put tracer caches the activity queue keyed by the queue manager, so the lookup uses
		// qm.
		MQQueue activity = (MQQueue) MQTransactionTracerUtil.qmActivityQueues.get(qm);
		assertTrue(activity.isOpen);

		connection.removeTransactionTraceFilter(first);
		// With one filter still present, the very same queue object stays cached.
		assertSame(activity, MQTransactionTracerUtil.qmActivityQueues.get(qm));
		connection.removeTransactionTraceFilter(second);
		assertTrue(MQTransactionTracerUtil.qmActivityQueues.isEmpty());
		assertFalse(activity.isOpen);
	}
}
