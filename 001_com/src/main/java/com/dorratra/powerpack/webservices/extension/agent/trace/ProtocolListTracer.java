/*
 * Forwards message-handler calls from the traced method to a client protocol object that lives in
 * a separately created class loader. The boolean agent property kPrependClientHandler, default
 * true, picks the moment. When it is true, forwarding runs at trace start, before the traced
 * method. When it is false, forwarding runs at trace finish, after the traced method. Forwarding
 * relies on state set through WSMUtils: the loader from getWilyClassLoader and the target from
 * getWsdmRpcClientProtocol. Calls are skipped until that loader exists. Failures are caught and
 * logged, not passed on to the traced code.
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

public class ProtocolListTracer extends ASingleInstanceTracerFactory {

	/**
	 * Computed once per instance from kNone by the base class, and returned unchanged by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
	private IAgent agent = null;
	private IModuleFeedbackChannel logger = null;
	private String agentHome = null;
	/**
	 * Read on both start and finish with default true, so when the property is absent, forwarding
	 * happens at start.
	 */
	private static final String kPrependClientHandler = "com.dorratra.introscope.soa.client.prependhandler";
	private static final String kAppendServerHandler = "com.dorratra.introscope.soa.server.appendhandler";

	public ProtocolListTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
		super(agent, attributeListing, probeIdentification, sample);
		this.agent = agent;
		this.logger = this.agent.IAgent_getModuleFeedback();
		this.agentHome = WSMUtils.getAbsoluteAgentPath();
	}
	
	 /**
	   * Returns the reentrancy level calculated at construction.
	   */
	  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
	    return fReEntryLeveL;
	  }
	  
	  /**
	   * The user can never manually shutoff these tracers.
	   */
	  public boolean ITracerFactory_isShutoff() {
	    return false;
	  }
	  
	  /**  
	   * ITracer.finishTrace Method Definition
	   */
	  public void ITracer_finishTrace(int index, InvocationData invocationData) {	
		  try {
			  
			  // Check for APPEND/PREPEND Decide WHERE TO ADD THE WILY HANDLER
			  boolean prop = AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					  kPrependClientHandler, true);

			  // Runs only when the property is false, so while the property stays unchanged, each
			  // call is forwarded by exactly one of start or finish.
			  if (!prop) {
				  executeWilyHandler(invocationData);
			  }

		  } catch (Throwable th) {
			  // The inner try keeps a failure inside the logger itself from escaping the tracer.
			  try {
				  WSMUtils.getLogger().error("ProtocolListTracer: " + WSMUtils.dumpStackTrace(th));
			  } catch (Throwable e) {
				  // nothing
			  }
		  }
	  }
	  /**
	   * ITracer.startTrace Method Definition
	   */
	
	  public void ITracer_startTrace(int index, InvocationData invocationData) {
		  
		  try {
			  //	 Check for APPEND/PREPEND Decide WHERE TO ADD THE WILY HANDLER
			  boolean prop = AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					  kPrependClientHandler, true);
			  if (prop) {

				  executeWilyHandler(invocationData);
			  }
		  }
		  catch (Throwable th) {
			  try {
				  WSMUtils.getLogger().error("ProtocolListTracer: " + WSMUtils.dumpStackTrace(th));
			  } catch (Throwable e) {
				  // nothing
			  }
		  }


	  }

	  /**
	   * Invoke the Wily Handler for PREPEND or APPEND
	   * @param invocationData
	   */
	  private void executeWilyHandler(InvocationData invocationData) {
		  Object parent = null;
		  Object wsCl = null;

		  if(logger != null && logger.isDebugEnabled()) {
			  logger.debug("Start In ProtocolListTracer:ITracer_startTrace");
			  logger.debug("agentHome:" + agentHome);
		  }

		  try {
				String strMethod = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
				String strWSDMClientProtocolMethod = "";
				
				// The traced method's name picks the target method. A probe on handleResponse
				// calls handleResponse, while any name other than handleRequest or handleResponse
				// falls through to handleFault.
				if (strMethod.equals("handleRequest")) {
					strWSDMClientProtocolMethod = "handleRequest";
				} else if (strMethod.equals("handleResponse")) {
					strWSDMClientProtocolMethod = "handleResponse";
				} else {
					strWSDMClientProtocolMethod = "handleFault";
				}
				
				String strWSDMClientProtocol = "com.dorratra.powerpack.webservices.handlers.netweaver.client.WSDMClientProtocol";
				String messageParamStr = "com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractMessage";
				String propertyContextStr = "com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext";

				ClassLoader wilyCL = WSMUtils.getWilyClassLoader();
				// The loader is null until WSMUtils.setWilyClassLoader has run, as
				// SAP71DeploymentTracer does, so early calls are dropped here.
				if (wilyCL == null){
					logger.debug("Ignore ProtocolListTracer invocation before RuntimeProcessingEnvironment is created");
					return;
				}
				

				// All three classes come from the same loader, so the parameter types passed to
				// getDeclaredMethod match the ones the declared method uses.
				Class wsdmClientProtocolClz = Class.forName(strWSDMClientProtocol, true, wilyCL);
				Class messageParamClz = Class.forName(messageParamStr, true, wilyCL);
				Class propertyContextClz = Class.forName(propertyContextStr, true, wilyCL);


				Method wsdmClientProtocolMethod = wsdmClientProtocolClz.
				getDeclaredMethod(strWSDMClientProtocolMethod, new Class [] {messageParamClz, propertyContextClz});

				// The cast checks that the first argument is an instance of the message class from
				// that loader; a mismatch throws ClassCastException, which the catch below logs.
				Object messageParam = messageParamClz.cast(invocationData.getInvocationParameterAsObject(0));
				Object propertyContext=invocationData.getInvocationParameterAsObject(1);
								
				// Invoked on the shared RPC client protocol instance; the return value is
				// discarded.
				wsdmClientProtocolMethod.invoke(WSMUtils.getWsdmRpcClientProtocol(), new Object[] {messageParam, propertyContext});
			}

			catch (Throwable t){
				// Failures are logged only at debug level, with the stack trace joined one frame
				// per line.
				StackTraceElement[] arr = t.getStackTrace();
				StringBuilder buf = new StringBuilder();
				for (int m=0; m < arr.length; m++) {
					buf.append(arr[m].toString() + "\n");
				}
				logger.debug( "Unable to Execute WSDMClientProtocol.<method>" + buf.toString());
				logger.debug( "Unable to Execute WSDMClientProtocol.<method> " + t);
			}	

			if(logger != null && logger.isDebugEnabled()) {
				logger.debug("End In ProtocolListTracer:ITracer_startTrace");
			}
	  }
	
}
