/*
 * Puts the outgoing correlation id into an Axis 1 client request, reading the message context from
 * invocation parameter 0. When HTTP insertion is enabled the id is added as a CorID MIME header.
 * When SOAP insertion is enabled the code also builds a WSCorIDSOAPHeader header element carrying
 * a CorID attribute and adds it to the envelope. Every Axis type is reached by reflection and
 * loaded through the class loader of the traced object's class. Finish calls the parent finish
 * only when doFinish is set and SOAP insertion is enabled.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Constructor;

public class Axis1ClientCorrelationTracer
  extends WSClientCorrelationTracer
{
  /**
   * Checked together with the SOAP insertion setting in finish; nothing in this class changes it.
   */
  boolean doFinish = true;
  
  public Axis1ClientCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }
  
  public void ITracer_startTrace(int index, InvocationData data)
  {
    Object messageContext = null;
    boolean isHTTPInsertionEnabled = WSMUtils.correlationHTTPInsertionEnabled();
    try
    {
      // The HTTP step runs first and does not depend on the SOAP setting; if it throws, the catch
      // below also skips the SOAP step.
      insertHTTPCorrelationInfo(data, isHTTPInsertionEnabled);
      // Finish checks the same setting, so with SOAP insertion off the parent finish is skipped as
      // well.
      if (!WSMUtils.correlationSOAPInsertionEnabled()) {
        return;
      }
      messageContext = data.getInvocationParameterAsObject(0);
      
      Object message = WSMUtils.invokeMethodOnObject(messageContext, "getMessage");
      Object soapPart = WSMUtils.invokeMethodOnObject(message, "getSOAPPart");
      
      Object envelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
      // The Name comes from the envelope and is used later as the attribute name in addAttribute.
      Object attrName = WSMUtils.invokeMethodOnObject(envelope, "createName", new Class[] { "CorID".getClass() }, new Object[] { "CorID" });
      
      // Loading through the traced object's class loader makes the Class objects the ones the
      // application's Axis copy uses, so the reflective signatures match.
      Class xmlUtilsClass = Class.forName("org.apache.axis.utils.XMLUtils", true, data
        .getInvocationObject().getClass().getClassLoader());
      Class strClass = "WSCorIDSOAPHeader".getClass();
      // StringToElement is called with the namespace, the local name WSCorIDSOAPHeader and an
      // empty third argument to build a DOM element.
      Object oElement = WSMUtils.invokeMethodOnClass(xmlUtilsClass, "StringToElement", new Class[] { strClass, strClass, strClass }, new Object[] { "http://www.vendor.example/apm", "WSCorIDSOAPHeader", "" });
      
      Class sOAPHeaderElementClass = Class.forName("org.apache.axis.message.SOAPHeaderElement", true, data
        .getInvocationObject().getClass().getClassLoader());
      Class elementClass = Class.forName("org.w3c.dom.Element", true, data
        .getInvocationObject().getClass().getClassLoader());
      // The constructor is looked up by the exact DOM Element type from the same loader, then used
      // to wrap the element built above.
      Constructor sOAPHeaderElementConstructor = sOAPHeaderElementClass.getDeclaredConstructor(new Class[] { elementClass });
      Object sOAPHeaderElement = sOAPHeaderElementConstructor.newInstance(new Object[] { oElement });
      
      WSMUtils.invokeMethodOnObject(sOAPHeaderElement, "setPrefix", new Class[] { strClass }, new Object[] { "" });
      
      // A new CorrelationId supplies the outgoing id in header form;
      // addCorrelationInfoToHttpHeaders gets its id the same way through its own instance.
      CorrelationId corIdTmp = new CorrelationId();
      String correlationId = corIdTmp.getOutgoingCorrelationIdStrippedForHeader();
      if ((this.logger != null) && (this.logger.isDebugEnabled())) {
        this.logger.debug("Axis1ClientCorrelationTracer::CorID: " + correlationId);
      }
      Class nameClass = Class.forName("javax.xml.soap.Name", true, data
        .getInvocationObject().getClass().getClassLoader());
      // The parameter types are given explicitly as javax.xml.soap.Name and String so the
      // reflective lookup finds addAttribute(Name, String).
      WSMUtils.invokeMethodOnObject(sOAPHeaderElement, "addAttribute", new Class[] { nameClass, correlationId.getClass() }, new Object[] { attrName, correlationId });
      // When the clearing setting is on, setActor(null) is applied to the header element.
      if (WSMUtils.axisClearingSOAPActorAttributeEnabled()) {
        WSMUtils.invokeMethodOnObject(sOAPHeaderElement, "setActor", new Class[] { String.class }, new Object[] { null });
      }
      // addHeader is looked up with the header element's runtime class as its parameter type.
      WSMUtils.invokeMethodOnObject(envelope, "addHeader", new Class[] { sOAPHeaderElement.getClass() }, new Object[] { sOAPHeaderElement });
    }
    catch (Throwable bomb)
    {
      String message = "Axis1ClientCorrelationTracer ITracer_startTrace exception:  " + bomb;
      WSMUtils.handleException(getAgent(), message, bomb);
    }
  }
  
  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
    if ((this.logger != null) && (this.logger.isDebugEnabled())) {
      this.logger.debug("Axis1ClientCorrelationTracer:: ITracer_finishTrace");
    }
    if ((this.doFinish) && (WSMUtils.correlationSOAPInsertionEnabled())) {
      super.ITracer_finishTrace(tracerIndex, data);
    }
  }
  
  /**
   * Does nothing when HTTP insertion is off; otherwise gets the message from parameter 0 and its
   * MIME headers, and passes them on. Exceptions go to the caller.
   */
  protected void insertHTTPCorrelationInfo(InvocationData data, boolean isHTTPInsertionEnabled)
    throws Exception
  {
    Object messageContext = null;
    Object soapMess = null;
    Object mimeheaders = null;
    if (isHTTPInsertionEnabled)
    {
      messageContext = data.getInvocationParameterAsObject(0);
      soapMess = WSMUtils.invokeMethodOnObject(messageContext, "getMessage");
      
      mimeheaders = WSMUtils.invokeMethodOnObject(soapMess, "getMimeHeaders");
      addCorrelationInfoToHttpHeaders(mimeheaders);
    }
  }
  
  protected void addCorrelationInfoToHttpHeaders(Object mimeheaders)
    throws Exception
  {
    CorrelationId corIdTmp = new CorrelationId();
    String correlationId = corIdTmp.getOutgoingCorrelationIdStrippedForHeader();
    // Adds the id under the header name CorID through addHeader(String, String).
    WSMUtils.invokeMethodOnObject(mimeheaders, "addHeader", new Class[] { String.class, String.class }, new Object[] { "CorID", correlationId });
    if ((this.logger != null) && (this.logger.isDebugEnabled())) {
      this.logger.debug("Axis1ClientCorrelationTracer correlationHTTPInsertionEnabled ::CorID: " + correlationId);
    }
  }
}
