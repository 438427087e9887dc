package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * WebSphere client correlation tracer for JAXWS support that inserts 
 * CorrelationId into the HTTP header, e.g.: 
 * CorID:CorrelationId
 */
public class WebsphereJAXWSClientCorrelationTracer extends WSClientCorrelationTracer
{
	// Whether the correlation header is inserted and the superclass cleanup runs, per thread
	final ThreadLocal<Boolean> doFinish = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.TRUE;
		}
	};

	public WebsphereJAXWSClientCorrelationTracer(IAgent agent, AttributeListing ioTracerAttributes, ProbeIdentification pProbeId, Object pConfigurationObject)
	{
		super(agent, ioTracerAttributes, pProbeId, pConfigurationObject);
	}

	/**
	 * Adds correlation info to the HTTP header when HTTP insertion is enabled.
	 *
	 * @param        startIndex		The startIndex in invocationData for this tracer.
	 * @param        data                       The data about the current invocation.
	 */
	@Override
	public void ITracer_startTrace(int startIndex, InvocationData data)
	{
		try
		{
			// The flag is read once and passed in, so a single call sees one consistent setting.
			boolean isHTTPInsertionEnabled = WSMUtils.correlationHTTPInsertionEnabled();
			insertHTTPCorrelationInfo(data, isHTTPInsertionEnabled);
		}
		catch(Throwable bomb)
		{
			String message = "WebsphereJAXWSClientCorrelationTracer ITracer_startTrace exception:  " + bomb;
			WSMUtils.handleException(this.getAgent(), message, bomb);
		}	
	}
	

	/**
	 * Cleans up if the SOAP correlation is enabled.
	 *
	 * @param        tracerIndex 	The tracerIndex for this tracer.
	 * @param        data                       The data about the current invocation.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		if (logger != null && logger.isDebugEnabled())
			logger.debug("WebsphereJAXWSClientCorrelationTracer:: ITracer_finishTrace");
		// Start is gated on the HTTP flag but the cleanup is gated on the SOAP flag, so both must
		// be on for the cleanup to run.
		if(doFinish.get().booleanValue() && WSMUtils.correlationSOAPInsertionEnabled()) {
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}	

	/**
	 * Inserts correlation id in the HTTP header using messageContext.
	 *
	 * @param        data                 The data about the current invocation.
	 * @param        pHTTPInsertionEnabled    Whether HTTP insertion is enabled 
	 */
    protected void insertHTTPCorrelationInfo(InvocationData data, boolean pHTTPInsertionEnabled) throws Exception
	{
		if(pHTTPInsertionEnabled)
		{
			Object messageContext = data.getInvocationParameterAsObject(0);
			// TRANSPORT_OUT present means no header is inserted and finishTrace skips the cleanup.
			Object transportOut = WSMUtils.invokeMethodOnObject(messageContext, "getProperty", new Class[] { String.class }, new Object[] { "TRANSPORT_OUT" });
			if(transportOut != null){
				doFinish.set(Boolean.FALSE);
			} else {
				doFinish.set(Boolean.TRUE);
			}

			if (logger != null && logger.isDebugEnabled()){
				logger.debug("WebsphereJAXWSClientCorrelationTracer:: doFinish " + doFinish.get());
			}

            // Get the httpOutSC member of the invocation object
            Object httpOutSC = WSMUtils.getField(data.getInvocationObject(), "httpOutSC");

            // Cough up the HTTP message request object
            Object httpReqMsg = WSMUtils.invokeMethodOnObject(httpOutSC, "getRequest");

			this.addCorrelationInfoToHttpHeaders(messageContext, httpReqMsg);
		}
	}

	/**
	 * Insert the correlation information into the headers of an HTTP message
	 *
	 * @param pMessageContext The message context
	 *
	 * @param httpReqMsg HTTP request message
	 */
    protected void addCorrelationInfoToHttpHeaders(Object pMessageContext, Object httpReqMsg) throws Exception {
		// The id comes from the context's CORRELATION_ID property. If that property is absent, the
		// header value is whatever null the call returns.
		if(doFinish.get().booleanValue())
		{
            // Cough up the correlation id and insert it into the HTTP request header
            String correlationId = (String)WSMUtils.invokeMethodOnObject(pMessageContext,
                    "getProperty",new Class[] { java.lang.String.class },
                    new Object[] {"CORRELATION_ID"});
			if (logger != null && logger.isDebugEnabled())
				logger.debug("WebsphereJAXWSClientCorrelationTracer HTTP CorID: "+correlationId);
			WSMUtils.invokeMethodOnObject(httpReqMsg, "setHeader", new Class[]{String.class, String.class}, new Object[]{"CorID", correlationId});
		}
	}
}
