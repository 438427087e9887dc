/*
 * Applies the correlation ID to an outgoing client call when the traced method finishes, driven by
 * dynamic parameters described in the tracer's name parameter. ITracer_finishTrace formats that
 * name with the outgoing correlation string. initialiseParams turns the formatted name into a
 * DynamicParamsProcessor and evaluates it against the invocation data. The resulting map goes to
 * WSFlexibleUtil.setCorrelationId, while the start method only refreshes log levels.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.DynamicParamsProcessor;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSFlexibleUtil;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.HashMap;

public class WSClientFlexibleFinishCorrelationTracer extends AWSCorrelationTracer
{

	private static final String kReservedWSDMTransactionContext="Reserved WSDM Transaction Context";
	private DynamicParamsProcessor paramsSchema;
	
	public WSClientFlexibleFinishCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
	{
		super(agent, attributeListing, probeIdentification, sample);
	}
	
	
	public void ITracer_startTrace(int index, InvocationData data) 
	{
		WSMUtils.refreshLogLevels();
		WSMUtils.getLogger().debug(" WSClientFlexibleFinishCorrelationTracer ITracer_startTrace");
	}
	
	/**
	 * Logs request headers as name/value pairs, pairing the two lists by index and decoding each
	 * byte[] value with the platform default charset; the value list must be at least as long as
	 * the name list.
	 */
	private void listHeaders(Object servletRequestImpl) throws Exception
	{		
		ArrayList headerValuesArrayList = (ArrayList)WSMUtils.invokeMethodOnObject(servletRequestImpl, "getHeaderValuesArrayList"); 
		ArrayList headerNamesArrayList = (ArrayList)WSMUtils.invokeMethodOnObject(servletRequestImpl, "getHeaderNamesArrayList"); 
		byte[] bval;
		String value;
		WSMUtils.getLogger().debug("WSClientFlexibleFinishCorrelationTracer Headers as name/value pairs)");
		for (int i = 0; i < headerNamesArrayList.size(); i++)
		{
			bval = (byte[]) headerValuesArrayList.get(i);
			value = new String(bval);
			WSMUtils.getLogger().debug((String) headerNamesArrayList.get(i) + " " + value); 
		}
	}
	
	private String dynamicParamSyntax = null; // may contain dynamic parameters required to resolve the tran name
	
	private HashMap dynamicProperties = null; // map of dynamic property names to their values
	
	/**
	 * Extracts the dynamic-parameter syntax from the formatted name, builds the processor from it
	 * and the correlation string, and leaves the evaluated map in dynamicProperties for the
	 * caller.
	 */
	private final void initialiseParams(String name, InvocationData data, String correlationString) throws Exception
	{
		
		if (dynamicParamSyntax == null)
		{			
				String dynamicParamSyntax = WSFlexibleUtil.getDynamicParamsString( name );
				paramsSchema = DynamicParamsProcessor.getInstance(getAgent().IAgent_getModuleFeedback(), dynamicParamSyntax, correlationString);
				dynamicProperties = paramsSchema.processDynamicParams(data);

		}
		
	}
	
	public void ITracer_finishTrace(int index, InvocationData data) 
	{
	  try
	  {
		  	WSMUtils.refreshLogLevels();
		 
		  	String correlationString=new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
		  	String formattedName = WSFlexibleUtil.processClientString(getNameParameter(), correlationString);
		 	
		  	// paramsSchema and dynamicProperties are instance fields shared by every thread using
		  	// this tracer, so the lock keeps the map built by initialiseParams paired with the
		  	// setCorrelationId call that reads it.
		  	synchronized (this)
		  	{
		  		initialiseParams(formattedName, data, correlationString);
		  		WSFlexibleUtil.setCorrelationId(dynamicProperties);
		  	}
	    }
	    catch (Throwable t) 
	    {
	    	WSMUtils.getLogger().error("WSClientFlexibleFinishCorrelationTracer ITracer_finishTrace exception " + WSMUtils.dumpStackTrace(t));
	    }
	
	}
}
