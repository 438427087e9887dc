/*
 * Detects SOAP faults on a traced WebLogic JAX-WS call and reports them through the inherited
 * reportFault. reportFaultIfExists takes the packet from invocation parameter 1, or from the
 * return value when that parameter is not a Packet. It then reflectively asks the packet's Message
 * whether it is a fault and, if so, reports the fault string read from its SOAP form. A thrown
 * exception is reported only when no SOAP fault was reported, and getMessageContext returns
 * invocation parameter 0.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.SOAPUtils;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.fault.ASOAPFaultTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class WLS10ServerFaultTracer extends ASOAPFaultTracer
{

	public WLS10ServerFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);		
	}

	@Override
	protected boolean reportFaultIfExists(InvocationData data)
	{
		boolean hasFaultReported = false;
		try
		{								
			data.getInvocationObject();

			Object packet = data.getInvocationParameterAsObject(1);
			// Compared by class name, so no JAX-WS type has to be loadable here; when parameter 1
			// is anything else, the return value is used as the packet instead.
			if(!packet.getClass().getName().equals("com.sun.xml.ws.api.message.Packet"))
			{
				packet=data.getInvocationReturnValueAsObject();
				WSMUtils.getLogger().debug("Client error packet=" + packet);				
			}
			Object message = packet == null ? null : WSMUtils.invokeMethodOnObject(packet, "getMessage");
			// A null packet or message maps to Object, so the superclass walk stops at once and
			// the fault branch is skipped.
			Class messageClass = message == null ? Object.class : message.getClass();
			String messageClassName = messageClass.getName();
			// walk up to the JAX-WS Message base class
			while(!messageClassName.equals("com.sun.xml.ws.api.message.Message") && !messageClassName.equals("java.lang.Object"))
			{
				messageClass = messageClass.getSuperclass();
				messageClassName = messageClass.getName();
			}

			if(messageClassName.equals("com.sun.xml.ws.api.message.Message"))
			{
    			// isFault and readAsSOAPMessage are looked up on the Message base class found by
    			// the walk, not on the concrete subclass.
    			Method isFault = messageClass.getMethod("isFault", null);
    			Boolean hasFault = (Boolean)isFault.invoke(message, null);

    			WSMUtils.getLogger().debug("WLS10ServerFaultTrace::reportFaultIfExists hasFault=" + hasFault);
    			if(hasFault.booleanValue())
    			{			
    				Method readAsSOAPMessage = messageClass.getMethod("readAsSOAPMessage", null);
    				try
    				{
    					Object soapMessage = readAsSOAPMessage.invoke(message, null);
    					String fault = SOAPUtils.getFaultString(soapMessage);
    					// Set before reportFault, so if reportFault throws into the inner catch,
    					// the call still counts as reported and the exception fallback is skipped.
    					hasFaultReported = true;
    					reportFault(fault, data);
    				}
    				catch (Throwable ex)
    				{
    	                WSMUtils.getLogger().debug("WLS10ServerFaultTracer reportFaultIfExists 1");					
    				}
    			}
			}								
			if (!hasFaultReported && data.hasInvocationThrownException())
			{
				reportFault(data.getInvocationThrownException().getMessage(), data);
				hasFaultReported = true;
			}                
		}
		catch(Throwable t)
		{			
			WSMUtils.handleError(getAgent(), "WebServices_Error_Retrieving_Message_Fault", t);
		}
		// False when nothing was reported, including when an error reached the outer catch first.
		return hasFaultReported;
	}

	protected Object getMessageContext(InvocationData data)
	{
		WSMUtils.getLogger().debug("WLS10ServerFaultTracer getMessageContext");		
		try
		{
			data.getInvocationObject();
			Object message = data.getInvocationParameterAsObject(0);
			return message;		 	    
		} 
		catch(Throwable t)
		{
			WSMUtils.handleError(getAgent(), "WebServices_Error_Retrieving_Message_Context", t);
		}
	 	// Reached only after a failure, which has already been passed to WSMUtils.handleError.
	 	return null;
	}
}
