/*
 * Derives the namespace, service and operation names that label a traced Axis 1 call, all from the
 * message context passed as the first argument of the traced method. No Axis type is imported, so
 * each getter walks the context by method name through WSMUtils and holds only Object references.
 * Failures are reported through WSMUtils.handleException and never reach the caller. Null or empty
 * results become the placeholders "UnknownService" or "UnknownOperationName". The getters share no
 * state beyond the logger, and pattern formatting itself is left to ANameFormatter.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.axis1;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;

/**
 * Resolves web service namespace, service and operation names from an Axis 1
 * message context.
 */
public class Axis1NameFormatter extends ANameFormatter {
  
  /**
   * Set once in the constructor from the agent's module feedback channel; most calls below use it
   * without a null check.
   */
  protected IModuleFeedbackChannel logger;
  
  public Axis1NameFormatter(IAgent agent) {
    super(agent);
    logger = agent.IAgent_getModuleFeedback();
    WSMUtils.refreshLogLevels();
  }
  
  public String getNamespace(InvocationData data) {
    String namespaceURI = null;
    Object messageContext = null;
    
    try {
      
      if (logger.isDebugEnabled()) {
        logger.debug("Axis1NameFormatter::getNamespace");
      }
      // Parameter 0 is the Axis message context; when it is null every lookup is skipped and the
      // placeholder is returned.
      messageContext = data.getInvocationParameterAsObject(0);
      if (messageContext != null) {
        
        // First source is the operation descriptor: its element QName's namespace URI.
        Object operationDesc = WSMUtils.invokeMethodOnObject(messageContext, "getOperation");
        if (operationDesc != null) {
          
          Object opqname = WSMUtils.invokeMethodOnObject(operationDesc, "getElementQName");
          if (opqname != null) {
            namespaceURI = (String) WSMUtils.invokeMethodOnObject(opqname, "getNamespaceURI");
          }
        }
        
        // Fallback when there is no descriptor, no QName, or an empty namespace: walk message,
        // SOAP part, envelope and body, then scan the body's child elements.
        if (namespaceURI == null || namespaceURI.isEmpty()) {
          Object message = WSMUtils.invokeMethodOnObject(messageContext, "getMessage");
          Object soapPart = WSMUtils.invokeMethodOnObject(message, "getSOAPPart");
          Object envelope = WSMUtils.invokeMethodOnObject(soapPart, "getEnvelope");
          Object soapBody = WSMUtils.invokeMethodOnObject(envelope, "getBody");
          // A null at any earlier hop is handed on to WSMUtils; whatever that throws is caught by
          // the outer handler and the placeholder is returned.
          Iterator iter = (Iterator) WSMUtils.invokeMethodOnObject(soapBody, "getChildElements");
          
          if (iter != null) {
            while (iter.hasNext()) {
              Object element = iter.next();
              
              if ((logger != null) && logger.isDebugEnabled()) {
                logger.debug("Axis1NameFormatter::getNamespace in while element.getClass().getName()=" + element.getClass().getName());
              }
              try {
                // The first child whose getNamespaceURI call does not throw ends the loop, even if
                // it returns null or empty; children that throw are skipped.
                namespaceURI = (String) WSMUtils.invokeMethodOnObject(element, "getNamespaceURI");
                break; // found the 1st namespace URI
              } catch (Throwable bomb) {
                logger.debug("Axis1NameFormatter::getNamespace in while, no getNamespaceURI");
              }
              
            }
          }
        }
        
      }
    } catch (Throwable bomb) {
      // messageContext is still null here when fetching parameter 0 itself failed, so the class
      // part then reads "null".
      String message = (Thread.currentThread() + " Caught unexpected exception while resolving web service operation namespace URI from " + (messageContext != null ? messageContext.getClass() : null) + " " + bomb);
      WSMUtils.handleException(getAgent(), message, bomb);
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Axis1NameFormatter:: namespaceURI= " + namespaceURI);
    }
    
    // For example, an empty namespace URI from both sources yields "UnknownService".
    return (((namespaceURI == null) || namespaceURI.equals("")) ? "UnknownService" : namespaceURI);
  }
  
  public String getServiceName(InvocationData data) {
    String serviceURI = null;
    Object messageContext = null;
    
    try {
      messageContext = data.getInvocationParameterAsObject(0);
      if (messageContext != null) {
        // The target service string is taken as is; a null or empty value becomes
        // "UnknownService".
        serviceURI = (String) WSMUtils.invokeMethodOnObject(messageContext, "getTargetService");
      }
    } catch (Throwable bomb) {
      String message = (Thread.currentThread() + " Caught unexpected exception while resolving web service operation namespace URI from " + (messageContext != null ? messageContext.getClass() : null) + " " + bomb);
      WSMUtils.handleException(getAgent(), message, bomb);
    }
    return (((serviceURI == null) || serviceURI.equals("")) ? "UnknownService" : serviceURI);
  }
  
  public String getOperationName(InvocationData data) {
    String operationName = null;
    Object messageContext = null;
    
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Axis1NameFormatter::getOperationName");
      }
      messageContext = data.getInvocationParameterAsObject(0);
      if (messageContext != null) {
        
        Object operationDesc = WSMUtils.invokeMethodOnObject(messageContext, "getOperation");
        if (operationDesc != null) {
          // The descriptor's plain name is preferred; only when it is null or empty does the
          // element QName's local part stand in.
          operationName = (String) WSMUtils.invokeMethodOnObject(operationDesc, "getName");
          if (operationName == null || operationName.equals("")) {
            
            Object opqname = WSMUtils.invokeMethodOnObject(operationDesc, "getElementQName");
            if (opqname != null) {
              operationName = (String) WSMUtils.invokeMethodOnObject(opqname, "getLocalPart");
            }
          }
        }
      }
    } catch (Throwable bomb) {
      String message = (Thread.currentThread() + " Caught unexpected exception while resolving web service operation namespace URI from " + (messageContext != null ? messageContext.getClass() : null) + " " + bomb);
      WSMUtils.handleException(getAgent(), message, bomb);
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Axis1NameFormatter:: operationName= " + operationName);
    }
    // Returns "UnknownOperationName" when there is no context, no descriptor, or both name sources
    // are empty.
    return (((operationName == null) || operationName.equals("")) ? "UnknownOperationName" : operationName);
  }
  
  /**
   * Overridden only to delegate; name formatting comes entirely from ANameFormatter.
   */
  public String INameFormatter_format(String name, InvocationData data) {
    return super.INameFormatter_format(name, data);
  }
  
}
