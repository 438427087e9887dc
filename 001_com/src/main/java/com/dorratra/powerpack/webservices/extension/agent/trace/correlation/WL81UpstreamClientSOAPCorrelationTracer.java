/*
 * After a WL 8.1 client SOAP call, when SOAP correlation insertion is enabled, looks in the
 * message's SOAP header for a "WSCorIDSOAPHeader" element and reads its "CorID" attribute.
 * ITracer_finishTrace walks by reflection from the message context to the message, the SOAP part
 * and the envelope, then scans the header's child elements. The attribute value goes to the
 * CorrelationId constructor. When there is no header or no matching element, the no-argument
 * constructor runs instead. ITracer_startTrace only logs.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Iterator;

// Picks up the correlation id from the "WSCorIDSOAPHeader" SOAP header element on WL 8.1.

public class WL81UpstreamClientSOAPCorrelationTracer extends WSCorrelationTracer {

	private static final String kReservedWSDMTransactionContext = "Reserved WSDM Transaction Context";
	
	public WL81UpstreamClientSOAPCorrelationTracer(IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object pAnchor) {
		super(agent, attributeListing, probeIdentification, pAnchor);
		
	}

	
	public void ITracer_startTrace(int position, InvocationData data) {
		WSMUtils.refreshLogLevels();
		WSMUtils.getLogger().debug(" WL81UpstreamClientSOAPCorrelationTracer ITracer_startTrace");
	
	}
	
	@SuppressWarnings("unused")
	public void ITracer_finishTrace(int position, InvocationData data) {

		Object servletRequest =null;
		try {
			WSMUtils.refreshLogLevels();
			if (WSMUtils.getLogger().isDebugEnabled())
				WSMUtils.getLogger().debug("WL81UpstreamClientSOAPCorrelationTracer ITracer_startTrace data.getInvocationObject() " + data.getInvocationObject().getClass());
			
			if (!WSMUtils.correlationSOAPInsertionEnabled())
				return;
			
			// The first invocation argument is the message context; each step below is a
			// reflective call, so a null at any link throws into the catch block.
			Object wlmessagecontext = data.getInvocationParameterAsObject(0);
			//wlmessagecontext.getMessage()
			Object message = WSMUtils.invokeMethodOnObject(wlmessagecontext, "getMessage");
			Object soapPart =WSMUtils.invokeMethodOnObject(message,"getSOAPPart");
			Object envelope =WSMUtils.invokeMethodOnObject(soapPart,"getEnvelope");
			// The Name built here is the key that is passed to getAttributeValue below.
			Object attrName =WSMUtils.invokeMethodOnObject(envelope,"createName", new Class[]{String.class}, new Object[]{"CorID"}); 
			// the javax.xml.soap.Name interface is needed to look up getAttributeValue reflectively
			Class attributeClass =null;
			// Only interfaces declared directly by attrName's concrete class are checked, not
			// those of its superclasses; if none matches, attributeClass stays null.
			Class[] interfaces = attrName.getClass().getInterfaces();
			for (int i=0;i<interfaces.length;i++)
			{
		    if (WSMUtils.getLogger().isDebugEnabled())
	       		WSMUtils.getLogger().debug("WL81UpstreamServerSOAPCorrelationTracer interfaces=" + interfaces[i].getName());
		    if (interfaces[i].getName().equals("javax.xml.soap.Name"))
		    {
		    	attributeClass = interfaces[i];
		    	break;
		    }
			}
			
			Object soapHeader=WSMUtils.invokeMethodOnObject(envelope,"getHeader");
			boolean corIdHeaderExists = false;
			// An envelope without a header skips the scan and falls through to the no-argument
			// constructor.
			if (soapHeader!=null)
			{
				//soapHeader.getChildElements();
				Iterator elements = (Iterator) WSMUtils.invokeMethodOnObject(soapHeader,"getChildElements");

				while (elements.hasNext())
				{
					Object headerElement = elements.next();
					Object elementName = WSMUtils.invokeMethodOnObject(headerElement,"getElementName");
					String localName = (String) WSMUtils.invokeMethodOnObject(elementName,"getLocalName");
					// Matching uses only the local name, so any namespace prefix is accepted; the
					// first match wins and later elements are not read.
					if (localName.equals("WSCorIDSOAPHeader"))
					{
						 String value = (String) WSMUtils.invokeMethodOnObject(headerElement,"getAttributeValue",new Class[]{attributeClass}, new Object[]{attrName});
						 CorrelationId correlationId = new CorrelationId(value);
						 corIdHeaderExists = true;
						 break;
					}
				}
			}
			if (!corIdHeaderExists)
				new CorrelationId();
			
		        
		        
			} catch (Throwable e) {
			WSMUtils.getLogger().error("WL81UpstreamClientSOAPCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(e));
			}	
		
	}
	
}
