package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;

/**
 * WebSphere client correlation HTTP tracer inserts CorrelationId into the
 * HTTP header, e.g. 
 * CorID:CorrelationId
 */
public class WebsphereClientHTTPCorrelationTracer extends WSCorrelationTracer
{
	/**
	 * Set by startTrace and read by finishTrace on the same thread, so it marks whether a header
	 * was set.
	 */
	final ThreadLocal<Boolean> doFinish = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.TRUE;
		}
	};

	public WebsphereClientHTTPCorrelationTracer(IAgent agent, AttributeListing ioTracerAttributes, ProbeIdentification pProbeId, Object pConfigurationObject)
	{
		super(agent, ioTracerAttributes, pProbeId, pConfigurationObject);
	}

	/**
	 * Starts a trace.
	 *
	 * @param        tracerIndex	The tracerIndex for this tracer.
	 * @param        data                       The data about the current invocation.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		if (!WSMUtils.correlationHTTPInsertionEnabled()){
			return;
		}
		
		try
		{
			if (logger != null && logger.isDebugEnabled()) {
				logger.debug("WebsphereClientHTTPCorrelationTracer:: getInvocationParameterCount=" +data.getInvocationParameterCount());
				for (int i=0; i<data.getInvocationParameterCount(); i++){
					logger.debug("WebsphereClientHTTPCorrelationTracer::"+data.getInvocationParameterAsObject(i).getClass());
				}
			}
			Object messageContext = data.getInvocationParameterAsObject(0);
			// When a TRANSPORT_OUT property is present, no header is set and finishTrace skips the
			// decrement.
			Object transportOut = WSMUtils.invokeMethodOnObject(messageContext, "getProperty", new Class[] { String.class }, new Object[] { "TRANSPORT_OUT" });
			if(transportOut!=null) {
				doFinish.set(Boolean.FALSE);
				return;
			}
			
			doFinish.set(Boolean.TRUE);
			Object sOAPOverHTTPSender = data.getInvocationObject();
			// getDeclaredField searches only the runtime class itself, so httpOutSC must be
			// declared on the exact sender class and not on a superclass.
			Field hTTPOutSc = sOAPOverHTTPSender.getClass().getDeclaredField("httpOutSC");
			hTTPOutSc.setAccessible(true);
			Object hTTPOutScObject = hTTPOutSc.get(sOAPOverHTTPSender);
			Object hTTPRequestMessage = WSMUtils.invokeMethodOnObject(hTTPOutScObject, "getRequest");
			
			CorrelationId corIdTmp = new CorrelationId();
			String correlationId = corIdTmp.getOutgoingCorrelationIdStrippedForHeader();
			if (logger != null && logger.isDebugEnabled())
				logger.debug("WebsphereClientHTTPCorrelationTracer CorID: "+correlationId);
			// The header is named CorID and carries the stripped outgoing correlation id.
			WSMUtils.invokeMethodOnObject(hTTPRequestMessage, "setHeader", new Class[]{String.class, String.class}, new Object[]{"CorID", correlationId});
		}
		catch(Throwable bomb)
		{
			String message = "WebsphereClientHTTPCorrelationTracer ITracer_startTrace exception:  " + bomb;
			WSMUtils.handleException(this.getAgent(), message, bomb);
		}	
	}

	/**
	 * Decrements the correlation count when the header was inserted.
	 *
	 * @param        tracerIndex 	The tracerIndex for this tracer.
	 * @param        data                       The data about the current invocation.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// The flag is read again here, so turning HTTP insertion off between start and finish
		// skips the decrement.
		if (!WSMUtils.correlationHTTPInsertionEnabled()){
			return;
		}
		if(doFinish.get().booleanValue()) {
			CorrelationId correlationId = new CorrelationId();
			// Pairs with the id created in startTrace, but only when a header was actually set.
			int correlationCount = correlationId.decrementCorrelationCount();
			if (logger != null && logger.isDebugEnabled())
				logger.debug("WebsphereClientHTTPCorrelationTracer ITracer_finishTrace correlationCount="+correlationCount);
		}
	}	
}
