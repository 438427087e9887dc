/*
 * Runs a provider protocol handler for each traced protocolsHandle* call, either when the method
 * is entered or when it returns. ITracer_startTrace and ITracer_finishTrace both read the boolean
 * agent property kAppendServerHandler, which defaults to true, but test it in opposite ways, so
 * for a given value only one of them calls executeWilyHandler. executeWilyHandler maps the traced
 * method name to handleRequest, handleResponse or handleFault. It loads the protocol and context
 * classes through WSMUtils.getWilyClassLoader and invokes the chosen method reflectively on the
 * object from WSMUtils.getWsdmProviderProtocol, passing the traced call's first argument. Failures
 * are caught and logged, never rethrown.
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
 * Tracer for the protocol processor methods
 * protocolsHandleRequest, protocolsHandleResponse and protocolsHandleFault.
 */

public class SAP71ProtocolProcessorTracer extends ASingleInstanceTracerFactory {
	
	private static final String kPrependClientHandler = "com.dorratra.introscope.soa.client.prependhandler";
	/**
	 * Agent property that decides when the handler runs: absent or true means method exit, and
	 * false means method entry.
	 */
	private static final String kAppendServerHandler = "com.dorratra.introscope.soa.server.appendhandler";
	
		/**
		 * Computed once in the constructor from ReentrancyLevel.kNone through
		 * calculateReentrancyLevel, then returned unchanged by ITracerFactory_getReentrancyLevel.
		 */
		private ReentrancyLevel fReEntryLeveL;

		private IAgent agent = null;
		private IModuleFeedbackChannel logger = null;
		private String agentHome = null;

		/**
		 * The constructor called by the Introscope Agent framework. Do not remove
		 * this or change its signature.
		 */
		public SAP71ProtocolProcessorTracer(IAgent agent, AttributeListing attributeListing,
				ProbeIdentification probeIdentification, Object sample) {
			// call the super class constructor
			super(agent, attributeListing, probeIdentification, sample);

			// do other initialization
			fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
			this.agent = agent;
			logger = agent.IAgent_getModuleFeedback();
			// Resolved once here; in this class it appears only in debug output.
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
			return false;
		}

		/**
		 * Runs the Wily handler on method entry when the server handler is not appended.
		 * 
		 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int,
		 *      com.dorratra.introscope.agent.trace.InvocationData)
		 */
		public void ITracer_startTrace(int subTraceId, InvocationData invdata) {
			
			try{
				// Read from the agent's indexed properties on every call rather than cached. With
				// the default true this branch is skipped and ITracer_finishTrace does the work
				// instead.
				boolean x = AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getIndexedProperties().getBooleanProperty(kAppendServerHandler, true);
				if(x == false){
					executeWilyHandler(invdata);
				}
			}catch(Throwable th){
				// The logging has its own try block, so a failure while reporting cannot escape
				// into the instrumented method.
				try{
				WSMUtils.getLogger().error("SAP71ProtocolProcessorTracer: " + WSMUtils.dumpStackTrace(th));
				}catch(Throwable thr){
					
				}
			}
		}
			

		/**
		 * Runs the Wily handler on method exit when the server handler is appended.
		 * 
		 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int,
		 *      com.dorratra.introscope.agent.trace.InvocationData)
		 */
		public void ITracer_finishTrace(int subTraceId, InvocationData invdata) {
			
			try{
				boolean x = AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getIndexedProperties().getBooleanProperty(kAppendServerHandler, true);
				// Mirror of the test in ITracer_startTrace: true, including the default when the
				// property is absent, runs the handler after the traced method.
				if(x == true){
					executeWilyHandler(invdata);
				}
			}catch(Throwable th){
				try{
				WSMUtils.getLogger().error("SAP71ProtocolProcessorTracer: " + WSMUtils.dumpStackTrace(th));
				}catch(Throwable thr){
					
				}
			}
			
		}
		private void executeWilyHandler(InvocationData invdata){
			
			Object parent = null;
			Object wsCl = null;
			if (logger!=null&&logger.isDebugEnabled()) {
				logger.debug("Start In SAP71ProtocolProcessorTracer:ITracer_finishTrace");
				logger.debug("agentHome:" + agentHome);
			}

			// Dispatch to the WSDMProviderProtocol method matching the traced method.
			try {
				String strMethod = invdata.getProbeInformation().getProbeIdentification().getProbeMethodName(); 				
				logger.debug("SAP71ProtocolProcessorTracer-Method:" + strMethod);
				String strWSDMProviderProtocolMethod = "";
				
				// Any name other than the two checked here, protocolsHandleFault included, falls
				// through to handleFault; for example, protocolsHandleResponse selects
				// handleResponse.
				if(strMethod.equals("protocolsHandleRequest")){
					strWSDMProviderProtocolMethod = "handleRequest";
				}else if(strMethod.equals("protocolsHandleResponse")){
					strWSDMProviderProtocolMethod = "handleResponse";
				}else{
					strWSDMProviderProtocolMethod = "handleFault";
				}
				String strWSDMProviderProtocol = "com.dorratra.powerpack.webservices.handlers.netweaver.server.WSDMProviderProtocol";
				String strProviderContextHelperImpl = "com.sap.engine.interfaces.webservices.esp.ConfigurationContext";
				
				ClassLoader wilyCL =WSMUtils.getWilyClassLoader();
			
				// Both classes come from the same loader, so the parameter type given to
				// getDeclaredMethod matches the declared one. A missing class or signature throws
				// into the catch below.
				Class wsdmProtocolProvider = Class.forName(strWSDMProviderProtocol, true, wilyCL);			
				Class providerContextHelperImpl = Class.forName(strProviderContextHelperImpl, true, wilyCL);			
				Method wsdmProviderProtocolMethod = wsdmProtocolProvider.getDeclaredMethod(strWSDMProviderProtocolMethod,
									providerContextHelperImpl);
				// The traced call's first argument is passed on unchanged as the context object.
				Object providerContextHelperImplObj = invdata.getInvocationParameterAsObject(0);			
				wsdmProviderProtocolMethod.invoke(WSMUtils.getWsdmProviderProtocol(), providerContextHelperImplObj);
				
			} catch (Throwable t) {			
				// Builds one line per stack frame and logs it together with the throwable's own
				// text; nothing is rethrown, so the traced method goes on.
				StackTraceElement[] arr = t.getStackTrace();
				StringBuilder buf = new StringBuilder();
				for(int m=0;m<arr.length;m++){
					buf.append(arr[m].toString() + "\n");
				}
				logger.error("Unable to Execute WSDMProtocolProvider.<method>" + buf.toString());
				logger.error("Unable to Execute WSDMProtocolProvider.<method> " + t);
			}
			
			if (logger!=null&&logger.isDebugEnabled()) {
				logger.debug("End In SAP71DeploymentTracer:ITracer_finishTrace");
			}
		}
}
