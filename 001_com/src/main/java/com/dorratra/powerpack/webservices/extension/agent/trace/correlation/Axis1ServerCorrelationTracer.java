/*
 * Reads an incoming correlation id for an Axis 1 server call, taking the message context from
 * invocation parameter 0. When HTTP reading is enabled it first looks for a CorID MIME header.
 * Only when that found nothing and SOAP reading is enabled does it search the SOAP header for a
 * WSCorIDSOAPHeader element, read its CorID attribute and detach the element. A found value is
 * passed to a new CorrelationId; when nothing is found a CorrelationId is made with no argument.
 * The parent start and finish run only when at least one of the two read settings is on.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Iterator;

public class Axis1ServerCorrelationTracer
  extends WSCorrelationTracer
{
  public Axis1ServerCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
    // Start and finish call this logger without a null check, so it has to be set here.
    this.logger = agent.IAgent_getModuleFeedback();
  }
  
  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
    this.logger.debug("Axis1ServerCorrelationTracer.ITracer_finishTrace");
    // Same condition that guards the parent start at the end of ITracer_startTrace.
    if ((WSMUtils.correlationSOAPReadEnabled()) || (WSMUtils.correlationHTTPReadEnabled())) {
      super.ITracer_finishTrace(tracerIndex, data);
    }
  }
  
  public void ITracer_startTrace(int tracerIndex, InvocationData data)
  {
    this.logger.debug("Axis1ServerCorrelationTracer.ITracer_startTrace");
    
    // The HTTP read returns whether the header held an id; the SOAP header is checked only when
    // it held none.
    boolean correlationIdFound = false;
    
    boolean isHTTPReadEnabled = WSMUtils.correlationHTTPReadEnabled();
    try
    {
      // false goes in; the result is true only when the HTTP read found a CorID value.
      correlationIdFound = readHTTPCorrelationInfo(data, isHTTPReadEnabled, correlationIdFound);
      if ((WSMUtils.correlationSOAPReadEnabled()) && (!correlationIdFound))
      {
        Object messagecontext = data.getInvocationParameterAsObject(0);
        
        Object message = WSMUtils.invokeMethodOnObject(messagecontext, "getMessage");
        
        Object soapPart = WSMUtils.invokeMethodOnObject(message, "getSOAPPart");
        
        Object envelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
        
        Object soapHeader = WSMUtils.invokeMethodOnObject(envelope, "getHeader");
        
        Object ele = null;
        if (soapHeader != null)
        {
          this.logger.debug("Axis1ServerCorrelationTracer.ITracer_startTrace header !=null");
          // The child elements are scanned in order; the first one whose local name is
          // WSCorIDSOAPHeader is used and the loop stops there.
          Iterator itr = (Iterator)WSMUtils.invokeMethodOnObject(soapHeader, "getChildElements");
          while (itr.hasNext())
          {
            ele = itr.next();
            String eleName = (String)WSMUtils.invokeMethodOnObject(ele, "getLocalName");
            if (eleName.equals("WSCorIDSOAPHeader"))
            {
              if ((this.logger != null) && (this.logger.isDebugEnabled())) {
                this.logger.debug("Axis1ServerCorrelationTracer::CorId Found.");
              }
              // The flag is set before the attribute is checked, so an element with an empty or
              // missing CorID still counts as found, and the no-argument CorrelationId below is
              // then skipped.
              correlationIdFound = true;
              String corrID = (String)WSMUtils.invokeMethodOnObject(ele, "getAttributeValue", new Class[] { String.class }, new Object[] { "CorID" });
              if ((corrID != null) && (!corrID.equals(""))) {
                new CorrelationId(corrID);
                correlationIdFound = true;
              }
              if ((this.logger != null) && (this.logger.isDebugEnabled())) {
                this.logger.debug("Axis1ServerCorrelationTracer CorID: " + corrID);
              }
              // The header element is detached after reading, so it does not stay in the message
              // that is processed afterwards.
              WSMUtils.invokeMethodOnObject(ele, "detachNode");
              break;
            }
          }
        }
        else
        {
          this.logger.debug("Axis1ServerCorrelationTracer.ITracer_startTrace header ==null");
        }
      }
    }
    catch (Exception e)
    {
      WSMUtils.handleException(getAgent(), "Axis1ServerCorrelationTracer:ITracer_startTrace", e);
    }
    // With no id from either source, a no-argument CorrelationId is made.
    if (!correlationIdFound) {
      new CorrelationId();
    }
    if ((WSMUtils.correlationSOAPReadEnabled()) || (WSMUtils.correlationHTTPReadEnabled())) {
      super.ITracer_startTrace(tracerIndex, data);
    }
  }
  
  /**
   * Reads every CorID MIME header value and uses only the first; for {"a","b"} the info message is
   * logged and "a" is passed to CorrelationId. With no value, a no-argument CorrelationId is made
   * and the flag is returned unchanged.
   */
  protected boolean getCorrelationInfoFromHttpHeaders(Object mimeheaders, boolean correlationIdFound)
    throws Exception
  {
    String[] corid = (String[])WSMUtils.invokeMethodOnObject(mimeheaders, "getHeader", new Class[] { String.class }, new Object[] { "CorID" });
    if ((corid != null) && (corid.length > 0))
    {
      if (corid.length > 1) {
        this.logger.info("Axis1ServerCorrelationTracer: multiple Correlation ID values found, the first value will be used");
      }
      new CorrelationId(corid[0]);
      correlationIdFound = true;
    }
    else
    {
      new CorrelationId();
    }
    return correlationIdFound;
  }
  
  /**
   * When HTTP reading is off, the incoming flag is returned untouched; otherwise the MIME headers
   * are reached through parameter 0's message.
   */
  protected boolean readHTTPCorrelationInfo(InvocationData data, boolean isHTTPReadEnabled, boolean correlationIdFound)
    throws Exception
  {
    Object messagecontext = null;
    Object message = null;
    Object mimeheaders = null;
    if (isHTTPReadEnabled)
    {
      messagecontext = data.getInvocationParameterAsObject(0);
      
      message = WSMUtils.invokeMethodOnObject(messagecontext, "getMessage");
      
      mimeheaders = WSMUtils.invokeMethodOnObject(message, "getMimeHeaders");
      correlationIdFound = getCorrelationInfoFromHttpHeaders(mimeheaders, correlationIdFound);
    }
    return correlationIdFound;
  }
}
