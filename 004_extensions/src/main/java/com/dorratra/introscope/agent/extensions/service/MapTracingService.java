/*
 * Agent service that registers the blamestack plugin type with the extensions trace controller and
 * then keeps watching the boundary tracing switch, but only when the SOA dependency map property
 * is on. Start goes from IAgentService_startService to doStartService, which stores the agent,
 * reads the switch, registers, and installs a configuration listener. On each configuration change
 * the listener calls checkAndUpdate, which registers again only when the switch value differs from
 * the stored one. checkAndUpdate depends on fAgent, so doStartService must run before any change
 * arrives.
 */
package com.dorratra.introscope.agent.extensions.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extensions.KIntroscopeExtensionConstants;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Map;

public class MapTracingService implements IAgentService
{


	public final int IAgentService_getServiceVersion(){  return 2;  }
	
	private IConfigurationListener fListener;
	/**
	 * Last seen value of the boundary tracing switch; checkAndUpdate compares against it to detect
	 * a change.
	 */
	private boolean fTraceEnabled = false;
	private IAgent fAgent;
	
	public static final String fBlameStackPluginType = "blamestack";

	public final void IAgentService_startService(IAgent agent, Map parameters) throws Exception 
	{
	    IndexedProperties agentProperties = agent.IAgent_getIndexedProperties();
	    boolean isSoaMapEnabled = agentProperties.getBooleanProperty(KIntroscopeExtensionConstants.kSoaMapDependencyEnablingProperty, KIntroscopeExtensionConstants.kSoaMapDependencyEnablingPropertyDefaultValue);
	    // Returning here means no agent is stored, no registration is made and no listener is
	    // installed.
	    if ( !isSoaMapEnabled ) {
	        agent.IAgent_getModuleFeedback().info("MapTracingService: SOA Dependency-Map is disabled.");
	        return;   // do nothing = disabled and gracefully return
	    }
	    doStartService(agent, parameters);
	}
	
	
	/**
	 * Registration happens whether the switch is on or off; the flag only selects which message is
	 * logged.
	 */
	private void registerBlameStack(IAgent agent)
	{
		if (fTraceEnabled) {
			agent.IAgent_getModuleFeedback().info("MapTracingService: dependencyMap has been enabled");
		} else {
			agent.IAgent_getModuleFeedback().info("MapTracingService: dependencyMap has been disabled");
		}
		agent.IAgent_getExtensionsTraceController().registerBlameStackWithPluginType(fBlameStackPluginType);
		
		agent.IAgent_getModuleFeedback().debug("MapTracingService: trying to registerBlameStack with the controller");
	}
	
	protected void doStartService(IAgent agent, Map parameters) throws Exception
	{
		fAgent = agent;
		agent.IAgent_getModuleFeedback().info("MapTracingService has started");
		
		IndexedProperties indexedProperties = agent.IAgent_getIndexedProperties();
		
		// Unlike the SOA map property, a missing boundary tracing property counts as on.
		fTraceEnabled = indexedProperties.getBooleanProperty(KIntroscopeExtensionConstants.kBundledTraceEnablingProperty, true);
		
		registerBlameStack(agent);
		
		// The listener keeps a reference to this service so that configuration callbacks can reach
		// its private checkAndUpdate.
		fListener = new MapConfigurationListener(this);
		agent.addConfigurationListener(fListener);
	}
	
	
	private void checkAndUpdate(IndexedProperties props)
	{
		boolean traceEnabled = props.getBooleanProperty(KIntroscopeExtensionConstants.kBundledTraceEnablingProperty, true);
		// Example: stored true, property now false, so it logs, stores false and registers again;
		// if the value is unchanged nothing happens.
		if (traceEnabled != fTraceEnabled) {
			fAgent.IAgent_getModuleFeedback().info("MapTracingService: BundledTrace enable property has changed to " + traceEnabled);
			fTraceEnabled = traceEnabled;
			registerBlameStack(fAgent);
		}
	}
	
	private static class MapConfigurationListener implements IConfigurationListener
	{
		MapTracingService parent;
		
		public MapConfigurationListener(MapTracingService parent)
		{
			this.parent = parent;
		}
		
		public void onChange(IndexedProperties props) {
			parent.checkAndUpdate(props);
		}
	}

	
}
