package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * WebSphere client correlation tracer inserts a WSCorIDSOAPHeader element
 * carrying the CorrelationId as its CorID attribute into the SOAP header.
 */
public class WebsphereClientCorrelationTracer extends WSClientCorrelationTracer
{
	// Whether finishTrace should run the superclass cleanup, per thread
	final ThreadLocal<Boolean> doFinish = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.TRUE;
		}
	};

	public WebsphereClientCorrelationTracer(IAgent agent, AttributeListing ioTracerAttributes, ProbeIdentification pProbeId, Object pConfigurationObject)
	{
		super(agent, ioTracerAttributes, pProbeId, pConfigurationObject);
	}

	/**
	 * Starts a trace.
	 *
	 * @param        startIndex		The startIndex in invocationData for this tracer.
	 * @param        data                       The data about the current invocation.
	 */
	@Override
	public void ITracer_startTrace(int startIndex, InvocationData data)
	{
		// When SOAP insertion is off, this returns before doFinish is touched, so finishTrace sees
		// the value left by an earlier call on the same thread.
		if (!WSMUtils.correlationSOAPInsertionEnabled()){
			return;
		}
		
		Object messageContext = null;
		Class OMAbstractFactory = null;
		Class OMNamespace = null;
		Class OMNode = null;
		Class OMElement = null;
		try
		{
			
			// Inserting dynamically the correlation element into the SOAP header
			//
			messageContext = data.getInvocationParameterAsObject(0);
			if (logger != null && logger.isDebugEnabled())
				logger.debug("WebsphereClientCorrelationTracer::ITracer_startTrace messageContext  = " + messageContext);
			if(messageContext != null) {
				Object transportOut = WSMUtils.invokeMethodOnObject(messageContext, "getProperty", new Class[] { String.class }, new Object[] { "TRANSPORT_OUT" });
				// The header is inserted only when the context has no TRANSPORT_OUT property.
				// doFinish records this so finishTrace can run the superclass cleanup only after
				// an insertion.
				if(transportOut==null) {
					doFinish.set(Boolean.TRUE);
					// The Axiom classes are resolved through the thread's context class loader and
					// are not initialized here.
					OMAbstractFactory = Class.forName("org.apache.axiom.om.OMAbstractFactory", false, Thread.currentThread().getContextClassLoader());
					OMNamespace = Class.forName("org.apache.axiom.om.OMNamespace", false, Thread.currentThread().getContextClassLoader());
					OMElement = Class.forName("org.apache.axiom.om.OMElement", false, Thread.currentThread().getContextClassLoader());
					OMNode = Class.forName("org.apache.axiom.om.OMNode", false, Thread.currentThread().getContextClassLoader());

					Object factory = WSMUtils.invokeMethodOnClass(OMAbstractFactory, "getOMFactory");
					// The namespace is created with an empty prefix.
					Object wilyNS = WSMUtils.invokeMethodOnObject(factory, "createOMNamespace", new Class[]{String.class, String.class}, new Object[]{"http://www.vendor.example/apm", ""});
					
					Object corElement = WSMUtils.invokeMethodOnObject(factory, "createOMElement", new Class[]{String.class, OMNamespace}, new Object[]{"WSCorIDSOAPHeader", wilyNS});
					CorrelationId corIdTmp = new CorrelationId();
					String correlationId = corIdTmp.getOutgoingCorrelationIdStrippedForHeader();
					if (logger != null && logger.isDebugEnabled())
						logger.debug("WebsphereClientCorrelationTracer::CorID: "+correlationId);
					// The CorID attribute is added without a namespace.
					WSMUtils.invokeMethodOnObject(corElement, "addAttribute", new Class[]{String.class, String.class, OMNamespace}, new Object[]{"CorID", correlationId, null});
					if (logger != null && logger.isDebugEnabled())
						logger.debug("WebsphereClientCorrelationTracer::Got addAttribute.");

					// A null envelope is only logged. The getHeader call that follows then fails
					// into the exception handler.
					Object soapEnvelope = WSMUtils.invokeMethodOnObject(messageContext, "getEnvelope");
					if(soapEnvelope==null) {
						if (logger != null && logger.isDebugEnabled())
							logger.debug("WebsphereClientCorrelationTracer:: soapEnvelope==null");
					} else {
						if (logger != null && logger.isDebugEnabled())
							logger.debug("WebsphereClientCorrelationTracer:: soapEnvelope class="+soapEnvelope.getClass());
					}					
					Object soapheader = WSMUtils.invokeMethodOnObject(soapEnvelope, "getHeader");
					WSMUtils.invokeMethodOnObject(soapheader, "addChild", new Class[]{OMNode}, new Object[]{corElement});
				}
				else {
					// With TRANSPORT_OUT present, nothing is inserted and finishTrace skips the
					// superclass cleanup.
					doFinish.set(Boolean.FALSE);
					if (logger != null && logger.isDebugEnabled())
						logger.debug("WebsphereClientCorrelationTracer::transportOut==null");
				}
			}
		}	
		catch(Throwable bomb)
		{
			String message = "WebsphereClientCorrelationTracer ITracer_startTrace exception:  " + bomb;
			WSMUtils.handleException(this.getAgent(), message, bomb);
		}	
	}

	/**
	 * Runs the superclass finish when the header was inserted and SOAP insertion is enabled.
	 *
	 * @param        tracerIndex 	The tracerIndex for this tracer.
	 * @param        data                       The data about the current invocation.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		if (logger != null && logger.isDebugEnabled())
			logger.debug("WebsphereClientCorrelationTracer:: ITracer_finishTrace");
		// Both flags are required. Turning SOAP insertion off between start and finish skips the
		// cleanup.
		if(doFinish.get().booleanValue() && WSMUtils.correlationSOAPInsertionEnabled()) {
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}	
}
