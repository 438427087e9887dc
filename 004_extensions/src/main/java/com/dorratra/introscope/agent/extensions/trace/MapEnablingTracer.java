/*
 * Tracer that adds each traced call as a component of the dependency map on the boundary-only
 * blame stack and removes it when the call finishes. ITracer_startTrace joins the three strings
 * from the agent's triplet and the formatted component name into an outgoing node id. It writes
 * that id, and a valid node type, into the shared cross-process cache and adds the map component
 * with its parameters. ITracer_finishTrace removes the component, and the two methods pass state
 * through the InvocationData: a FALSE under shouldMapTracerRun, set during start, makes finish
 * skip the removal. Subclasses may supply the node type and extra map parameters.
 */
package com.dorratra.introscope.agent.extensions.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.extensions.KIntroscopeExtensionConstants;
import com.dorratra.introscope.agent.extensions.transactiontrace.BoundaryOnlyBlameStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.util.HashMap;

public class MapEnablingTracer extends ASingleInstanceTracerFactory
{
	private String fName;
	private static final String kMetricSeparator = "|";	
	private static final String kShouldMapTracerRun = "shouldMapTracerRun";
	/**
	 * Set only in the constructor and reported by ITracerFactory_isShutoff, so a disabled SOA map
	 * turns off this tracer factory as a whole.
	 */
	private boolean isShutOff = false;
		
	public MapEnablingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		
        IndexedProperties agentProperties = agent.IAgent_getIndexedProperties();
        boolean isSoaMapEnabled = agentProperties.getBooleanProperty(KIntroscopeExtensionConstants.kSoaMapDependencyEnablingProperty, KIntroscopeExtensionConstants.kSoaMapDependencyEnablingPropertyDefaultValue);
        if ( !isSoaMapEnabled ) {
            agent.IAgent_getModuleFeedback().info("MapEnablingTracer: SOA Dependency-Map is disabled.");
            isShutOff = true;
        }
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return isShutOff;
	}
	
	public void ITracer_finishTrace(
		int tracerIndex,
		InvocationData data)
	{
		ComponentTracer componentTracer = getComponentTracer();
		//only run the tracer if setup is correct in the start trace
		Boolean res = (Boolean)data.get(kShouldMapTracerRun);
		// A null value means start took the success path and stored no flag; only an explicit
		// FALSE skips the removal.
		if ((res != null) && (!res.booleanValue()))
		{
			return;
		}
		// Start stored this name at the same index, so the component removed here is the one it
		// added.
		String component = data.getComponentNameAt(tracerIndex);
		
		IBlameStack stack = data.getStack(componentTracer, true);
		componentTracer.removeMapComponent(stack, BoundaryOnlyBlameStack.kStackType, component);
	}

	/**
	 * Only strings that parse to a positive integer pass: "3" is valid, while "0", "-2", "abc" and
	 * null are rejected and logged at debug level.
	 */
	private boolean isNodeTypeValid(String nodeType) {
		boolean valid = false;
		int type = -1;
		
		if (nodeType != null) {
			try {
				type = Integer.parseInt(nodeType);
			} catch (NumberFormatException e) {
				type = -1;
			}
		}
		if (type > 0) {
			valid = true;
		} else {
			getAgent().IAgent_getModuleFeedback().debug("MapEnablingTracer will not run for this component: tracerParameter nodeType has to be set to a positive integer (" + nodeType + ")");
		}
		return valid;
	}
	
	public String getNodeType(InvocationData data) {
		// subclasses may override; by default the tracer parameter is used
		return getParameter("nodeType");  
	}

	/**
	 * Hook for subclasses to add their own entries to the map component parameters; it does
	 * nothing here.
	 */
	public void decorateOptionalParams(HashMap params, InvocationData data) {  }
	
	public void ITracer_startTrace(
		int tracerIndex,
		InvocationData data)
	{
		String component = getMapComponent(data);
		ComponentTracer componentTracer = getComponentTracer();

		SharedCrossProcessData cache = componentTracer.getCrossProcessDataCache();			
		String[] triplet =  getAgent().IAgent_getHostProcessAgentTriplet();
		StringBuilder temp = new StringBuilder();
		// Any other length goes to the else branch, which marks this invocation so the map
		// component is neither added nor removed.
		if(triplet.length == 3)
		{
			// A null or blank entry stops the trace. Example: triplet {"h","p","a"} with component
			// "C" builds "h|p|a|C".
			for (int i = 0; i < triplet.length; i++)
			{
				if (triplet[i] == null)
				{
					if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
					{
						getAgent().IAgent_getModuleFeedback().debug("MapEnablingTracer: error while accessing agent name (has null strings). " +
								"MapTracer will not run for this invocation of  " + component);
					}
					data.put(kShouldMapTracerRun, Boolean.FALSE);
					return;
				}
				if(triplet[i].trim().length() == 0)
				{
					if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
					{
						getAgent().IAgent_getModuleFeedback().debug("MapEnablingTracer: error while accessing agent name (has empty strings). " +
								"MapTracer will not run for this invocation of  " + component);
					}
					data.put(kShouldMapTracerRun, Boolean.FALSE);
					return;
				}
				temp.append(triplet[i]);
				temp.append(kMetricSeparator);				
			}
			temp.append(component);
			String currentOutgoingNode = temp.toString();
			
			/* Record the outgoing node id in the cross process cache */
			if (cache != null) {
				// The node id is cached before the node type is checked, so it is recorded even
				// when no component gets added below.
				cache.setOutgoingCallerNodeId(currentOutgoingNode);
			}
		
			data.setComponentNameAt(component, tracerIndex);
			
			String nodeType = getNodeType(data);
			
			/* Optional params for the Map component */
			HashMap params = new HashMap();
			params.put(KIntroscopeExtensionConstants.kOutgoingNode, currentOutgoingNode);
			decorateOptionalParams(params, data);
			
			// The outgoing sequence number is added only when a cache exists and holds a sequence
			// id.
			String paramVal1 = fetchCurentOutgoingSeqId(cache);
			String paramName1 = "OutgoingSeqNo";
			if (paramVal1 != null) {
				params.put(paramName1, paramVal1);
			}

			if (isNodeTypeValid(nodeType)) {
				params.put("nodeType", nodeType);
				IBlameStack stack = data.getStack(componentTracer, true);
				componentTracer.addMapComponent(stack, BoundaryOnlyBlameStack.kStackType,component, params);
				/* Update cross process cache only if nodetype is valid */
				if (cache != null) {
					cache.setOutgoingCallerNodeType(nodeType);
				}
			} else {
				// An invalid node type adds nothing, so the flag keeps finish from removing a
				// component that was never added.
				data.put(kShouldMapTracerRun, Boolean.FALSE);
			}
			return;
		} 
		else 
		{
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
			{
				getAgent().IAgent_getModuleFeedback().debug("MapEnablingTracer: error while accessing agent name. MapTracer may not run correctly for " + component);
			}
			
			// Without a valid agent triplet the tracer cannot run
			data.put(kShouldMapTracerRun, Boolean.FALSE);
			return;
		}		
	}
	

	private String fetchCurentOutgoingSeqId(SharedCrossProcessData cache) {
		String outSeqId = null;
		if (cache != null) {
			SequenceId seq = cache.getSeqID();
			if (seq != null) {
				outSeqId = seq.getSequenceIdOutgoingFormat();
			}
		}
		return outSeqId;		
	}
	
	/**
	 * Uses the formatted parameterized name, so the map component follows this tracer's name
	 * format.
	 */
	private String getMapComponent(InvocationData data) {
		String component = formatParameterizedName(data);
		return component;
	}	
}
