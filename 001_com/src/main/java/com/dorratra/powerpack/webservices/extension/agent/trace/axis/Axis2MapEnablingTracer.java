/*
 * Runs the inherited map-enabling trace only for calls whose message context has no TRANSPORT_OUT
 * property. Start reads the message context from invocation parameter 1 by reflection, pushes TRUE
 * and calls the parent start when the property is null, and otherwise pushes FALSE and skips the
 * parent. Finish pops that flag and calls the parent finish only on TRUE, so each finish expects a
 * push from its own start. The per-thread stack keeps nested calls on one thread paired with their
 * own starts.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.axis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extensions.trace.MapEnablingTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Stack;

public class Axis2MapEnablingTracer
  extends MapEnablingTracer
{
  /**
   * Holds one Boolean per start that reached a push, popped in LIFO order by the matching finish;
   * one stack per thread, as the agent shares this tracer among threads.
   */
  final ThreadLocal<Stack> doFinish = new ThreadLocal<Stack>()
  {
    protected Stack initialValue()
    {
      return new Stack();
    }
  };
  /**
   * Feedback channel taken from the agent in the constructor; every debug call checks it for null
   * first.
   */
  protected IModuleFeedbackChannel logger = null;
  
  public Axis2MapEnablingTracer(IAgent agent, AttributeListing attrs, ProbeIdentification probeIdentification, Object sample)
  {
    super(agent, attrs, probeIdentification, sample);
    this.logger = agent.IAgent_getModuleFeedback();
    WSMUtils.refreshLogLevels();
  }
  
  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
    if ((this.logger != null) && (this.logger.isDebugEnabled())) {
      this.logger.debug("Axis2MapEnablingTracer:: ITracer_finishTrace doFinish" + this.doFinish.get());
    }
    // Pops the flag pushed by the matching start, so nested calls unwind in LIFO order: an outer
    // TRUE start and an inner FALSE start pop FALSE first, then TRUE.
    Boolean finish = (Boolean)this.doFinish.get().pop();
    if (finish.booleanValue()) {
      super.ITracer_finishTrace(tracerIndex, data);
    }
  }
  
  public void ITracer_startTrace(int tracerIndex, InvocationData data)
  {
    try
    {
      if ((this.logger != null) && (this.logger.isDebugEnabled())) {
        this.logger.debug("Axis2MapEnablingTracer");
      }
      // Parameter index 1 is used as the message context; it is only ever passed to WSMUtils, so
      // no Axis2 type appears in this code.
      Object messageContext = data.getInvocationParameterAsObject(1);
      
      // getProperty("TRANSPORT_OUT") is looked up by name through WSMUtils; a null result is the
      // only case that runs the parent trace.
      Object transportOut = WSMUtils.invokeMethodOnObject(messageContext, "getProperty", new Class[] { String.class }, new Object[] { "TRANSPORT_OUT" });
      if (transportOut == null)
      {
        // The flag is pushed before the parent start, so a throw from the parent still leaves an
        // entry for finish to pop.
        this.doFinish.get().push(Boolean.TRUE);
        super.ITracer_startTrace(tracerIndex, data);
        if ((this.logger != null) && (this.logger.isDebugEnabled())) {
          this.logger.debug("Axis2MapEnablingTracer:: transportOut == null");
        }
      }
      else
      {
        // FALSE is pushed even though nothing is started, because finish pops once for every start
        // that reached a push.
        this.doFinish.get().push(Boolean.FALSE);
        if ((this.logger != null) && (this.logger.isDebugEnabled())) {
          this.logger.debug("Axis2MapEnablingTracer:: transportOut != null");
        }
      }
    }
    catch (Throwable bomb)
    {
      // Any Throwable, including reflection failures, is handed to WSMUtils.handleException and
      // not rethrown from this method.
      String message = "Axis2MapEnablingTracer ITracer_startTrace stack trace:  " + bomb;
      WSMUtils.handleException(getAgent(), message, bomb);
    }
  }
}
