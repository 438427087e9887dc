/*
 * Formats web-service metric names for one agent and then checks how a SOAP fault changes a live
 * setting. It builds one agent from an in-memory profile, with a namespace group and two
 * exception-analyser rates set. It then passes that agent to three name formatters in turn: one
 * for an Axis server message context, one for JAX-RPC Calls in two namespaces, and one for a
 * template whose parts are read from the invocation arguments. Last, it starts the SOAP exception
 * analyser with the same agent and hands it a nested fault. It then polls the correlation flag and
 * prints the bundle properties.
 */
package com.dorratra.examples;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.SoapHeaderInsertionPropertyConfiguration;
import com.dorratra.powerpack.webservices.exceptionanalysis.SOAPExceptionAnalyzer;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.JaxRpcCallFormatter;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSFlexibleNameFormatter;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.axis1.Axis1NameFormatter;
import com.dorratra.util.extension.SafetyNetServiceBroker;
import com.dorratra.util.properties.IndexedProperties;

import javax.xml.namespace.QName;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.client.Call;
import org.apache.axis.description.OperationDesc;

/**
 * Plays the agent for the web-service naming jobs of part 001: builds the name formatters as the
 * agent does and formats metric-name templates for a real Axis 1.4 message context and a real
 * JAX-RPC Call (namespace grouping configured), then feeds the SOAP exception analyser a fault that
 * refuses the correlation header and prints the switched property.
 */
public class WebServicesNamingExample implements KConstants
{
    public static void main(String[] args) throws Exception
    {
        IndexedProperties profile = new IndexedProperties();
        profile.setProperty(kNamespaceGroupKeysKey, "partners");
        profile.setProperty(kNamespaceGroupKeyPrefix + "partners" + kNamespaceGroupPathPrefixSuffix, "urn_partner");
        profile.setProperty(kNamespaceGroupKeyPrefix + "partners" + kNamespaceGroupFormatSuffix, "Partners");
        profile.setProperty(kSOAPExceptionAnalyzerSamplingRate, "0");
        profile.setProperty(kSOAPExceptionAnalyzerWorkerThreadRate, "1");
        // In the shown stub, the constructor also registers the agent with AgentShim, so anything
        // that looks the agent up there gets this instance.
        ACommonAgent agent = new ACommonAgent(profile);
        // Each brace placeholder is replaced by the formatter, so the result depends on what it
        // can pull from the invocation.
        String template = "WebServices|Server|{namespace}|{servicename}|{operationname}";

        MessageContext context = new MessageContext(new AxisClient());
        // The body's first element is getQuote in namespace urn:example:stock, which gives the
        // formatter a namespace and operation to find in the message itself.
        context.setRequestMessage(new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<m:getQuote xmlns:m=\"urn:example:stock\"><symbol>ACME</symbol></m:getQuote></soapenv:Body></soapenv:Envelope>"));
        OperationDesc operation = new OperationDesc();
        operation.setName("getQuote");
        context.setOperation(operation);
        context.setTargetService("StockService");
        // The arguments match the probed descriptor, a single MessageContext parameter with a void
        // return, and the instance is null because only the argument carries data.
        InvocationData axisData = new InvocationData(new ProbeIdentification("org.apache.axis.server.AxisServer", "invoke",
                "(Lorg/apache/axis/MessageContext;)V"), null, new Object[] { context });
        System.out.println("Axis 1.4 message context: " + new Axis1NameFormatter(agent).INameFormatter_format(template, axisData));
        // These reads show which parts the formatter stored in axisData under the shared keys; a
        // key it did not store prints as null.
        System.out.println("  handed on: namespace=" + axisData.get(kNamespaceKey) + " service=" + axisData.get(kServiceNameKey)
                + " operation=" + axisData.get(kOperationNameKey));

        // Both namespaces use the same client template, so any difference in output comes from the
        // namespace group configured in the profile.
        for (String namespace : new String[] { "urn:example:stock", "urn:partner:orders" })
        {
            Call call = new Call("http://localhost:8080/axis/services/StockService");
            call.setOperationName(new QName(namespace, "getQuote"));
            // The Call is the invocation's instance and the argument array is empty, which fits
            // the no-argument invoke descriptor.
            InvocationData callData = new InvocationData(new ProbeIdentification("org.apache.axis.client.Call", "invoke", "()Ljava/lang/Object;"),
                    call, new Object[0]);
            System.out.println("JAX-RPC Call (" + namespace + "): "
                    + new JaxRpcCallFormatter(agent).INameFormatter_format("WebServices|Client|{namespace}|{operationname}", callData));
        }

        // Each DynamicParams entry names a part and the call chain that reads it from argument 0,
        // so the Call must also be passed as an argument.
        String dynamicTemplate = "WebServices|Client|{DynamicParams namespace=InvocationParam-0.getOperationName().getNamespaceURI();"
                + "operationname=InvocationParam-0.getOperationName().getLocalPart()}";
        Call call = new Call("http://localhost:8080/axis/services/StockService");
        call.setOperationName(new QName("urn:example:stock", "getQuote"));
        InvocationData dynamicData = new InvocationData(new ProbeIdentification("org.apache.axis.client.Call", "invoke", "()Ljava/lang/Object;"),
                call, new Object[] { call });
        System.out.println("Dynamic params: " + new WSFlexibleNameFormatter(agent).INameFormatter_format(dynamicTemplate, dynamicData));

        // The analyser is initialised with the agent before any throwable is analysed.
        SOAPExceptionAnalyzer.init(agent);
        System.out.println(kCorrelationEnabled + " before: " + SoapHeaderInsertionPropertyConfiguration.isCorrelationSoapInsertionEnabledHot());
        // The header name appears only in the cause's message, not in the outer exception's.
        SOAPExceptionAnalyzer.analyzeThrowable(new RuntimeException("SOAP fault from server",
                new RuntimeException("MustUnderstand header not understood: WSCorIDSOAPHeader")));
        // The loop polls at most 50 times at 100 ms each, about 5 seconds. It stops as soon as the
        // flag reads false, so a change made off this thread still shows in the next line.
        for (int i = 0; i < 50 && SoapHeaderInsertionPropertyConfiguration.isCorrelationSoapInsertionEnabledHot(); i++)
        {
            Thread.sleep(100);
        }
        System.out.println(kCorrelationEnabled + " after: " + SoapHeaderInsertionPropertyConfiguration.isCorrelationSoapInsertionEnabledHot());
        // This shows what the analysis wrote to the bundle properties through
        // SafetyNetServiceBroker.
        System.out.println("bundle properties written: " + SafetyNetServiceBroker.getBundleProperties());
    }
}
