/*
 * Server-side JBoss tracer that reads the correlation id a client placed in the SOAP header and
 * starts correlation with it. getSOAPMessage reaches the SOAP message through the invocation
 * context of parameter 1, trying the JAX-WS and then the JAX-RPC MessageContext attachment. For
 * contexts without getSOAPMessage it builds a CXF SOAPMessageContextImpl around the wrapped
 * message. ITracer_startTrace scans the header children for WSCorIDSOAPHeader and creates a
 * CorrelationId from its CorID attribute, or a fresh CorrelationId when none is found.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.jboss;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.correlation.WSCorrelationTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Constructor;
import java.util.Iterator;

public class JBossServerSOAPCorrelationTracer extends WSCorrelationTracer
{
	private IModuleFeedbackChannel logger= null;

	public JBossServerSOAPCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
	{
		super(agent, attributeListing, probeIdentification, sample);
		logger= agent.IAgent_getModuleFeedback();
		WSMUtils.refreshLogLevels();
	}


	public Object getSOAPMessage(InvocationData data) throws Exception
	{

		// With fewer than two parameters there is no invocation object to read, so null is
		// returned after the target class is logged.
		if (data.getInvocationParameterCount() < 2)
		{
			logger.debug("JBossServerNameFormatter getOperationMetaData getInvocationParameterCount=" + data.getInvocationParameterCount()
					+ " getInvocationObject()=" + data.getInvocationObject().getClass());
			return null;
		}
		Object invocation= data.getInvocationParameterAsObject(1);
		Object invocationContext= WSMUtils.invokeMethodOnObject(invocation, "getInvocationContext");
		// The MessageContext classes are loaded from the invocation context's own loader, since a
		// copy from another loader would be a different Class object and would not match the
		// attachment key.
		ClassLoader threadClassLoader= invocationContext.getClass().getClassLoader();
		Object messageContext= WSMUtils.invokeMethodOnObject(invocationContext, "getAttachment", new Class[] { Class.class }, new Object[] { Class.forName("javax.xml.ws.handler.MessageContext", true,  threadClassLoader) });
		// The JAX-RPC MessageContext key is tried only when no JAX-WS context is attached.
		if (messageContext == null) {
			messageContext= WSMUtils.invokeMethodOnObject(invocationContext, "getAttachment", new Class[] { Class.class }, new Object[] { Class.forName("javax.xml.rpc.handler.MessageContext", true,  threadClassLoader) });
		}
		if (messageContext == null)
		{
			logger.debug("JBossServerNameFormatter getOperationMetaData (messageContext == null)");
			return null;
		}
		Object soapMessage= null;
		// Any exception from getSOAPMessage sends the lookup down the CXF path instead.
		try {
			soapMessage= WSMUtils.invokeMethodOnObject(messageContext, "getSOAPMessage");		

		} catch (Exception nsme) {
			// CXF
			soapMessage= getSoapMessageFromWrappedMessageContext(messageContext, threadClassLoader);
		}
		return soapMessage;

	}

	/**
	 * Reads the "message" field of a wrapping context and calls getMessage on a
	 * SOAPMessageContextImpl built around it. Returns null when the context is null, the field
	 * cannot be read, or any CXF step fails; that last case is passed to handleException.
	 */
	private Object getSoapMessageFromWrappedMessageContext(Object msgContext, ClassLoader cl) {
		Object result= null;
		Object wmsg= null;
		if (msgContext != null) {
			try {
				wmsg= WSMUtils.getField(msgContext, "message");
			} catch (Throwable t2) {
			}
		}
		if (wmsg != null) {
			try {
				// The CXF classes come from the wrapped message's loader, so the constructor's
				// parameter type matches the object passed in.
				Class cls= Class.forName("org.apache.cxf.jaxws.handler.soap.SOAPMessageContextImpl", false, wmsg.getClass().getClassLoader());
				Class[] partypes= new Class[1];
				partypes[0]= Class.forName("org.apache.cxf.message.Message", true, wmsg.getClass().getClassLoader());
				Constructor ct= cls.getConstructor(partypes);
				Object[] arglist= new Object[1];
				arglist[0]= wmsg;
				Object sOAPMessageContextImpl= ct.newInstance(arglist);
				result= WSMUtils.invokeDeclaredMethodOnObject(sOAPMessageContextImpl, "getMessage");		
			} catch (Throwable t2) {
				WSMUtils.handleException(getAgent(), "", t2);
			}
		}
		return result;
	}

	@Override
	public void ITracer_startTrace(int index, InvocationData data)
	{
		// With SOAP reading disabled, no CorrelationId is created here.
		if(!WSMUtils.correlationSOAPReadEnabled())
		{
			return;
		}
		if (logger != null && logger.isDebugEnabled())
			logger.debug("JBossServerSOAPCorrelationTracer.ITracer_startTrace() invoking class=" + data.getInvocationObject().getClass().getName());

		try
		{
			boolean correlationIdFound= false;
			Object soapMessageImpl= this.getSOAPMessage(data);
			if (soapMessageImpl != null) {
				// The SOAP message's loader is used below to resolve Name for the
				// getAttributeValue lookup.
				ClassLoader threadClassLoader= soapMessageImpl.getClass().getClassLoader();
				Object soapPart = WSMUtils.invokeMethodOnObject(soapMessageImpl, "getSOAPPart");
				Object sOAPEnvelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
				Object header = WSMUtils.invokeMethodOnObject(sOAPEnvelope, "getHeader");
				Object attrName = WSMUtils.invokeMethodOnObject( sOAPEnvelope, "createName", new Class[] { String.class }, new Object[] { "CorID" });
	
				if (logger != null && logger.isDebugEnabled())
					logger.debug("JBossServerSOAPCorrelationTracer::ITracer_startTrace: header=" + header);
				if (header != null)
				{
					// Only the first WSCorIDSOAPHeader child counts; the loop breaks right after
					// it.
					for (Iterator it= (Iterator)WSMUtils.invokeMethodOnObject(header, "getChildElements") ; it.hasNext(); )
					{
						Object childElement = it.next();
						if (logger != null && logger.isDebugEnabled())
							logger.debug("JBossServerSOAPCorrelationTracer::ITracer_startTrace: in while childElement class=" + childElement.getClass());
						Object elementName = WSMUtils.invokeMethodOnObject(childElement, "getElementName");							
						String headerName = (String) WSMUtils.invokeMethodOnObject(elementName, "getLocalName");
		
						if (headerName.equals("WSCorIDSOAPHeader"))
						{
							correlationIdFound= true;
							String correlationId= (String) WSMUtils.invokeMethodOnObject(childElement, "getAttributeValue", new Class[] { Class.forName("javax.xml.soap.Name", true,  threadClassLoader)  }, new Object[] { attrName });
							if (logger != null && logger.isDebugEnabled())
								logger.debug("JBossServerSOAPCorrelationTracer::ITracer_startTrace: server correlationId=" + correlationId);
							new CorrelationId(correlationId);
						
							break;
						}
					}
				} 
			}
			// Covers a missing SOAP message, a missing header and a header without the element
			// alike.
			if (!correlationIdFound)
			{
				logger.debug("JBossServerSOAPCorrelationTracer::processCorrelationId: correlation id not found");
				new CorrelationId();
			}
		} catch(Throwable t) {
			// Errors are logged at error level with the stack trace and are not rethrown.
			logger.error("JBossServerSOAPCorrelationTracer ITracer_startTrace exception " + WSMUtils.dumpStackTrace(t));
		}
	}
}
