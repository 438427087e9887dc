/*
 * Brackets a dispatch with shared correlation data. At start it loads WL9CorrelationTracer through
 * this tracer's class loader and stores that Class in the invocation data under
 * "WL9CorrelationTracer". It then records the dispatcher's class name in WL9CorrelationTracer
 * under the same key. At finish it calls WL9CorrelationTracer.clear(), so the recorded name is
 * available to other tracers only between the two calls. Failures in either step are logged and do
 * not propagate to the traced call.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.AWSTracer;
import com.dorratra.powerpack.webservices.extension.agent.trace.correlation.WL9CorrelationTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Publishes the dispatcher class name for the WebLogic 9 correlation tracer
 * while a dispatch without handlers is running.
 */
public class WLS9NoHandlerDispatchTracer extends AWSTracer {

    /**
     * Loaded by name at start; if the class can't be found, ClassNotFoundException is logged, and
     * neither the invocation data nor WL9CorrelationTracer is set.
     */
    final String correlationTracerClass = "com.dorratra.powerpack.webservices.extension.agent.trace.correlation.WL9CorrelationTracer";
	final String tracerKey= "WL9CorrelationTracer";
	
    public WLS9NoHandlerDispatchTracer(final IAgent iAgent, 
    			AttributeListing attrs, final ProbeIdentification probeId
                 , final Object sampleTraceObject)
    {
        super( iAgent, attrs, probeId, sampleTraceObject );
    }
    
    public void ITracer_startTrace( final int nTracerFactoryID, final InvocationData invocationData ) {
    	
    	try {
            // store the dispatcher class name for downstream correlation tracers
    	    Object dispatcher =  invocationData.getInvocationObject();
    	    if (dispatcher!=null) {
    	    	WSMUtils.getLogger().debug("WLS9NoHandlerDispatchTracer: startTrace:"+dispatcher.getClass().getName());
    	    } else {
    	    	WSMUtils.getLogger().debug("WLS9NoHandlerDispatchTracer: dispatcher is null");

    	    }
    	    ClassLoader wsdmClassLoader = this.getClass().getClassLoader();
    	    Class correlationTracerType = wsdmClassLoader.loadClass(correlationTracerClass);      
            invocationData.put( tracerKey, correlationTracerType );
            // With a null dispatcher this throws NullPointerException after the Class is already
            // stored in the invocation data, so only the WL9CorrelationTracer entry is missing.
            WL9CorrelationTracer.set(tracerKey, dispatcher.getClass().getName());
        	
        	WSMUtils.getLogger().debug("WLS9NoHandlerDispatchTracer: set data in cache");

    	} catch (Exception e) {
    		WSMUtils.getLogger().error("WLS9NoHandlerDispatchTracer exception "+WSMUtils.dumpStackTrace(e));
    	}
    	
    }

    public void ITracer_finishTrace (final int nTracerFactoryID, final InvocationData invocationData) {
      	try {
    		//remove the data from the cache
    		WL9CorrelationTracer.clear();
    		WSMUtils.getLogger().debug("WLS9NoHandlerDispatchTracer: cleared data in cache");
    		
    	} catch(Exception e) {
    		WSMUtils.handleException(getAgent(), "WLS9NoHandlerDispatchTracer:ITracer_startTrace",e);
    	}
    }
}
