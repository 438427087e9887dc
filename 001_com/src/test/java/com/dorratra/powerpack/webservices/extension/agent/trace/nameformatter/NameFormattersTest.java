/*
 * Checks the name formatters and the DynamicParamsProcessor. A formatter fills a template such as
 * WebServices|{namespace}|{servicename}|{operationname} from an Axis 1 message context, a JAX-RPC
 * Call, a QName argument or overridden getters. The formatters replace ':' with '_' in names, so
 * urn:example:stock becomes urn_example_stock, and they write the resolved names back into the
 * InvocationData under the KConstants keys. Namespace groups configured in the profile replace a
 * matching namespace with the group's name, and a clamp limits how many distinct names pass.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.axis1.Axis1NameFormatter;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.netweaver.NWS71Formatter;
import com.dorratra.powerpack.webservices.metricgrouping.WebservicesGroupPropertyHandler;
import com.dorratra.util.properties.IndexedProperties;

import java.util.HashMap;

import javax.xml.namespace.QName;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.client.Call;
import org.apache.axis.description.OperationDesc;
import org.junit.BeforeClass;
import org.junit.Test;

/** One agent for the class: the first formatter binds the JVM-wide namespace grouping to it. */
public class NameFormattersTest implements KConstants
{
    private static final String kTemplate = "WebServices|{namespace}|{servicename}|{operationname}";
    private static final ProbeIdentification probe = new ProbeIdentification("org.apache.axis.client.Call", "invoke", "()V");
    private static ACommonAgent agent;

    @BeforeClass
    public static void startAgent()
    {
        IndexedProperties profile = new IndexedProperties();
        // Two groups; a namespace joins a group when it starts with the group's path prefix, and
        // the group's format becomes the name used.
        profile.setProperty(kNamespaceGroupKeysKey, "partners, tax");
        // The prefix is written in the replaced form, so it matches urn_partner_orders from
        // urn:partner:orders.
        profile.setProperty(kNamespaceGroupKeyPrefix + "partners" + kNamespaceGroupPathPrefixSuffix, "urn_partner");
        profile.setProperty(kNamespaceGroupKeyPrefix + "partners" + kNamespaceGroupFormatSuffix, "Partners");
        profile.setProperty(kNamespaceGroupKeyPrefix + "tax" + kNamespaceGroupPathPrefixSuffix, "http://tax.gov.example");
        profile.setProperty(kNamespaceGroupKeyPrefix + "tax" + kNamespaceGroupFormatSuffix, "Tax");
        // A clamp of 100 is well above the few names these tests produce, so no name here falls
        // back to Default.
        profile.setProperty(kNamespaceGroupKeyClampKey, "100");
        agent = new ACommonAgent(profile);
    }

    private static InvocationData call(Object invocationObject, Object... parameters)
    {
        return new InvocationData(probe, invocationObject, parameters);
    }

    @Test
    public void namesAnAxis1CallAndHandsTheNamesOn() throws Exception
    {
        MessageContext context = new MessageContext(new AxisClient());
        // The body element's namespace, urn:example:stock, is where the formatter takes the
        // namespace from.
        context.setRequestMessage(new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<m:getQuote xmlns:m=\"urn:example:stock\"><symbol>ACME</symbol></m:getQuote></soapenv:Body></soapenv:Envelope>"));
        OperationDesc operation = new OperationDesc();
        operation.setName("getQuote");
        context.setOperation(operation);
        context.setTargetService("StockService");
        InvocationData data = call(null, context);

        assertEquals("WebServices|urn_example_stock|StockService|getQuote", new Axis1NameFormatter(agent).INameFormatter_format(kTemplate, data));
        assertEquals("urn_example_stock", data.get(kNamespaceKey));
        assertEquals("StockService", data.get(kServiceNameKey));
        assertEquals("getQuote", data.get(kOperationNameKey));
    }

    @Test
    public void namesAJaxRpcCall() throws Exception
    {
        Call axisCall = new Call("http://localhost:8080/axis/services/StockService");
        axisCall.setOperationName(new QName("urn:example:stock", "getQuote"));

        // The endpoint URL serves as the service name, with ':' replaced and '/' kept:
        // http_//localhost_8080/axis/services/StockService.
        assertEquals("WebServices|urn_example_stock|http_//localhost_8080/axis/services/StockService|getQuote",
                new JaxRpcCallFormatter(agent).INameFormatter_format(kTemplate, call(axisCall)));
    }

    @Test
    public void unresolvedNamesFallBackToUnknownAndTheEndpointHost() throws Exception
    {
        // With a single null argument no name resolves, and namespace and service both fall back
        // to UnknownService.
        assertEquals("WebServices|UnknownService|UnknownService|UnknownOperationName",
                new Axis1NameFormatter(agent).INameFormatter_format(kTemplate, call(null, (Object) null)));
        Call axisCall = new Call("http://localhost:8080/axis/services/StockService");
        // Without an operation QName the namespace falls back to the endpoint's scheme, host and
        // port, and the path is dropped.
        assertEquals("WebServices|http_//localhost_8080|UnknownOperationName",
                new JaxRpcCallFormatter(agent).INameFormatter_format("WebServices|{namespace}|{operationname}", call(axisCall)));
    }

    @Test
    public void groupsNamespacesByPathPrefix() throws Exception
    {
        Call axisCall = new Call("http://localhost:8080/axis/services/Orders");
        axisCall.setOperationName(new QName("urn:partner:orders", "placeOrder"));
        InvocationData data = call(axisCall);

        assertEquals("WebServices|Partners|placeOrder", new JaxRpcCallFormatter(agent).INameFormatter_format("WebServices|{namespace}|{operationname}", data));
        // The data keeps the replaced namespace, while the name and the normalized-namespace key
        // get the group name.
        assertEquals("urn_partner_orders", data.get(kNamespaceKey));
        assertEquals("Partners", data.get(kTTParamNormalizedNameSpace));
    }

    @Test
    public void aPathPrefixWrittenAsAUrlGroupsTheNamespace() throws Exception
    {
        Call axisCall = new Call("http://localhost:8080/axis/services/Rates");
        axisCall.setOperationName(new QName("http://tax.gov.example/rates", "getRate"));

        assertEquals("WebServices|Tax|getRate", new JaxRpcCallFormatter(agent).INameFormatter_format("WebServices|{namespace}|{operationname}", call(axisCall)));
    }

    @Test
    public void groupingRulesAndClamp()
    {
        IndexedProperties profile = new IndexedProperties();
        profile.setProperty(kNamespaceGroupKeysKey, "a, all");
        profile.setProperty(kNamespaceGroupKeyPrefix + "a" + kNamespaceGroupPathPrefixSuffix, "urn_a");
        // A group format may contain {namespace}, which is filled with the matching name: urn_a_x
        // gives A|urn_a_x.
        profile.setProperty(kNamespaceGroupKeyPrefix + "a" + kNamespaceGroupFormatSuffix, "A|{namespace}");
        // "*" matches any namespace, so urn_b, outside group a, gives Other.
        profile.setProperty(kNamespaceGroupKeyPrefix + "all" + kNamespaceGroupPathPrefixSuffix, "*");
        profile.setProperty(kNamespaceGroupKeyPrefix + "all" + kNamespaceGroupFormatSuffix, "Other");
        profile.setProperty(kNamespaceGroupKeyClampKey, "2");
        WebservicesGroupPropertyHandler handler = new WebservicesGroupPropertyHandler(new ACommonAgent(profile));

        assertEquals("A|urn_a_x", handler.getNormalizedPath("urn_a_x"));
        assertEquals("Other", handler.getNormalizedPath("urn_b"));
        // With a clamp of 2, the two names already produced take the slots, so a third distinct
        // one becomes Default while urn_a_x is still answered as before.
        assertEquals("Default", handler.getNormalizedPath("urn_a_y"));
        assertEquals("A|urn_a_x", handler.getNormalizedPath("urn_a_x"));

        profile.remove(kNamespaceGroupKeysKey);
        profile.setProperty(kNamespaceGroupKeyClampKey, "x");
        // With no group keys and an unparsable clamp, the test expects five fresh names to pass
        // unchanged and the sixth to become Default.
        handler.onChange(profile);
        for (int i = 0; i < 5; i++)
        {
            assertEquals("urn_" + i, handler.getNormalizedPath("urn_" + i));
        }
        assertEquals("Default", handler.getNormalizedPath("urn_5"));
    }

    @Test
    public void namesFromDynamicParams()
    {
        // Inside braces, ';' separates name=expression entries, and InvocationParam-0 is the first
        // argument of the call.
        String name = "WebServices|Client|{DynamicParams namespace=InvocationParam-0.getNamespaceURI();operationname=InvocationParam-0.getLocalPart()}|Time";

        assertEquals("WebServices|Client|urn_example_stock|getQuote|Time",
                new WSFlexibleNameFormatter(agent).INameFormatter_format(name, call(null, new QName("urn:example:stock", "getQuote"))));
        // Without the argument the whole block and its separator drop out, leaving
        // WebServices|Client|Time.
        assertEquals("WebServices|Client|Time", new DynamicParamsFormatter(agent).INameFormatter_format(name, call(null)));
    }

    @Test
    public void dynamicParamsOperators() throws Exception
    {
        DynamicParamsProcessor processor = new DynamicParamsProcessor(agent.IAgent_getModuleFeedback(),
                "eq=InvocationParam-0.length()==3;ne=InvocationParam-0.length()!=3;lt=InvocationParam-0.length()<3;"
                + "le=InvocationParam-0.length()<=3;gt=InvocationParam-0.length()>2;ge=InvocationParam-0.length()>=4;"
                + "and=InvocationParam-0.isEmpty()==false AND eq==true;or=ne==true OR lt==true;"
                + "text=InvocationParam-0.concat(java.lang.String SPACEQQx);literal=abc", null);
        // For "abc" the length is 3: ==3 true, !=3 false, <3 false, <=3 true, >2 true, >=4 false;
        // an entry can use an earlier entry's name, so "and" is true and "or" is false.
        HashMap values = processor.processDynamicParams(call(null, "abc"));

        assertEquals(Boolean.TRUE, values.get("eq"));
        assertEquals(Boolean.FALSE, values.get("ne"));
        assertEquals(Boolean.FALSE, values.get("lt"));
        assertEquals(Boolean.TRUE, values.get("le"));
        assertEquals(Boolean.TRUE, values.get("gt"));
        assertEquals(Boolean.FALSE, values.get("ge"));
        assertEquals(Boolean.TRUE, values.get("and"));
        assertEquals(Boolean.FALSE, values.get("or"));
        assertEquals("abc x", values.get("text"));
        // An entry without InvocationParam is kept as literal text.
        assertEquals("abc", values.get("literal"));
    }

    @Test
    public void dynamicParamsWithOrBeforeAndALaterLessOrEqualACorrelationStringAndANullValue() throws Exception
    {
        String correlation = "Host(1).Agent:2";
        DynamicParamsProcessor processor = new DynamicParamsProcessor(agent.IAgent_getModuleFeedback(),
                "orand=InvocationParam-0.isEmpty()==true OR InvocationParam-0.length()>2 AND InvocationParam-0.length()<4;"
                + "range=InvocationParam-0.length()<4 AND InvocationParam-0.length()<=3;"
                + "corr=InvocationParam-0.concat(java.lang.String " + correlation + ");none=InvocationParam-1;"
                + "isabc=none==abc;notabc=none!=abc", correlation);
        // "orand" is false OR true AND true, which gives true; "range" checks that <= is read
        // correctly after a < in the same expression.
        HashMap values = processor.processDynamicParams(call(null, "abc", null));

        assertEquals(Boolean.TRUE, values.get("orand"));
        assertEquals(Boolean.TRUE, values.get("range"));
        // The correlation string contains '(', ')', '.' and ':' and is also passed to the
        // constructor; the concat argument must stay intact.
        assertEquals("abc" + correlation, values.get("corr"));
        // The null second argument is still stored under its name, so comparing it with abc gives
        // false for == and true for !=.
        assertTrue(values.containsKey("none"));
        assertEquals(Boolean.FALSE, values.get("isabc"));
        assertEquals(Boolean.TRUE, values.get("notabc"));
    }

    @Test
    public void theNetWeaverClientServiceNameIsNotTheNamespace()
    {
        // Overrides the three getters, so only the template filling and the data keys are under
        // test.
        NWS71Formatter formatter = new NWS71Formatter(agent)
        {
            public String getNamespace(InvocationData data) { return "urn:orders"; }
            public String getServiceName(InvocationData data) { return "OrderService"; }
            public String getOperationName(InvocationData data) { return "place"; }
        };
        InvocationData data = call(null);

        assertEquals("WebServices|urn_orders|OrderService|place", formatter.INameFormatter_format(kTemplate, data));
        // The service name is stored apart from the namespace, which is replaced to urn_orders
        // separately.
        assertEquals("OrderService", data.get(kServiceNameKey));
    }

    @Test
    public void doProcessingFalseStopsTheEntries() throws Exception
    {
        DynamicParamsProcessor processor = new DynamicParamsProcessor(agent.IAgent_getModuleFeedback(),
                "DoProcessing=InvocationParam-0.startsWith(java.lang.String urn);namespace=InvocationParam-0.toString()", null);

        // "urn:x" starts with "urn", so the later entry runs and keeps the value unreplaced.
        assertEquals("urn:x", processor.processDynamicParams(call(null, "urn:x")).get("namespace"));
        // For "http:x" the DoProcessing entry is recorded as FALSE, and every entry after it is
        // skipped.
        HashMap stopped = processor.processDynamicParams(call(null, "http:x"));
        assertEquals(Boolean.FALSE, stopped.get("DoProcessing"));
        assertFalse(stopped.containsKey("namespace"));
    }
}
