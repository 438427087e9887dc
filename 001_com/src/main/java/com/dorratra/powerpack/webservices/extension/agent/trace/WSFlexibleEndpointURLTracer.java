/*
 * Records the endpoint URL of a web service call as an extra parameter when the traced method
 * returns. ITracer_finishTrace turns the probe's name parameter into a dynamic-parameter syntax
 * through WSFlexibleUtil. It gets a DynamicParamsProcessor for that syntax and extracts the
 * endpointurl value from the invocation data. The value is attached to the component tracer as
 * WSEndPointURL; entry does nothing, and any failure is logged rather than thrown.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.DynamicParamsProcessor;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSFlexibleUtil;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * Flexible tracer that records the web service endpoint URL.
 * 
 */

public class WSFlexibleEndpointURLTracer extends AWSTracer {

     /**
      * Replaced on each finish trace by initialiseParams, together with dynamicProperties.
      */
     private DynamicParamsProcessor paramsSchema; // Params Processer
     
     public WSFlexibleEndpointURLTracer(IAgent agent, AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object sample) {
        // call the super class constructor
        super(agent, attributeListing, probeIdentification, sample);
    }

     private String dynamicParamSyntax = null;
     private HashMap dynamicProperties =null;
     
    /**
     * Rebuilds both the processor and the result map from scratch on every call. The map's keys
     * come from the syntax string, and finish trace reads endpointurl from it.
     */
    private final void initialiseParams(String name, InvocationData data) throws Exception{
          
          String dynamicParamSyntax = WSFlexibleUtil.getDynamicParamsString(name);
          
          // Obtain Params Processor Instance
          
          paramsSchema = DynamicParamsProcessor.getInstance(
        		  getAgent().IAgent_getModuleFeedback(), dynamicParamSyntax,null);
          
          // Result is kept in a field, so callers set and read it while holding this
          // tracer's lock.
          dynamicProperties = paramsSchema.processDynamicParams(data); // Processing dynamic params
    }

    public void ITracer_startTrace(int tracerId, InvocationData invocationData) {
          //do nothing
    }
    
    
    public void ITracer_finishTrace(int tracerId, InvocationData invocationData) {
          Object servletRequestImpl = null;
          try{
            // get name parameter of this probe tracker
            String formattedName = getNameParameter();   
            
            WSMUtils.refreshLogLevels();
          
            Object endpointurl;
            // The lock is this tracer instance, so concurrent finish traces through the same
            // tracer run initialiseParams one at a time.
            synchronized (this) {
              initialiseParams(formattedName, invocationData);
              endpointurl =  dynamicProperties.get("endpointurl");
            }
            WSMUtils.getLogger().debug("endpointurl=" + endpointurl);
            
            // The value is stored under WSEndPointURL in whatever form WSMUtils.toString gives it,
            // including when the key was absent from the map.
            getComponentTracer().addExtraParameter( "WSEndPointURL", WSMUtils.toString(endpointurl));
            
          } catch (Throwable t) {
                WSMUtils.getLogger().error("WSFlexibleEndpointURLTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(t));
          }
   }
}
