/*
 * Deploys one RPC service in an Axis server engine and calls it from an Axis client engine, with
 * both engines subclassed so each invoke runs inside agent tracers. main calls the service twice:
 * "A-17" succeeds, and "X-99" makes the service throw, which reaches the client as an AxisFault
 * caught in main. traced starts the tracers in array order and finishes them in reverse even on
 * failure, recording an AxisFault on the invocation data before rethrowing it. The server engine
 * hands each invoke to a single-thread executor and blocks on it, so the server tracer and the
 * correlation id it adopts live on a thread other than the client's. At the end main prints
 * metrics, sent snapshots and trace parameters, then shuts the executor down.
 */
package com.dorratra.examples;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultSnapshotFeatureFactory;
import com.dorratra.powerpack.webservices.extension.agent.trace.WebServiceBlamePointTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.correlation.Axis1ClientCorrelationTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.correlation.Axis1ServerCorrelationTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.fault.axis.Axis1ClientFaultTracer;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.AxisClient;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalSender;
import org.apache.axis.transport.local.LocalTransport;

/**
 * Plays the agent for part 001 around real Axis 1.4 calls (client and server engines in one JVM,
 * local transport): the client engine's invoke carries a web-service blame point, the client
 * correlation tracer and the Axis client fault tracer; the server engine's invoke, run on its own
 * thread as in its own process, carries the server correlation tracer. Prints the correlation
 * headers sent, the id the server adopted and the fault reported.
 */
public class WebServicesCorrelationExample
{
    /**
     * Assigned first thing in main; the engine constructors read it, so both engines must be built
     * after it.
     */
    static ACommonAgent agent;
    /**
     * One thread serves every server invocation, so per-thread state carries over between calls
     * unless cleared; the default thread is non-daemon, which is why main shuts the executor down.
     */
    static final ExecutorService serverProcess = Executors.newSingleThreadExecutor();

    /** The web service. */
    public static class Orders
    {
        public String status(String order)
        {
            // "X-99" takes this branch, so the second call in main ends in a fault.
            if (order.startsWith("X"))
            {
                throw new IllegalArgumentException("no such order ".concat(order));
            }
            return order.concat(" shipped");
        }
    }

    public static void main(String[] args) throws Exception
    {
        agent = new ACommonAgent(new IndexedProperties());
        // Registered before any call so it is in place for the failing call.
        agent.IAgent_getComponentTracer().addFeatureFactory(new SoapFaultSnapshotFeatureFactory(agent));

        SimpleProvider serverConfig = new SimpleProvider();
        SOAPService orders = new SOAPService(new RPCProvider());
        // "allowedMethods" set to "*" lets Axis expose every public method of the class, including
        // status.
        orders.setOption("className", Orders.class.getName());
        orders.setOption("allowedMethods", "*");
        serverConfig.deployService("Orders", orders);
        AxisServer server = new TracedServer(serverConfig);

        SimpleProvider clientConfig = new SimpleProvider();
        // The client's "local" transport sends through LocalSender, which hands the message to the
        // server engine named by LocalTransport.
        clientConfig.deployTransport("local", new SimpleTargetedChain(new LocalSender()));
        Service service = new Service(clientConfig);
        // Calls made from this Service now run through TracedClient.invoke and its tracers.
        service.setEngine(new TracedClient(clientConfig));

        for (String order : new String[] { "A-17", "X-99" })
        {
            System.out.println("--- call status(" + order + ")");
            Call call = (Call) service.createCall();
            // A new transport per call, each bound to the same in-process server and routed to the
            // Orders service.
            LocalTransport transport = new LocalTransport(server);
            transport.setRemoteService("Orders");
            call.setTransport(transport);
            call.setOperationName(new QName("urn:orders", "status"));
            try
            {
                System.out.println("response: " + call.invoke(new Object[] { order }));
            }
            catch (AxisFault fault)
            {
                System.out.println("call failed: " + fault.getFaultString());
            }
        }
        System.out.println("--- metrics");
        agent.IAgent_getMetricRecordingAdministrator().getMetrics().forEach((name, value) -> System.out.println(name + " = " + value));
        System.out.println("--- error snapshots sent");
        BlameStackFeatureBlameStack.getSentSnapshots().forEach(snapshot -> System.out.println(snapshot));
        System.out.println("trace parameters: " + agent.IAgent_getComponentTracer().getExtraParameters());
        serverProcess.shutdown();
    }

    static ProbeIdentification probe(Class<?> traced)
    {
        // JVM descriptor of invoke(MessageContext) returning void; the same probe shape is used
        // for client and server engines.
        return new ProbeIdentification(traced.getName(), "invoke", "(Lorg/apache/axis/MessageContext;)V");
    }

    static AttributeListing parameters(String... namesAndValues)
    {
        AttributeListing parameters = new AttributeListing();
        // Reads name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
        // name, and no arguments give an empty listing.
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            parameters.setAttribute(namesAndValues[i], namesAndValues[i + 1]);
        }
        return parameters;
    }

    /** Runs the tracers around one call, as the agent does: starts in order, finishes in reverse. */
    static void traced(ITracer[] tracers, InvocationData data, Callable<Void> call) throws AxisFault
    {
        for (int i = 0; i < tracers.length; i++)
        {
            // A tracer's array position is its index, and the matching finishTrace below uses the
            // same index.
            tracers[i].ITracer_startTrace(i, data);
        }
        try
        {
            call.call();
        }
        catch (AxisFault fault)
        {
            // Only an AxisFault is recorded on the invocation data; other exceptions are wrapped
            // by makeFault and rethrown without being recorded.
            data.setInvocationThrownException(fault);
            throw fault;
        }
        catch (Exception e)
        {
            throw AxisFault.makeFault(e);
        }
        finally
        {
            // Runs in finally, so every started tracer is finished, in reverse order, whether the
            // call returned or threw.
            for (int i = tracers.length - 1; i >= 0; i--)
            {
                tracers[i].ITracer_finishTrace(i, data);
            }
        }
    }

    /** The client engine with the agent's client-side tracers on invoke(MessageContext). */
    static class TracedClient extends AxisClient
    {
        final ITracer[] tracers;

        TracedClient(EngineConfiguration config)
        {
            super(config);
            ProbeIdentification probe = probe(AxisClient.class);
            String formatter = "com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.axis1.Axis1NameFormatter";
            // Start order is blame point, correlation, fault tracer; finish order is the reverse.
            // Both named tracers get the same name formatter.
            tracers = new ITracer[] {
                    new WebServiceBlamePointTracer(agent, parameters("name", "WebServices|Client|{namespace}|{operationname}", "nameformatter", formatter), probe, null),
                    new Axis1ClientCorrelationTracer(agent, parameters(), probe, null),
                    new Axis1ClientFaultTracer(agent, parameters("name", "WebServices|Client|{namespace}|{operationname}:Faults Per Interval", "nameformatter", formatter), probe, null) };
        }

        public void invoke(MessageContext mc) throws AxisFault
        {
            // A new InvocationData per invoke, shared by all three tracers of that call.
            traced(tracers, new InvocationData(probe(AxisClient.class), this, new Object[] { mc }), () -> {
                super.invoke(mc);
                // Read after super.invoke, so this shows what went out with the request;
                // MimeHeaders.getHeader returns null when the header is absent, hence the check.
                String[] httpHeader = mc.getRequestMessage().getMimeHeaders().getHeader("CorID");
                System.out.println("client sent HTTP header CorID: " + (httpHeader == null ? null : httpHeader[0]));
                System.out.println("client sent SOAP header: " + mc.getRequestMessage().getSOAPEnvelope().getHeaderByName("http://www.vendor.example/apm", "WSCorIDSOAPHeader"));
                return null;
            });
        }
    }

    /** The server engine with the agent's server-side tracer on invoke(MessageContext), on its own thread. */
    static class TracedServer extends AxisServer
    {
        final ITracer[] tracers;

        TracedServer(EngineConfiguration config)
        {
            super(config);
            tracers = new ITracer[] { new Axis1ServerCorrelationTracer(agent, parameters(), probe(AxisServer.class), null) };
        }

        public void invoke(MessageContext mc) throws AxisFault
        {
            try
            {
                // get() blocks the client's thread until the server work finishes, keeping the
                // call synchronous although it runs on another thread.
                serverProcess.submit(() -> {
                    traced(tracers, new InvocationData(probe(AxisServer.class), this, new Object[] { mc }), () -> {
                        // Printed after the server correlation tracer has started, before the
                        // service runs.
                        System.out.println("server adopted correlation id: " + new CorrelationId().getId());
                        super.invoke(mc);
                        return null;
                    });
                    // Clears the executor thread's correlation id so the next call on this reused
                    // thread does not inherit it.
                    CorrelationId.clearForCurrentThread();
                    return null;
                }).get();
            }
            catch (InterruptedException | ExecutionException e)
            {
                // An ExecutionException carries the server's exception as its cause, which is
                // unwrapped and handed to makeFault; an InterruptedException usually has no cause
                // and is passed itself.
                throw AxisFault.makeFault(e.getCause() == null ? e : (Exception) e.getCause());
            }
        }
    }
}
