/*
 * Exercises the web-services tracers the way the agent drives them. Each test wraps a hand-made
 * traced object and its arguments in an InvocationData. It then calls ITracer_startTrace, and
 * ITracer_finishTrace too where the tracer acts at the end of a call. Results are read back from
 * the agent's metric map and metric groups, the component tracer's extra parameters and snapshots,
 * the thread's CorrelationId, or the traced objects themselves. Small public nested classes stand
 * in for runtime objects such as packets, contexts, stubs and handlers. Some state is static and
 * outlives a test: sent snapshots, flagged errors, WSMUtils settings, the JAXWSUtils map and
 * system properties.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace;

import static org.junit.Assert.*;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.JAXWSUtils;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultSnapshotFeatureFactory;
import com.dorratra.powerpack.webservices.extension.agent.trace.axis.Axis2MapEnablingTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.correlation.Axis1ClientCorrelationTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.correlation.Axis1ServerCorrelationTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.fault.ClientFaultTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.fault.WSDMNW71ClientFaultTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.fault.axis.Axis1ClientFaultTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.soap.HandlerImplTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.soap.SOAPHeaderTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.AsyncCallbackTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.WLS8WSEndPointURLTracer;
import com.dorratra.powerpack.webservices.extension.wsdm71mmi.FaultInfo;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;
import com.dorratra.powerpack.webservices.handlers.netweaver.client.NW71JAXWSClientProtocol;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileResource;
import com.sap.engine.frame.core.load.ResourceClassLoader;
import com.sap.engine.services.webservices.espbase.client.bindings.ClientConfigurationContext;
import com.sap.engine.services.webservices.espbase.client.bindings.ClientServiceContext;
import com.sap.engine.services.webservices.espbase.client.bindings.StaticConfigurationContext;
import com.sap.engine.services.webservices.espbase.mappings.InterfaceMapping;
import com.sap.engine.services.webservices.espbase.mappings.OperationMapping;
import com.sap.engine.services.webservices.espbase.messaging.impl.SOAPMessageImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.message.SOAPHeaderElement;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent-hosted tracers of part 001, built and called as the agent does. */
public class AgentTracersTest
{
    /**
     * Format string whose %s takes the SOAP Header element; axisCall("") yields an envelope with a
     * Body only.
     */
    static final String REQUEST = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">%s<soapenv:Body>"
            + "<m:status xmlns:m=\"urn:orders\"><order>A-1</order></m:status></soapenv:Body></soapenv:Envelope>";
    /**
     * Namespace of the WSCorIDSOAPHeader element that the correlation tests look up and insert.
     */
    static final String NS = "http://www.vendor.example/apm";
    /**
     * Probe handed to every tracer constructor; the invocation's own probe comes from data()
     * instead, so the two differ.
     */
    static final ProbeIdentification PROBE = new ProbeIdentification("org.apache.axis.client.AxisClient", "invoke", "()V");

    ACommonAgent agent;
    IndexedProperties profile;

    /**
     * Runs before each test and builds a fresh profile and agent, so metrics, component state and
     * switches do not leak between tests.
     */
    @Before
    public void agent()
    {
        profile = new IndexedProperties();
        agent = new ACommonAgent(profile);
        // The correlation id is held per thread, so an id adopted by one test would otherwise
        // change getId and isIncoming in the next.
        CorrelationId.clearForCurrentThread();
    }

    /**
     * Reads arguments in name/value pairs, so parameters("name", "X") sets one attribute and no
     * arguments gives an empty listing; an odd count fails on namesAndValues[i + 1].
     */
    static AttributeListing parameters(String... namesAndValues)
    {
        AttributeListing parameters = new AttributeListing();
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            parameters.setAttribute(namesAndValues[i], namesAndValues[i + 1]);
        }
        return parameters;
    }

    /**
     * The probe's class is the traced object's runtime class and its descriptor is always "()V",
     * so traced must not be null; a new Object() yields class java.lang.Object, method "invoke".
     */
    static InvocationData data(String method, Object traced, Object... arguments)
    {
        return new InvocationData(new ProbeIdentification(traced.getClass().getName(), method, "()V"), traced, arguments);
    }

    /**
     * Tests pass mc.getAxisEngine() as the traced object and mc as the first argument, which is
     * how the Axis tracers receive the call.
     */
    static MessageContext axisCall(String header)
    {
        MessageContext mc = new MessageContext(new AxisClient());
        mc.setRequestMessage(new Message(String.format(REQUEST, header)));
        return mc;
    }

    /**
     * Drives one complete call with the same data and index 0, start first, as the agent does
     * around a traced method.
     */
    static void run(ITracer tracer, InvocationData data)
    {
        tracer.ITracer_startTrace(0, data);
        tracer.ITracer_finishTrace(0, data);
    }

    // job 1: outgoing id in the HTTP header and the SOAP header; switches
    @Test
    public void clientCallCarriesCorrelationIdInHttpAndSoapHeaders() throws Exception
    {
        MessageContext mc = axisCall("");
        // Only the start is run; the headers must already be on the request before the message is
        // sent.
        new Axis1ClientCorrelationTracer(agent, parameters(), PROBE, null).ITracer_startTrace(0, data("invoke", mc.getAxisEngine(), mc));

        String soapId = mc.getRequestMessage().getSOAPEnvelope().getHeaderByName(NS, "WSCorIDSOAPHeader").getAttribute("CorID");
        // A new CorrelationId reads the current thread's id, which the tracer has just set, so
        // both headers can be checked against it.
        assertEquals(new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader(), soapId);
        String[] httpId = mc.getRequestMessage().getMimeHeaders().getHeader("CorID");
        // The HTTP value is expected to begin with the id followed by ':', with more text after
        // it.
        assertTrue(httpId[0].startsWith(new CorrelationId().getId() + ":"));
    }

    @Test
    public void insertionSwitchedOffAddsNoHeader() throws Exception
    {
        // Both switches are off, so neither the SOAP header nor the HTTP header may be added.
        profile.setProperty("com.dorratra.introscope.agent.soapheaderinsertion.enabled", "false");
        profile.setProperty("com.dorratra.introscope.agent.httpheaderinsertion.enabled", "false");
        MessageContext mc = axisCall("");
        new Axis1ClientCorrelationTracer(agent, parameters(), PROBE, null).ITracer_startTrace(0, data("invoke", mc.getAxisEngine(), mc));

        assertNull(mc.getRequestMessage().getSOAPEnvelope().getHeaderByName(NS, "WSCorIDSOAPHeader"));
        assertNull(mc.getRequestMessage().getMimeHeaders().getHeader("CorID"));
    }

    // job 2: the server adopts the id of the header and takes the header off; no header, new id
    @Test
    public void serverAdoptsIncomingIdAndDetachesHeader() throws Exception
    {
        // The incoming request carries CorID "ABC:3" inside the correlation header.
        MessageContext mc = axisCall("<soapenv:Header><WSCorIDSOAPHeader xmlns=\"" + NS + "\" CorID=\"ABC:3\"/></soapenv:Header>");
        new Axis1ServerCorrelationTracer(agent, parameters(), PROBE, null).ITracer_startTrace(0, data("invoke", mc.getAxisEngine(), mc));

        assertEquals("ABC:3", new CorrelationId().getId());
        assertTrue(new CorrelationId().isIncoming());
        // The header must be gone after the start so that the service does not receive it.
        assertNull(mc.getRequestMessage().getSOAPEnvelope().getHeaderByName(NS, "WSCorIDSOAPHeader"));
    }

    @Test
    public void serverWithoutHeaderStartsItsOwnId() throws Exception
    {
        MessageContext mc = axisCall("");
        new Axis1ServerCorrelationTracer(agent, parameters(), PROBE, null).ITracer_startTrace(0, data("invoke", mc.getAxisEngine(), mc));

        // Without a header the server still needs an id for the transaction, but it is not marked
        // incoming.
        assertNotNull(new CorrelationId().getId());
        assertFalse(new CorrelationId().isIncoming());
    }

    // job 3: a fault is counted and flagged; the snapshot goes out when its component ends
    @Test
    public void thrownFaultIsCountedAndSentAsSoapFaultSnapshot()
    {
        // Adds the factory that turns a fault flagged on a component into a SoapFaultSnapshot.
        agent.IAgent_getComponentTracer().addFeatureFactory(new SoapFaultSnapshotFeatureFactory(agent));
        // The sent-snapshot list is static and shared by all tests, so the count is taken first
        // and the new snapshot is looked up at that index.
        int sent = BlameStackFeatureBlameStack.getSentSnapshots().size();
        ClientFaultTracer tracer = new ClientFaultTracer(agent, parameters("name", "WebServices|Client|{operationname}:Faults"), PROBE, null);
        // The component must be open around the call; removing it afterwards is what sends the
        // snapshot checked below.
        agent.IAgent_getComponentTracer().addComponent("WebServices|Client|status");
        InvocationData data = data("invoke", new Object());
        data.setInvocationThrownException(new AxisFault("no such order"));
        run(tracer, data);
        agent.IAgent_getComponentTracer().removeComponent("WebServices|Client|status");

        // No operation name is resolved here, so the count is expected under the metric name with
        // {operationname} left as written.
        assertEquals(1L, agent.IAgent_getMetricRecordingAdministrator().getMetrics().get("WebServices|Client|{operationname}:Faults"));
        List<Map<String, String>> snapshots = BlameStackFeatureBlameStack.getSentSnapshots();
        assertEquals(sent + 1, snapshots.size());
        assertEquals("SoapFaultSnapshot", snapshots.get(sent).get("Trace SubType"));
        assertTrue(agent.IAgent_getComponentTracer().getExtraParameters().get("Extra Error Message").contains("no such order"));
    }

    @Test
    public void jaxWsClientFaultIsFlaggedCountedAndEndsOnlyItsOwnComponent()
    {
        agent.IAgent_getComponentTracer().addComponent("caller");
        // Flagged errors are also kept statically, so the new entry is read at the size taken
        // before the call.
        int flagged = com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory.getFlaggedErrors().size();
        InvocationData data = data("invoke", new Object());
        // The outer exception only wraps the real cause; the flagged text expected below comes
        // from the cause.
        data.setInvocationThrownException(new RuntimeException("wrapped", new RuntimeException("order store down")));
        run(new com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.JaxWSClientFaultTracer(agent, parameters("name", "WebServices|Client|orders:Errors Per Interval"), PROBE, null), data);

        assertEquals("SOAP Fault:: order store down", com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory.getFlaggedErrors().get(flagged));
        assertEquals(1L, agent.IAgent_getMetricRecordingAdministrator().getMetrics().get("WebServices|Client|orders:Errors Per Interval"));
        // The snapshot for "next" is expected to still list "caller" ahead of it, so the tracer
        // must not close the caller's component.
        assertArrayEquals(new String[] { "caller", "next" }, agent.IAgent_getComponentTracer().getSnapshot("next").getComponents());
    }

    @Test
    public void callWithoutFaultReportsNothing()
    {
        run(new ClientFaultTracer(agent, parameters("name", "WS|{operationname}:Faults"), PROBE, null), data("invoke", new Object()));

        // A call without a thrown exception must not create the metric at all, not even with a
        // zero value.
        assertFalse(agent.IAgent_getMetricRecordingAdministrator().getMetrics().containsKey("WS|{operationname}:Faults"));
    }

    @Test
    public void faultInAxisResponseBodyIsCounted() throws Exception
    {
        MessageContext mc = new MessageContext(new AxisClient());
        mc.setResponseMessage(new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>soapenv:Server</faultcode><faultstring>order store down</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>"));
        // Marks the context as past the pivot, that is, holding the response, so that the fault is
        // read from the response body since nothing is thrown.
        mc.setPastPivot(true);
        run(new Axis1ClientFaultTracer(agent, parameters("name", "WS|orders:Faults"), PROBE, null), data("invoke", mc.getAxisEngine(), mc));

        assertEquals(1L, agent.IAgent_getMetricRecordingAdministrator().getMetrics().get("WS|orders:Faults"));
    }

    @Test
    public void weblogicFaultWithoutResponsePacketReportsThrownException()
    {
        // The first argument is null, so there is no response packet and the count has to come
        // from the thrown exception.
        InvocationData data = data("invoke", new Object(), null, new Object());
        data.setInvocationThrownException(new RuntimeException("order store down"));
        run(new com.dorratra.powerpack.webservices.extension.agent.trace.fault.weblogic.WLS10ServerFaultTracer(agent, parameters("name", "WS|orders:Faults"), PROBE, null), data);

        assertEquals(1L, agent.IAgent_getMetricRecordingAdministrator().getMetrics().get("WS|orders:Faults"));
    }

    /** A JAX-WS packet: its invocation properties and its message. */
    public static class Packet
    {
        public final Map<String, Object> invocationProperties = new HashMap<String, Object>();
        boolean fault;

        public Packet getMessage() { return this; }
        public Boolean isFault() { return Boolean.valueOf(fault); }
    }

    @Test
    public void weblogicServerErrorWithoutMessageIsCountedAsFault()
    {
        Packet request = new Packet();
        // The tier marker and the server error ride in the request packet's invocation properties;
        // the packet is the second argument of the call.
        request.invocationProperties.put("com.dorratra.invocation.tier", "WEBSERVICE_SERVER");
        request.invocationProperties.put("com.dorratra.jaxws.weblogic.server.error", new NullPointerException());
        Packet response = new Packet();
        response.fault = true;
        InvocationData data = data("invoke", new Object(), null, request);
        // The return value is the response packet, flagged as a fault.
        data.setInvocationReturnValue(response);
        run(new com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.hc2.JaxWSServerFaultTracer(agent, parameters("name", "WS|orders"), PROBE, null), data);

        // The expected name comes from the invocation's probe, java.lang.Object and invoke, and
        // not from the "name" parameter "WS|orders".
        assertEquals(1L, agent.IAgent_getMetricRecordingAdministrator().getMetrics().get("java.lang.Object|invoke:Faults Per Interval"));
    }

    // job 4: blame point parameters
    @Test
    public void blamePointWritesNamespaceAndOperationParameters()
    {
        InvocationData data = data("invoke", new Object());
        // The namespace and operation name are placed in the invocation data beforehand; the blame
        // point copies them into the trace parameters.
        data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", "urn:orders");
        data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", "status");
        run(new WebServiceBlamePointTracer(agent, parameters("name", "WebServices|Server|orders", "service", "true"), PROBE, null), data);

        Map<String, String> parameters = agent.IAgent_getComponentTracer().getExtraParameters();
        assertEquals("urn:orders", parameters.get("namespace"));
        assertEquals("status", parameters.get("operationname"));
        // With "service" set to "true", the component is expected to carry a propagate flag of 1.
        assertEquals(Integer.valueOf(1), agent.IAgent_getComponentTracer().getComponentMetricPropagateFlag("WebServices|Server|orders"));
    }

    /** A CXF client whose request context the application fills. */
    public static class CxfClient
    {
        public final Map<String, Object> requestContext = new HashMap<String, Object>();

        public Map<String, Object> getRequestContext() { return requestContext; }
    }

    @Test
    public void asyncCxfClientBlamePointWritesNamespaceAndOperationParameters()
    {
        CxfClient client = new CxfClient();
        // Marks the call as asynchronous; the names sit in the client's request context rather
        // than in the invocation data.
        client.requestContext.put("com.dorratra.cxf.jaxws.client.isAsync", Boolean.TRUE);
        client.requestContext.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", "urn:orders");
        client.requestContext.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", "status");
        InvocationData data = data("invoke", client);
        new com.dorratra.powerpack.webservices.extension.agent.trace.fault.cxf.hc2.CXFAsyncResponseClientFaultTracer(agent,
                parameters("name", "WebServices|Client|orders"), PROBE, null).ITracer_startTrace(0, data);

        // For an asynchronous call the names are expected among the callback parameters after the
        // start alone.
        assertEquals("urn:orders", data.getCallbackParameters().get("namespace"));
        assertEquals("status", data.getCallbackParameters().get("operationname"));
    }

    @Test
    public void hc2BlamePointGroupsItsMetricsAndCountsSoapFaultsInIt()
    {
        String component = "WebServices|Server|orders";
        com.dorratra.powerpack.webservices.extension.agent.trace.hc2.WebServiceBlamePointTracer blamePoint =
                new com.dorratra.powerpack.webservices.extension.agent.trace.hc2.WebServiceBlamePointTracer(agent, parameters("name", component), PROBE, null);
        InvocationData call = data("invoke", new Object());
        // The blame point stays open while the whole fault-tracer call runs, and is finished only
        // after it.
        blamePoint.ITracer_startTrace(0, call);
        InvocationData faulted = data("invoke", new Object(), new Object());
        faulted.setInvocationThrownException(new AxisFault("order store down"));
        run(new com.dorratra.powerpack.webservices.extension.agent.trace.fault.axis.hc2.Axis1ClientFaultTracer(agent, parameters("name", "WS|{operationname}"), PROBE, null), faulted);
        blamePoint.ITracer_finishTrace(0, call);

        List<String> grouped = new ArrayList<String>();
        // The metric group of the component lists its metrics in the order the test expects them:
        // concurrency, response time, responses, then SOAP faults.
        for (Object metric : agent.IAgent_getMetricRecordingAdministrator().getMetricGroups().get(component))
        {
            grouped.add(((com.dorratra.introscope.spec.metric.AgentMetric) metric).getName());
        }
        assertEquals(java.util.Arrays.asList(component + ":Concurrent Invocations", component + ":Average Response Time (ms)",
                component + ":Responses Per Interval", component + ":SOAP Faults Per Interval"), grouped);
        // The fault is counted on the enclosing blame point's component, although the fault tracer
        // was named "WS|{operationname}".
        assertEquals(1L, agent.IAgent_getMetricRecordingAdministrator().getMetrics().get(component + ":SOAP Faults Per Interval"));
        assertEquals(1L, agent.IAgent_getMetricRecordingAdministrator().getMetrics().get(component + ":Responses Per Interval"));
    }

    // job 5: asynchronous response metrics from the request context
    @Test
    public void asyncCallbackRecordsResponseAndError()
    {
        // The start time is put 50 ms in the past, so an elapsed time taken at the callback is at
        // least 50; the exception argument counts as the error.
        JAXWSUtils.get().put("wily.request.startTime", Long.valueOf(System.currentTimeMillis() - 50));
        new AsyncCallbackTracer(agent, parameters("name", "WebServices|Client|async"), PROBE, null)
                .ITracer_startTrace(0, data("onResponse", new Object(), "response", new RuntimeException("callback failed")));

        Map<String, Object> metrics = agent.IAgent_getMetricRecordingAdministrator().getMetrics();
        assertEquals(1L, metrics.get("WebServices|Client|async:Responses Per Interval"));
        assertEquals(1L, metrics.get("WebServices|Client|async:Errors Per Interval"));
        assertTrue(((Number) metrics.get("WebServices|Client|async:Average Response Time (ms)")).longValue() >= 50);
    }

    @Test
    public void asyncCallbackWithoutStartTimeRecordsNoResponseTime()
    {
        // With no start time there is nothing to subtract from, so responses are counted but no
        // response time is recorded.
        JAXWSUtils.get().remove("wily.request.startTime");
        new AsyncCallbackTracer(agent, parameters("name", "WebServices|Client|async"), PROBE, null)
                .ITracer_startTrace(0, data("onResponse", new Object(), "response", null));

        Map<String, Object> metrics = agent.IAgent_getMetricRecordingAdministrator().getMetrics();
        assertEquals(1L, metrics.get("WebServices|Client|async:Responses Per Interval"));
        assertNull(metrics.get("WebServices|Client|async:Average Response Time (ms)"));
    }

    /** A WebSphere JAX-WS proxy handler and its request context. */
    public static class ProxyHandler
    {
        final Map<String, Object> requestContext = new HashMap<String, Object>();

        public Map<String, Object> getRequestContext() { return requestContext; }
    }

    @Test
    public void proxyHandlerKeepsTheApplicationsOutboundHeaders() throws Exception
    {
        ProxyHandler handler = new ProxyHandler();
        QName appHeader = new QName("urn:orders", "Ticket");
        List<String> appValue = Collections.singletonList("<Ticket xmlns=\"urn:orders\">T-7</Ticket>");
        // Collections.singletonMap cannot be changed, so the tracer has to store a new map under
        // the same key for both headers to appear below.
        handler.requestContext.put("jaxws.binding.soap.headers.outbound", Collections.singletonMap(appHeader, appValue));
        new com.dorratra.powerpack.webservices.extension.agent.trace.websphere.JAXWSProxyHandlerTracer(agent, parameters(), PROBE, null)
                .ITracer_startTrace(0, data("invoke", handler, Object.class.getMethod("toString")));

        Map<?, ?> outbound = (Map<?, ?>) handler.requestContext.get("jaxws.binding.soap.headers.outbound");
        assertEquals(appValue, outbound.get(appHeader));
        assertNotNull(outbound.get(new QName(NS, "WSCorIDSOAPHeader")));
    }

    // job 6: the endpoint as trace parameter
    public static class Stub
    {
        public Object _getProperty(String key)
        {
            // Answers only the JAX-RPC endpoint-address key and returns null for every other
            // property.
            return "javax.xml.rpc.service.endpoint.address".equals(key) ? "http://orders.example/ws" : null;
        }
    }

    @Test
    public void endpointUrlBecomesTraceParameter()
    {
        run(new WLS8WSEndPointURLTracer(agent, parameters(), PROBE, null), data("invoke", new Stub()));

        assertEquals("http://orders.example/ws", agent.IAgent_getComponentTracer().getExtraParameters().get("WSEndPointURL"));
    }

    // job 7: the Axis2 map tracer runs only for calls without an outgoing transport
    public static class Axis2Context
    {
        final Map<String, Object> properties = new HashMap<String, Object>();

        public Object getProperty(String key)
        {
            return properties.get(key);
        }
    }

    @Test
    public void axis2MapTracerSkipsCallsWithOutgoingTransport()
    {
        // Map dependency has to be enabled, or the tracer would skip both calls.
        profile.setProperty("com.dorratra.introscope.agent.soa.mapdependency.enabled", "true");
        Axis2MapEnablingTracer tracer = new Axis2MapEnablingTracer(agent, parameters("name", "WebServices|Server|orders"), PROBE, null);
        Axis2Context incoming = new Axis2Context();
        Axis2Context outgoing = new Axis2Context();
        // A TRANSPORT_OUT property marks the context as outgoing, and the tracer must skip it.
        outgoing.properties.put("TRANSPORT_OUT", "http");
        InvocationData in = data("receive", new Object(), null, incoming);
        InvocationData out = data("receive", new Object(), null, outgoing);
        run(tracer, in);
        run(tracer, out);

        // Only the call without an outgoing transport gets a component name recorded in its
        // invocation data.
        assertNotNull(in.getComponentNameAt(0));
        assertNull(out.getComponentNameAt(0));
    }

    // job 8: the NetWeaver protocol processor runs the agent's provider protocol after the call, or before it when not appended
    public static class RecordingProviderProtocol extends com.dorratra.powerpack.webservices.handlers.netweaver.server.WSDMProviderProtocol
    {
        final List<String> calls = new ArrayList<String>();

        /**
         * Records each call and returns 1 without doing any protocol work.
         */
        public int handleRequest(com.sap.engine.interfaces.webservices.esp.ConfigurationContext context)
        {
            calls.add("handleRequest");
            return 1;
        }
    }

    @Test
    public void netWeaverProtocolRunsAtFinishUnlessNotAppended()
    {
        RecordingProviderProtocol protocol = new RecordingProviderProtocol();
        // Both settings are static on WSMUtils and remain in place for later tests.
        com.dorratra.powerpack.webservices.WSMUtils.setWilyClassLoader(getClass().getClassLoader());
        com.dorratra.powerpack.webservices.WSMUtils.setWsdmProviderProtocol(protocol);
        SAP71ProtocolProcessorTracer tracer = new SAP71ProtocolProcessorTracer(agent, parameters(), PROBE, null);
        // The cast passes a single null argument; a bare null would make the whole varargs array
        // null.
        InvocationData request = data("protocolsHandleRequest", new Object(), (Object) null);

        tracer.ITracer_startTrace(0, request);
        // Nothing may run at the start while the handler is appended by default; it runs once at
        // the finish.
        assertTrue(protocol.calls.isEmpty());
        tracer.ITracer_finishTrace(0, request);
        assertEquals(1, protocol.calls.size());

        // Switched off, the protocol runs once more for the start and finish pair, which moves it
        // to the start.
        profile.setProperty("com.dorratra.introscope.soa.server.appendhandler", "false");
        tracer.ITracer_startTrace(0, request);
        tracer.ITracer_finishTrace(0, request);
        assertEquals(2, protocol.calls.size());
    }

    // job 8: the older NetWeaver deployment tracers put the agent home's ext/WebServicesAgent.jar on the web-services runtime's loader
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds home/ext/WebServicesAgent.jar with one empty entry, wsagent.txt, which the tests
     * later look up as a resource.
     */
    File agentHomeWithAgentJar() throws Exception
    {
        new File(folder.getRoot(), "ext").mkdir();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder.getRoot(), "ext/WebServicesAgent.jar")));
        jar.putNextEntry(new JarEntry("wsagent.txt"));
        jar.close();
        return folder.getRoot();
    }

    /** The traced runtime object is of a class that the runtime's loader defined (a proxy class). */
    static ClassLoader runtimeLoaderAfterDeployment(ITracer tracer)
    {
        // An anonymous subclass with the test loader as parent; it defines the proxy class below,
        // so the traced object's class loader is this loader.
        ResourceClassLoader loader = new ResourceClassLoader(AgentTracersTest.class.getClassLoader()) {};
        // The proxy returns null from every method; only its class, and so its loader, matters to
        // the deployment tracer.
        run(tracer, data("deploy", Proxy.newProxyInstance(loader, new Class[] { Runnable.class }, (proxy, method, args) -> null)));
        return loader;
    }

    @Test
    public void netWeaverDeploymentPutsTheAgentJarOnTheRuntimeLoader() throws Exception
    {
        // A JVM-wide property that stays set after the test; the tracer reads the agent home from
        // it.
        System.setProperty("introscope.agent.bootstrap.home", agentHomeWithAgentJar().getPath());
        assertNotNull(runtimeLoaderAfterDeployment(new SAPDeploymentTracer(agent, parameters(), PROBE, null)).getResource("wsagent.txt"));
    }

    @Test
    public void netWeaverClientDeploymentPutsTheAgentJarBesideTheProfileOnTheRuntimeLoader() throws Exception
    {
        // The profile file is never written; only its location, beside ext, is used to find the
        // agent jar.
        agent.setConfigurationResource(new FileResource(new File(agentHomeWithAgentJar(), "IntroscopeAgent.profile")));
        assertNotNull(runtimeLoaderAfterDeployment(new SAPClientDeploymentTracer(agent, parameters(), PROBE, null)).getResource("wsagent.txt"));
    }

    // job 8: the NetWeaver 7.1 client protocol reads the fault of the response, which the fault tracer counts
    static SOAPMessageImpl netWeaverMessage(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needs to be namespace aware so that the soapenv prefix resolves to the SOAP envelope
        // namespace when the message reads the DOM.
        factory.setNamespaceAware(true);
        return new SOAPMessageImpl(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
    }

    @Test
    public void netWeaver71ClientFaultIsReadAndCounted() throws Exception
    {
        WSMUtils.setWilyClassLoader(getClass().getClassLoader());
        WSMUtils.setWsdmClientProtocol(NW71JAXWSClientProtocol.getInstanceMethod(null, null, null));
        // Operation "getStatus" maps to the wire name "status" in namespace urn:orders, and the
        // request is the REQUEST envelope without a header.
        ClientConfigurationContext call = new ClientConfigurationContext(netWeaverMessage(String.format(REQUEST, "")), "getStatus",
                new ClientServiceContext(new QName("urn:orders", "Orders")), new StaticConfigurationContext(new InterfaceMapping(
                Collections.singletonMap("getStatus", new OperationMapping("status", Collections.singletonMap("InputNamespace", "urn:orders"))))));
        SOAPTransportBindingTracer binding = new SOAPTransportBindingTracer(agent, parameters(), PROBE, null);
        // The request pass runs first so that the binding can attach its per-call context to the
        // call.
        run(binding, data("invokeHandlerRequest", new Object(), null, call));
        // The response is then swapped for a SOAP fault on the same call context.
        call.setMessage(netWeaverMessage("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>soapenv:Server</faultcode><faultstring>order store down</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>"));
        InvocationData fault = data("invokeHandleSOAPFault", new Object(), null, null, call);
        // The binding reads the fault first, and the fault tracer then counts it from the same
        // invocation data.
        run(binding, fault);
        run(new WSDMNW71ClientFaultTracer(agent, parameters("name", "WebServices|Client|orders:Faults"), PROBE, null), fault);

        // The binding is expected to have stored a WsdmMessageContext under WSDM_TRANSID, with the
        // parsed fault code and fault string in it.
        FaultInfo info = ((WsdmMessageContext) call.getDynamicContext().getProperty("WSDM_TRANSID")).getFaultInfo();
        assertEquals("soapenv:Server", info.getFaultCode());
        assertEquals("order store down", info.getFaultString());
        assertEquals(1L, agent.IAgent_getMetricRecordingAdministrator().getMetrics().get("WebServices|Client|orders:Faults"));
    }

    // job 9: trace and error-snapshot SOAP headers seen on the request are added to the response once
    public static class Handler
    {
        /**
         * Headers reported as present on the request, and the headers the tracer asked to add to
         * the response.
         */
        final List<String> present = new ArrayList<String>();
        final List<String> added = new ArrayList<String>();

        public Boolean hasSOAPHeader(javax.xml.rpc.handler.MessageContext context, String header)
        {
            return Boolean.valueOf(present.contains(header));
        }

        public void addSOAPHeader(javax.xml.rpc.handler.MessageContext context, String header)
        {
            added.add(header);
        }
    }

    public static class RequestInfo
    {
        int reads;

        /**
         * Counts reads so the test can tell how many times the message was captured.
         */
        public Object getTransactionInfo() { reads++; return this; }
        public String getOperationNameSpace() { return "urn:orders"; }
        public String getOperationName() { return "status"; }
        public String getRequest() { return "<request/>"; }
        public String getResponse() { return "<response/>"; }
    }

    @Test
    public void soapTraceHeaderIsPassedOnAndMessageAddedOnce()
    {
        Handler handler = new Handler();
        // Only the transaction-trace header is on the request, so only it may be echoed on the
        // response.
        handler.present.add("INTROSCOPE_TT_SOAP_HEADER");
        MessageContext context = new MessageContext(null);
        SOAPHeaderTracer tracer = new SOAPHeaderTracer(agent, parameters(), PROBE, null);
        tracer.ITracer_startTrace(0, data("handleRequest", handler, context));
        RequestInfo info = new RequestInfo();
        HandlerImplTracer messages = new HandlerImplTracer(agent, parameters(), PROBE, null);
        // Two calls with the same request info; the message must be read and added only on the
        // first.
        run(messages, data("process", new Object(), info));
        run(messages, data("process", new Object(), info));
        tracer.ITracer_finishTrace(0, data("handleResponse", handler, context));

        assertEquals(1, info.reads);
        assertEquals("<request/>", agent.IAgent_getComponentTracer().getExtraParameters().get("WSDM_Request_SOAP"));
        assertEquals(java.util.Collections.singletonList("INTROSCOPE_TT_SOAP_HEADER"), handler.added);
    }
}
