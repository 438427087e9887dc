/*
 * Formats MQ metric names from one template through ANameFormatter, against a single queue manager
 * QM1 on host MQHost1. QM1 holds a plain queue ORDERS, a TEMP.1 queue, a model queue and a
 * BACKOUT.1 queue. Each format call wraps a put target and its arguments in a fresh
 * InvocationData; the target is either an MQQueue or the queue manager with a queue name. The
 * tests check that the host is lower-cased, that model-based, temporary-destination and
 * rule-matched queues all become Dynamic Queues, and that a queue lookup returns the same object
 * again.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.MQProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.trace.nameformatter.ANameFormatter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueManagerRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.QueueVOCacheTracer;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.dorratra.powerpack.websphereMQ.agent.extensions.MQTestAgent.*;
import static org.junit.Assert.*;

/** Metric names from {hostname}, {queuemanager} and {queue}, and the dynamic queues named "Dynamic Queues"; the shipped MQAgent.properties. */
public class MQNameFormatterTest {

	static final String kName = "Backends|WebSphere MQ|{hostname}|{queuemanager}|Queues|{queue}";
	static ACommonAgent agent;
	/**
	 * Held in a static field, so the queue manager stays reachable for the whole class, including
	 * across the System.gc in the last test.
	 */
	static MQQueueManager qm;

	@BeforeClass
	public static void startAgent() throws Exception {
		IndexedProperties profile = new IndexedProperties();
		// Queues whose names match TEMP.* count as temporary destinations, and TEMP.1 below does.
		profile.setProperty("jms.temporaryDestination.names", "TEMP.*");
		agent = start(null, profile);
		// a user's rule added to the shipped MQAgent.properties
		MQProperties.instance(MQPPLog.getLogger()).setProperty("QM1.mq.dynamicqueues.regex", "BACKOUT\\..*");
		// as the MQ tracers' class initialisation does, with the application's class loader
		MQClassLoaderUtil.initialize(MQNameFormatterTest.class.getClassLoader());
		// Set before the queue manager is built; the formatted names show it lower-cased as
		// mqhost1.
		MQEnvironment.hostname = "MQHost1";
		qm = new MQQueueManager("QM1");
		qm.defineQueue("ORDERS", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
		qm.defineQueue("TEMP.1", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
		// A model queue, the base for the dynamic REPLY.* queue opened in
		// dynamicQueuesShareOneName.
		qm.defineQueue("REPLY.MODEL", MQQueueManager.QUEUE_TYPE_MODEL, MQQueueManager.DEFINITION_PREDEFINED, null);
		qm.defineQueue("BACKOUT.1", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
	}

	/**
	 * A new formatter is built for each call; the probe is made for method put on the target, and
	 * the arguments match the put being formatted.
	 */
	static String format(Object target, Object... arguments) {
		return new ANameFormatter(agent).INameFormatter_format(kName, new InvocationData(probe(target, "put"), target, arguments));
	}

	@Test
	public void queueAndQueueManagerPutsAreNamedByHostQueueManagerAndQueue() throws Exception {
		assertEquals("Backends|WebSphere MQ|mqhost1|QM1|Queues|ORDERS", format(qm.accessQueue("ORDERS", 16 | 32), new MQMessage(), new MQPutMessageOptions()));
		// The queue-manager put passes the queue name, an empty queue-manager name, the message
		// and the options; the result equals that of the MQQueue put.
		assertEquals("Backends|WebSphere MQ|mqhost1|QM1|Queues|ORDERS", format(qm, "ORDERS", "", new MQMessage(), new MQPutMessageOptions()));
	}

	@Test
	public void dynamicQueuesShareOneName() throws Exception {
		Object[] open = { "REPLY.MODEL", Integer.valueOf(16 | 32), "", "REPLY.*", "" };
		// accessQueue runs through a QueueVOCacheTracer and opens REPLY.MODEL with the dynamic
		// name pattern REPLY.*, so the returned queue gets a generated name starting with REPLY.
		InvocationData opened = call(qm, "accessQueue", open,
				new QueueVOCacheTracer(agent, new AttributeListing(), probe(qm, "accessQueue"), null));
		MQQueue reply = (MQQueue) opened.getInvocationReturnValueAsObject();
		assertTrue(reply.name.startsWith("REPLY."));
		assertEquals("Backends|WebSphere MQ|mqhost1|QM1|Queues|Dynamic Queues", format(reply, new MQMessage(), new MQPutMessageOptions()));
		// a queue named like the agent's temporary destinations
		assertEquals("Backends|WebSphere MQ|mqhost1|QM1|Queues|Dynamic Queues", format(qm.accessQueue("TEMP.1", 16), new MQMessage(), new MQPutMessageOptions()));
	}

	@Test
	public void queueManagersDynamicQueueRuleAndAnUnknownQueue() throws Exception {
		// BACKOUT.1 matches only the QM1 rule added in startAgent, and it gives Dynamic Queues
		// through either put form.
		assertEquals("Backends|WebSphere MQ|mqhost1|QM1|Queues|Dynamic Queues", format(qm.accessQueue("BACKOUT.1", 16 | 32), new MQMessage(), new MQPutMessageOptions()));
		assertEquals("Backends|WebSphere MQ|mqhost1|QM1|Queues|Dynamic Queues", format(qm, "BACKOUT.1", "", new MQMessage(), new MQPutMessageOptions()));
		// a put to it fails with reason 2085
		assertEquals("Backends|WebSphere MQ|mqhost1|QM1|Queues|NOSUCH", format(qm, "NOSUCH", "", new MQMessage(), new MQPutMessageOptions()));
	}

	@Test
	public void aQueueManagersQueueIsLookedUpOnceWhileTheQueueManagerLives() throws Exception {
		// A second lookup after a garbage collection returns the very same QueueVO.
		QueueVO orders = QueueManagerRepository.getQueueVO(qm, "ORDERS");
		System.gc();
		assertSame(orders, QueueManagerRepository.getQueueVO(qm, "ORDERS"));
	}
}
