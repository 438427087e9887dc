/*
 * Reads an incoming CorID HTTP header on the server side when HTTP reading is enabled.
 * ITracer_startTrace reflectively calls the declared getRequest method on invocation parameter 0
 * and passes the resulting request to readHTTPCorrelationInfo. That method builds a CorrelationId
 * from the header value, or a new one when the header is absent or empty. Errors are logged and
 * swallowed.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * Reads the CorrelationId from the HTTP header of the request obtained from the invocation context.
 */
public class WL103xServerJAXWSCorrelationTracer extends WSCorrelationTracer {
    
    public WL103xServerJAXWSCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeInfo, Object sample) {
        super(agent, attributes, probeInfo, sample);
    }

    /**
     * Empty arrays for the reflective lookup and invocation of the no-argument getRequest.
     */
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	
    /**
     * Static and reassigned from the context's runtime class on every call to ITracer_startTrace.
     */
    private static Method M_getRequest = null;
    public static final String kgetRequest = "getRequest";   
        
    public void ITracer_startTrace(int invocationStatus, InvocationData data) {
    	if ( ! WSMUtils.correlationHTTPReadEnabled()) {
    		return;
    	}
   	
       Object servletRequestImpl=null;
       
       try {
            if (logger!=null && logger.isDebugEnabled()){
                logger.debug("WL103xServerJAXWSCorrelationTracer ITracer_startTrace " +
                    "data.getInvocationObject() " +
                    data.getInvocationObject().getClass());
            }
        
			Object context = data.getInvocationParameterAsObject(0);

			// getDeclaredMethod looks only at the context's own class, so getRequest must be
			// declared there rather than inherited. setAccessible lets it be invoked even if it is
			// not public.
			M_getRequest = context.getClass().getDeclaredMethod(kgetRequest,EMPTY_CLASS_ARRAY);
			M_getRequest.setAccessible(true);

			Object request = M_getRequest.invoke(context, EMPTY_OBJECT_ARRAY);

			readHTTPCorrelationInfo(request);


       
        } catch (Throwable t) {
           WSMUtils.getLogger().error("WL103xServerJAXWSCorrelationTracer ITracer_startTrace "
                    + "exception " + WSMUtils.dumpStackTrace(t));
        }
    }
    
    /**
     * The argument is the request returned by getRequest, not the context. The enabled check
     * repeats the one in ITracer_startTrace, so a direct call also honours the setting.
     */
    protected void readHTTPCorrelationInfo(Object context) throws Exception {
        if ( ! WSMUtils.correlationHTTPReadEnabled()) {
            return;
        }
		Object header = WSMUtils.invokeMethodOnObject(context, "getHeader", new Class[]{String.class},new Object[]{"CorID"});
        // equals("") is true only for an empty String, so any other non-null value, of whatever
        // type, is used through toString.
        if (header!=null && !header.equals("")) {
            // A correlation ID came with the service request
            if (logger!=null && logger.isDebugEnabled()){
                logger.debug("WL103xServerJAXWSCorrelationTracer.ITracer_startTrace() correlationString="+header.toString());
            }

            // instantiate the correlationId
            new CorrelationId(header.toString());
        } else {

            if (logger!=null && logger.isDebugEnabled()){
                logger.debug("WL103xServerJAXWSCorrelationTracer ITracer_startTrace no header");
            }

            // new id if none exists
            new CorrelationId();
        }
    }

}
