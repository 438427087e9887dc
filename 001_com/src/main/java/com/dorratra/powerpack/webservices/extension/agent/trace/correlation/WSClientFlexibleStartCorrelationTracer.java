/*
 * Starts client-side correlation for a web service call by creating an outgoing correlation id and
 * passing it, with the tracer's name parameter, to a dynamic-parameter processor.
 * ITracer_startTrace builds the formatted name, and under a lock on the tracer initialiseParams
 * pulls out the {DynamicParams...} section, builds a DynamicParamsProcessor and stores its
 * processed map. That map is then handed to WSFlexibleUtil.setCorrelationId. The processor and the
 * map are instance fields shared by every thread that uses the tracer.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.DynamicParamsProcessor;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSFlexibleUtil;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WSClientFlexibleStartCorrelationTracer extends WSClientCorrelationTracer {
    private static final String kReservedWSDMTransactionContext = "Reserved WSDM Transaction Context";

    /**
     * Replaced by each initialisation, and only written inside the synchronized block of
     * ITracer_startTrace.
     */
    private DynamicParamsProcessor paramsSchema = null;

    public WSClientFlexibleStartCorrelationTracer(IAgent agent, AttributeListing ioTracerAttributes, ProbeIdentification pProbeId, Object pConfigurationObject) {
        super(agent, ioTracerAttributes, pProbeId, pConfigurationObject);
    }

    /**
     * Pairs header names and values by position, so the values list must be at least as long as
     * the names list and must hold byte arrays. Otherwise a cast or index exception reaches the
     * caller.
     */
    private void listHeaders(Object servletRequestImpl) throws Exception {
        ArrayList headerValuesArrayList = (ArrayList)WSMUtils.invokeMethodOnObject(servletRequestImpl, "getHeaderValuesArrayList");
        ArrayList headerNamesArrayList = (ArrayList)WSMUtils.invokeMethodOnObject(servletRequestImpl, "getHeaderNamesArrayList");
        WSMUtils.getLogger().debug("WSClientFlexibleStartCorrelationTracer Headers as name/value pairs)");
        for (int i=0; i<headerNamesArrayList.size(); i++) {
            String value = new String(((byte[])headerValuesArrayList.get(i)));
            WSMUtils.getLogger().debug((String)headerNamesArrayList.get(i) + " " + value);
        }
    }

    /**
     * Returns the text between the "{DynamicParams" token and the first '}' after it, using only
     * the first occurrence. For example "X{DynamicParams(a,b)}Y" gives "(a,b)", and
     * "X{DynamicParams}" gives an empty string.
     */
    private final String getDynamicParamsString(String formattedName) throws Exception {
        String formattingName = null;

        int startIndex = formattedName.indexOf("{DynamicParams");

        if(startIndex != -1){
            formattingName = formattedName.substring(startIndex);
            int finishIndex = formattingName.indexOf("}");

            if(finishIndex != -1){
                formattingName = formattingName.substring("{DynamicParams".length(),finishIndex);
                return formattingName;
            } else {
                throw new Exception("\'}\' is missing in trace param schema. ");
            }
        } else {
            // Thrown whenever the whole "{DynamicParams" token is absent, not only when a brace is
            // missing.
            throw new Exception("\'{\' is missing in trace param schema. ");
        }

    }

    private String dynamicParamSyntax = null;

    private HashMap dynamicProperties = null;

    /**
     * Parses the syntax, builds the processor from the agent's module feedback and the correlation
     * string, then evaluates it against this invocation. If parsing or evaluation throws,
     * dynamicProperties keeps its earlier value and the exception propagates to the caller.
     */
    private final void initialiseParams(String name, InvocationData data, String correlationString) throws Exception {
        // The guard reads the field, while the parsed syntax is stored in a local variable of the
        // same name.
        if(this.dynamicParamSyntax == null){
            String dynamicParamSyntax = getDynamicParamsString(name);

            paramsSchema = DynamicParamsProcessor.getInstance(getAgent().IAgent_getModuleFeedback(), dynamicParamSyntax, correlationString);

            dynamicProperties = paramsSchema.processDynamicParams(data);
        }

    }

    // Method to process the SOAP header in SOAP requests
    private void traceSOAPHeader(InvocationData data) {
        // The SOAP walk runs only when debug logging is on. Otherwise the method returns without
        // touching the invocation.
        if (WSMUtils.getLogger().isDebugEnabled()) {
            try {
                // Get the framework stub object - Invocation parameter 0
                Object stub = data.getInvocationParameterAsObject(0);

                // Extract the SOAP message out of it
                stub = WSMUtils.invokeMethodOnObject(stub, "getMessage");

                // Nab the SOAP part
                stub = WSMUtils.invokeMethodOnObject(stub, "getSOAPPart");

                // Next the envelope
                stub = WSMUtils.invokeMethodOnObject(stub, "getEnvelope");

                // Finally the SOAP header
                stub = WSMUtils.invokeMethodOnObject(stub, "getHeader");

                WSMUtils.getLogger().debug("WSClientFlexibleStartCorrelationTracer traceSOAPHeader");

                // Looks up getChildElements and getElementName on the runtime class, then queries
                // each child's name object for its local name, URI and prefix.
                Class clazz = stub.getClass();
                Method method = clazz.getMethod("getChildElements");
                method.setAccessible(true);
                Iterator it = (Iterator)method.invoke(stub);
                while (it.hasNext()) {
                    stub = it.next();
                    clazz = stub.getClass();
                    method = clazz.getMethod("getElementName");
                    method.setAccessible(true);
                    Object elementVal = method.invoke(stub);
                    String localName = (String)WSMUtils.invokeMethodOnObject(elementVal, "getLocalName");
                    String URI = (String)WSMUtils.invokeMethodOnObject(elementVal, "getURI");
                    String prefix = (String)WSMUtils.invokeMethodOnObject(elementVal, "getPrefix");
                    WSMUtils.getLogger().debug("localName=" + localName + " URI=" + URI + " prefix=" + prefix);
                }
            } catch (Throwable t) {
                // Any failure in the reflective chain, such as a null link or a missing method, is
                // logged and swallowed.
                WSMUtils.getLogger().error("WSClientFlexibleStartCorrelationTracertraceSOAPHeader exception " + WSMUtils.dumpStackTrace(t));
            }
        }
    }

    @Override
    public void ITracer_startTrace(int startIndex, InvocationData data) {
        try {
            WSMUtils.refreshLogLevels();

            if (WSMUtils.getLogger().isDebugEnabled()) {
                WSMUtils.getLogger().debug("WSClientFlexibleStartCorrelationTracer ITracer_startTrace data =" + data +
                        " data.getInvocationObject()=" + data.getInvocationObject() +
                        " agent=" + this.getAgent() +
                        " data.getClass()=" + data.getClass());
            }

            /** Apply correlation-related information **/
            // Get new CorrelationId
            String correlationString = (new CorrelationId()).getOutgoingCorrelationIdStrippedForHeader();

            // Combine the name parameter with the correlation string to create trace string
            String formattedName = WSFlexibleUtil.processClientString(this.getNameParameter(), correlationString);

            // Encode spaces with SPACEQQ so as not to mess up HTTP header
            correlationString = correlationString.replaceAll("(?: )+", "SPACEQQ");

            // Building the processor and passing its map on share one lock because both use
            // instance fields. The name was formatted before the SPACEQQ step, so only the string
            // given to the processor has each run of spaces replaced by one SPACEQQ: "a  b"
            // becomes "aSPACEQQb".
            synchronized (this) {
                // Initialise the dynamic parameter processing code such that CorrelationID becomes known
                this.initialiseParams(formattedName, data, correlationString);

                // Apply the correlation ID from the dynamic properties
                WSFlexibleUtil.setCorrelationId(dynamicProperties);
            }

        } catch (Throwable t) {
            // Any Throwable is logged rather than rethrown, so a tracing failure does not reach
            // the instrumented call.
            WSMUtils.getLogger().error("WSClientFlexibleStartCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(t));
        }
    }
}
