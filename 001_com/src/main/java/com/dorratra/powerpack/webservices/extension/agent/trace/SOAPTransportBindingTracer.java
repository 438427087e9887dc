/*
 * Runs a client protocol handler around traced SOAP transport binding calls, either on entry or on
 * exit. Both trace methods read the boolean agent property kPrependClientHandler, which defaults
 * to true, and test it in opposite ways. True runs executeWilyHandler on entry and false runs it
 * on exit, so for a given value only one of them runs it. executeWilyHandler maps the traced
 * method name to a handler method and an argument position. It loads the client protocol and
 * context classes through WSMUtils.getWilyClassLoader and invokes the method reflectively on the
 * object from WSMUtils.getWsdmClientProtocol. Failures are caught and logged, never passed to the
 * traced code.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * Client side tracer for the SOAP transport binding that runs the
 * Wily client protocol handler.
 */

public class SOAPTransportBindingTracer extends ASingleInstanceTracerFactory {

	private static final String kPrependClientHandler = "com.dorratra.introscope.soa.client.prependhandler";
	private static final String kAppendServerHandler = "com.dorratra.introscope.soa.server.appendhandler";

		/**
		 * Computed once in the constructor from ReentrancyLevel.kNone and returned unchanged by
		 * ITracerFactory_getReentrancyLevel.
		 */
		private ReentrancyLevel fReEntryLeveL;

		private IAgent agent = null;

		private IModuleFeedbackChannel logger = null;

		private String agentHome = null;

		/**
		 * The constructor called by the Introscope Agent framework. Do not remove
		 * this or change its signature.
		 */
		public SOAPTransportBindingTracer(IAgent agent,
				AttributeListing attributeListing,
				ProbeIdentification probeIdentification, Object sample) {
			// call the super class constructor
			super(agent, attributeListing, probeIdentification, sample);

			// do other initialization
			fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
			this.agent = agent;
			logger = agent.IAgent_getModuleFeedback();
			agentHome = WSMUtils.getAbsoluteAgentPath();
		}

		/**
		 * This method returns a constant indicating the tracer's reentrancy level.
		 * 
		 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
		 */
		public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
			return fReEntryLeveL;
		}

		/**
		 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
		 */
		public boolean ITracerFactory_isShutoff() {
			// Never reports the tracer as shut off.
			return false;
		}

		/**
		 * Runs the Wily handler on method exit when the client handler is not prepended.
		 * 
		 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int,
		 *      com.dorratra.introscope.agent.trace.InvocationData)
		 */
		public void ITracer_finishTrace(int subTraceId, InvocationData invdata) {
			try{
				// Checked on every call. The default true makes this exit branch do nothing,
				// leaving the work to ITracer_startTrace.
				boolean x = AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getIndexedProperties().getBooleanProperty(kPrependClientHandler, true);
				if(x == false){
					executeWilyHandler(invdata);
				}
			}catch(Throwable th){
				// Failures while logging are swallowed as well, so nothing thrown here reaches the
				// instrumented method.
				try{
				WSMUtils.getLogger().error("SOAPTransportBindingTracer: " + WSMUtils.dumpStackTrace(th));
				}catch(Throwable thr){
					
				}
			}
		}

		/**
		 * Runs the Wily handler on method entry when the client handler is prepended.
		 * 
		 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int,
		 *      com.dorratra.introscope.agent.trace.InvocationData)
		 */
		public void ITracer_startTrace(int subTraceId, InvocationData invdata) {
			
			try{
				boolean x = AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getIndexedProperties().getBooleanProperty(kPrependClientHandler, true);
				if(x == true){
					executeWilyHandler(invdata);
				}
			}catch(Throwable th){
				try{
				WSMUtils.getLogger().error("SOAPTransportBindingTracer: " + WSMUtils.dumpStackTrace(th));
				}catch(Throwable thr){
					
				}
			}
		}
		
		private void executeWilyHandler(InvocationData invdata){
		
			Object parent = null;
			Object wsCl = null;
			if (logger != null && logger.isDebugEnabled()) {
				logger.debug("Start In SOAPTransportBindingTracer:ITracer_startTrace");
				logger.debug("agentHome:" + agentHome);
			}

			// Dispatch to the client protocol method matching the traced method.
			try {
				// Position of the context argument in the traced call, chosen per method below.
				int paramIndex = 1;	
				String strMethod = invdata.getProbeInformation().getProbeIdentification().getProbeMethodName(); 				
				logger.debug("SOAPTransportBindingTracer-Method:" + strMethod);
				String strWSDMClientProtocolMethod = "";
				
				// invokeHandlerRequest reads argument 1. invokeHandleSOAPResponse and every other
				// name, which map to handleResponse and handleFault, read argument 2.
				if(strMethod.equals("invokeHandlerRequest")){
					strWSDMClientProtocolMethod = "handleRequest";
					paramIndex = 1;
				}else if(strMethod.equals("invokeHandleSOAPResponse")){
					strWSDMClientProtocolMethod = "handleResponse";
					paramIndex = 2;
				}else{
					strWSDMClientProtocolMethod = "handleFault";
					paramIndex = 2;
				}
				String strWSDMClientProtocol = "com.dorratra.powerpack.webservices.handlers.netweaver.client.NW71JAXWSClientProtocol";
				String strClientConfigurationContext = "com.sap.engine.services.webservices.espbase.client.bindings.ClientConfigurationContext";

				ClassLoader wilyCL = WSMUtils.getWilyClassLoader();
				// A null loader ends the call quietly, logged as an invocation that came before
				// the processing environment was created. The check comes before any class
				// loading.
				if(wilyCL == null){
					logger.debug("Ignore SOAPTransportBindingTracer invocation before RuntimeProcessingEnvironment is created");
					return;
				}
			
				// Both classes come from one loader, so the looked-up signature matches; a missing
				// class or method throws into the catch.
				Class wsdmClientProtocol = Class.forName(strWSDMClientProtocol, true, wilyCL);			
				Class clientConfigurationContext = Class.forName(strClientConfigurationContext, true, wilyCL);			
				Method wsdmClientProtocolMethod = wsdmClientProtocol.getDeclaredMethod(strWSDMClientProtocolMethod,
						clientConfigurationContext);
				// Passed on unchanged; for invokeHandleSOAPResponse, for example, this is the
				// third argument of the traced call.
				Object clientCongurationContextObj = invdata.getInvocationParameterAsObject(paramIndex);			
				wsdmClientProtocolMethod.invoke(WSMUtils.getWsdmClientProtocol(), clientCongurationContextObj);
				
			} catch (Throwable t) {			
				StackTraceElement[] arr = t.getStackTrace();
				StringBuilder buf = new StringBuilder();
				for(int m=0;m<arr.length;m++){
					buf.append(arr[m].toString() + "\n");
				}
				// Failures here are written at debug level, not error level as in the
				// provider-side tracer.
				logger.debug("Unable to Execute WSDMClientProtocol.<method>" + buf.toString());
				logger.debug("Unable to Execute WSDMClientProtocol.<method> " + t);
			}
			

			if (logger != null && logger.isDebugEnabled()) {
				logger.debug("End In SOAPTransportBindingTracer:ITracer_startTrace");
			}
		}

		

}
