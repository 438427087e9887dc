/*
 * Derives names for a synchronous Axis 2 client call, where the traced object is an operation
 * client whose "Out" message context holds the request envelope. processInvocationData extracts
 * namespace and operation name together and caches both in the InvocationData under two string
 * keys, so whichever getter runs first fills both and the other reads the cache. Two extraction
 * strategies exist, reading the first body child directly or reading its next sibling, and the
 * static isAxiom flag, shared by all instances, makes the one that last succeeded run first.
 * Service name is the target address with a trailing slash removed. Unlike the sibling formatters,
 * unresolved values come back as null, not placeholders.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.axis2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.ANameFormatter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class Axis2ClientNameFormatter extends ANameFormatter {
  
  /**
   * Assigned in the constructor; the strategy methods log through it without null checks.
   */
  protected IModuleFeedbackChannel logger = null;
  
  // Remembers which way of reading the SOAP body child last succeeded; tried
  // first on the next invocation. Defaults to false.
  private static boolean isAxiom = false;
  
  public Axis2ClientNameFormatter(IAgent agent) {
    super(agent);
    logger = agent.IAgent_getModuleFeedback();
    WSMUtils.refreshLogLevels();
  }
  
  /**
   * Returns null whenever the invocation object, options or endpoint is missing, or when any hop
   * throws.
   */
  public String getServiceName(InvocationData data) {
    String serviceURI = null;
    
    if (logger.isDebugEnabled()) {
      logger.debug("Axis2ClientNameFormatter:: getServiceName");
    }
    
    Object call = null;
    
    try {
      call = data.getInvocationObject();
      
      if (call != null) {
        
        call = WSMUtils.invokeMethodOnObject(call, "getOptions");
        if (call != null) {
          call = WSMUtils.invokeMethodOnObject(call, "getTo");
          if (call != null) {
            serviceURI = (String) WSMUtils.invokeMethodOnObject(call, "getAddress");
            serviceURI = WSMUtils.removeTrailingSlash(serviceURI);
          }
        }
      }
      
    } catch (Throwable bomb) {
      WSMUtils.handleException(getAgent(), "Axis2ClientNameFormatter getServiceName ", bomb);
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Axis2ClientNameFormatter:: getServiceName serviceURI=" + serviceURI);
    }
    
    return serviceURI;
  }
  
  /**
   * Looks up the message context labelled "Out", the outgoing request; it throws on failure, and a
   * null first child is handled by processInvocationData.
   */
  public Object getChild(InvocationData data) throws Exception {
    Object operationClient = data.getInvocationObject();
    Object messageContext = WSMUtils.invokeMethodOnObject(operationClient, "getMessageContext", new Class[] { String.class }, new Object[] { "Out" });
    
    Object soapEnvelope = WSMUtils.invokeMethodOnObject(messageContext, "getEnvelope");
    Object soapBody = WSMUtils.invokeMethodOnObject(soapEnvelope, "getBody");
    
    if (logger.isTraceEnabled()) {
      logger.trace("Axis2ClientNameFormatter::getChild(data): soapBody=" + soapBody);    
    }
        
    return  WSMUtils.invokeMethodOnObject(soapBody, "getFirstOMChild");
  }
  
  public String getNamespace(InvocationData data) {
    
    String namespaceURI = null;
    // A value cached earlier in this invocation, possibly by getOperationName, is reused without
    // touching the SOAP body.
    namespaceURI = (String) data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
    
    // Null, empty or whitespace-only counts as missing; processInvocationData handles its own
    // exceptions, so this handler sees only lookup or cast failures.
    if (namespaceURI == null || "".equals(namespaceURI.trim())) {
      try {
        processInvocationData(data);
        namespaceURI = (String) data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
      } catch (Exception e) {
        WSMUtils.handleException(getAgent(), "Axis2ClientNameFormatter getNamespace2", e);
      }
    }
    // Still null when the child was absent or both strategies failed.
    return namespaceURI;
  }
  
  // Reads operation name and namespace from the next sibling of the given node
  private void getNamespaceNOperationFromNextOMSibling(Object soapBody, InvocationData data) throws Exception {
    Object nextOMSibling = null;
    try {
      // The parameter is the first body child, despite its name; the names are read from the node
      // that follows it.
      nextOMSibling = WSMUtils.invokeMethodOnObject(soapBody, "getNextOMSibling");
      String opName = (String) WSMUtils.invokeMethodOnObject(nextOMSibling, "getLocalName");
      // The operation name is stored before the namespace is read, so a later failure leaves it
      // cached until the other strategy overwrites it.
      data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", opName);
      if (logger.isDebugEnabled()){
        logger.debug("Axis2ClientNameFormatter :: getNextOMSibling().getLocalName()= " + opName);
      }
	      Object ns1 = WSMUtils.invokeMethodOnObject(nextOMSibling, "getNamespace");
	      String ns = (String) WSMUtils.invokeMethodOnObject(ns1, "getNamespaceURI");
	      data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", ns);
	      if (logger.isDebugEnabled()){
	    	  logger.debug("Axis2ClientNameFormatter :: getNextOMSibling().getNamespace().getNamespaceURI() = " + ns);
	      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Axis2ClientNameFormatter :: getNextOMSibling class " + nextOMSibling.getClass().getCanonicalName());
        logger.trace("Axis2ClientNameFormatter :: getNextOMSibling " + nextOMSibling);
      }
      // Rethrown so processInvocationData can fall back to the other strategy.
      throw e;
    }
    
    // Reached only after both values were stored; makes the sibling strategy the first choice for
    // every instance.
    isAxiom = true;
  }
  
  // Reads operation name and namespace directly from the given node
  private void getNamespaceNOperationDirectFromChild(Object soapBody, InvocationData data) throws Exception {
    try {
      // Reads the names straight from the first body child: local name for the operation, QName
      // namespace for the namespace.
      String operationName = (String) WSMUtils.invokeMethodOnObject(soapBody, "getLocalName");
      // As in the sibling strategy, the operation name is stored first and may remain if the QName
      // lookup then fails.
      data.put("com.dorratra.powerpack.webservices.trace.OperationNameKey", operationName);
      if (logger.isDebugEnabled())
        logger.debug("Axis2ClientNameFormatter :: getLocalName() = " + operationName);
	      Object qName = WSMUtils.invokeMethodOnObject(soapBody, "getQName");
	      String namespaceURI = (String) WSMUtils.invokeMethodOnObject(qName, "getNamespaceURI");
	      data.put("com.dorratra.powerpack.webservices.trace.NamespaceKey", namespaceURI);
	      if (logger.isDebugEnabled()){
	      logger.debug("Axis2ClientNameFormatter :: getQName().getNamespaceURI() = " + namespaceURI);
	      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Axis2ClientNameFormatter :: soapBody " + soapBody.getClass().getCanonicalName());
        logger.trace("Axis2ClientNameFormatter :: soapBody " + soapBody);
      }
      throw e;
    }
    
    // A direct success switches the shared preference back to the direct strategy.
    isAxiom = false;
  }
  
  // Extracts namespace and operation name into the invocation data, trying the
  // last successful strategy first and falling back to the other one
  private void processInvocationData(InvocationData data) {
    try {
      
      Object child = getChild(data);
      // With no child nothing is cached, so later getter calls retry extraction and meanwhile
      // return null.
      if (child == null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Axis2ClientNameFormatter::processInvocationData(data):  getChild(data) returns null; skip extracting namespace and operation info from SOAP object.");
        }
      } else {
        
        // Example: isAxiom starts false, so the first call tries the direct read; if that throws
        // and the sibling read succeeds, isAxiom becomes true and the next invocation tries the
        // sibling first. If both throw, the second exception reaches the outer catch and the flag
        // stays unchanged.
        if (!isAxiom) {
          try {
            getNamespaceNOperationDirectFromChild(child, data);
          } catch (Exception e) {
            getNamespaceNOperationFromNextOMSibling(child, data);
          }
        } else {
          try {
            getNamespaceNOperationFromNextOMSibling(child, data);
          } catch (Exception e) {
            getNamespaceNOperationDirectFromChild(child, data);
          }
        }
      }
    } catch (Exception e) {
      // A failed extraction is logged at info level with the stack only at debug level, and it is
      // never rethrown to the getters.
      logger.info("Axis2ClientNameFormatter :: An exception occured while extracting SOAP message : " + e.getMessage());
      logger.debug(e);
    }
    
  }
  
  public String getOperationName(InvocationData data) {
    String operationName = null;
    
    // Same cache and whitespace rule as getNamespace; a hit skips the SOAP walk.
    operationName = (String) data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
    if (operationName == null || "".equals(operationName.trim())) {
      
      processInvocationData(data);
      operationName = (String) data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
    }
    // Null when extraction did not store an operation name.
    return operationName;
  }
  
}
