/*
 * Checks where the substitute-result code puts the WSDM observer handler into each host's handler
 * list, chain or feature list. Each test first builds an ACommonAgent from a profile. It then
 * either calls a static modify or substituteResult method directly or brackets that call with a
 * HandlerChainTargetTracer's startTrace and finishTrace. The bracketed form is used for hosts
 * where the change depends on which dispatcher or engine is running. The WASModifyHandler tests
 * show that the recorded target is kept under the tracer's key rather than in the tracer object,
 * and is gone once finishTrace runs for that key.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.axis.AxisSubstituteRequestHandler;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.netweaver.NTW6ModifyClientHandler;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.netweaver.NTW6ModifyHandler;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.netweaver.NTW71ModifyHandler;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS10ModifyHandler;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS8ModifyHandler;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS9SubstituteHandler;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.websphere.WASModifyHandler;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.websphere.WASSubstituteHandler;
import com.dorratra.powerpack.webservices.handlers.weblogic10.WsdmClientJAXWSHandler;
import com.dorratra.powerpack.webservices.handlers.weblogic8.WsdmWebLogicHandler;
import com.dorratra.powerpack.webservices.handlers.websphere.WsdmWebSphereHandler;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.ws.webservices.engine.deployment.wsdd.WSDDGlobalConfiguration;
import com.ibm.ws.webservices.engine.handlers.jaxrpc.ExtendedHandlerInfo;
import com.ibm.ws.webservices.engine.handlers.jaxrpc.HandlerChain;
import com.ibm.ws.webservices.engine.server.ServerEngine;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.lpapi.FeatureType;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.lpapi.GlobalFeatures;
import com.sap.engine.services.webservices.runtime.definition.FeatureInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.rpc.handler.HandlerInfo;

import org.apache.axis.AxisEngine;
import org.apache.axis.Handler;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleChain;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.JAXRPCHandler;
import org.apache.axis.handlers.LogHandler;
import org.apache.axis.server.AxisServer;
import org.junit.Test;

import weblogic.wsee.handler.HandlerList;
import weblogic.wsee.ws.dispatch.client.ClientDispatcher;
import weblogic.wsee.ws.dispatch.server.ServerDispatcher;

/** The WSDM handlers' insertion into the hosts' handler chains, as the substitute-result tracers do it. */
public class HandlerChainInsertionTest implements KConstants
{
    /** An Axis server engine that is running a call. */
    static class RunningAxisServer extends AxisServer
    {
        /**
         * Starts from an empty SimpleProvider configuration, then gives the engine a current
         * MessageContext built on itself, so the substitution receives an engine that is in the
         * middle of a call.
         */
        RunningAxisServer()
        {
            super(new SimpleProvider());
            setCurrentMessageContext(new MessageContext(this));
        }
    }

    /**
     * Runs the Axis request-chain substitution on a one-handler chain, [LogHandler], and returns
     * the handlers of the chain that comes back, cast to SimpleChain. A new ACommonAgent is built
     * from the given profile first, so that profile's append setting is the one in force for this
     * call.
     */
    private static Handler[] axisServerRequestChain(IndexedProperties profile)
    {
        new ACommonAgent(profile);
        AxisEngine server = new RunningAxisServer();
        SimpleChain configured = new SimpleChain();
        configured.addHandler(new LogHandler());
        return ((SimpleChain) AxisSubstituteRequestHandler.substituteResult(server, configured)).getHandlers();
    }

    @Test
    public void theAxisServerRequestChainGetsTheHandlerLastUnlessSwitchedToFirst()
    {
        // With the default profile, the JAXRPCHandler goes after the configured handler, giving
        // [LogHandler, JAXRPCHandler].
        Handler[] appended = axisServerRequestChain(new IndexedProperties());
        assertEquals(2, appended.length);
        assertTrue(appended[0] instanceof LogHandler);
        assertTrue(appended[1] instanceof JAXRPCHandler);

        IndexedProperties profile = new IndexedProperties();
        // Setting the appendhandler key to false turns the same one-handler chain into
        // [JAXRPCHandler, LogHandler].
        profile.setProperty("com.dorratra.introscope.soa.server.requesthander.appendhandler", "false");
        Handler[] prepended = axisServerRequestChain(profile);
        assertTrue(prepended[0] instanceof JAXRPCHandler);
        assertTrue(prepended[1] instanceof LogHandler);
    }

    @Test
    public void theWebLogic8ListsGetTheHandlerFirstOnTheClientAndLastOnTheServer()
    {
        new ACommonAgent(new IndexedProperties());
        HandlerInfo user = new HandlerInfo();
        // Each list starts as a fresh [user]. On the inbound side the user's HandlerInfo keeps
        // index 0 and the WSDM handler is added at index 1.
        List server = WLS8ModifyHandler.modifyInboundGlobalHandler(new ArrayList(Arrays.asList(user)));
        assertSame(user, server.get(0));
        assertSame(WsdmWebLogicHandler.class, ((HandlerInfo) server.get(1)).getHandlerClass());
        // On the outbound side the WSDM handler takes index 0, ahead of the user's entry.
        List client = WLS8ModifyHandler.modifyOutboundGlobalHandler(new ArrayList(Arrays.asList(user)));
        assertSame(WsdmWebLogicHandler.class, ((HandlerInfo) client.get(0)).getHandlerClass());
        // The added HandlerInfo's config tells the two sides apart: observationType 1 on the
        // inbound list and 2 on the outbound list.
        assertEquals("1", ((HandlerInfo) server.get(1)).getHandlerConfig().get("observationType"));
        assertEquals("2", ((HandlerInfo) client.get(0)).getHandlerConfig().get("observationType"));
    }

    /**
     * Builds a tracer from the modify-handler class name and the key under which it records the
     * traced invocation's target. The agent comes from AgentShim, not from the test's own
     * ACommonAgent. The probe identification (class Host, method dispatch, signature ()V) is the
     * same for every tracer built here.
     */
    private static HandlerChainTargetTracer targetTracer(Class modifyHandler, String key)
    {
        AttributeListing parameters = new AttributeListing();
        parameters.setAttribute("modifyhandler", modifyHandler.getName());
        parameters.setAttribute("key", key);
        return new HandlerChainTargetTracer(AgentShim.getAgentShim().IAgentShim_getAgent(), parameters, new ProbeIdentification("Host", "dispatch", "()V"), null);
    }

    @Test
    public void aWebLogic9ServerDispatchGetsTheHandlerAfterTheJaxRpcChainHandler() throws Exception
    {
        new ACommonAgent(new IndexedProperties());
        // Three named entries at indexes 0 to 2: CODEC_HANDLER, JAX_RPC_CHAIN_HANDLER,
        // OPERATION_LOOKUP_HANDLER.
        HandlerList handlers = new HandlerList();
        for (String name : new String[] { "CODEC_HANDLER", "JAX_RPC_CHAIN_HANDLER", "OPERATION_LOOKUP_HANDLER" })
        {
            handlers.add(name, new HandlerInfo());
        }
        // WLS9ModifyHandler is loaded by name with Class.forName; only its name goes into the
        // tracer parameters.
        HandlerChainTargetTracer tracer = targetTracer(
                Class.forName("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS9ModifyHandler"),
                "com.dorratra.powerpack.webservices.WLS9Dispatcher");
        InvocationData dispatch = new InvocationData(null, new ServerDispatcher(null, null), new Object[0]);
        // startTrace records the ServerDispatcher under the key. substituteResult is called
        // between start and finish because the last call in this test shows it changes nothing
        // once that record is gone.
        tracer.ITracer_startTrace(0, dispatch);
        // The list is changed in place and the same instance is returned.
        assertSame(handlers, WLS9SubstituteHandler.substituteResult(dispatch.getInvocationObject(), handlers));
        tracer.ITracer_finishTrace(0, dispatch);

        // One entry was inserted right after JAX_RPC_CHAIN_HANDLER, so the names are now CODEC,
        // JAX_RPC_CHAIN, WSDM Server Observer Handler, OPERATION_LOOKUP.
        assertEquals(4, handlers.size());
        assertEquals("WSDM Server Observer Handler", handlers.getName(2));
        assertEquals("OPERATION_LOOKUP_HANDLER", handlers.getName(3));
        // After finishTrace the key holds no dispatcher, so a second call leaves the list at four
        // entries instead of adding a duplicate.
        WLS9SubstituteHandler.substituteResult(dispatch.getInvocationObject(), handlers);
        assertEquals("no dispatcher is known outside the dispatch", 4, handlers.size());
    }

    @Test
    public void anAppendedWebLogic9ClientHandlerWithoutAJaxRpcChainHandlerIsAnchoredAtTheAddressingHandler() throws Exception
    {
        IndexedProperties profile = new IndexedProperties();
        // Client handlers are set to be appended rather than prepended for this test.
        profile.setProperty(KConstants.kPrependClientHandler, "false");
        new ACommonAgent(profile);
        HandlerList handlers = new HandlerList();
        // This list has no JAX_RPC_CHAIN_HANDLER entry, only ADDRESSING_HANDLER followed by
        // CODEC_HANDLER.
        handlers.add("ADDRESSING_HANDLER", new HandlerInfo());
        handlers.add("CODEC_HANDLER", new HandlerInfo());
        HandlerChainTargetTracer tracer = targetTracer(
                Class.forName("com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.weblogic.WLS9ModifyHandler"),
                "com.dorratra.powerpack.webservices.WLS9Dispatcher");
        // A ClientDispatcher as the recorded target selects the client handler name.
        InvocationData dispatch = new InvocationData(null, new ClientDispatcher(null, null), new Object[0]);
        tracer.ITracer_startTrace(0, dispatch);
        WLS9SubstituteHandler.substituteResult(dispatch.getInvocationObject(), handlers);
        tracer.ITracer_finishTrace(0, dispatch);

        // Only index 0 is checked: the client handler lands ahead of ADDRESSING_HANDLER even
        // though appending was asked for.
        assertEquals("WSDM Observer Client Handler", handlers.getName(0));
    }

    @Test
    public void theWebSphereGlobalChainOfTheServerEngineGetsTheHandler()
    {
        new ACommonAgent(new IndexedProperties());
        // A global chain that already holds one HandlerInfo.
        HandlerChain chain = new HandlerChain();
        chain.add(new HandlerInfo());
        InvocationData engine = new InvocationData(null, new ServerEngine(), new Object[0]);
        InvocationData globalConfiguration = new InvocationData(null, new WSDDGlobalConfiguration(), new Object[0]);
        // Two separate tracers record two targets: the ServerEngine under the engine key and the
        // WSDDGlobalConfiguration under the chain key. The chain's trace is left open.
        targetTracer(WASModifyHandler.class, "com.dorratra.powerpack.webservices.WASEngine").ITracer_startTrace(0, engine);
        targetTracer(WASModifyHandler.class, "com.dorratra.powerpack.webservices.WASTargettedChain").ITracer_startTrace(0, globalConfiguration);
        // With both targets recorded, substituteResult appends the handler, giving [user,
        // WsdmWebSphereHandler].
        WASSubstituteHandler.substituteResult(globalConfiguration.getInvocationObject(), chain);

        assertEquals(2, chain.size());
        assertEquals(WsdmWebSphereHandler.class, ((ExtendedHandlerInfo) chain.get(1)).getHandlerClass());
        // The engine trace is finished through a newly built tracer, yet the engine key is still
        // cleared, because the record belongs to the key and not to the tracer object.
        targetTracer(WASModifyHandler.class, "com.dorratra.powerpack.webservices.WASEngine").ITracer_finishTrace(0, engine);
        assertNull(WASModifyHandler.get("com.dorratra.powerpack.webservices.WASEngine"));
    }

    @Test
    public void eachWebSphereGlobalChainBuiltInOneEngineCallGetsTheHandler()
    {
        new ACommonAgent(new IndexedProperties());
        // One engine call stays open across both loop passes.
        InvocationData engine = new InvocationData(null, new ServerEngine(), new Object[0]);
        targetTracer(WASModifyHandler.class, "com.dorratra.powerpack.webservices.WASEngine").ITracer_startTrace(0, engine);
        for (int i = 0; i < 2; i++)
        {
            // Each pass builds a fresh empty chain and global configuration and opens and closes
            // its own chain trace. Each chain must end with exactly one handler, so adding to the
            // first chain must not block the second.
            HandlerChain chain = new HandlerChain();
            InvocationData globalConfiguration = new InvocationData(null, new WSDDGlobalConfiguration(), new Object[0]);
            HandlerChainTargetTracer chainTracer = targetTracer(WASModifyHandler.class, "com.dorratra.powerpack.webservices.WASTargettedChain");
            chainTracer.ITracer_startTrace(0, globalConfiguration);
            WASSubstituteHandler.substituteResult(globalConfiguration.getInvocationObject(), chain);
            chainTracer.ITracer_finishTrace(0, globalConfiguration);
            assertEquals("chain " + i, 1, chain.size());
        }
        targetTracer(WASModifyHandler.class, "com.dorratra.powerpack.webservices.WASEngine").ITracer_finishTrace(0, engine);
    }

    @Test
    public void theWebLogic10ChainsNameTheServerAndClientJaxWsHandlers()
    {
        new ACommonAgent(new IndexedProperties());
        // buildHandlerChains(null) returns an array whose first chain prints as a handler-chain
        // naming the server JAX-WS handler class.
        Object[] serverChains = WLS10ModifyHandler.buildHandlerChains(null);
        assertEquals("handler-chain[com.dorratra.powerpack.webservices.handlers.weblogic10.WsdmJAXWSHandler]", serverChains[0].toString());
        // An empty client chain list gets the client handler at index 0.
        assertTrue(WLS10ModifyHandler.modifyClientHandlerChains(new ArrayList()).get(0) instanceof WsdmClientJAXWSHandler);
    }

    @Test
    public void theNetWeaverFeatureAndProtocolListsGetTheWsdmProtocolOnce()
    {
        new ACommonAgent(new IndexedProperties());
        // One user feature, using the SecurityProtocol protocol.
        FeatureInfo user = new FeatureInfo();
        user.setProtocol("SecurityProtocol");
        // [user] becomes two entries, with the WSDM protocol feature added at index 1.
        FeatureInfo[] features = NTW6ModifyHandler.modifyFeaturesList(new FeatureInfo[] { user });
        assertEquals(2, features.length);
        assertEquals("WSDMProtocol", features[1].getProtocolID());
        assertEquals("http://www.vendor.example/wsdmfeature", features[1].getFeatureName());
        // Feeding the result back returns the same array instance, so the WSDM feature is added
        // only once.
        assertSame(features, NTW6ModifyHandler.modifyFeaturesList(features));
        GlobalFeatures clientFeatures = new GlobalFeatures();
        // A client feature list whose single FeatureType has no name comes back as the same
        // object.
        clientFeatures.setFeature(new FeatureType[] { new FeatureType() });
        assertSame("a feature without a name keeps the client list", clientFeatures, NTW6ModifyClientHandler.modifyFeaturesList(clientFeatures));

        // The provider protocol list ["A"] gets WSDMProviderProtocol appended, while a list that
        // already holds it comes back without a second copy.
        assertArrayEquals(new String[] { "A", "WSDMProviderProtocol" }, NTW71ModifyHandler.substituteResult(null, new String[] { "A" }));
        assertArrayEquals(new String[] { "WSDMProviderProtocol" }, NTW71ModifyHandler.substituteResult(null, new String[] { "WSDMProviderProtocol" }));
    }
}
