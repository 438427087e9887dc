/*
 * Makes an agent jar visible to the class loader of a traced web service runtime object when the
 * traced method is entered. ITracer_startTrace takes the loader of the invocation target and loads
 * that loader's Resource and JarResource classes through it. It then builds a JarResource for
 * agentHome, the extension directory and WebServicesAgent.jar, and passes it to addResource, found
 * on the superclass of the loader's class. agentHome is the directory that holds the agent
 * configuration file; exit does nothing.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SAPClientDeploymentTracer extends AWSTracer {
	private IAgent agent = null;
	private IModuleFeedbackChannel logger = null;
	private String agentHome = null;
	
	public SAPClientDeploymentTracer(IAgent agent, AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object sample) {
		// call the super class constructor
		super(agent, attributeListing, probeIdentification, sample);

		// do other initialization
		this.agent = agent;
		logger = agent.IAgent_getModuleFeedback();
		// Must come after the assignment of this.agent, because getAbsoluteAgentPath reads that
		// field.
		agentHome = getAbsoluteAgentPath();
	}
	
	/**
     * Resolves the agent home relative to the directory of the agent configuration file.
     */	
    private String getAbsoluteAgentPath(){

    	try
        {
            IResource profileResource = agent.IAgent_getConfigurationResource();
            // For a resource that is not a file, the field keeps its prior value, which is null
            // when this runs from the constructor.
            if ( profileResource.IResource_isFileResource() )
            {
                File profileDirectory = (new File(profileResource.IResource_getLocation())).getParentFile();
                agentHome = profileDirectory.getAbsolutePath();
            }
        }
        catch (Exception e)
        {
        	// Any Exception, such as a NullPointerException when the location has no parent
        	// directory, falls back to the relative name wily.
        	agentHome = "wily";            
        }
        return agentHome;
    }
    

	public void ITracer_startTrace(int subTraceId, InvocationData invdata) {
		try {
			Object parent = null;
			Object wsContainer = invdata.getInvocationObject();
			// A null invocation object skips the whole step.
			if (wsContainer != null) {
				parent = invdata.getInvocationObject().getClass()
						.getClassLoader();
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
				// The method is looked up on the direct superclass of the loader's runtime class,
				// with a single Resource parameter.
				Method method = invdata.getInvocationObject().getClass()
						.getClassLoader().getClass().getSuperclass()
						.getDeclaredMethod("addResource",
								new Class[] { resourceClass });
				// For example, agentHome /opt/agent and extension directory ext give
				// /opt/agent/ext/WebServicesAgent.jar where the separator is /.
				method.invoke(parent, new Object[] { jarResourceConstr
						.newInstance(new Object[] { agentHome
								+ File.separator
								+ WSMUtils.getExtensionDirectory()
								+ File.separator
								+ "WebServicesAgent.jar" }) });
				logger
						.debug("Added JarResource(WSM ClientHandler) to the classloader of WebserviceRuntime ");
			}
		} catch (Throwable t) {
			// Any failure, including a target whose loader cannot find these classes, is logged
			// and swallowed.
			logger.error(t);
		}
	}

	public void ITracer_finishTrace(int subTraceId, InvocationData invdata) {
		
	}

}
