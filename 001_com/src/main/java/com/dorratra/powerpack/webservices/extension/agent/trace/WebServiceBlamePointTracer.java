/*
 * Starts a blame point trace for a web service call and tags it with namespace and operation name.
 * Both ITracer_startTrace and the parameter callback read namespace, service name and operation
 * name from keys in the invocation data. If the operation name is missing or empty, they use the
 * probe method name instead. At start they publish non-empty values as extra parameters on the
 * component tracer, and at the end they put them into the map given to
 * IInvocationDataParameterCallback_addParameters. The tracer registers itself as that callback
 * only when none is set, and marks the component for metric propagation when the probe has a
 * service parameter.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 *         <p/>
 *         BlamePointTracer that adds web service namespace and operation name parameters.
 */

public class WebServiceBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback,KConstants {

    private IModuleFeedbackChannel logger = null;
    /**
     * Name of the probe parameter whose presence makes isServiceContext return true.
     */
    private static final String kServiceTag = "service";      
    
    public WebServiceBlamePointTracer(IAgent agent, AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object sample) {
        // call the super class constructor
        super(agent, attributeListing, probeIdentification, sample);
        logger = agent.IAgent_getModuleFeedback();
    }

    /**
     * Starts the blame point trace and records the web service parameters.
     *
     * @param tracerIndex
     * @param data
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

        if(logger != null && logger.isDebugEnabled()) {
            logger.debug("WebServiceBlamePointTracer:ITracer_startTrace");
        }

        // get the component name
        String component = getComponentName(data);
        
        // Set before doStartBlamePointTrace, which is given the same component name.
        data.setComponentNameAt(component, tracerIndex);
        	
        String nameSpace	= (String)data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
        String serviceName	= (String)data.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey");
        String operationName	= (String)data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
        if(operationName == null || operationName.length() == 0){
        	if(logger != null && logger.isDebugEnabled()) {
                logger.debug("WebServiceBlamePointTracer:ITracer_startTrace : operationname is null, using method name");
            }
        	// The fallback keeps operationname filled; for example, an empty stored operation name
        	// on a probe for a method named invoke yields invoke.
        	operationName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();//in case operation name is empty
        }
        if(logger != null && logger.isDebugEnabled()) {
            logger.debug("WebServiceBlamePointTracer : namespace"+nameSpace);
            logger.debug("WebServiceBlamePointTracer : serviceName"+serviceName);
            logger.debug("WebServiceBlamePointTracer : operationName"+operationName);
            }
        // Service name and namespace go under the same key, and when both are non-empty the
        // namespace is added second.
        if(serviceName != null && serviceName.length() > 0){
        	getComponentTracer().addExtraParameter( "namespace", serviceName);
        }
        if(nameSpace != null && nameSpace.length() > 0){
        	getComponentTracer().addExtraParameter( "namespace", nameSpace);
        }
        if(operationName != null && operationName.length() > 0){
        	getComponentTracer().addExtraParameter( "operationname", operationName);
        }
        // this gives us access to the parameters at the end, so that we can
        // call addParameters() to name our parameters
        if (!data.isParameterCallbackInitialized())
        {
            data.setParameterCallback(this);
        }
        
        doStartBlamePointTrace(tracerIndex, data, component);
        // The propagation flag 1 is set only after the blame point trace has started, and only for
        // probes that carry the service parameter.
        if(isServiceContext())
        	{
        		 getComponentTracer().setComponentMetricPropagateFlag(component, 1);
        	}
    }
    
   protected boolean isServiceContext()
   {
        // Any non-null value counts, whatever its content.
        if(getParameter(kServiceTag) != null)
        {
            return true;
        }
        else{
        	return false;
        }
   }
   
    /**
     * Repeats the lookup from ITracer_startTrace because it runs separately, at the end of the
     * invocation, and writes into the given map instead of the component tracer.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
        // this is where we actually name our parameters
    	String nameSpace	= (String)data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
        String serviceName	= (String)data.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey");
        String operationName	= (String)data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
        if(operationName == null || operationName.length() == 0){
        	if(logger != null && logger.isDebugEnabled()) {
                logger.debug("WebServiceBlamePointTracer:ITracer_startTrace : operationname is null, using method name");
            }
        	operationName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();//in case operation name is empty
        }
        if(logger != null && logger.isDebugEnabled()) {
            logger.debug("WebServiceBlamePointTracer : namespace"+nameSpace);
            logger.debug("WebServiceBlamePointTracer : serviceName"+serviceName);
            logger.debug("WebServiceBlamePointTracer : operationName"+operationName);
            }
        if(serviceName != null && serviceName.length() > 0){
        	parameters.put("namespace", serviceName);
        }
        if(nameSpace != null && nameSpace.length() > 0){
        	// Map.put replaces the earlier entry, so when both are present the map keeps the
        	// namespace, not the service name.
        	parameters.put("namespace", nameSpace);
        }
        if(operationName != null && operationName.length() > 0){
        	parameters.put("operationname", operationName);
        }
    }

}
