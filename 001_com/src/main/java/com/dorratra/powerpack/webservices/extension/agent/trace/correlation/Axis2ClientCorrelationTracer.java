/*
 * Creates the outgoing correlation id for an Axis2 client call and stores it as the CORRELATION_ID
 * property on the traced operation client's "Out" message context.
 * Axis2ClientHTTPCorrelationTracer reads that property back to fill its HTTP header. When SOAP
 * insertion is enabled, the code also adds a WSCorIDSOAPHeader header block with a CorID
 * attribute, unless one is already there. Axiom types come from the thread's context class loader.
 * If the header-block route throws, a fallback builds a plain OMElement and adds it as a child of
 * the header.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;

import javax.xml.namespace.QName;

public class Axis2ClientCorrelationTracer
  extends WSClientCorrelationTracer
{
  /**
   * Checked together with the SOAP insertion setting in finish; nothing in this class changes it.
   */
  boolean doFinish = true;
  
  public Axis2ClientCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }
  
  public void ITracer_startTrace(int index, InvocationData data)
  {
    Object messageContext = null;
    try
    {
      // The id is created and stored before the SOAP check, so the property is set even when SOAP
      // insertion is off.
      CorrelationId corIdTmp = new CorrelationId();
      String correlationId = corIdTmp.getOutgoingCorrelationIdStrippedForHeader();
      if ((this.logger != null) && (this.logger.isDebugEnabled())) {
        this.logger.debug("Axis2ClientCorrelationTracer::CorID: " + correlationId);
      }
      Object operationClient = data.getInvocationObject();
      // The traced object is the operation client; getMessageContext("Out") returns its outgoing
      // message context.
      messageContext = WSMUtils.invokeMethodOnObject(operationClient, "getMessageContext", new Class[] { String.class }, new Object[] { "Out" });
      WSMUtils.invokeMethodOnObject(messageContext, "setProperty", new Class[] { String.class, Object.class }, new Object[] { "CORRELATION_ID", correlationId });
      if (!WSMUtils.correlationSOAPInsertionEnabled()) {
        return;
      }
      Class OMAbstractFactory = null;
      Class OMNamespace = null;
      Class OMNode = null;
      Class OMElement = null;
      if ((this.logger != null) && (this.logger.isDebugEnabled())) {
        this.logger.debug("Axis2ClientCorrelationTracer::ITracer_startTrace messageContext  = " + messageContext);
      }
      if (messageContext == null) {
        return;
      }
      Object soapEnvelope = WSMUtils.invokeMethodOnObject(messageContext, "getEnvelope");
      if (soapEnvelope == null)
      {
        if ((this.logger != null) && (this.logger.isDebugEnabled())) {
          this.logger.debug("Axis2ClientCorrelationTracer:: soapEnvelope==null");
        }
      }
      else if ((this.logger != null) && (this.logger.isDebugEnabled())) {
        this.logger.debug("Axis2ClientCorrelationTracer:: soapEnvelope class=" + soapEnvelope.getClass());
      }
      Object soapheader = WSMUtils.invokeMethodOnObject(soapEnvelope, "getHeader");
      
      // Classes are loaded without initialization through the thread's context class loader, not
      // the traced object's loader as in the Axis 1 tracer.
      OMAbstractFactory = Class.forName("org.apache.axiom.om.OMAbstractFactory", false, Thread.currentThread().getContextClassLoader());
      OMNamespace = Class.forName("org.apache.axiom.om.OMNamespace", false, Thread.currentThread().getContextClassLoader());
      OMNode = Class.forName("org.apache.axiom.om.OMNode", false, Thread.currentThread().getContextClassLoader());
      
      // getOMFactory is static, so it is called on the class.
      Object factory = WSMUtils.invokeMethodOnClass(OMAbstractFactory, "getOMFactory");
      boolean approach1Succcess = true;
      Object wilyNS = null;
      try
      {
        // The namespace is given an empty prefix.
        wilyNS = WSMUtils.invokeMethodOnObject(factory, "createOMNamespace", new Class[] { String.class, String.class }, new Object[] { "http://www.vendor.example/apm", "" });
        
        boolean isCorrPresent = false;
        try
        {
          // Presence is tested by any header block in the namespace; a failure in this check
          // leaves isCorrPresent false, and the block is then added.
          Object isCorrelationAlreadyPresent = WSMUtils.invokeMethodOnObject(soapheader, "getHeaderBlocksWithNSURI", new Class[] { String.class }, new Object[] { "http://www.vendor.example/apm" });
          
          isCorrPresent = (isCorrelationAlreadyPresent != null) && (((ArrayList)isCorrelationAlreadyPresent).size() > 0);
        }
        catch (Exception e) {}
        if (!isCorrPresent)
        {
          // addHeaderBlock returns the new block; the CorID attribute is then added with a null
          // namespace.
          Object soapHeaderBlock = WSMUtils.invokeMethodOnObject(soapheader, "addHeaderBlock", new Class[] { String.class, OMNamespace }, new Object[] { "WSCorIDSOAPHeader", wilyNS });
          
          WSMUtils.invokeMethodOnObject(soapHeaderBlock, "addAttribute", new Class[] { String.class, String.class, OMNamespace }, new Object[] { "CorID", correlationId, null });
          if (WSMUtils.axisClearingSOAPActorAttributeEnabled()) {
            // This route clears the role with setRole(null); the fallback below uses setActor
            // instead.
            WSMUtils.invokeMethodOnObject(soapHeaderBlock, "setRole", new Class[] { String.class }, new Object[] { null });
          }
          WSMUtils.invokeMethodOnObject(soapheader, "addChild", new Class[] { OMNode }, new Object[] { soapHeaderBlock });
          
          return;
        }
        // If a header in the namespace already exists, nothing is added, so a second start on the
        // same message does not duplicate it.
        return;
      }
      catch (Throwable t)
      {
        // Reached on any Throwable from the first route. wilyNS stays null if createOMNamespace
        // itself threw, and that null is what createOMElement receives below.
        if (this.logger.isDebugEnabled()) {
          this.logger.debug("An exception occured in adding Correlation header (SoapHeaderBlock) : " + t.getMessage());
        }
        OMElement = Class.forName("org.apache.axiom.om.OMElement", false, Thread.currentThread().getContextClassLoader());
        
        OMNode = Class.forName("org.apache.axiom.om.OMNode", false, Thread.currentThread().getContextClassLoader());
        
        boolean isCorrPresent = false;
        try
        {
          // Here presence is tested by the exact QName of WSCorIDSOAPHeader, which is narrower
          // than the namespace check above.
          QName qn = new QName("http://www.vendor.example/apm", "WSCorIDSOAPHeader");
          Object omEle = WSMUtils.invokeMethodOnObject(soapheader, "getFirstChildWithName", new Class[] { QName.class }, new Object[] { qn });
          if (omEle != null) {
            isCorrPresent = true;
          }
        }
        catch (Exception e) {}
        if (isCorrPresent) {
          return;
        }
        // The element is made by the factory and stays detached until addChild attaches it to the
        // header.
        Object corElement = WSMUtils.invokeMethodOnObject(factory, "createOMElement", new Class[] { String.class, OMNamespace }, new Object[] { "WSCorIDSOAPHeader", wilyNS });
        
        WSMUtils.invokeMethodOnObject(corElement, "addAttribute", new Class[] { String.class, String.class, OMNamespace }, new Object[] { "CorID", correlationId, null });
        if (WSMUtils.axisClearingSOAPActorAttributeEnabled()) {
          WSMUtils.invokeMethodOnObject(corElement, "setActor", new Class[] { String.class }, new Object[] { null });
        }
        if ((this.logger != null) && (this.logger.isDebugEnabled())) {
          this.logger.debug("Axis2ClientCorrelationTracer::Got addAttribute...CorID: " + correlationId);
        }
        WSMUtils.invokeMethodOnObject(soapheader, "addChild", new Class[] { OMNode }, new Object[] { corElement });
      }
    }
    catch (Throwable bomb)
    {
      // Errors from either route, or from the steps before them, are handed to
      // WSMUtils.handleException and not rethrown.
      String message = "Axis2ClientCorrelationTracer ITracer_startTrace exception:  " + bomb;
      WSMUtils.handleException(getAgent(), message, bomb);
    }
  }
  
  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
    if ((this.logger != null) && (this.logger.isDebugEnabled())) {
      this.logger.debug("Axis2ClientCorrelationTracer:: ITracer_finishTrace");
    }
    if ((this.doFinish) && (WSMUtils.correlationSOAPInsertionEnabled())) {
      super.ITracer_finishTrace(tracerIndex, data);
    }
  }
}
