/*
 * Derives names for an Axis 2 client out-in call from the message context passed as the first
 * argument of the traced method. The service is that context's target address. Namespace and
 * operation name come from the first element in the SOAP body, which getChild locates. Each getter
 * recomputes its value on every call, reports failures through WSMUtils.handleException, and
 * returns null rather than a placeholder when resolution fails.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.axis2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class Axis2ClientOutIn1NameFormatter extends ANameFormatter {
  
  protected IModuleFeedbackChannel logger = null;
  
  public Axis2ClientOutIn1NameFormatter(IAgent agent) {
    super(agent);
    logger = agent.IAgent_getModuleFeedback();
    WSMUtils.refreshLogLevels();
  }
  
  public String getServiceName(InvocationData data) {
    String serviceURI = null;
    
    try {
      // No null check on the context; whatever a null causes further on is caught below and the
      // method returns null.
      Object messageContext = data.getInvocationParameterAsObject(0);
      Object endpointReference = WSMUtils.invokeMethodOnObject(messageContext, "getTo");
      serviceURI = (String) WSMUtils.invokeMethodOnObject(endpointReference, "getAddress");
      
    } catch (Throwable bomb) {
      String message = (Thread.currentThread() + " Caught unexpected exception while resolving service URI");
      WSMUtils.handleException(getAgent(), message, bomb);
    }
    return serviceURI;
  }
  
  /**
   * Throws on failure for the callers to handle; both name getters call it, so the body is walked
   * once for each of them.
   */
  public Object getChild(InvocationData data) throws Exception {
    Object messageContext = data.getInvocationParameterAsObject(0);
    Object soapEnvelope = WSMUtils.invokeMethodOnObject(messageContext, "getEnvelope");
    Object soapBody = WSMUtils.invokeMethodOnObject(soapEnvelope, "getBody");
    return WSMUtils.invokeMethodOnObject(soapBody, "getFirstOMChild");
  }
  
  public String getNamespace(InvocationData data) {
    
    String namespaceURI = null;
    try {
      Object child = getChild(data);
      
      // The namespace is taken from the QName of the first body element.
      Object qName = WSMUtils.invokeMethodOnObject(child, "getQName");
      
      namespaceURI = (String) WSMUtils.invokeMethodOnObject(qName, "getNamespaceURI");
      logger.debug("Axis2ClientOutIn1NameFormatter:: namespaceURI= " + namespaceURI);
    } catch (Throwable bomb) {
      try {
        // If the traced object is null, getClass throws here and the plainer message below is
        // reported instead.
        String message = (Thread.currentThread() + " Caught unexpected exception while resolving web service operation namespace URI from " + data.getInvocationObject().getClass());
        WSMUtils.handleException(getAgent(), message, bomb);
      } catch (Exception e) {
        WSMUtils.handleException(getAgent(), "Caught unexpected exception while resolving web service operation namespace URI", bomb);
      }
    }
    
    return namespaceURI;
  }
  
  public String getOperationName(InvocationData data) {
    String operationName = null;
    
    try {
      // The local name of the first body element is taken as the operation name.
      operationName = (String) WSMUtils.invokeMethodOnObject(getChild(data), "getLocalName");
      logger.debug("Axis2ClientOutIn1NameFormatter:: getOperationName operationName= " + operationName);
      
    } catch (Throwable bomb) {
      try {
        String message = (" Caught unexpected exception while resolving web service operation namespace URI from " + data.getInvocationObject().getClass());
        WSMUtils.handleException(getAgent(), message, bomb);
      } catch (Exception e) {
        WSMUtils.handleException(getAgent(), "Caught unexpected exception while resolving web service operation name", bomb);
      }
    }
    // Null on failure; unlike some sibling formatters, no placeholder is substituted.
    return operationName;
    
  }
  
}
