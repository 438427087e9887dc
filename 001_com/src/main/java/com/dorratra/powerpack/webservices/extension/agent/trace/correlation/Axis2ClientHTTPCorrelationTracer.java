/*
 * Adds a CorID HTTP request header when an Axis2 client sends over HTTP, taking the id from the
 * CORRELATION_ID property that Axis2ClientCorrelationTracer stores on the message context.
 * Invocation parameter 1 is used as the message context and parameter 3 as the HTTP method object.
 * When the message context has a TRANSPORT_OUT property, the insertion is skipped and a per-thread
 * flag tells finish to do nothing. Otherwise finish makes a CorrelationId and decrements its
 * correlation count, as long as HTTP insertion is still enabled.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

public class Axis2ClientHTTPCorrelationTracer
  extends WSCorrelationTracer
{
  /**
   * Per-thread flag that start sets and finish reads. The initial TRUE applies on a thread where
   * start has not set it.
   */
  final ThreadLocal<Boolean> doFinish = new ThreadLocal<Boolean>()
  {
    protected Boolean initialValue()
    {
      return Boolean.TRUE;
    }
  };
  
  public Axis2ClientHTTPCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }
  
  public void ITracer_startTrace(int index, InvocationData data)
  {
    boolean isHTTPInsertionEnabled = WSMUtils.correlationHTTPInsertionEnabled();
    try
    {
      // The class of each parameter is logged; a null parameter throws here and is caught below,
      // which skips the insertion.
      if ((this.logger != null) && (this.logger.isDebugEnabled()))
      {
        this.logger.debug("Axis2ClientHTTPCorrelationTracer:: getInvocationParameterCount=" + data.getInvocationParameterCount());
        for (int i = 0; i < data.getInvocationParameterCount(); i++) {
          this.logger.debug("Axis2ClientHTTPCorrelationTracer::" + data.getInvocationParameterAsObject(i).getClass());
        }
      }
      insertHTTPCorrelationInfo(data, isHTTPInsertionEnabled);
    }
    catch (Throwable bomb)
    {
      String message = "Axis2ClientHTTPCorrelationTracer ITracer_startTrace exception:  " + bomb;
      WSMUtils.handleException(getAgent(), message, bomb);
    }
  }
  
  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
    if (!WSMUtils.correlationHTTPInsertionEnabled()) {
      return;
    }
    int correlationCount;
    // A single value per thread, unlike the stack in Axis2MapEnablingTracer, so a nested start
    // overwrites the flag the outer start set.
    if (this.doFinish.get().booleanValue())
    {
      CorrelationId corIdTmp = new CorrelationId();
      // The count returned by decrementCorrelationCount is used only for the debug message.
      correlationCount = corIdTmp.decrementCorrelationCount();
      if ((this.logger != null) && (this.logger.isDebugEnabled())) {
        this.logger.debug("Axis2ClientHTTPCorrelationTracer ITracer_finishTrace correlationCount=" + correlationCount);
      }
    }
  }
  
  protected void insertHTTPCorrelationInfo(InvocationData data, boolean isHTTPInsertionEnabled)
    throws Exception
  {
    Object messageContext = null;
    Object hTTPMethod = null;
    if (isHTTPInsertionEnabled)
    {
      messageContext = data.getInvocationParameterAsObject(1);
      
      Object transportOut = WSMUtils.invokeMethodOnObject(messageContext, "getProperty", new Class[] { String.class }, new Object[] { "TRANSPORT_OUT" });
      // This is the same TRANSPORT_OUT test Axis2MapEnablingTracer uses; a non-null value sets the
      // flag to FALSE and returns before any header is added.
      if (transportOut != null)
      {
        this.doFinish.set(Boolean.FALSE);
        return;
      }
      this.doFinish.set(Boolean.TRUE);
      
      hTTPMethod = data.getInvocationParameterAsObject(3);
      if ((this.logger != null) && (this.logger.isDebugEnabled())) {
        this.logger.debug("Axis2ClientHTTPCorrelationTracer:: call class=" + hTTPMethod.getClass());
      }
      addCorrelationInfoToHttpHeaders(data, messageContext, hTTPMethod);
    }
  }
  
  protected void addCorrelationInfoToHttpHeaders(InvocationData data, Object messageContext, Object httpMethod)
    throws Exception
  {
    String correlationId = (String)WSMUtils.invokeMethodOnObject(messageContext, "getProperty", new Class[] { String.class }, new Object[] {
      "CORRELATION_ID" });
    if ((this.logger != null) && (this.logger.isDebugEnabled())) {
      this.logger.debug("Axis2ClientHTTPCorrelationTracer CorID: " + correlationId);
    }
    // The header is set as setRequestHeader("CorID", id) on the parameter-3 object, looked up by
    // name through WSMUtils.
    WSMUtils.invokeMethodOnObject(httpMethod, "setRequestHeader", new Class[] { String.class, String.class }, new Object[] { "CorID", correlationId });
  }
}
