/*
 * Adds a CorID header to an outbound HTTP request on the client side. ITracer_startTrace refreshes
 * log levels and hands the invocation data to insertHTTPCorrelationInfo, which does nothing unless
 * HTTP insertion is enabled. Otherwise it reads the httpOutSC field of the invocation object
 * through reflection and calls getRequest on that value. addCorrelationInfoToHttpHeaders then sets
 * the header from a CorrelationId. Any failure is logged and passed to WSMUtils.handleError rather
 * than thrown into the traced call.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;

/**
 * A custom tracer that adds the outgoing CorrelationId to the HTTP headers of an outbound request.
 */
public class WAS61WSOutboundHTTPCorrelationTracer extends WSClientCorrelationTracer {

    public WAS61WSOutboundHTTPCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeInfo, Object sample) {
        super(agent, attributes, probeInfo, sample);
    }
    
    public void ITracer_startTrace(int invocationStatus, InvocationData data) {
        try {
            WSMUtils.refreshLogLevels();
            if (WSMUtils.getLogger().isDebugEnabled()){
                WSMUtils.getLogger().debug("WAS61WSOutboundHTTPCorrelationTracer ITracer_startTrace data ="+data+
                    " data.getInvocationObject()=" + data.getInvocationObject() +
                    " agent=" + getAgent() +
                    " data.getClass()=" + data.getClass());
            }

            boolean isHTTPInsertionEnabled = WSMUtils.correlationHTTPInsertionEnabled();
			insertHTTPCorrelationInfo(data, isHTTPInsertionEnabled);

        } catch (Throwable t) {
            // Throwable is caught so that a missing field or method, or a null field from
            // getDeclaredField, never escapes into the traced call; the error is logged and also
            // reported through the agent.
            WSMUtils.getLogger().error("WAS61WSOutboundHTTPCorrelationTracer ITracer_startTrace exception "+WSMUtils.dumpStackTrace(t));
            WSMUtils.handleError(getAgent(), "WAS61WSOutboundHTTPCorrelationTracer ITracer_startTrace exception "+t);
        }
    }

    protected void insertHTTPCorrelationInfo(InvocationData data, boolean isHTTPInsertionEnabled) throws Exception {
		if(isHTTPInsertionEnabled == false) {
			return;
		}

		// 1. Obtain the object held in the "httpOutSC" field of the invocation object.
        Object oHTTPRequestInfo =  data.getInvocationObject();
		Class clzHTTPRequestInfo = oHTTPRequestInfo.getClass();
		
		// The lookup falls back to walking superclasses, so httpOutSC may be declared on a parent
		// of the runtime class. If no class declares it, null comes back and the next line throws,
		// which ITracer_startTrace catches.
		Field fSCcclzHTTPRequestInfo = getDeclaredField(clzHTTPRequestInfo, "httpOutSC");
		// The field may be non-public; without this the get below would throw
		// IllegalAccessException.
		fSCcclzHTTPRequestInfo.setAccessible(true);

		Object objSC = fSCcclzHTTPRequestInfo.get(oHTTPRequestInfo);  

		// 2. Then obtain the request message from it
        Object objHTTPSpecificRequestMessage = WSMUtils.invokeMethodOnObject(objSC, "getRequest");

		// 3. Then add the correlation header to the request message
        addCorrelationInfoToHttpHeaders(objHTTPSpecificRequestMessage) ;
	}
	
    protected void addCorrelationInfoToHttpHeaders(Object objHTTPSpecificRequestMessage) throws Exception {
		// The header value is the current outgoing id, stripped for header use, set under the name
		// CorID, the same name the server tracers read.
		CorrelationId corrId = new CorrelationId();
		String correlationString = corrId.getCurrentOutgoingCorrelationIdStrippedForHeader();
        WSMUtils.invokeMethodOnObject(objHTTPSpecificRequestMessage, "setHeader", new Class[]{String.class, String.class},new Object[]{"CorID",correlationString} );
	}
	
    /**
     * Class.getDeclaredField sees only fields declared on clazz itself, not inherited ones, so on
     * NoSuchFieldException the search moves to getDeclaredField1, which also checks superclasses.
     */
    public static Field getDeclaredField(Class clazz, String fieldName)
    {
        try {
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException nsfe) {
            if (WSMUtils.getLogger().isDebugEnabled()){
            	WSMUtils.getLogger().debug(
    				"WAS61WSOutboundHTTPCorrelationTracer trying iterate class hierarchy, " + 
    				"because of exception in ITracer_startTrace " +
    				WSMUtils.dumpStackTrace(nsfe)
    			);
            }
			return getDeclaredField1(clazz, fieldName);
        }
		
    }

    /**
     * Scans clazz's own fields by exact name, then recurses through getSuperclass until a class
     * with a null superclass is passed, returning null when no class in the chain declares the
     * name. Example: a field declared on parent P of runtime class C is missed by C's scan and
     * found on the recursive call with P.
     */
    public static Field getDeclaredField1(Class clazz, String fieldName)
    {
		Field[] fields = clazz.getDeclaredFields();
		for(int i=0; i<fields.length; i++) {
			Field field = fields[i];
			if( fieldName.equals(field.getName()) ) {
				return field;
			}
		}
		
		Class superClass = clazz.getSuperclass();
		if(superClass != null) {
			return getDeclaredField1(superClass, fieldName);
		}
		return null;
    }
	


}
