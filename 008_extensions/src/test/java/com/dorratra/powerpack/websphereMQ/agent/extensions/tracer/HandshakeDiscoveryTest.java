/*
 * Runs each handshake or discovery scenario as a static method, loaded by reflection in a fresh
 * class loader, so that the agent, tracer singletons and their threads start anew with that case's
 * profile. The caller writes the profile to a temporary file and publishes its path in a system
 * property before the scenario's classes load. Each scenario then calls initialiseTracer, which
 * builds the agent, defines the queues and initialises the put tracer class. After that it reads
 * the handshake or discovery queue by message id with take, replies with answer, and polls shared
 * state with waitFor.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.powerpack.websphereMQ.agent.extensions.metrics.ActivityReportMetric;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataWriter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.QueuePacket;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.QueueRepositoryReader;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeMQMonitorAgent;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.MQMonitorAgentsMonitor;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/**
 * Handshake with the MQMonitor agents and queue discovery over the in-memory MQ stand-in. The part keeps
 * its state in singletons and threads started once, so each case runs in a class loader of its own.
 */
public class HandshakeDiscoveryTest {

	/**
	 * Cross-process tracing on and discovery off; each handshake case appends its own agent id and
	 * monitor list.
	 */
	private static final String CPT_PROFILE = "mq.crossprocesstracing.enabled=true\nmq.autodiscovery.enabled=false\n";

	@Test
	public void handshakeTurnsTracingOnWhenEveryMonitorAnswers() throws Throwable {
		// Agent id 42 is what the handshake messages carry as "MQClient-42". With two monitors
		// listed, tracing needs both answers before it turns on.
		isolated("handshake", CPT_PROFILE + "handshake.mqagent.id=42\nmqmonitor.mqagent.id.list=MQMonitor1,MQMonitor2\n");
	}

	@Test
	public void invalidMQAgentIdReportsItsStatusAndKeepsTracingOff() throws Throwable {
		isolated("invalidAgentId", CPT_PROFILE + "handshake.mqagent.id=0\nmqmonitor.mqagent.id.list=MQMonitor1\n");
	}

	@Test
	public void invalidMQAgentIdWithoutMonitorListReportsTracingOn() throws Throwable {
		isolated("invalidAgentIdNoMonitors", CPT_PROFILE + "handshake.mqagent.id=0\n");
	}

	@Test
	public void discoveredQueueIsSentToTheDiscoveryQueue() throws Throwable {
		isolated("discovery", "mq.autodiscovery.enabled=true\n");
	}

	@Test
	public void packetIsResentOnScheduleAndNotPastItsLimit() throws Throwable {
		isolated("resend", "mq.autodiscovery.enabled=true\n");
	}

	public static void handshake() throws Exception {
		initialiseTracer();
		// The tracer's start-up left one start message per listed monitor, each with the monitor's
		// name as its message id.
		MQQueue queue = new MQQueueManager("").accessQueue(TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE, 8226);
		assertEquals("MQCLIENT_AGENT_START_STRING-|-MQClient-42", take(queue, "MQMonitor1").readLine());
		assertNotNull(take(queue, "MQMonitor2"));

		// Indexes 0 and 1 below line up with the two names in this case's monitor list.
		final MQMonitorAgentsMonitor monitors = MQMonitorAgentsMonitor.getInstance(null);
		final HandshakeMQMonitorAgent first = monitors.getMQMonitorAgentsArray()[0];
		answer(queue, first.getAgentName());
		waitFor(new Callable() { public Object call() { return first.isAllQMMonitored(); } });
		// the other monitor has not answered yet: the MQ trace stays off
		assertFalse(monitors.isAllMQMonitored());
		// A flag of 1 means not every monitor has answered yet. It drops to 0 once the second
		// answer arrives.
		assertEquals(1, ActivityReportMetric.getInstance().getStatusFlag());

		answer(queue, monitors.getMQMonitorAgentsArray()[1].getAgentName());
		waitFor(new Callable() { public Object call() { return monitors.isAllMQMonitored(); } });
		assertEquals(0, ActivityReportMetric.getInstance().getStatusFlag());
		assertEquals(ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING, ActivityReportMetric.getInstance().getStatusMessage());
	}

	public static void invalidAgentId() throws Exception {
		initialiseTracer();
		// Agent id 0 with a monitor list keeps tracing off and reports that the agent id is not
		// set.
		assertFalse(MQMonitorAgentsMonitor.getInstance(MQPPLog.getLogger()).isAllMQMonitored());
		assertEquals(1, ActivityReportMetric.getInstance().getStatusFlag());
		assertEquals(ActivityReportMetric.VALUE_STATUS_MESSAGE_MQAGENTID_NOT_SET, ActivityReportMetric.getInstance().getStatusMessage());
	}

	public static void invalidAgentIdNoMonitors() throws Exception {
		initialiseTracer();
		// With no monitor list, the flag stays 0 even though the agent id is 0.
		assertEquals(0, ActivityReportMetric.getInstance().getStatusFlag());
		assertEquals(ActivityReportMetric.VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET, ActivityReportMetric.getInstance().getStatusMessage());
		int updaters = 0;
		// Only threads whose class is nested in this loader's ActivityReportMetric are counted,
		// because each isolated case has its own Class object. Threads left over from other cases
		// therefore don't add to the count of exactly one.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == ActivityReportMetric.class) {
				updaters++;
				assertTrue("the metric's update thread lets the process exit", thread.isDaemon());
			}
		}
		assertEquals(1, updaters);
	}

	public static void discovery() throws Exception {
		QueueVO vo = new QueueVO();
		vo.setQueueName("ORDERS");
		// The queue is added before the tracer starts, so the first discovery pass finds it.
		QueueRepository.getQueuevosList().add(vo);
		initialiseTracer();
		MQQueue queue = new MQQueueManager("").accessQueue(TraceProperties.MQ_DISCOVERY_QUEUE_NAME_VALUE, 8226);
		MQMessage message = take(queue, "MQClient-0");
		assertEquals(new QueuePacket(vo), message.readObject());
		// Sending a queue's packet takes its entry out of the repository.
		assertTrue(QueueRepository.getQueuevosList().isEmpty());
	}

	public static void resend() throws Exception {
		initialiseTracer();
		final Map packets = QueueRepositoryReader.getQueuePackets();
		// 3,600,000 ms is one hour, so DUE and OLD look long overdue while RECENT has just been
		// sent.
		long hourAgo = System.currentTimeMillis() - 3600000L;
		QueuePacket due = packet("DUE", 3), recent = packet("RECENT", 0);
		// A sent count of 10 is past the resend limit, so the writer drops OLD instead of sending
		// it. DUE, at 3, is sent again and comes back with a count of 4.
		final QueuePacket old = packet("OLD", 10);
		packets.put(due, hourAgo);
		packets.put(old, hourAgo);
		packets.put(recent, System.currentTimeMillis());
		// cut the writer's 30 s sleep short, so that its next pass comes now
		MQDiscoveryDataWriter writer = MQDiscoveryDataWriter.getInstance(null, null, null);
		writer.interrupt();
		// Once OLD is gone, the writer's pass is known to have run.
		waitFor(new Callable() { public Object call() { return !packets.containsKey(old); } });

		MQQueue queue = new MQQueueManager("").accessQueue(TraceProperties.MQ_DISCOVERY_QUEUE_NAME_VALUE, 8226);
		QueuePacket sent = (QueuePacket) take(queue, "MQClient-0").readObject();
		assertEquals(due, sent);
		assertEquals(4, sent.getSentCount());
		assertTrue(packets.containsKey(recent));
		// the writer goes on: its next pass sends a new packet, and nothing else was sent
		QueuePacket next = packet("NEXT", 0);
		// A timestamp of 0 makes NEXT due on the very next pass.
		packets.put(next, 0L);
		writer.interrupt();
		assertEquals(next, take(queue, "MQClient-0").readObject());
		// A depth of 0 shows that the second pass resent neither DUE nor RECENT.
		assertEquals(0, queue.getCurrentDepth());
	}

	// The queue manager's administrator defines the queues; then the agent loads the MQ put tracer, which starts
	// the handshake (cross-process tracing on) and the discovery (discovery on).
	private static void initialiseTracer() throws Exception {
		// Builds the agent first, so that the tracer's static set-up can find it.
		new ACommonAgent(new IndexedProperties());
		MQQueueManager queueManager = new MQQueueManager("");
		queueManager.defineQueue(TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE, 1, 1, null);
		// The discovery queue is defined only when the profile turns discovery on. Otherwise
		// discovery has nowhere to write.
		if (TraceProperties.shouldStartDiscovery()) {
			queueManager.defineQueue(TraceProperties.MQ_DISCOVERY_QUEUE_NAME_VALUE, 1, 1, null);
		}
		// Initialises the put tracer class. Its static set-up starts whichever of handshake and
		// discovery the profile enables.
		Class.forName(MQPutTransactionTracer.class.getName());
	}

	private static QueuePacket packet(String queueName, int sentCount) {
		QueueVO vo = new QueueVO();
		vo.setQueueName(queueName);
		QueuePacket packet = new QueuePacket(vo);
		packet.setSentCount(sentCount);
		return packet;
	}

	// Gets the message with this id, waiting up to 10 s for it.
	private static MQMessage take(MQQueue queue, String messageId) throws Exception {
		MQMessage message = new MQMessage();
		// The message id selects which message is taken, so one queue can serve several readers.
		message.messageId = messageId.getBytes();
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = 1;
		gmo.waitInterval = 10000;
		queue.get(message, gmo);
		return message;
	}

	// The MQMonitor agent's answer: it monitors all its queue managers.
	private static void answer(MQQueue queue, String mqMonitorAgentName) throws Exception {
		MQMessage message = new MQMessage();
		// The id "MQClient-42" matches agent id 42, so answers only make sense in the handshake
		// case.
		message.messageId = "MQClient-42".getBytes();
		// The fields are split by "-|-": a start marker, the monitor's name, then its status.
		message.writeString("MQMONITOR_AGENT_START_STRING-|-" + mqMonitorAgentName + "-|-ALL_QM_MONITORED");
		queue.put(message, new MQPutMessageOptions());
	}

	private static void waitFor(Callable condition) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 s in total. The final assertion then fails
		// plainly if the condition never held.
		for (int i = 0; i < 200 && !Boolean.TRUE.equals(condition.call()); i++) {
			Thread.sleep(50);
		}
		assertEquals(Boolean.TRUE, condition.call());
	}

	// Runs the static method of this class in a new class loader over the test class path, with this profile.
	private static void isolated(String scenario, String profile) throws Throwable {
		File file = File.createTempFile("MQAgent", ".properties");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write(profile);
		writer.close();
		// Must be set before the new loader initialises any class, because the agent reads its
		// profile path from this property at that point.
		System.setProperty("com.dorratra.mqpp.mqagentProfile", file.getPath());

		List urls = new ArrayList();
		// Prefers the class path that Surefire reports, since the JVM's own class path may list
		// only a launcher jar under Surefire. It falls back to java.class.path otherwise.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		for (String entry : classPath.split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		// The parent skips the application class loader, so the test and product classes, and
		// JUnit too, load again from the URLs instead of being shared.
		ClassLoader loader = new URLClassLoader((URL[]) urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// Set for code that loads classes through the context loader; the finally block restores
		// the previous one.
		thread.setContextClassLoader(loader);
		try {
			loader.loadClass(HandshakeDiscoveryTest.class.getName()).getMethod(scenario).invoke(null);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper, so that the scenario's own assertion error is what
			// the test reports.
			throw e.getCause();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
