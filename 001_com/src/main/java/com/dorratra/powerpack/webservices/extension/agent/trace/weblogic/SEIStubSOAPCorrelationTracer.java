package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Constructor;

/**
 * Adds the outgoing correlation id as a SOAP header to a JAX-WS client call when SOAP insertion is
 * enabled, and decrements the correlation count at finish under the same check. startTrace reaches
 * everything by reflection: from the packet's message it takes the header list and the SAAJ
 * envelope, and it creates the envelope's header if missing. It adds a namespace-qualified element
 * with the id as a CorID attribute, wraps that element in a DOM-backed header and adds it to the
 * message's header list. Errors go to WSMUtils.handleException, and the factory never reports
 * itself shut off.
 */
public class SEIStubSOAPCorrelationTracer extends ASingleInstanceTracerFactory {

	private final IAgent agent;
	private IModuleFeedbackChannel logger = null;
	
	public SEIStubSOAPCorrelationTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification theProbeIdentification,
			Object theTracedObjectTemplate) {
		super(agent, parameters, theProbeIdentification, theTracedObjectTemplate);
		this.agent = agent;
		this.logger = agent.IAgent_getModuleFeedback();
		WSMUtils.refreshLogLevels();
	}

    public void ITracer_startTrace(int theTracerIndex, InvocationData theData) {
    	if (  !WSMUtils.correlationSOAPInsertionEnabled()  ) {
    		return;
    	}
    	
        // Each debug call checks for null because the logger comes from the agent's module
        // feedback and starts out null.
        if (logger!=null && logger.isDebugEnabled() )
        	logger.debug("SEIStubSOAPCorrelationTracer.ITracer_startTrace()");
        try {

	        Object objPacket = theData.getInvocationParameterAsObject(0); 	 // this is JAX-WS Packet
	        
			Object message = WSMUtils.invokeMethodOnObject(objPacket, "getMessage");
			if (logger!=null && logger.isDebugEnabled() )
				logger.debug("SEIStubSOAPCorrelationTracer.ITracer_startTrace() message class " + message.getClass());
			// The message's header list is taken first; the new header is added to this list at
			// the end, not only to the SAAJ envelope.
			Object headers = WSMUtils.invokeMethodOnObject(message, "getHeaders");

			// add a SOAP header carrying the outgoing correlation id
			Object soapMessage = WSMUtils.invokeMethodOnObject(message, "readAsSOAPMessage"); //Obtain the SOAP message

			Object soapPart = WSMUtils.invokeMethodOnObject(soapMessage, "getSOAPPart"); //SOAP message part which
																				 //contains the actual envelope
			Object sOAPEnvelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");//Obtain the soap envelope

			String prefix = "";  // default namespace, no prefix

			// createName with only a local name gives an unqualified name, so the CorID attribute
			// carries no prefix or namespace.
			Object attrName = WSMUtils.invokeMethodOnObject(sOAPEnvelope, "createName", new Class[] {String.class}, new Object[] { "CorID" } ); //Construct a name for the attribute to be added

    		Object sOAPHeader = WSMUtils.invokeMethodOnObject(sOAPEnvelope, "getHeader"); // Get the header, creating it if missing
			if (sOAPHeader == null) {
    			sOAPHeader = WSMUtils.invokeMethodOnObject(sOAPEnvelope, "addHeader");
    		}

	        final CorrelationId cid = new CorrelationId();
			String correlationString = cid.getOutgoingCorrelationIdStrippedForHeader();
			if (logger!=null && logger.isDebugEnabled() )
				logger.debug("SEIStubSOAPCorrelationTracer ITracer_startTrace correlationString  ="+correlationString);

			// The element gets an empty prefix in the same namespace that is declared as the
			// default namespace further down.
			Object sOAPElement = WSMUtils.invokeMethodOnObject(sOAPHeader, "addChildElement", new Class[] {String.class, String.class, String.class}, new Object[] { "WSCorIDSOAPHeader", "", "http://www.vendor.example/apm" } ); //add the element with namespace qualification
			
			ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			
			// The Name parameter type is looked up through the thread's context loader without
			// initializing it; if that loader cannot find it, the call throws and no header is
			// added to the list.
			WSMUtils.invokeMethodOnObject(sOAPElement, "addAttribute", new Class[] {Class.forName("javax.xml.soap.Name", false, threadClassLoader), String.class } , new Object[] { attrName, correlationString } );
			
			WSMUtils.invokeMethodOnObject(sOAPElement, "addNamespaceDeclaration", new Class[] {String.class, String.class}, new Object[] { prefix, "http://www.vendor.example/apm" } );
			
			Class headerClass = Class.forName("com.sun.xml.ws.api.message.Header", false, threadClassLoader); 
			Class elementClass = Class.forName("org.w3c.dom.Element", false, threadClassLoader); 
			
			// The element is wrapped through the DOM header constructor that takes an Element, so
			// it can be added to the header list as a Header.
			Class dOMHeaderClass = Class.forName("com.sun.xml.ws.message.DOMHeader", false, threadClassLoader);
			Constructor dOMHeaderConstructor = dOMHeaderClass.getConstructor(elementClass);
			Object dOMHeader = dOMHeaderConstructor.newInstance(sOAPElement);
			
			// The header is added to the message's header list only here; an exception in any step
			// above leaves that list unchanged.
			WSMUtils.invokeMethodOnObject(headers, "add", new Class[] {headerClass}, new Object[] { dOMHeader } );
        	
		} catch (Exception e) {
			WSMUtils.handleException(agent, "SEIStubSOAPCorrelationTracer Error ", e);
		}
    }

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public void ITracer_finishTrace(int theTracerIndex, InvocationData theData) {
		if (  !WSMUtils.correlationSOAPInsertionEnabled()  ) {
			return;
		}
    	
		// This runs whenever insertion is enabled, even if startTrace failed partway.
		final CorrelationId cid = new CorrelationId();
		cid.decrementCorrelationCount();
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
