/*
 * Starts a blame-point trace only when the request packet, which is the call's second argument,
 * has "com.dorratra.invocation.tier" equal to "WEBSERVICE_SERVER" ignoring case. The start step
 * marks the invocation data with that tier. The finish step calls the superclass's finish only
 * when the mark is present, so calls filtered out at start are also skipped at finish.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.hc2.WebServiceBlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Blame point tracer that only traces invocations on the web service server tier.
 */
public class JaxWSServerBlamepointTracer extends WebServiceBlamePointTracer {

    public JaxWSServerBlamepointTracer(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        try{
        	Object objPacket = data.getInvocationParameterAsObject(1);
        	
        	Field fldInvocation = objPacket.getClass().getField("invocationProperties");
        	Map invocationProps = (Map)fldInvocation.get(objPacket);
        	String strInvocationTier = (String)invocationProps.get("com.dorratra.invocation.tier");
        	if (strInvocationTier == null || !strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER")) {return;}
        	data.put("com.dorratra.invocation.tier", "WEBSERVICE_SERVER");

        	super.doStartBlamePointTrace(tracerIndex, data);
        }catch(Exception e){
        	// Reflection failures, such as a packet without a public invocationProperties field,
        	// are logged at info level; since they occur before the mark is set, finish skips the
        	// call too.
        	WSMUtils.getLogger().info("JaxWSServerBlamepointTracer ITracer_startTrace Error "+WSMUtils.dumpStackTrace(e));
        }
        
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    	String strInvocationTier = (String)data.get("com.dorratra.invocation.tier");
    	if (strInvocationTier != null && strInvocationTier.equalsIgnoreCase("WEBSERVICE_SERVER")) {
    		super.ITracer_finishTrace(tracerIndex, data);
    	}
    }

}
