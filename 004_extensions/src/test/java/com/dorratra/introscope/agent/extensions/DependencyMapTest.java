/*
 * Tests dependency map tracing: MapTracingService registers a blame stack plugin, the map-enabling
 * tracers push a map component and set the outgoing caller node in the cross-process cache, and
 * BoundaryOnlyBlameStack reports edges as BundledTrace events. One agent serves the whole class,
 * so each test starts with a new stack, an empty reported list and a maxsize of 1000. Tests that
 * change agent properties restore them in finally blocks, so the shared agent is back to the same
 * profile for the next test.
 */
package com.dorratra.introscope.agent.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.extensions.service.MapTracingService;
import com.dorratra.introscope.agent.extensions.trace.MapEnablingTracer;
import com.dorratra.introscope.agent.extensions.trace.ServerMapEnablingTracer;
import com.dorratra.introscope.agent.extensions.transactiontrace.BoundaryOnlyBlameStack;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One agent for the whole class: BoundaryOnlyBlameStack binds the running agent once, when it loads. */
public class DependencyMapTest
{
    /**
     * This field is static because it is created once in startAgent and shared by every test.
     */
    private static ACommonAgent agent;
    /**
     * This list collects each transaction that a stack passes to the reporter callback given in
     * startAgent.
     */
    private static final List<IEventDataNode> reported = new ArrayList<IEventDataNode>();
    /**
     * This probe's class and method fill the {classname} and {method} parts of the tracer name,
     * which gives WebServices|shop.OrderService|placeOrder.
     */
    private static final ProbeIdentification probe = new ProbeIdentification("shop.OrderService", "placeOrder", "()V");

    /**
     * This class is passed as the second invocation argument in
     * serverTracerRunsOnlyInWebServiceServerTier, which puts the tier in its invocationProperties
     * map.
     */
    public static class Packet
    {
        public Map invocationProperties = new HashMap();
    }

    @BeforeClass
    public static void startAgent()
    {
        IndexedProperties profile = new IndexedProperties();
        profile.setProperty(KIntroscopeExtensionConstants.kSoaMapDependencyEnablingProperty, "true");
        profile.setProperty(ACommonAgent.kHostNameProperty, "h");
        profile.setProperty(ACommonAgent.kProcessNameProperty, "p");
        profile.setProperty(ACommonAgent.kAgentNameProperty, "a");
        agent = new ACommonAgent(profile);
        // Each stack the plugin builds reports its transactions by appending them to the reported
        // list.
        agent.IAgent_getExtensionsTraceController().addBlameStackPlugin(MapTracingService.fBlameStackPluginType,
            () -> new BoundaryOnlyBlameStack(agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(),
                transaction -> reported.add(transaction), 10000, -1L));
    }

    @Before
    public void freshStack() throws Exception
    {
        // This restores the default, because
        // backendEdgesAreBundledOnceEachAndTheArrayIsCappedBySize lowers the maxsize to 2.
        agent.changeProperty("com.dorratra.soa.dependencyarray.maxsize", "1000");
        // a new stack per test; a flush frequency of -1 empties the thread's edge sets when it is made
        agent.IAgent_getExtensionsTraceController().registerBlameStackWithPluginType(MapTracingService.fBlameStackPluginType);
        reported.clear();
    }

    /**
     * The server flag picks ServerMapEnablingTracer, which the tests expect to run only in the web
     * service server tier.
     */
    private static MapEnablingTracer tracer(boolean server, String nodeType)
    {
        AttributeListing parameters = new AttributeListing();
        parameters.setAttribute("name", "WebServices|{classname}|{method}");
        parameters.setAttribute("nodeType", nodeType);
        return server ? new ServerMapEnablingTracer(agent, parameters, probe, null)
                      : new MapEnablingTracer(agent, parameters, probe, null);
    }

    /**
     * The cache holds the incoming caller node and the outgoing caller node and type that the
     * tracers and stack read and write.
     */
    private static SharedCrossProcessData cache()
    {
        return agent.IAgent_getComponentTracer().getCrossProcessDataCache();
    }

    /**
     * This asserts that exactly one BundledTrace event holding one edge was reported, and returns
     * that edge.
     */
    private static IEventDataNode onlyEdge()
    {
        assertEquals(1, reported.size());
        assertEquals("BundledTrace", reported.get(0).getParameters().get("Trace Type"));
        assertEquals(1, reported.get(0).getSubNodeCount());
        return reported.get(0).getSubNode(0);
    }

    @Test
    public void serviceRegistersBlameStackWhenEnabledAndAgainWhenBoundaryTracingFlips() throws Exception
    {
        // The list is read again after each step, so only the growth in its size is checked.
        List<String> registrations = agent.IAgent_getExtensionsTraceController().getRegistrations();
        int before = registrations.size();
        new MapTracingService().IAgentService_startService(agent, new HashMap());
        assertEquals(before + 1, registrations.size());
        // The test expects true to match the current value, so this change adds no registration,
        // while flipping to false adds one.
        agent.changeProperty(KIntroscopeExtensionConstants.kBundledTraceEnablingProperty, "true");
        assertEquals("same value: no registration", before + 1, registrations.size());
        agent.changeProperty(KIntroscopeExtensionConstants.kBundledTraceEnablingProperty, "false");
        assertEquals(before + 2, registrations.size());

        // With the dependency map off, starting the service again registers nothing and new
        // tracers report that they are shut off.
        agent.changeProperty(KIntroscopeExtensionConstants.kSoaMapDependencyEnablingProperty, "false");
        try
        {
            new MapTracingService().IAgentService_startService(agent, new HashMap());
            assertEquals(before + 2, registrations.size());
            assertTrue(tracer(false, "1").ITracerFactory_isShutoff());
        }
        finally
        {
            agent.changeProperty(KIntroscopeExtensionConstants.kSoaMapDependencyEnablingProperty, "true");
        }
    }

    @Test
    public void tracerAddsMapComponentWithNodeIdAndReportsTheEdgeOncePerThread()
    {
        // The two passes run on the same thread so that the test can check that the repeated edge
        // is reported only once.
        for (int call = 0; call < 2; call++)
        {
            cache().setIncomingCalledByNodeId("client|node");
            cache().setCorrelationID("cor-1");
            InvocationData data = new InvocationData(probe, null, new Object[0]);
            MapEnablingTracer tracer = tracer(false, "2");
            tracer.ITracer_startTrace(0, data);
            // The outgoing caller node is the host, process and agent names followed by the
            // tracer's resource name.
            assertEquals("h|p|a|WebServices|shop.OrderService|placeOrder", cache().getOutgoingCallerNodeId());
            assertEquals("2", cache().getOutgoingCallerNodeType());
            // The tracer's component is on the stack between start and finish and is gone after
            // finish.
            assertFalse(data.getStack(agent.IAgent_getComponentTracer(), false).IBlameStack_isEmpty());
            tracer.ITracer_finishTrace(0, data);
            assertTrue(data.getStack(agent.IAgent_getComponentTracer(), false).IBlameStack_isEmpty());
        }
        IEventDataNode edge = onlyEdge();
        assertEquals("WebServices|shop.OrderService|placeOrder", edge.getResource());
        assertEquals("2", edge.getParameters().get("nodeType"));
        assertEquals("client|node", edge.getParameters().get("CallerName"));
    }

    @Test
    public void invalidNodeTypeOrMissingTripletAddsNoComponent()
    {
        // Node types 0, abc and null are each rejected: no stack is created and shouldMapTracerRun
        // is set to FALSE.
        for (String nodeType : new String[] { "0", "abc", null })
        {
            InvocationData data = new InvocationData(probe, null, new Object[0]);
            tracer(false, nodeType).ITracer_startTrace(0, data);
            assertNull(data.getStack(agent.IAgent_getComponentTracer(), false));
            assertEquals(Boolean.FALSE, data.get("shouldMapTracerRun"));
        }
        // A blank agent name leaves the host|process|agent triplet incomplete, so even a valid
        // node type adds no component.
        agent.changeProperty(ACommonAgent.kAgentNameProperty, " ");
        try
        {
            InvocationData data = new InvocationData(probe, null, new Object[0]);
            tracer(false, "1").ITracer_startTrace(0, data);
            assertEquals(Boolean.FALSE, data.get("shouldMapTracerRun"));
        }
        finally
        {
            agent.changeProperty(ACommonAgent.kAgentNameProperty, "a");
        }
    }

    @Test
    public void serverTracerRunsOnlyInWebServiceServerTier()
    {
        Packet packet = new Packet();
        // A client tier must not start a stack; the test then expects the lowercase
        // webservice_server to be accepted.
        packet.invocationProperties.put("com.dorratra.invocation.tier", "WEBSERVICE_CLIENT");
        InvocationData data = new InvocationData(probe, null, new Object[] { null, packet });
        tracer(true, "1").ITracer_startTrace(0, data);
        assertNull(data.getStack(agent.IAgent_getComponentTracer(), false));

        packet.invocationProperties.put("com.dorratra.invocation.tier", "webservice_server");
        data = new InvocationData(probe, null, new Object[] { null, packet });
        MapEnablingTracer tracer = tracer(true, "1");
        tracer.ITracer_startTrace(0, data);
        assertFalse(data.getStack(agent.IAgent_getComponentTracer(), false).IBlameStack_isEmpty());
        tracer.ITracer_finishTrace(0, data);
        assertTrue(data.getStack(agent.IAgent_getComponentTracer(), false).IBlameStack_isEmpty());
    }

    /**
     * The nameValues arguments are read as name, value pairs, and each component also gets an
     * outgoing node of h|p|a|component.
     */
    private static void add(BoundaryOnlyBlameStack stack, String component, String... nameValues)
    {
        HashMap params = new HashMap();
        for (int i = 0; i < nameValues.length; i += 2)
        {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        params.put(KIntroscopeExtensionConstants.kOutgoingNode, "h|p|a|" + component);
        agent.IAgent_getComponentTracer().addMapComponent(stack, BoundaryOnlyBlameStack.kStackType, component, params);
    }

    private static void remove(BoundaryOnlyBlameStack stack, String component)
    {
        agent.IAgent_getComponentTracer().removeMapComponent(stack, BoundaryOnlyBlameStack.kStackType, component);
    }

    private static BoundaryOnlyBlameStack stack()
    {
        // This returns the stack registered in freshStack, cast to the plugin's type.
        return (BoundaryOnlyBlameStack) agent.IAgent_getComponentTracer().getBlameStack(true);
    }

    @Test
    public void backendEdgesAreBundledOnceEachAndTheArrayIsCappedBySize()
    {
        agent.changeProperty("com.dorratra.soa.dependencyarray.maxsize", "2");
        BoundaryOnlyBlameStack stack = stack();
        // Each of the two transactions wraps four backend calls in Servlet, so the second pass
        // repeats the first pass's edges and is expected to add no report.
        for (int transaction = 0; transaction < 2; transaction++)
        {
            cache().setIncomingCalledByNodeId("client|node");
            add(stack, "Servlet");
            for (int backend = 1; backend <= 4; backend++)
            {
                add(stack, "Backend" + backend);
                remove(stack, "Backend" + backend);
                // After each backend is removed, the outgoing caller again points at Servlet.
                assertEquals("h|p|a|Servlet", cache().getOutgoingCallerNodeId());
            }
            remove(stack, "Servlet");
        }
        // edges Servlet->Backend1..4 were queued; the fourth found more than 2 queued and cleared them
        assertEquals(1, reported.size());
        IEventDataNode bundle = reported.get(0);
        assertEquals(1, bundle.getSubNodeCount());
        assertEquals("Servlet", bundle.getSubNode(0).getResource());
        assertEquals("Backend4", bundle.getSubNode(0).getSubNode(0).getResource());
    }

    @Test
    public void logicalEdgeIsReportedAtOnceAndOnlyOnce()
    {
        BoundaryOnlyBlameStack stack = stack();
        for (int i = 0; i < 2; i++)
        {
            // A logical caller makes the edge be reported as soon as the component is added, so
            // onlyEdge is checked before the remove on the first pass.
            add(stack, "Queue", "LogicalCaller", "h|p|a|Sender", "LogicalCallerNodeType", "3");
            if (i == 0)
            {
                IEventDataNode edge = onlyEdge();
                assertEquals("Queue", edge.getResource());
                assertEquals("h|p|a|Sender", edge.getParameters().get("CallerName"));
                assertEquals("3", edge.getParameters().get("CallerNodeType"));
            }
            remove(stack, "Queue");
        }
        // This counts the bundles whose first edge names Sender as caller; the second pass must
        // not add another one.
        int logicalEdges = 0;
        for (IEventDataNode bundle : reported)
        {
            if ("h|p|a|Sender".equals(bundle.getSubNode(0).getParameters().get("CallerName"))) logicalEdges++;
        }
        assertEquals(1, logicalEdges);
    }
}
