/*
 * Checks the error metrics of the plain and hc2 error-flag tracers and the metric names of the hc2
 * backend tracer. One agent and one ORDERS queue are set up once for the whole class. The error
 * tracers are driven through call, and a get fails whenever ORDERS is empty. backendMetrics drives
 * the backend tracer by hand through its start and end element hooks, without performing the put.
 * named builds the attribute listing whose "name" attribute is the tracer's metric-name template.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2.MQBackendTracer;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static com.dorratra.powerpack.websphereMQ.agent.extensions.MQTestAgent.*;
import static org.junit.Assert.*;

/** Error metrics of both tracer generations and the hc2 backend metrics. */
public class MQMetricsTest {

	static ACommonAgent agent;
	static MQQueue orders;

	@BeforeClass
	public static void startAgent() throws Exception {
		agent = start("mq.autodiscovery.enabled=false\n", new IndexedProperties());
		MQQueueManager qm = new MQQueueManager("QM1");
		qm.defineQueue("ORDERS", MQQueueManager.QUEUE_TYPE_LOCAL, MQQueueManager.DEFINITION_PREDEFINED, null);
		orders = qm.accessQueue("ORDERS", 16 | 1);
	}

	static AttributeListing named(String name) {
		AttributeListing attributes = new AttributeListing();
		attributes.setAttribute("name", name);
		return attributes;
	}

	@Test
	public void errorTracerCountsOnlyCallsThatThrew() throws Exception {
		// The {method} token expands to the traced method, so put and get errors are counted under
		// separate names.
		MethodThrewErrorFlagReportingTracer tracer = new MethodThrewErrorFlagReportingTracer(agent, named("MQ|Queues|{method}:Errors Per Interval"), probe(orders, "get"), null);
		call(orders, "put", new Object[] { new MQMessage(), new MQPutMessageOptions() }, tracer);
		call(orders, "get", new Object[] { new MQMessage(), new MQGetMessageOptions() }, tracer);
		// The put adds one message, the first get takes it, and the second get finds the queue
		// empty and throws. That makes exactly one get error, and since the put never threw, no
		// put metric exists at all.
		call(orders, "get", new Object[] { new MQMessage(), new MQGetMessageOptions() }, tracer);
		assertEquals(Long.valueOf(1), agent.IAgent_getMetricRecordingAdministrator().getMetrics().get("MQ|Queues|get:Errors Per Interval"));
		assertNull(agent.IAgent_getMetricRecordingAdministrator().getMetrics().get("MQ|Queues|put:Errors Per Interval"));
	}

	@Test
	public void hc2ErrorTracerReportsTheResourceAndTheMessage() throws Exception {
		com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2.MethodThrewErrorFlagReportingTracer tracer =
				new com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.hc2.MethodThrewErrorFlagReportingTracer(agent, named("MQ|Queues|ORDERS:Errors Per Interval"), probe(orders, "get"), null);
		call(orders, "get", new Object[] { new MQMessage(), new MQGetMessageOptions() }, tracer);
		// The part of the listing's name before the colon is joined with the failure text, which
		// carries the exception's completion and reason codes; the same string becomes both an
		// error snapshot and a decoration.
		String expected = "MQ|Queues|ORDERS:MQ call failed: completion code 2, reason 2033";
		assertEquals(Arrays.asList(expected), ErrorFeature.getErrorSnapshots());
		assertEquals(Arrays.asList(expected), ErrorFeature.getErrorDecorations());
		// The count itself is recorded under the probed class and method rather than under the
		// given name.
		assertEquals(Long.valueOf(1), agent.IAgent_getMetricRecordingAdministrator().getMetrics().get("com.ibm.mq.MQQueue|get:Errors Per Interval"));
	}

	/**
	 * Presets component slot 0 as the name formatter would, runs start and end with the calling
	 * frontend's element, and returns the metric names collected on the element that the tracer
	 * stored as slot 0's start cursor.
	 */
	static List<String> backendMetrics(AttributeListing parameters) {
		InvocationData data = new InvocationData(probe(orders, "put"), orders, new Object[0]);
		data.setComponentNameAt("Backends|WebSphere MQ|mqhost1|QM1|Queues|ORDERS", 0);
		MQBackendTracer tracer = new MQBackendTracer(agent, parameters, probe(orders, "put"), null);
		tracer.getElementOnStartTrace(orders, 0, data, new WilyTransactionElement("Frontends|Apps|OrderApp", null));
		tracer.getElementOnEndTrace(orders, 0, data, null);
		return ((WilyTransactionElement) data.getStartCursorAt(0)).getMetricNames();
	}

	@Test
	public void backendMetricsByQueueManagerAndAsCalledFromTheFrontend() throws Exception {
		List<String> metrics = backendMetrics(new AttributeListing());
		assertTrue(metrics.toString(), metrics.containsAll(Arrays.asList(
				"Backends|WebSphere MQ|mqhost1|QM1|Queues:Average Response Time (ms)",
				"Backends|WebSphere MQ|mqhost1|QM1|Queues:Responses Per Interval",
				"Frontends|Apps|OrderApp|Called Backends|Backends|WebSphere MQ:Average Response Time (ms)",
				"Frontends|Apps|OrderApp|Called Backends|Backends|WebSphere MQ:Responses Per Interval")));
		// Exactly four names: response time and responses per interval for the queue manager's
		// Queues node, with the queue name dropped, and the same pair under the frontend's Called
		// Backends view.
		assertEquals(4, metrics.size());
		// The frontend's two called-backend metrics are also grouped under its "Called Backends|"
		// prefix.
		assertEquals(2, agent.IAgent_getMetricRecordingAdministrator().getMetricGroups().get("Frontends|Apps|OrderApp|Called Backends|").size());

		AttributeListing aggregated = new AttributeListing();
		aggregated.setAttribute("computeaggregatedmetrics", "true");
		// With computeaggregatedmetrics set, a metric for the whole "Backends|WebSphere MQ" node
		// is added; the default run had none.
		assertTrue(backendMetrics(aggregated).contains("Backends|WebSphere MQ:Average Response Time (ms)"));
		assertFalse(metrics.contains("Backends|WebSphere MQ:Average Response Time (ms)"));
	}
}
