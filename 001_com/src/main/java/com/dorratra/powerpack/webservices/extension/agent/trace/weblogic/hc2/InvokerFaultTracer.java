/*
 * After an invoker call, copies the cause of the exception it threw into the
 * "com.dorratra.jaxws.weblogic.server.error" entry of the request packet's invocationProperties
 * map. The request packet is the call's first argument, and an entry already there is kept.
 * JaxWSProcessFaultTracer later reads that entry to build the SOAP fault message. Starting a trace
 * does nothing.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * This tracer takes the cause of an error thrown by the invoker and stores it
 * in the invocation properties of the request packet, unless one is already there.
 *
 */
public class InvokerFaultTracer extends ASingleInstanceTracerFactory {
	
	public InvokerFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject){
		super(agent, parameters, probe, sampleTracedObject);
	}
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    	
    	WSMUtils.getLogger().debug("START:InvokerFaultTracer.ITracer_finishTrace()");
	    try {
	    	Throwable error = data.getInvocationThrownException();
	    	
	    	Object objPacket = data.getInvocationParameterAsObject(0);
	    	// getField finds only public fields, and the packet is read before the thrown
	    	// exception is checked, so a packet without this field is reported through handleError
	    	// even when nothing was thrown.
	    	Field fldInvocation = objPacket.getClass().getField("invocationProperties");
	    	Map invocationProps = (Map)fldInvocation.get(objPacket);
	    	Throwable objInvocationError = (Throwable)invocationProps.get("com.dorratra.jaxws.weblogic.server.error");
	    	
	    	if (error != null) {
	    		if (objInvocationError == null) {
	    			// The first stored error wins; an exception with no cause stores null, so a
	    			// later invoker may still fill the entry.
	    			invocationProps.put("com.dorratra.jaxws.weblogic.server.error", error.getCause());
	    		}
	    		Throwable errCause = error.getCause();
	    		// A null cause makes this throw NullPointerException, which handleError reports
	    		// after the entry has already been written.
	    		WSMUtils.getLogger().debug("InvokerFaultTracerError END PRINT:" + errCause.getMessage());
  	       }	
	    }catch(Exception e){
			WSMUtils.handleError(getAgent(), e.getMessage(), e);
		}
	    WSMUtils.getLogger().debug("END:InvokerFaultTracer.ITracer_finishTrace()");
  }

    public void ITracer_startTrace(int tracerIndex, InvocationData data){   }

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}  
	
	public boolean ITracerFactory_isShutoff(){
		return false;
	}
}
