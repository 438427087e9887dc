/*
 * Adds an outgoing correlation id as an HTTP request header to a JAX-WS client call when tracing
 * starts, and decrements the correlation count when it finishes. startTrace looks up the headers
 * map under the standard request headers key in the packet's invocation properties. When the map
 * is absent, cacheHeadersClass loads the configured headers class through the packet's class
 * loader, and a new instance is stored in the packet. insertHTTPCorrelationInfo then puts the id
 * under CorID as a one-element list. Any failure sets isShutOff, which ITracerFactory_isShutoff
 * reports to the agent; the loaded class and its loader sit in static fields shared by all
 * instances.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SEIStubCorrelationTracer extends ASingleInstanceTracerFactory
{

    private final IAgent agent;
    protected IModuleFeedbackChannel logger = null;


    //  Shutdown Logic
    // Shuts the tracer off if it appears broken.
    // The shut off logic is implemented in ITracerFactory_isShutoff or by checking isShutOff.
    // The default is false until we encounter an error.
    protected boolean isShutOff = false;
    /**
     * Static, so shared by every instance and thread; it is set together with
     * cachedHeadersClassLoader and reused only when the packet's loader is that same loader.
     */
    protected static Class cachedHeadersClass = null;
    protected static ClassLoader cachedHeadersClassLoader = null;
    protected static final String javaxWsHeadersKey = "javax.xml.ws.http.request.headers";
    
    public SEIStubCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification theProbeIdentification, Object theTracedObjectTemplate)
    {
        super(agent, parameters, theProbeIdentification, theTracedObjectTemplate);
        this.agent = agent;
        this.logger = agent.IAgent_getModuleFeedback();
        WSMUtils.refreshLogLevels();
    }

    public void ITracer_startTrace(int theTracerIndex, InvocationData theData) {

        WSMUtils.getLogger().debug("START:SEIStubCorrelationTracer.ITracer_startTrace()");

        try {

            Object objPacket = theData.getInvocationParameterAsObject(0); 	 // this is JAX-WS Packet

            Field fldInvocation = objPacket.getClass().getField("invocationProperties");
            Map invocationProps = (Map)fldInvocation.get(objPacket);

            // A value under this key must be a Map, or the cast throws and the tracer shuts off.
            Map userHeaders = (Map)(invocationProps.get(javaxWsHeadersKey)); // likely null first time

            if ( userHeaders == null ) { // Create a new headers instance.
                cacheHeadersClass(objPacket);

                // cacheHeadersClass reports failure only by setting isShutOff, so the flag must be
                // checked here before cachedHeadersClass is used.
                if ( isShutOff == true ) {
                    return;
                }
                // This is the new headers instance we add to the packet, created from the cached class.
                userHeaders = (Map) cachedHeadersClass.newInstance();
                // Storing the new map in the packet's properties is what makes the header added
                // below go out with the request; newInstance needs an accessible no-argument
                // constructor, otherwise the catch shuts the tracer off.
                invocationProps.put(javaxWsHeadersKey, userHeaders);
            }

            // Runs for an existing map as well as a new one; an existing CorID entry is replaced.
            insertHTTPCorrelationInfo(userHeaders);

        } catch (Exception e) {
            // Nothing in this class clears the flag again, so once set the tracer stays off for
            // the life of this instance.
            isShutOff = true;
            WSMUtils.getLogger().error("SEIStubCorrelationTracer.ITracer_startTrace(). The tracer will be shut-off. " + e.getMessage());
            WSMUtils.getLogger().error(WSMUtils.dumpStackTrace(e));
            if ( WSMUtils.getLogger().isDebugEnabled() ) {
                WSMUtils.getLogger().debug("SEIStubCorrelationTracer.ITracer_startTrace(). The tracer will be shut-off.", e);
            }
        }
        return;
    }


    protected void insertHTTPCorrelationInfo(Map userHeaders) {
        // finishTrace checks the same setting before decrementing, so both ends skip together when
        // HTTP insertion is disabled.
        if (  !WSMUtils.correlationHTTPInsertionEnabled()  ) {
            return;
        }

        final CorrelationId cid = new CorrelationId();
        final String correlationString = cid.getOutgoingCorrelationIdStrippedForHeader();
        WSMUtils.getLogger().debug("SEIStubCorrelationTracer.ITracer_startTrace() correlationString=" + correlationString);

        // The headers map holds a list of values per header name, so the single id is wrapped in
        // an immutable one-element list.
        final List correlationList = Collections.singletonList(correlationString);
        userHeaders.put("CorID", correlationList);

        return;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return isShutOff;
    }

    public void ITracer_finishTrace(int theTracerIndex, InvocationData theData) {
        if (  !WSMUtils.correlationHTTPInsertionEnabled()  ) {
            return;
        }
        final CorrelationId cid = new CorrelationId();
        cid.decrementCorrelationCount();
   	}


    public void cacheHeadersClass(Object objPacket) {
        final String headersClassName = WSMUtils.getJAXWSHeadersClassName();
        if ( WSMUtils.getLogger().isDebugEnabled() ) {
            WSMUtils.getLogger().debug("SEIStubCorrelationTracer.ITracer_startTrace(): handle JAX-WS headers as " + headersClassName);
        }

        try {
            // Class.forName() is only needed when the packet's classloader differs from the cached one
            ClassLoader classLoader = objPacket.getClass().getClassLoader();
            // A class cached for another loader is never reused, so the instance put into this
            // packet always comes from the packet's own loader.
            if ( cachedHeadersClass != null && classLoader == cachedHeadersClassLoader ) {
                return;
            }

            // The class is loaded and initialized in the packet's loader; a missing class throws
            // ClassNotFoundException, which lands in the catch below.
            final Class headersClass = Class.forName(headersClassName, true, classLoader);

            cachedHeadersClass = headersClass;
            cachedHeadersClassLoader = classLoader;
            if ( WSMUtils.getLogger().isDebugEnabled() ) {
                WSMUtils.getLogger().debug("SEIStubCorrelationTracer.ITracer_startTrace(): Cached Header Class: " + cachedHeadersClass + " - " + cachedHeadersClassLoader );
            }
        } catch (Exception ex) {
            WSMUtils.getLogger().error("SEIStubCorrelationTracer.ITracer_startTrace(): Unable to access JAX WS Headers class: " + headersClassName + ". The tracer will be shut-off. " + ex.getMessage());
            if ( WSMUtils.getLogger().isDebugEnabled() ) {
                WSMUtils.getLogger().debug("SEIStubCorrelationTracer.ITracer_startTrace(): Unable to access JAX WS Headers class: " + headersClassName + ". The tracer will be shut-off.", ex);
            }
            // startTrace checks this flag right after the call and returns without touching the
            // headers.
            isShutOff = true;
        }
    }
}
