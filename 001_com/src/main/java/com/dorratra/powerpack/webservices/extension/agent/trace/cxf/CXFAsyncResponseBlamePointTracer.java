/*
 * Handles CXF client calls whose request context marks them asynchronous. At trace start it reads
 * that context through reflection and copies the namespace, operation and service values into the
 * invocation data. It then sets the component name, installs itself as the parameter callback and
 * pushes the component onto the blame stack. When the callback runs later, those stored values
 * become the namespace and operationname parameters. The tracer reports no reentrancy and never
 * shuts off.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.cxf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class CXFAsyncResponseBlamePointTracer extends BlamePointTracer
			implements IInvocationDataParameterCallback, KConstants {
	
	
	/** The module feedback logger. */
	public IModuleFeedbackChannel logger =null;
	
	/**
	 * This constructor instantiates tracer parameters.
	 * 
	 * @param theAgent
	 *            the agent
	 * @param theParameters
	 *            parameters data
	 * @param theProbeIdentification
	 *            Probe specification
	 * @param theSampleTracedObject
	 *            sample traced object
	 */
	public CXFAsyncResponseBlamePointTracer(IAgent theAgent, AttributeListing theParameters, ProbeIdentification theProbeIdentification,
			Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);
		// The feedback channel may be null, so the debug logging in the parameter callback checks
		// it before each use.
		logger = theAgent.IAgent_getModuleFeedback();
		
	}
	
	/**
	 * Any call not flagged as async returns before the invocation data is touched, so no component
	 * name, callback or blame entry is recorded for it.
	 */
	public void ITracer_startTrace(int theTracerIndex, InvocationData theData) {
		try {
			// Get the request context from the invoked client object
			Object objClientImpl = theData.getInvocationObject();
			// Reflection reads the context from any client class that has a public no-argument
			// getRequestContext; a missing method or a result that is not a Map throws and is
			// caught below.
			Map mapRequestContext= (Map) objClientImpl.getClass().getMethod("getRequestContext").invoke(objClientImpl);
			Boolean isAsync = (Boolean) mapRequestContext.get("com.dorratra.cxf.jaxws.client.isAsync");
			// A context without the async flag unboxes null and throws here, which the catch also
			// handles, so such calls are skipped just like synchronous ones.
			if (!isAsync) {
				return;
			}
			theData.put("com.dorratra.powerpack.webservices.trace.NamespaceKey",
					mapRequestContext.get("com.dorratra.powerpack.webservices.trace.NamespaceKey"));
			theData.put("com.dorratra.powerpack.webservices.trace.OperationNameKey",
					mapRequestContext.get("com.dorratra.powerpack.webservices.trace.OperationNameKey"));
			theData.put("com.dorratra.powerpack.webservices.trace.ServiceNameKey",
					mapRequestContext.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey"));
			theData.put("isPopulated", true);
			
			String component = getComponentName(theData);
			theData.setComponentNameAt(component, theTracerIndex);

			// set itself as the invocation data callback
			if (!theData.isParameterCallbackInitialized()) {
				theData.setParameterCallback(this);
			}
			this.addComponentToBlameStack(component, theData);
		} catch (Exception nsme) {
			WSMUtils.handleException(getAgent(), "CXFAsyncResponseBlamePointTracer:ITracer_startTrace", nsme);
		}
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
		}
	
	/**
	 * Called back with the data populated in ITracer_startTrace; it reads the three stored values
	 * and adds only the non-empty ones to the parameter map.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData theData, Map theParameters) {

		// get webservice information from the invocation data
		String nameSpace = (String) theData.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
		String serviceName = (String) theData.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey");
		String operationName = (String) theData.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
		if (operationName == null || operationName.length() == 0) {
			if(logger!=null && logger.isDebugEnabled()){
			logger.debug("WebServiceBlamePointTracer:ITracer_startTrace : operationname is null, using method name");
			}
			// Example: a null or empty stored operation name makes the probe's method name the
			// operationname parameter.
			operationName = theData.getProbeInformation().getProbeIdentification().getProbeMethodName();
		}
		if(logger!=null && logger.isDebugEnabled()){
			logger.debug("WebServiceBlamePointTracer : namespace" + nameSpace);
			logger.debug("WebServiceBlamePointTracer : serviceName" + serviceName);
			logger.debug("WebServiceBlamePointTracer : operationName" + operationName);
		}

		if(serviceName!=null && serviceName.length()>0){
			theParameters.put("namespace", serviceName);
		}
		if(nameSpace!=null && nameSpace.length()>0){
			theParameters.put("namespace", nameSpace);
		}
		if (operationName != null && operationName.length() > 0) {
			theParameters.put("operationname", operationName);
		}

	}
	/**
	 * This tracer cannot be shut off. Hence return false.
	 * 
	 * @return false, as Webservice agents cannot be shut off.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
