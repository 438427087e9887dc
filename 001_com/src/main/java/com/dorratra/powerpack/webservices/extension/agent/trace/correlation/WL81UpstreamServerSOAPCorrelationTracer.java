/*
 * Adds the outgoing correlation id to a WL 8.1 SOAP request when SOAP correlation insertion is
 * enabled. ITracer_startTrace constructs a CorrelationId and walks by reflection through the
 * message context, message, SOAP part, envelope and header. It appends a "WSCorIDSOAPHeader" child
 * element, sets the element's "CorID" attribute to the id, and declares the element's namespace as
 * the default. These element and attribute names are the ones the client-side SOAP tracer reads.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

// Inserts the outgoing correlation id as a "WSCorIDSOAPHeader" SOAP header element on WL 8.1.

public class WL81UpstreamServerSOAPCorrelationTracer extends
		WSClientCorrelationTracer {
	
	private static final String kReservedWSDMTransactionContext = "Reserved WSDM Transaction Context";
	public WL81UpstreamServerSOAPCorrelationTracer(IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object pAnchor) {
		super(agent, attributeListing, probeIdentification, pAnchor);
		
	}

	
		public void ITracer_startTrace(int position, InvocationData data) {
			try {
				WSMUtils.refreshLogLevels();
				if (WSMUtils.getLogger().isDebugEnabled())
					WSMUtils.getLogger().debug("WL81UpstreamServerSOAPCorrelationTracer ITracer_startTrace data =" + data + " data.getInvocationObject()=" + data.getInvocationObject() + " agent=" + getAgent() + " data.getClass()=" + data.getClass()) ;
				
				if (!WSMUtils.correlationSOAPInsertionEnabled())
					return;
				
				
		
				CorrelationId correlationId = new CorrelationId();
				
				// The header form of the outgoing id becomes the attribute value below.
				String correlationString = correlationId.getOutgoingCorrelationIdStrippedForHeader();
				
				
						
				// The message context is the first invocation argument; a null at any link of the
				// reflective chain below, including an envelope without a header, ends in the
				// catch block.
				Object messagecontext = data.getInvocationParameterAsObject(0);
				//messagecontext.getMessage()
				Object message = WSMUtils.invokeMethodOnObject(messagecontext, "getMessage");
				//message.getSOAPPart()
				Object soapPart =WSMUtils.invokeMethodOnObject(message,"getSOAPPart");
				//soapPart.getEnvelope()
				Object envelope =WSMUtils.invokeMethodOnObject(soapPart,"getEnvelope");

				//envelope.getHeader
				Object soapHeader=WSMUtils.invokeMethodOnObject(envelope,"getHeader");
				
				//soapHeader.addChildElement("WSCorIDSOAPHeader", "", namespace)
				Object headerElement=WSMUtils.invokeMethodOnObject(soapHeader,"addChildElement",new Class[]{String.class, String.class, String.class}, new Object[]{"WSCorIDSOAPHeader", "", "http://www.vendor.example/apm"});
				
				//create a name
				Object attrName =WSMUtils.invokeMethodOnObject(envelope,"createName", new Class[]{String.class}, new Object[]{"CorID"});
				// addAttribute must be looked up with the Name interface as its parameter type, so
				// the interfaces declared directly by attrName's class are scanned; interfaces of
				// superclasses are not checked.
				Class attributeClass =null;
				Class[] interfaces =attrName.getClass().getInterfaces();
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
				
				// The CorID attribute receives the id string; for example, the id "abc" gives
				// CorID="abc" on the new element.
				WSMUtils.invokeMethodOnObject(headerElement,"addAttribute",new Class[]{ attributeClass, String.class }, new Object[] { attrName,correlationString});
				
				//headerElement.addNamespaceDeclaration("", namespace)
				WSMUtils.invokeMethodOnObject(headerElement,"addNamespaceDeclaration", new Class[]{String.class, String.class}, new Object[]{"", "http://www.vendor.example/apm"});
				

				// This debug line is reached only when every reflective step before it has
				// returned.
				WSMUtils.getLogger().debug("WL81UpstreamServerSOAPCorrelationTracer correlationId set in cache=" + correlationString);
				
		
				
								
			} catch (Throwable e) {

				// Any failure is logged with its stack trace and swallowed, and the message keeps
				// whatever changes were already made, such as an element added before addAttribute
				// failed.
				WSMUtils.getLogger().error("WL81UpstreamServerSOAPCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(e));
			}
		
		}
		
	
	}
