/*
 * Runs an Axis service and its client in one JVM, overriding both engines' getGlobalRequest and
 * getGlobalResponse so the chains they return are passed through the agent's substitute methods,
 * and the returned handler is used in place of each. newCall builds a fresh Call per operation,
 * bound to the server by local transport. getQuote reads the record the server-side handler stored
 * under the "WSDM_TRANSID" message context property, and failQuote throws a fault carrying one
 * custom detail. After the failing call main reads the client's record from the same property on
 * the call's message context and prints the fault it captured. The agent is constructed before
 * either engine and is not referenced afterward.
 */
package com.dorratra.examples;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.axis.AxisSubstituteRequestHandler;
import com.dorratra.powerpack.webservices.extension.agent.trace.substituteresult.axis.AxisSubstituteResponseHandler;
import com.dorratra.powerpack.webservices.extension.wsdm71mmi.FaultInfo;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Arrays;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.ConfigurationException;
import org.apache.axis.Constants;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.Handler;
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
 * Runs a small Axis 1.4 service and its client in one JVM over Axis' local transport, with the
 * WSDM SOAP handlers inserted into both engines' global chains as the agent's substitute-result
 * tracer does it (the engines' getGlobalRequest/getGlobalResponse results go through
 * AxisSubstituteRequestHandler/AxisSubstituteResponseHandler). Prints the correlation header on
 * the wire, the id the server adopted and a fault the client handler captured.
 */
public class WebServicesHandlersExample
{
    /**
     * Namespace of both operation names built in newCall.
     */
    private static final String NAMESPACE = "urn:example:stock";

    /** The service: answers with the correlation id its WSDM handler adopted, or fails. */
    public static class QuoteService
    {
        public String getQuote(String symbol)
        {
            // Looks up the context of the call being served on this thread; if no handler set the
            // property, record is null and getCorrelationId throws NullPointerException.
            WsdmMessageContext record = (WsdmMessageContext) MessageContext.getCurrentContext().getProperty("WSDM_TRANSID");
            return symbol + " 42.0, correlation id adopted by the server: " + record.getCorrelationId();
        }

        public String failQuote(String symbol) throws AxisFault
        {
            AxisFault fault = new AxisFault("Server.NoQuote", "no quote for " + symbol, null, null);
            // Removes the stack trace and hostname details, if present, so the added string is the
            // fault's only detail.
            fault.removeFaultDetail(Constants.QNAME_FAULTDETAIL_STACKTRACE);
            fault.removeFaultDetail(Constants.QNAME_FAULTDETAIL_HOSTNAME);
            fault.addFaultDetailString("symbol unknown");
            throw fault;
        }
    }

    /** An Axis client engine whose global chains pass through the agent's substitute handlers. */
    static class TracedAxisClient extends AxisClient
    {
        TracedAxisClient(EngineConfiguration config)
        {
            super(config);
        }

        public Handler getGlobalRequest() throws ConfigurationException
        {
            // substituteResult returns a plain object, hence the cast; whatever it returns
            // replaces the engine's global request chain for this call.
            return (Handler) AxisSubstituteRequestHandler.substituteResult(this, super.getGlobalRequest());
        }

        public Handler getGlobalResponse() throws ConfigurationException
        {
            return (Handler) AxisSubstituteResponseHandler.substituteResult(this, super.getGlobalResponse());
        }
    }

    /** The same for the Axis server engine. */
    static class TracedAxisServer extends AxisServer
    {
        TracedAxisServer(EngineConfiguration config)
        {
            super(config);
        }

        public Handler getGlobalRequest() throws ConfigurationException
        {
            return (Handler) AxisSubstituteRequestHandler.substituteResult(this, super.getGlobalRequest());
        }

        public Handler getGlobalResponse() throws ConfigurationException
        {
            return (Handler) AxisSubstituteResponseHandler.substituteResult(this, super.getGlobalResponse());
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Built before the engines so the substitute handlers run with an agent already
        // constructed.
        new ACommonAgent(new IndexedProperties());

        SimpleProvider serverConfig = new SimpleProvider();
        SOAPService quoteService = new SOAPService(new RPCProvider());
        quoteService.setOption("className", QuoteService.class.getName());
        // "*" exposes every public method, so both getQuote and failQuote can be called.
        quoteService.setOption("allowedMethods", "*");
        serverConfig.deployService("QuoteService", quoteService);
        AxisServer server = new TracedAxisServer(serverConfig);

        SimpleProvider clientConfig = new SimpleProvider();
        clientConfig.deployTransport("local", new SimpleTargetedChain(new LocalSender()));
        Service service = new Service(clientConfig);
        // Calls from this Service now go through TracedAxisClient, whose global chains carry the
        // substitute handlers.
        service.setEngine(new TracedAxisClient(clientConfig));

        Call call = newCall(service, server, "getQuote");
        Object answer = call.invoke(new Object[] { "ACME" });
        // Read after invoke, so it shows the serialized request including any header the client
        // handler added.
        System.out.println("Request on the wire: " + call.getMessageContext().getRequestMessage().getSOAPPartAsString());
        System.out.println("Answer: " + answer);

        call = newCall(service, server, "failQuote");
        try
        {
            call.invoke(new Object[] { "NONE" });
        }
        catch (AxisFault fault)
        {
            // Caught so main goes on to inspect what the client handler recorded for the failed
            // call.
            System.out.println("Client got the fault: " + fault.getFaultString());
        }
        // The call's message context still holds the client record after the fault; if the
        // property is missing, this throws NullPointerException.
        FaultInfo faultInfo = ((WsdmMessageContext) call.getMessageContext().getProperty("WSDM_TRANSID")).getFaultInfo();
        System.out.println("Fault captured by the client handler: code=" + faultInfo.getFaultCode() + " string=" + faultInfo.getFaultString()
                + " details=" + Arrays.toString(faultInfo.getFaultDetails()));
    }

    private static Call newCall(Service service, AxisServer server, String operation) throws Exception
    {
        // A new Call and transport for each operation, so the two calls share no message context.
        Call call = (Call) service.createCall();
        LocalTransport transport = new LocalTransport(server);
        transport.setRemoteService("QuoteService");
        call.setTransport(transport);
        call.setOperationName(new QName(NAMESPACE, operation));
        return call;
    }
}
