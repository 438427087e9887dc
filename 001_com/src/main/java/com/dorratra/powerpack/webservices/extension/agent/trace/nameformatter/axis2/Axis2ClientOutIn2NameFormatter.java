/*
 * Resolves the same names as the first out-in formatter, but reads the message context from the
 * second argument (index 1) of the traced method. The namespace is cached in the InvocationData
 * under the namespace key, with "UnknownService" substituted when unresolved, so later calls in
 * the same invocation skip the SOAP body walk. Service and operation name are recomputed on every
 * call and return null on failure. Errors go through WSMUtils.handleException.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.axis2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class Axis2ClientOutIn2NameFormatter extends ANameFormatter {
  
  protected IModuleFeedbackChannel logger = null;
  
  
  public Axis2ClientOutIn2NameFormatter(IAgent agent) {
    super(agent);
    logger = agent.IAgent_getModuleFeedback();
    WSMUtils.refreshLogLevels();
  }
  
  public String getServiceName(InvocationData data) {
    String serviceURI = null;
    
    try {
      // Index 1: here the message context is the second argument, not the first.
      Object messageContext = data.getInvocationParameterAsObject(1);
      Object endpointReference = WSMUtils.invokeMethodOnObject(messageContext, "getTo");
      serviceURI = (String) WSMUtils.invokeMethodOnObject(endpointReference, "getAddress");
      
    } catch (Throwable bomb) {
      WSMUtils.handleException(getAgent(), "Axis2ClientOutIn2NameFormatter getServiceName " + bomb , bomb);
    }
    return serviceURI;
  }
  
  public Object getChild(InvocationData data) throws Exception {
    Object messageContext = data.getInvocationParameterAsObject(1);
    Object soapEnvelope = WSMUtils.invokeMethodOnObject(messageContext, "getEnvelope");
    Object soapBody = WSMUtils.invokeMethodOnObject(soapEnvelope, "getBody");
    return WSMUtils.invokeMethodOnObject(soapBody, "getFirstOMChild");
  }
  
  public String getNamespace(InvocationData data) {
    
    String namespaceURI = (String) data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
    // The cached placeholder "UnknownService" also counts as resolved, so a failed lookup is not
    // retried within the same invocation.
    if (namespaceURI != null) { // already resolved for this invocation
      return namespaceURI;
    }
    
    try {
      // getChild throws on any missing hop; the catch below turns that into a report and falls
      // through to the placeholder.
      Object child = getChild(data);
      Object qName = WSMUtils.invokeMethodOnObject(child, "getQName");
      logger.debug("Axis2ClientOutIn2NameFormatter:: QName= " + qName);
      namespaceURI = (String) WSMUtils.invokeMethodOnObject(qName, "getNamespaceURI");
      logger.debug("Axis2ClientOutIn2NameFormatter:: namespaceURI= " + namespaceURI);
    } catch (Throwable bomb) {
      try {
        // Building this message can throw when the invocation object is null, hence the nested
        // fallback.
        String message = (" Axis2ClientOutIn2NameFormatter getNamespace " + data.getInvocationObject().getClass() + " " + bomb);
        WSMUtils.handleException(getAgent(), message, bomb);
      } catch (Exception e) {
        WSMUtils.handleException(getAgent(), "Axis2ClientOutIn2NameFormatter getNamespace 2 ", bomb);
      }
    }
    
    // The placeholder is substituted before caching, so getNamespace never returns null or empty.
    if ((namespaceURI == null) || namespaceURI.equals("")) {
      namespaceURI = "UnknownService";
    }
    data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespaceURI);
    return namespaceURI;
    
  }
  
  public String getOperationName(InvocationData data) {
    String operationName = null;
    
    try {
      // The operation name is not cached; every call walks the body again through getChild.
      operationName = (String) WSMUtils.invokeMethodOnObject(getChild(data), "getLocalName");
      logger.debug("Axis2ClientOutIn2NameFormatter:: getOperationName operationName= " + operationName);
      
    } catch (Throwable bomb) {
      try {
        String message = ("Axis2ClientOutIn2NameFormatter getOperationName " + data.getInvocationObject().getClass() + " " + bomb);
        WSMUtils.handleException(getAgent(), message, bomb);
      } catch (Exception e) {
        WSMUtils.handleException(getAgent(), "Axis2ClientOutIn2NameFormatter getOperationName 2 ", bomb);
      }
    }
    // Null when the walk failed; no placeholder is applied here.
    return operationName;
    
  }
  
}
