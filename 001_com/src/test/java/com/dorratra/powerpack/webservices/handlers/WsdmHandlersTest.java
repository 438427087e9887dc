/*
 * Exercises the SOAP handlers end to end. The Axis JAX-RPC client and server handlers pass a
 * correlation id through the wire header, and the JAX-WS handlers do the same over SAAJ messages
 * in a hand-built context. Faults are captured from Axis, SAAJ and NetWeaver messages, and the
 * deserializer and the provider protocol read operation names from the body. setUp gives every
 * test a fresh agent and clears the thread's correlation id. Tests with a client and a server half
 * clear it again between them, so the server can only adopt the id from the header.
 */
package com.dorratra.powerpack.webservices.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache;
import com.dorratra.powerpack.webservices.extension.wsdm71mmi.FaultInfo;
import com.dorratra.powerpack.webservices.handlers.axis.WsdmJaxRpcHandler;
import com.dorratra.powerpack.webservices.handlers.netweaver.server.WSDMProviderProtocol;
import com.dorratra.powerpack.webservices.handlers.weblogic10.WsdmClientJAXWSHandler;
import com.dorratra.powerpack.webservices.handlers.weblogic10.WsdmJAXWSHandler;
import com.dorratra.util.properties.IndexedProperties;
import com.sap.engine.interfaces.webservices.esp.ConfigurationContext;
import com.sap.engine.services.webservices.espbase.messaging.impl.SOAPMessageImpl;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.axis.AxisEngine;
import org.apache.axis.Message;
import org.apache.axis.client.AxisClient;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.server.AxisServer;
import org.apache.axis.soap.MessageFactoryImpl;
import org.junit.Before;
import org.junit.Test;

/** The SOAP handlers on real Axis 1.4 message contexts, SAAJ messages and the NetWeaver stand-ins. */
public class WsdmHandlersTest
{
    /**
     * Opening tag only, in the SOAP 1.1 envelope namespace; the other messages append a body and
     * the closing tag.
     */
    private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">";
    /**
     * A request with no Header; its body element getQuote in urn:stock is what the handlers name
     * the operation from.
     */
    private static final String REQUEST = ENVELOPE + "<soapenv:Body><m:getQuote xmlns:m=\"urn:stock\"><s>ACME</s></m:getQuote></soapenv:Body></soapenv:Envelope>";
    /**
     * SOAP 1.1 fault with unqualified faultcode, faultstring and detail. Its single detail child,
     * code holding 42, is expected back as code:42 from Axis and NetWeaver.
     */
    private static final String FAULT = ENVELOPE + "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>boom</faultstring>"
            + "<detail><code>42</code></detail></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
    /**
     * Namespace the tests expect on the correlation header and on the flag headers.
     */
    private static final String CORRELATION_NAMESPACE = "http://www.vendor.example/apm";

    @Before
    public void setUp()
    {
        // A fresh agent from empty properties for every test, and no correlation id left on the
        // thread from the previous test.
        new ACommonAgent(new IndexedProperties());
        CorrelationId.clearForCurrentThread();
    }

    /**
     * The observation type goes in as text in the handler configuration; the getObservationType
     * test shows which texts give a client.
     */
    private static WsdmJaxRpcHandler axisHandler(String observationType)
    {
        WsdmJaxRpcHandler handler = new WsdmJaxRpcHandler();
        handler.init(new HandlerInfo(WsdmJaxRpcHandler.class, Collections.singletonMap("observationType", observationType), null));
        return handler;
    }

    /**
     * Callers pass AxisClient or AxisServer as the engine, and the XML becomes the context's
     * request message.
     */
    private static org.apache.axis.MessageContext axisContext(AxisEngine engine, String xml)
    {
        org.apache.axis.MessageContext context = new org.apache.axis.MessageContext(engine);
        context.setRequestMessage(new Message(xml));
        return context;
    }

    /**
     * Reads the record the handler stored under WSDM_TRANSID; null if none was stored.
     */
    private static WsdmMessageContext record(javax.xml.rpc.handler.MessageContext context)
    {
        return (WsdmMessageContext) context.getProperty("WSDM_TRANSID");
    }

    @Test
    public void clientInsertsTheCorrelationHeaderAndTheServerAdoptsAndRemovesIt() throws Exception
    {
        org.apache.axis.MessageContext client = axisContext(new AxisClient(), REQUEST);
        OperationDesc operation = new OperationDesc();
        // The body element already is getQuote in urn:stock, so the assertions below cannot tell
        // whether the names come from this description or from the body. The service name
        // StockService can only come from the target service.
        operation.setName("getQuote");
        operation.setElementQName(new QName("urn:stock", "getQuote"));
        client.setOperation(operation);
        client.setTargetService("StockService");
        assertTrue(axisHandler("2").handleRequest(client));
        // the request record is kept under WSDM_TRANSID and names the call
        WsdmMessageContext record = record(client);
        assertEquals(WsdmHandlerUtil.CLIENT_OBSERVATION_TYPE, record.getObservationType());
        assertEquals("getQuote", record.getOperationName());
        assertEquals("urn:stock", record.getOperationNameSpace());
        assertEquals("StockService", record.getServiceName());
        assertEquals("getQuote", WSNameCache.getOperationName());
        assertEquals("urn:stock", WSNameCache.getNamespaceURI());
        String sent = record.getCorrelationId();
        assertNotNull(sent);
        // The id goes out twice: as the CorID MIME header and as the CorID attribute of the SOAP
        // header element checked next.
        assertEquals(sent, client.getRequestMessage().getMimeHeaders().getHeader("CorID")[0]);
        String wire = client.getRequestMessage().getSOAPPartAsString();
        assertTrue(wire, wire.contains("WSCorIDSOAPHeader") && wire.contains("CorID=\"" + sent + "\"") && wire.contains(CORRELATION_NAMESPACE));

        // Cleared so the server side can only get the id from the wire header.
        CorrelationId.clearForCurrentThread();
        org.apache.axis.MessageContext server = axisContext(new AxisServer(), wire);
        axisHandler("1").handleRequest(server);
        assertEquals(sent, record(server).getCorrelationId());
        assertEquals(sent, new CorrelationId().getId());
        // The server handler takes the correlation header out of the request after adopting it.
        assertFalse(server.getRequestMessage().getSOAPPartAsString().contains("WSCorIDSOAPHeader"));
    }

    @Test
    public void aFaultInTheResponseIsCapturedWithItsDetailsAsNameAndText()
    {
        org.apache.axis.MessageContext client = axisContext(new AxisClient(), REQUEST);
        WsdmJaxRpcHandler handler = axisHandler("2");
        handler.handleRequest(client);
        client.setResponseMessage(new Message(FAULT));
        // Marked past the pivot so the handler treats the call as on its response leg and reads
        // the response message.
        client.setPastPivot(true);
        handler.handleResponse(client);

        FaultInfo fault = record(client).getFaultInfo();
        // Only the suffix is checked, so the form of the code's prefix is not pinned down by this
        // test.
        assertTrue(fault.getFaultCode(), fault.getFaultCode().endsWith("Server"));
        assertEquals("boom", fault.getFaultString());
        assertArrayEquals(new String[] { "code:42" }, fault.getFaultDetails());
    }

    @Test
    public void aFlagHeaderIsAddedOnce() throws Exception
    {
        org.apache.axis.MessageContext context = axisContext(new AxisClient(), REQUEST);
        WsdmJaxRpcHandler handler = axisHandler("2");
        assertFalse(handler.hasSOAPHeader(context, "INTROSCOPE_TT_SOAP_HEADER"));
        handler.addSOAPHeader(context, "INTROSCOPE_TT_SOAP_HEADER");
        // Adding twice still leaves one element, counted below, in the correlation namespace with
        // the value WSDM_TRUE.
        handler.addSOAPHeader(context, "INTROSCOPE_TT_SOAP_HEADER");
        assertTrue(handler.hasSOAPHeader(context, "INTROSCOPE_TT_SOAP_HEADER"));
        int count = 0;
        for (Iterator it = context.getRequestMessage().getSOAPHeader().getChildElements(); it.hasNext();)
        {
            SOAPHeaderElement header = (SOAPHeaderElement) it.next();
            if (header.getElementName().getLocalName().equals("INTROSCOPE_TT_SOAP_HEADER"))
            {
                count++;
                assertEquals(CORRELATION_NAMESPACE, header.getElementName().getURI());
                assertEquals("WSDM_TRUE", header.getValue());
            }
        }
        assertEquals(1, count);
    }

    @Test
    public void onlyTheExactTextTwoConfiguresAClientHandler()
    {
        // Only the exact text 2 gives the client type; a word such as client, or a missing entry,
        // gives 1.
        assertEquals(2, WsdmHandlerUtil.getObservationType(new HandlerInfo(null, Collections.singletonMap("observationType", "2"), null)));
        assertEquals(1, WsdmHandlerUtil.getObservationType(new HandlerInfo(null, Collections.singletonMap("observationType", "client"), null)));
        assertEquals(1, WsdmHandlerUtil.getObservationType(new HandlerInfo(null, new HashMap(), null)));
    }

    /** A JAX-WS SOAP message context over a SAAJ message. */
    static class JaxWsContext extends HashMap<String, Object> implements SOAPMessageContext
    {
        private SOAPMessage message;

        /**
         * The message is parsed by the Axis SAAJ factory. The flag under MESSAGE_OUTBOUND_PROPERTY
         * tells the handler whether this is an outgoing client request or an incoming one.
         */
        JaxWsContext(String xml, boolean outbound) throws Exception
        {
            message = new MessageFactoryImpl().createMessage(null, new ByteArrayInputStream(xml.getBytes("UTF-8")));
            put(MESSAGE_OUTBOUND_PROPERTY, outbound);
        }

        public SOAPMessage getMessage() { return message; }
        public void setMessage(SOAPMessage message) { this.message = message; }
        /**
         * Only getMessage and setMessage carry data; headers come back null, roles empty and every
         * scope HANDLER.
         */
        public Object[] getHeaders(QName header, JAXBContext context, boolean allRoles) { return null; }
        public Set<String> getRoles() { return Collections.emptySet(); }
        public void setScope(String name, Scope scope) {}
        public Scope getScope(String name) { return Scope.HANDLER; }
    }

    @Test
    public void theJaxWsClientHandlerSendsTheIdThatTheServerHandlerAdopts() throws Exception
    {
        JaxWsContext client = new JaxWsContext(REQUEST, true);
        new WsdmClientJAXWSHandler().handleMessage(client);
        Iterator headers = client.getMessage().getSOAPHeader().getChildElements();
        // The request had no Header, so the first header element is the one the client handler
        // added.
        SOAPHeaderElement header = (SOAPHeaderElement) headers.next();
        assertEquals(CORRELATION_NAMESPACE, header.getElementName().getURI());
        String sent = header.getAttribute("CorID");
        assertEquals(WsdmHandlerUtil.CLIENT_OBSERVATION_TYPE, ((WsdmMessageContext) client.get("WSDM_TRANSID")).getObservationType());

        CorrelationId.clearForCurrentThread();
        // The server request carries the header as a client would send it, with the sent id, and
        // is marked inbound.
        JaxWsContext server = new JaxWsContext(REQUEST.replace("<soapenv:Body>",
                "<soapenv:Header><WSCorIDSOAPHeader xmlns=\"" + CORRELATION_NAMESPACE + "\" CorID=\"" + sent + "\"/></soapenv:Header><soapenv:Body>"), false);
        new WsdmJAXWSHandler().handleMessage(server);
        assertEquals(WsdmHandlerUtil.SERVER_OBSERVATION_TYPE, ((WsdmMessageContext) server.get("WSDM_TRANSID")).getObservationType());
        assertEquals(sent, new CorrelationId().getId());
    }

    @Test
    public void theJaxWsHandlerCapturesTheSaajDetailEntries() throws Exception
    {
        JaxWsContext server = new JaxWsContext(REQUEST, false);
        WsdmJAXWSHandler handler = new WsdmJAXWSHandler();
        handler.handleMessage(server);
        WsdmMessageContext record = (WsdmMessageContext) server.get("WSDM_TRANSID");
        record.setOperationName("getQuote");
        record.setOperationNameSpace("urn:stock");
        SOAPMessage faultMessage = new MessageFactoryImpl().createMessage();
        SOAPFault fault = faultMessage.getSOAPBody().addFault();
        fault.setFaultCode("Server");
        fault.setFaultString("boom");
        // One SAAJ detail entry, named code, with the text 42.
        fault.addDetail().addDetailEntry(faultMessage.getSOAPPart().getEnvelope().createName("code")).addTextNode("42");
        server.setMessage(faultMessage);
        handler.handleFault(server);
        assertEquals("boom", record.getFaultInfo().getFaultString());
        // Through the SAAJ path only the entry text 42 is kept, unlike code:42 from the Axis and
        // NetWeaver paths.
        assertArrayEquals(new String[] { "42" }, record.getFaultInfo().getFaultDetails());
    }

    @Test
    public void theJaxWsHandlerNamesAPrettyPrintedRequestFromTheBody() throws Exception
    {
        // SOAP XML parsing is switched on through a new agent. The request then gets a newline and
        // spaces after Body, so the first body child is a text node that the naming must step
        // over.
        IndexedProperties profile = new IndexedProperties();
        profile.setProperty(KConstants.kNameResolutionUsingSoapXmlParsing, "true");
        new ACommonAgent(profile);
        JaxWsContext server = new JaxWsContext(REQUEST, false);
        server.setMessage(MessageFactory.newInstance().createMessage(null,
                new ByteArrayInputStream(REQUEST.replace("<soapenv:Body>", "<soapenv:Body>\n  ").getBytes("UTF-8"))));
        new WsdmJAXWSHandler().handleMessage(server);
        WsdmMessageContext record = (WsdmMessageContext) server.get("WSDM_TRANSID");
        assertEquals("getQuote", record.getOperationName());
        assertEquals("urn:stock", record.getOperationNameSpace());
    }

    @Test
    public void theServiceDeserializerSkipsTheHeaderAndReadsADefaultNamespace() throws Exception
    {
        // The header holds an element of its own and the body element uses a default namespace, so
        // the deserializer must skip the header and still find urn:stock.
        SimpleServiceDeserializer deserializer = new SimpleServiceDeserializer(ENVELOPE + "<soapenv:Header><h:trace xmlns:h=\"urn:trace\">1</h:trace></soapenv:Header>"
                + "<soapenv:Body><getQuote xmlns=\"urn:stock\"><s>ACME</s></getQuote></soapenv:Body></soapenv:Envelope>");
        deserializer.parse();
        assertEquals("getQuote", deserializer.getOperationName());
        assertEquals("urn:stock", deserializer.getServiceName());
    }

    @Test
    public void theNetWeaverProviderProtocolAdoptsTheIdAndCapturesTheFault() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        String request = REQUEST.replace("<soapenv:Body>", "<soapenv:Header><WSCorIDSOAPHeader xmlns=\"" + CORRELATION_NAMESPACE
                + "\" CorID=\"COR-7\"/></soapenv:Header><soapenv:Body>");
        // The NetWeaver context is built over the root element of a namespace-aware DOM parse.
        ConfigurationContext context = new ConfigurationContext(new SOAPMessageImpl(
                factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes("UTF-8"))).getDocumentElement()));
        // The three arguments are not used, so nulls suffice.
        WSDMProviderProtocol protocol = (WSDMProviderProtocol) WSDMProviderProtocol.registerWilyProtocolProvider(null, null, null);
        protocol.handleRequest(context);
        WsdmMessageContext record = (WsdmMessageContext) context.getDynamicContext().getProperty("WSDM_TRANSID");
        assertEquals("COR-7", record.getCorrelationId());
        assertEquals("COR-7", new CorrelationId().getId());
        assertEquals("getQuote", record.getOperationName());
        assertEquals("urn:stock", record.getOperationNameSpace());
        assertNull(record.getFaultInfo());

        context.setMessage(new SOAPMessageImpl(factory.newDocumentBuilder().parse(new ByteArrayInputStream(FAULT.getBytes("UTF-8"))).getDocumentElement()));
        // A fault is given to handleResponse, which hands it to handleFault. The code keeps its
        // soapenv prefix because the element text is taken as written.
        protocol.handleResponse(context);
        assertEquals("soapenv:Server", record.getFaultInfo().getFaultCode());
        assertArrayEquals(new String[] { "code:42" }, record.getFaultInfo().getFaultDetails());
    }
}
