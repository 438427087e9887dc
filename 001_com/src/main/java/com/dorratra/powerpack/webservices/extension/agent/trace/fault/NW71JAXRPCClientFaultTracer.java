/*
 * Supplies the fault message for a JAX-RPC client call. It reads, through reflection, a fault
 * string reached from the WSDM_TRANSID property of the call's second parameter. Start and finish
 * tracing are gated by a per-thread flag keyed by getResource(). The flag is held in a static
 * ThreadLocal map that every instance of this class shares on the same thread.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class NW71JAXRPCClientFaultTracer extends SoapFaultReportingTracer {

	public NW71JAXRPCClientFaultTracer(IAgent theAgent, AttributeListing theParameters,
			ProbeIdentification theProbeIdentification, Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);
	}
	
	/**
	 * A thread-local flag per resource makes repeated start and finish calls
	 * for the same resource run the superclass tracing only once.
	 */
	@Override
	public void ITracer_startTrace(int theTracerIndex, InvocationData theData) {
		if(!executed()) {
			super.ITracer_startTrace(theTracerIndex, theData);
		}
	}

	@Override
	public void ITracer_finishTrace(int theTracerIndex, InvocationData theData) {
		// The first finish for a resource sets the flag and runs the superclass finish. The next
		// finish on that thread sees the flag set, clears it and skips; while the flag is set,
		// startTrace also skips the superclass.
		if(!executed()) {
			setExecutionFlag();
			super.ITracer_finishTrace(theTracerIndex, theData);
		} else {
			resetExecutionFlag();
		}
	}

	private void resetExecutionFlag() {
		set(getResource(), Boolean.FALSE);
	}

	private boolean executed() {
		Boolean b =  (Boolean) get(getResource());
		// A resource never flagged on this thread reads as not executed.
		return b==null?false:b.booleanValue();
	}

	private void setExecutionFlag() {
		set(getResource(), Boolean.TRUE);
	}

	private static ThreadLocal executionMap = new ThreadLocal() {
		// Each thread lazily gets its own HashMap, so flags never cross threads.
		protected synchronized Object initialValue() {
			return new HashMap();
		}
	};

	public static void set(Object name, Object value) {
		get().put(name, value);
	}

	public static Object get(Object name) {
		return get().get(name);
	}

	private static Map get() {
		return (Map) executionMap.get();
	}

	/**
	 * Drops every flag held by the calling thread, for all resources.
	 */
	public static void clear() {
		get().clear();
	}

	protected String getFaultMessage(InvocationData theData) {
		try {
		    String lFaultMessage = null;
		    WSMUtils.getLogger().debug("NW71JAXRPCClientFaultTracer: Fault Finish Trace");
		    // Parameter index 1 is the object whose getProperty is queried below.
		    Object lpropertyContext = theData.getInvocationParameterAsObject(1);

		    // fetch the classloader on which NW JAXRPC WSDM Interceptor classes are loaded
		    ClassLoader lWilyCL = WSMUtils.getWilyClassLoader();
		    // If Client is not able to load RPE util classes, it implies client is still not ready
		    if (lWilyCL == null) {
                WSMUtils.getLogger().debug("Ignore NW71JAXRPCClientFaultTracer invocation before RuntimeProcessingEnvironment is created");
		        return null;
		    }

		    Object lWSDMTransIdObj = WSMUtils.invokeMethodOnObject(lpropertyContext, "getProperty",
		        new Class[]{String.class}, new Object[]{"WSDM_TRANSID"});
		    // if WSDM transaction object could be found
		    Object lFaultInfo = null;
		    // Each reflective step may yield null, and any null ends the chain with a null
		    // message. Any throwable along the way is logged as a warning and also yields null.
		    if (lWSDMTransIdObj != null) {

		        lFaultInfo = WSMUtils.invokeMethodOnObject(lWSDMTransIdObj, "getFaultInfo");
		    }
		    // if FaultInfo object could be found
		    if (lFaultInfo != null) {
		        lFaultMessage = (String) WSMUtils.invokeMethodOnObject(lFaultInfo, "getFaultString");
		    }
		    return lFaultMessage;

		} catch (Throwable t) {
		    if (logger != null) {
		        logger.warn("WSDMNW71ServerFaultTracer getSoapFaultMessage failed:" + t, t);
		    }
		    return null;
		}
	}


	@Override
	protected String getTitle() {
		return "NW71JAXRPCClientFaultTracer";
	}

}
