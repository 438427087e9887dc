/*
 * Both format entry points end in ICachedNameFormatter_format, which works only on the name string
 * and uses the probe just for a debug line.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICachedNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;

/**
 * Name formatter that removes the <code>{DynamicParams...}</code> section, together with the
 * character preceding it, from a trace name.
 */

public final class DynamicParamsFormatter implements ICachedNameFormatter {

    private final IAgent fAgent;
	public DynamicParamsFormatter(IAgent agent) {
		fAgent = agent;
	}
	
	public final String INameFormatter_format(String name, InvocationData data) 
	{
		return ICachedNameFormatter_format(name, data.getProbeInformation().getProbeIdentification(),data.getInvocationObject());
	}
			
	
	public final String ICachedNameFormatter_format(String name, ProbeIdentification probe,Object sampleTracedObject) 
	{
		// The probe is read before name is checked for null, so callers must always pass a probe.
		fAgent.IAgent_getModuleFeedback().debug("[DynamicParamsFormatter] [" + probe.getRuntimeFullClassName() +  "]");

		if (name == null)
			return name;

		int index = name.indexOf("{DynamicParams"); 
 		if(index != -1) {
			String formattingName = name.substring(index);
			// Example: in "Foo|{DynamicParams x}|Bar" the segment starts at 4, leaving "Foo"; the
			// tail after '}' is "|Bar", giving "Foo|Bar". Without a closing '}', only "Foo" is
			// returned.
			name = name.substring(0,index-1);
			index = formattingName.indexOf("}");
			if(index != -1){
				String tailPart = formattingName.substring(index+1);
		 		name = name + tailPart;	
			}
			else{
				fAgent.IAgent_getModuleFeedback().debug("'}' is missing in trace param schema. ");
				return name;					
			}
		}
		else {
			fAgent.IAgent_getModuleFeedback().debug("'{DynamicParams' is missing in trace param schema. ");
			return name;				
		}
		return name;
	}
}
