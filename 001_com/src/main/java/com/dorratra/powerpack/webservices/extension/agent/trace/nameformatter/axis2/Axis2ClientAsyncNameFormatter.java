/*
 * Derives names for an asynchronous Axis 2 client call from the traced object itself rather than
 * from its arguments. The service is the target address in the call's options. Namespace and
 * operation both come from the first element in the SOAP body, which getChild reaches through a
 * message context read from the field "msgctx". Failures are reported through
 * WSMUtils.handleError, and unresolved values become "UnknownService" or "UnknownOperationName".
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.axis2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class Axis2ClientAsyncNameFormatter extends ANameFormatter {
  
  /**
   * Assigned in the constructor; used without null checks.
   */
  protected IModuleFeedbackChannel logger = null;
  
  public Axis2ClientAsyncNameFormatter(IAgent agent) {
    super(agent);
    logger = agent.IAgent_getModuleFeedback();
    WSMUtils.refreshLogLevels();
  }
  
  public String getServiceName(InvocationData data) {
    String serviceURI = null;
    Object call = null;
    try {
      // The same variable is reused for each hop (call, options, endpoint), so the error message
      // reports the class of the last object reached.
      call = data.getInvocationObject();
      if (call != null) {
        call = WSMUtils.invokeMethodOnObject(call, "getOptions");
        if (call != null) {
          call = WSMUtils.invokeMethodOnObject(call, "getTo");
          if (call != null)
            serviceURI = (String) WSMUtils.invokeMethodOnObject(call, "getAddress");
        }
      }
      
    } catch (Throwable bomb) {
      String message = (Thread.currentThread() + " Caught unexpected exception while resolving web service operation namespace URI from " + (call != null ? call.getClass() : null) + " " + bomb);
      WSMUtils.handleError(getAgent(), message, bomb);
    }
    
    return (((serviceURI == null) || serviceURI.equals("")) ? "UnknownService" : serviceURI);
    
  }
  
  /**
   * Throws on any failure and lets callers catch it; it depends on the traced object having a
   * field named "msgctx", read by name.
   */
  public Object getChild(InvocationData data) throws Exception {
    Object invocationObject = data.getInvocationObject();
    Object messageContext = WSMUtils.getField(invocationObject, "msgctx");
    
    Object soapEnvelope = WSMUtils.invokeMethodOnObject(messageContext, "getEnvelope");
    Object soapBody = WSMUtils.invokeMethodOnObject(soapEnvelope, "getBody");
    
    return WSMUtils.invokeMethodOnObject(soapBody, "getFirstOMChild");
  }
  
  public String getNamespace(InvocationData data) {
    
    String namespaceURI = null;
    try {
      Object child = getChild(data);
      // The QName of the first body element carries the namespace.
      Object qName = WSMUtils.invokeMethodOnObject(child, "getQName");
      if (logger.isDebugEnabled()) {
        // provoke an exception so the current stack trace gets reported
        try {
          int i = 1 / 0;
        } catch (Throwable bomb) {
          String message = "Axis2ClientAsyncNameFormatter getNamespace stack trace:  " + bomb;
          WSMUtils.handleException(getAgent(), message, bomb);
        }
      }
      // Unlike the guarded calls, this debug call always builds its message string and leaves
      // filtering to the logger.
      logger.debug("Axis2ClientAsyncNameFormatter:: QName= " + qName);
      namespaceURI = (String) WSMUtils.invokeMethodOnObject(qName, "getNamespaceURI");
      logger.debug("Axis2ClientAsyncNameFormatter:: namespaceURI= " + namespaceURI);
    } catch (Throwable bomb) {
      try {
        // Building the message can itself throw, for instance when the invocation object is null,
        // so a plainer fallback message is used then.
        String message = (Thread.currentThread() + " Caught unexpected exception while resolving web service operation namespace URI from " + data.getInvocationObject().getClass() + " " + bomb);
        WSMUtils.handleError(getAgent(), message, bomb);
      } catch (Exception e) {
        WSMUtils.handleError(getAgent(), "Caught unexpected exception while resolving web service operation namespace URI", bomb);
      }
    }
    
    return (((namespaceURI == null) || namespaceURI.equals("")) ? "UnknownService" : namespaceURI);
  }
  
  public String getOperationName(InvocationData data) {
    String operationName = null;
    
    try {
      // The first body element's local name is taken as the operation; the body is walked again
      // here, separately from getNamespace.
      operationName = (String) WSMUtils.invokeMethodOnObject(getChild(data), "getLocalName");
      logger.debug("Axis2ClientAsyncNameFormatter:: getOperationName operationName= " + operationName);
      
    } catch (Throwable bomb) {
      try {
        String message = (" Caught unexpected exception while resolving web service operation namespace URI from " + data.getInvocationObject().getClass() + " " + bomb);
        WSMUtils.handleError(getAgent(), message, bomb);
      } catch (Exception e) {
        WSMUtils.handleError(getAgent(), "Caught unexpected exception while resolving web service operation name", bomb);
      }
    }
    // Returns "UnknownOperationName" when the walk fails or the local name is empty.
    return (((operationName == null) || operationName.equals("")) ? "UnknownOperationName" : operationName);
    
  }
}
