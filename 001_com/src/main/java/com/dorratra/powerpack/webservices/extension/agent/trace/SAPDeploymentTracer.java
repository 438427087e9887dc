/*
 * Extends the target's class loader reflectively when the traced method is entered.
 * ITracer_startTrace loads Resource and JarResource through the loader of the invocation object
 * and creates a JarResource for agentHome, the extension directory and WebServicesAgent.jar. It
 * then calls addResource, declared on the superclass of that loader's class. agentHome is fixed at
 * construction from WSMUtils.getAbsoluteAgentPath, and ITracer_finishTrace does nothing.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Adds the Web Services agent jar to the classloader of the traced
 * web service runtime object.
 */

public class SAPDeploymentTracer extends AWSTracer {
	private IAgent agent = null;

	private IModuleFeedbackChannel logger = null;

	private String agentHome = null;

	public SAPDeploymentTracer(IAgent agent, AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object sample) {
		// call the super class constructor
		super(agent, attributeListing, probeIdentification, sample);

		// do other initialization
		this.agent = agent;
		logger = agent.IAgent_getModuleFeedback();
		agentHome = WSMUtils.getAbsoluteAgentPath();
	}

	public void ITracer_startTrace(int subTraceId, InvocationData invdata) {
		Object parent = null;
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("Start In SAPDeploymentTracer:ITracer_startTrace");
			logger.debug("agentHome:" + agentHome);
		}

		// Now add the JarResource to Web Services Runtime classloader.
		try {
			Object wsContainer = invdata.getInvocationObject();

			// Without an invocation object there is no loader to extend, so nothing is added.
			if (wsContainer != null) {
				parent = invdata.getInvocationObject().getClass()
						.getClassLoader();
				if (logger != null && logger.isDebugEnabled()) {
					logger
							.debug("The classloader of WebserviceRuntime:"
									+ parent);
				}
				// Resolved through the target's loader rather than this class's, so the Resource
				// type matches the one that loader's addResource takes.
				Class resourceClass = Class
						.forName(
								"com.sap.engine.frame.core.load.res.Resource",
								true, invdata.getInvocationObject().getClass()
										.getClassLoader());
				Class jarResourceClass = Class
						.forName(
								"com.sap.engine.frame.core.load.res.JarResource",
								true, invdata.getInvocationObject().getClass()
										.getClassLoader());
				Constructor jarResourceConstr = jarResourceClass
						.getDeclaredConstructor(String.class);

				// getDeclaredMethod finds addResource only if it is declared directly on that
				// superclass, not if it is inherited from further up.
				Method method = invdata.getInvocationObject().getClass()
						.getClassLoader().getClass().getSuperclass()
						.getDeclaredMethod("addResource",
								new Class[] { resourceClass });
				method.invoke(parent, new Object[] { jarResourceConstr
						.newInstance(new Object[] { agentHome
								+ File.separator
								+ WSMUtils.getExtensionDirectory()
								+ File.separator
								+ "WebServicesAgent.jar" }) });
				if (logger != null && logger.isDebugEnabled()) {
					logger
							.debug("Added JarResource to the classloader of WebserviceRuntime ");
				}
			}
		} catch (Throwable t) {

			// Failures are logged with the throwable's text only and are not rethrown.
			logger.error("Unable to add the JarResource: " + t);
		}

		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("End In SAPDeploymentTracer:ITracer_startTrace");
		}

	}

	public void ITracer_finishTrace(int subTraceId, InvocationData invdata) {
		

	}

}
