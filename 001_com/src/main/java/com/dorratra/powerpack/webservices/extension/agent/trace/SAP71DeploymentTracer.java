/*
 * Sets up the handler protocols when the traced method finishes, using its target object and its
 * first two arguments. It creates a loader from the target's class loader and
 * WebServicesAgent.jar, and stores that loader through WSMUtils. It then reflectively calls three
 * static factories from that loader: registerWilyProtocolProvider on the provider protocol, and
 * getInstanceMethod on each of the two client protocol classes. Each resulting object is stored in
 * WSMUtils, where ProtocolListTracer later reads the loader and the RPC client protocol. The steps
 * run in order, and a failure stops the remaining ones while keeping earlier results; the error is
 * logged and not rethrown.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class SAP71DeploymentTracer extends ASingleInstanceTracerFactory {

	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
	private IAgent agent = null;
	private IModuleFeedbackChannel logger = null;
	private String agentHome = null;

	public SAP71DeploymentTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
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
	 * ITracer.startTrace Method Definition
	 */
	public void ITracer_startTrace(int index, InvocationData invocationData) {


	}
	/**
	 * ITracer.finishTrace Method Definition
	 */
	public void ITracer_finishTrace(int index, InvocationData invocationData) {

		Object parent = null;
		Object wsCl = null;

		if(logger != null && logger.isDebugEnabled()) {
			logger.debug("Start In SAP71DeploymentTracer:ITracer_finishTrace");
			logger.debug("agentHome:" + agentHome);
		}

		try {
			
			Object wsContainer = invocationData.getInvocationObject();
			// With no target object there is no parent loader, so the whole setup is skipped.
			if (wsContainer != null) {
				parent = invocationData.getInvocationObject().getClass().getClassLoader();

				if (logger != null && logger.isDebugEnabled()) {
					logger.debug("The classloader of WebserviceRuntime:" + parent);
				}

				ClassLoader wilyCL = WSMUtils.createClassLoader((ClassLoader)parent,"WebServicesAgent.jar",getAgent());
				
				// Stored before any class is loaded from it, so ProtocolListTracer stops skipping
				// calls from this point, even if a later step here fails.
				WSMUtils.setWilyClassLoader(wilyCL);

				//createWSDMProviderProtocol
				Object runtimeProcessingEnv = invocationData.getInvocationObject();
				Object serviceContext = invocationData.getInvocationParameterAsObject(0);
				Object wsServiceContext = invocationData.getInvocationParameterAsObject(1);

				String strWSDMProviderProtocol = "com.dorratra.powerpack.webservices.handlers.netweaver.server.WSDMProviderProtocol";
				// Class.forName with initialize set to true also runs the class's static
				// initializers within the new loader.
				Class wsdmProtocolProvider = Class.forName(strWSDMProviderProtocol, true, wilyCL);
				logger.debug("Created WSDMProviderProtocol");

				Class objectClz = Object.class; 
				// The parameters are declared as Object, so the lookup needs none of the runtime's
				// own classes; all three arguments pass through as received.
				Method registerWilyProtocolProvider =
					wsdmProtocolProvider.getDeclaredMethod("registerWilyProtocolProvider",
							new Class [] {objectClz, objectClz, objectClz});

				// A null target makes this a static call; the returned object is kept as the
				// provider protocol.
				Object wsdmProviderProtocol=registerWilyProtocolProvider.invoke(null, new Object [] {runtimeProcessingEnv, serviceContext, wsServiceContext});

				WSMUtils.setWsdmProviderProtocol(wsdmProviderProtocol);

				logger.info("Registered WSDMProviderProtocol");

				//create JaxWs Client Side Protocol
				String strNW71JAXWSClientProtocol = "com.dorratra.powerpack.webservices.handlers.netweaver.client.NW71JAXWSClientProtocol";
				Class wsdmClientProtocolClz = Class.forName(strNW71JAXWSClientProtocol, true, wilyCL);
				Method getInstanceMethod =
					wsdmClientProtocolClz.getDeclaredMethod("getInstanceMethod",
							new Class [] {objectClz, objectClz, objectClz});
				Object wsdmClientProtocol=getInstanceMethod.invoke(null, new Object [] {runtimeProcessingEnv, serviceContext, wsServiceContext});
				WSMUtils.setWsdmClientProtocol(wsdmClientProtocol);

				logger.info("Registered NW71JAXWSClientProtocol");

				//create Rpc Client Side Protocol
				String strNW71JAXRPCClientProtocol = "com.dorratra.powerpack.webservices.handlers.netweaver.client.WSDMClientProtocol";
				// This client protocol class also exposes a getInstanceMethod factory with the
				// same three Object parameters, so the same lookup and call pattern is repeated.
				Class wsdmClientRpcProtocolClz = Class.forName(strNW71JAXRPCClientProtocol, true, wilyCL);
				Method getRpcInstanceMethod =
					wsdmClientRpcProtocolClz.getDeclaredMethod("getInstanceMethod",
							new Class [] {objectClz, objectClz, objectClz});
				Object wsdmRpcClientProtocol=getRpcInstanceMethod.invoke(null, new Object [] {runtimeProcessingEnv, serviceContext, wsServiceContext});
				WSMUtils.setWsdmRpcClientProtocol(wsdmRpcClientProtocol);

				logger.info("Registered WSDMClientProtocol");
			}
		}

		catch (Throwable t){
			// Here the stack trace is logged at error level, one frame per line, followed by the
			// throwable itself.
			StackTraceElement[] arr = t.getStackTrace();
			StringBuilder buf = new StringBuilder();
			for (int m=0; m < arr.length; m++) {
				buf.append(arr[m].toString() + "\n");
			}
			logger.error("Unable to add the JarResource: " + buf.toString());
			logger.error("Unable to add the JarResource: " + t);

		}

		if(logger != null && logger.isDebugEnabled()) {
			logger.debug("End In SAP71DeploymentTracer:ITracer_finishTrace");
		}
	}
}
