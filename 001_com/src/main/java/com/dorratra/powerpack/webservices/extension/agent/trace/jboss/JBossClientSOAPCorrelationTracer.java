/*
 * Client-side JBoss tracer that writes the outgoing correlation id into the SOAP header of a
 * traced message. When correlation SOAP insertion is enabled, ITracer_startTrace takes the SOAP
 * message from invocation parameter 0 and makes sure the envelope has a header. It then adds a
 * WSCorIDSOAPHeader element carrying the id in a CorID attribute, with every SOAP call made
 * through reflection. ITracer_finishTrace decrements the correlation count under the same switch,
 * and the tracer reports no reentrancy and is never shut off.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.jboss;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class JBossClientSOAPCorrelationTracer extends ASingleInstanceTracerFactory
{
	private final IAgent agent;
	private IModuleFeedbackChannel logger= null;
	public JBossClientSOAPCorrelationTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
		this.agent= agent;
		logger= agent.IAgent_getModuleFeedback();
		// WSMUtils log levels are refreshed each time one of these tracers is constructed.
		WSMUtils.refreshLogLevels();
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// With insertion disabled the message is not touched at all.
		if(!WSMUtils.correlationSOAPInsertionEnabled())
		{
			return;
		}
		if (logger != null && logger.isDebugEnabled())
			logger.debug("JBossClientSOAPCorrelationTracer.ITracer_startTrace()");
		try
		{
		Object soapMessageImpl= data.getInvocationParameterAsObject(0);
		Object soapPart= WSMUtils.invokeMethodOnObject(soapMessageImpl, "getSOAPPart");

		Object sOAPEnvelope= WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
        // The CorID name is created from the envelope and reused as the attribute name below.
        Object attrName= WSMUtils.invokeMethodOnObject( sOAPEnvelope, "createName", new Class[] { String.class }, new Object[] { "CorID" });

        Object sOAPHeader= WSMUtils.invokeMethodOnObject(sOAPEnvelope ,"getHeader");
        // A message without a header gets one added, so the new child element always has a parent.
        if (sOAPHeader == null) {
        	sOAPHeader= WSMUtils.invokeMethodOnObject(sOAPEnvelope, "addHeader");
        }
        String correlationString= new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
        if (logger != null && logger.isDebugEnabled())
			logger.debug("JBossClientSOAPCorrelationTracer ITracer_startTrace correlationString  =" + correlationString);
        // Element WSCorIDSOAPHeader with an empty prefix in the APM namespace URI; the server
        // tracer finds it by this local name.
        Object sOAPElement= WSMUtils.invokeMethodOnObject(sOAPHeader, "addChildElement", new Class[] { String.class, String.class, String.class }, new Object[] { "WSCorIDSOAPHeader", "", "http://www.vendor.example/apm" });
      
        ClassLoader threadClassLoader= Thread.currentThread().getContextClassLoader();
        // addAttribute is looked up by its Name parameter type, which is loaded through the
        // context class loader without being initialised.
        WSMUtils.invokeMethodOnObject(sOAPElement, "addAttribute", new Class[] { Class.forName("javax.xml.soap.Name", false,  threadClassLoader), String.class }, new Object[] { attrName, correlationString });         
       	WSMUtils.invokeMethodOnObject( sOAPElement, "addNamespaceDeclaration", new Class[] { String.class, String.class }, new Object[] { "", "http://www.vendor.example/apm" });
		} catch (Exception e) {
			// Errors are only logged with their stack trace; nothing is rethrown into the traced
			// call.
			logger.info("JBossClientSOAPCorrelationTracer Error " + WSMUtils.dumpStackTrace(e));
			
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			if(!WSMUtils.correlationSOAPInsertionEnabled())
			{
				return;
			}
			CorrelationId id= new CorrelationId();
			// Runs on every finish while insertion is enabled, whether or not start managed to add
			// the header.
			id.decrementCorrelationCount();
			if (logger != null && logger.isDebugEnabled())
				getAgent().IAgent_getModuleFeedback().debug("JBossClientSOAPCorrelationTracer::FinishTrace.");

		} catch (Throwable bomb)
		{
			String message= Thread.currentThread() + "JBossClientSOAPCorrelationTracer ITracer_finishTrace exception:  " + bomb;
			WSMUtils.handleError(getAgent(), message, bomb);
		}
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
}
