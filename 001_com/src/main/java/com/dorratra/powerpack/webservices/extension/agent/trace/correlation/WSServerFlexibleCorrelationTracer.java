/*
 * Starts server-side correlation for an incoming web service call. ITracer_startTrace substitutes
 * the namespace placeholder in the tracer's name parameter. Under the tracer's lock, it has
 * initialiseParams build a DynamicParamsProcessor from the {DynamicParams...} section and evaluate
 * it against the invocation. The Local_CorrelationId entry of the resulting map decides whether
 * the CorrelationId is built from that value or created fresh.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.DynamicParamsProcessor;
import com.dorratra.util.properties.AttributeListing;

import java.util.Enumeration;
import java.util.HashMap;

public class WSServerFlexibleCorrelationTracer extends WSCorrelationTracer {
    private static final String kReservedWSDMTransactionContext = "Reserved WSDM Transaction Context";

    private DynamicParamsProcessor paramsSchema = null;

    public WSServerFlexibleCorrelationTracer(IAgent agent, AttributeListing ioTracerAttributes, ProbeIdentification pProbeId, Object pConfigurationObject) {
        super(agent, ioTracerAttributes, pProbeId, pConfigurationObject);
    }

    /**
     * Logs each header name with the value from a reflective getHeader(String) call on the same
     * request object.
     */
    private void listHeaders(Object servletRequestImpl) throws Exception {
        WSMUtils.getLogger().debug("WSServerCorrelationTracer Headers as name/value pairs)");
        Enumeration e = (Enumeration)WSMUtils.invokeMethodOnObject(servletRequestImpl, "getHeaderNames");
        while (e.hasMoreElements()) {
            Object nextElementVar = e.nextElement();
            WSMUtils.getLogger().debug(nextElementVar + " " + WSMUtils.invokeMethodOnObject(servletRequestImpl, "getHeader",
                    new Class[]{String.class}, new Object[]{nextElementVar}));
        }        
    }

    private String dynamicParamSyntax = null;

    private HashMap dynamicProperties = null;

    /**
     * Passes a null correlation string to the processor, because here the id is read from the
     * processed map rather than supplied to it.
     */
    private final void initialiseParams(String name, InvocationData data) throws Exception {
        if(this.dynamicParamSyntax == null){
            String dynamicParamSyntax = getDynamicParamsString(name);

            paramsSchema = DynamicParamsProcessor.getInstance(getAgent().IAgent_getModuleFeedback(), dynamicParamSyntax, null);

            dynamicProperties = paramsSchema.processDynamicParams(data);
        }

    }

    /**
     * Returns the text between "{DynamicParams" and the first '}' after it. For example
     * "{DynamicParams(h)}" gives "(h)". A missing token or closing brace throws.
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
            throw new Exception("\'{\' is missing in trace param schema. ");
        }

    }

    @Override
    public void ITracer_startTrace(int startIndex, InvocationData data) {
        Object servletRequestImpl = null;
        try {
            WSMUtils.refreshLogLevels();

            WSMUtils.getLogger().debug("WSServerFlexibleCorrelationTracer ITracer_startTrace data.getInvocationObject() " + data.getInvocationObject().getClass());

            String formattedName = this.getNameParameter();

            // Each run of consecutive CORRELATION_NAMESPACE placeholders becomes a single copy of
            // the namespace URI before parsing.
            formattedName = formattedName.replaceAll("(?:CORRELATION_NAMESPACE)+", "http://www.vendor.example/apm");
            
            WSMUtils.getLogger().debug("WSServerFlexibleCorrelationTracer ITracer_startTrace formattedName=" + formattedName);

            Object currentContext;
            // Initialisation and the map read share one lock because both touch instance fields
            // used by all threads. The value is copied out so the branch below runs without the
            // lock.
            synchronized (this) {
                this.initialiseParams(formattedName, data);
                currentContext = dynamicProperties.get("Local_CorrelationId");
            }

            // A missing or empty value falls back to a new CorrelationId. In both branches the
            // constructed object is not stored.
            if (currentContext != null && !currentContext.equals("")) {
                new CorrelationId(currentContext.toString());
            } else {
                WSMUtils.getLogger().debug("WSServerFlexibleCorrelationTracer ITracer_startTrace no header");
                new CorrelationId();
            }
        } catch (Throwable t) {
            // Any Throwable, including a null invocation object on the debug line above, is logged
            // and swallowed.
            WSMUtils.getLogger().error("WSServerFlexibleCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(t));
        }

    }

}
