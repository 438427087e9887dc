/*
 * Instruments JAX-RPC SOAP traffic on WebLogic. On the request path, weblogicHandleRequest fills a
 * WsdmMessageContext with the SOAP message and an operation namespace, taken from the caller,
 * parsed from the body, or else the port name. It then hands the context to wsdmHandlerUtil,
 * stores it under the "WSDM_TRANSID" property, and reads or writes a correlation ID according to
 * the observation type. The response and fault paths first decrement the correlation count, then
 * record the response or report the SOAP fault. Correlation IDs travel as a CorID attribute on a
 * WSCorIDSOAPHeader element and as a CorID HTTP MIME header, each switched on separately through
 * WSMUtils.
 */
package com.dorratra.powerpack.webservices.handlers.weblogic8;

import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.handlers.WsdmGenericHandler;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;

import java.util.Iterator;

import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * Generic weblogic handler class.
 */
public class WsdmWebLogicGenericHandler extends WsdmGenericHandler {

  /**
   * Removes body parts of SOAP message returned by toString() method.
   * @param input input message.
   * @return message without body tags.
   */
  protected String removeBodyTags(String input) {
    if (log.isDebugLogging()) {
      log.debug("removeBodyTags(" + input + ")");
    }
    String tag = "SOAPBody[";
    // Cuts the length of "SOAPBody[" (nine characters) from the front and one character from the
    // end; for example "SOAPBody[<a/>]" becomes "<a/>". The prefix text itself is not checked, so
    // the input needs at least ten characters in that form.
    String output = input.substring(tag.length(), input.length() - 1);
    return output;
  }

  /**
   * Parses the operation namespace from the SOAP body when none is given.
   * @param se SOAP envelope
   * @param sb SOAP body
   * @param wsdmMessageContext message context
   * @param operationNamespace known operation namespace
   */
  private void genericParse(SOAPEnvelope se, SOAPBody sb, WsdmMessageContext wsdmMessageContext,
      String operationNamespace) {
    // Runs only when the caller has no namespace; the parsed value is stored in the message
    // context for the caller.
    if (operationNamespace == null || operationNamespace.equals("")) {
      // Any body passed in as sb is replaced by the envelope's body. When the envelope or the body
      // is null, inputString stays empty and the empty string is what gets parsed.
      log.debug("genericParse(...)");
      String inputString = "";
      if (se != null) {
        try {
          sb = se.getBody();
        } catch (SOAPException soape) {
          log.error("WsdmWebLogicGenericHandler::genericParse)" + soape);
        }
        if (sb != null) {
          inputString = removeBodyTags(sb.toString());
        }
      }

      // Only the message context receives the parsed value; the caller's variable is unchanged, so
      // weblogicHandleRequest reads the namespace back from the context afterwards.
      operationNamespace = getOperationNamespaceFromSoapBody(inputString);
      wsdmMessageContext.setOperationNameSpace(operationNamespace);

      if (log.isDebugLogging()) {
        log.debug("genericParse: parsed service name = " + operationNamespace);
        log.debug("genericParse: parsed operation name = "
            + wsdmMessageContext.getOperationName());
      }
    }
  }

  /**
   * Overridden from generic handler, in order to catch errors and process
   * call data.
   *
   * @param context MessageContext
   * @return true
   */
  public boolean handleFault(MessageContext context) {

    // Only NullPointerException and NoClassDefFoundError are turned into a true result; any other
    // exception from wsdmHandleFault propagates to the handler chain.
    boolean ret = true;
    try {
      ret = wsdmHandleFault(context);
    } catch (NullPointerException e) {
      log.error("WsdmWebLogicGenericHandler::handleFault " + e.getMessage() + dumpStackTrace(e));
      ret = true;
    } catch (NoClassDefFoundError e) {
      log.error("WsdmWebLogicGenericHandler::handleFault " + e.getMessage() + dumpStackTrace(e));
      ret = true;
    }
    return ret;

  }

  /**
   * Overridden from generic handler, in order to catch errors and process
   * call data.
   *
   * @param context MessageContext
   * @return true
   */
  public boolean handleResponse(MessageContext context) {

    // The result of wsdmHandleResponse is discarded, so this returns true unless an exception
    // other than the two caught here escapes.
    boolean ret = true;
    try {
      wsdmHandleResponse(context);
    } catch (NullPointerException e) {
      log.error("WsdmWebLogicGenericHandler::handleResponse " + e.getMessage() + dumpStackTrace(e));
    } catch (NoClassDefFoundError e) {
      log.error("WsdmWebLogicGenericHandler::handleResponse " + e.getMessage() + dumpStackTrace(e));
    }
    return ret;

  }

  /**
   * Builds a string of the SOAP header and the body elements of the envelope.
   *
   * @param env  SOAP envelope.
   */
  protected String walkEnvelope(SOAPEnvelope env) {
    if (log.isDebugLogging()) {
      log.debug("walkEnvelope(" + env + ")");
    }
    // A null envelope yields an empty string rather than an error.
    if (env == null) {
      return "";
    }
    SOAPHeader header = null;

    // A SOAPException while fetching the header or the body is treated the same as a missing part,
    // so the result simply omits that part.
    try {
      header = env.getHeader();
    } catch (SOAPException se) {
      header = null;
    }
    String headerStr = "";
    if (header != null) {
      headerStr = header.toString();
    }

    SOAPBody soapBody = null;
    try {
      soapBody = env.getBody();
    } catch (SOAPException se) {
      soapBody = null;
    }

    // The header text comes first in the result, followed by each body element in iteration order.
    StringBuilder bodyStr = new StringBuilder(headerStr);

    if (soapBody != null) {

      Iterator iter = soapBody.getChildElements();
      while (iter.hasNext()) {
        Object element = iter.next();
        // Children that are not SOAPBodyElement, such as text nodes, are skipped.
        if (element instanceof SOAPBodyElement) {
          SOAPBodyElement el = (SOAPBodyElement) element;
          bodyStr.append( el.toString());
        }
      }

    }

    String result = bodyStr.toString();
    if (log.isDebugLogging()) {
      log.debug("walkEnvelope(...) = '" + result + "'");
    }
    return result;

  }

  /**
   * Process correlation ID on client side.
   *
   * @param wsdmMessageContext WsdmMessageContext
   * @param envelope           Soap Envelope
   * @param correlationString  correlation string
   * @param context            MessageContext
   * @throws javax.xml.soap.SOAPException on SOAP Exception
   */
  private void processClientCorrelationId(WsdmMessageContext wsdmMessageContext,
      SOAPEnvelope envelope, String correlationString, MessageContext context)
      throws SOAPException {

    // The ID is stored in the context before any insertion, so it is recorded even when both
    // transports are switched off; the SOAP and HTTP insertions are independent and may both run.
    wsdmMessageContext.setCorrelationId(correlationString);

    if (WSMUtils.correlationSOAPInsertionEnabled()) {
      if (envelope == null) {
        log.error("WsdmJaxRpcHandler:processCorrelationId: Correlation ID over SOAP enabled but SOAP envolope is not available");
      } else {
        // Insert outgoing correlation ID into SOAP header
        processSOAPClientCorrelationId(envelope, correlationString);
      }
    }

    if (WSMUtils.correlationHTTPInsertionEnabled()) {
      // The context must be a SOAPMessageContext, otherwise this cast throws ClassCastException.
      SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
      MimeHeaders httpheaders = soapMess.getMimeHeaders();

      if (httpheaders == null) {
        log.error("WsdmJaxRpcHandler:processCorrelationId: Correlation ID over HTTP enabled but HTTP envolope is not available");
      } else {
        // Insert outgoing correlation ID into HTTP header
        processHTTPClientCorrelationId(httpheaders, correlationString);
      }
    }
  }

  /**
   * Adds a WSCorIDSOAPHeader child carrying the ID in an unqualified CorID attribute. A
   * SOAPException here is logged and swallowed, so this method does not raise one to its caller.
   */
  private void processSOAPClientCorrelationId(SOAPEnvelope envelope,
      String correlationString) throws SOAPException {
    try {
      SOAPHeader header = envelope.getHeader();
      Name attrName = envelope.createName("CorID");
      SOAPElement headerElement = header.addChildElement("WSCorIDSOAPHeader", "",
          "http://www.vendor.example/apm");
      headerElement.addAttribute(attrName, correlationString);
      headerElement.addNamespaceDeclaration("", "http://www.vendor.example/apm");
      if (log.isDebugLogging()) {
        log.debug("WsdmWebLogicGenericHandler::element=" + headerElement);
      }
    }catch(SOAPException se){
      log.error("WsdmWebLogicGenericHandler::processSOAPClientCorrelationId cannot set header "+se);
    }
  }

  /**
   * Adds a CorID MIME header when none exists; otherwise setHeader replaces the first value and
   * removes the others, leaving a single CorID value either way.
   */
  @SuppressWarnings({"JavaDoc"})
  private void processHTTPClientCorrelationId(MimeHeaders httpheaders,
      String correlationString) {
    // update HTTP header
    String[] corid = httpheaders.getHeader("CorID");
    if (corid == null || corid.length == 0) {
      httpheaders.addHeader("CorID", correlationString);
    } else {
      httpheaders.setHeader("CorID", correlationString);
    }
  }

  /**
   * Add/Retrieve correlation ID based on observation type.
   *
   * @param wsdmMessageContext WsdmMessageContext
   * @param envelope           Soap Envelope
   * @param context            MessageContext
   * @throws SOAPException on SOAP Exception
   */
  @SuppressWarnings({"JavaDoc"})
  private void processCorrelationId(WsdmMessageContext wsdmMessageContext,
      SOAPEnvelope envelope, MessageContext context) throws SOAPException {

    if (log.isDebugLogging()) {
      log.debug("WsdmWebLogicGenericHandler::processCorrelationId: observationType="
          + wsdmMessageContext.getObservationType());
    }

    // Type 1 reads an incoming ID. HTTP is checked first, and the SOAP header is checked only when
    // HTTP gave no ID; with several HTTP values, the first one is used.
    if (getObservationType() == 1) {

      boolean correlationIdFound = false;
      // Check if correlation reading via HTTP is enabled
      if (WSMUtils.correlationHTTPReadEnabled()) {

        SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
        MimeHeaders httpheader = soapMess.getMimeHeaders();
        if (httpheader != null) {
          String[] corid = httpheader.getHeader("CorID");
          if (corid != null && corid.length > 0) {
            if (corid.length > 1) {
              log.info("WsdmWeblogicGenericHandler:processCorrelationId: multiple Correlation ID values found, the first value will be used");
            }
            correlationIdFound = true;
            String correlationId = corid[0];
            CorrelationId cid = new CorrelationId(correlationId);
            wsdmMessageContext.setCorrelationId(correlationId);
          }
        } else {
          log.debug("WsdmJaxRpcHandler:processCorrelationId: Correlation ID over HTTP enabled but HTTP header is not available");
        }
      }
      if (!correlationIdFound) {
        // Check if correlation over SOAP is enabled
        if (WSMUtils.correlationSOAPReadEnabled()) {
          if (envelope == null) {
            log.error("WsdmJaxRpcHandler:processCorrelationId: Correlation ID over SOAP enabled but SOAP header is not available");
            // This early return also skips the no-ID branch further down.
            return;
          }
          SOAPHeader header = envelope.getHeader();
          Name attrName = envelope.createName("CorID");

          if (header != null) {
            for (Iterator it = header.getChildElements(); it.hasNext();) {
              Object childElement = it.next();
              if (childElement instanceof SOAPHeaderElement) {
                SOAPHeaderElement headerElement = (SOAPHeaderElement) childElement;
                String headerName = headerElement.getElementName().getLocalName();
                // Elements are matched on local name only, whatever their namespace. The first
                // match is used, handed to cleanSOAPHeader, and the loop stops at once, so the
                // iterator is not advanced after the removal.
                if (headerName.equals("WSCorIDSOAPHeader")) {
                  correlationIdFound = true;
                  String correlationId = headerElement.getAttributeValue(attrName);
                  if (log.isDebugLogging()) {
                    log.debug("WsdmWebLogicGenericHandler::processCorrelationId: server correlationId="+correlationId);
                  }
                  CorrelationId cid = new CorrelationId(correlationId);
                  wsdmMessageContext.setCorrelationId(correlationId);
                  cleanSOAPHeader(header, headerElement);
                  break;
                }
              }
            }
          }
        }
      }
      if (!correlationIdFound) {
        // When neither transport supplied an ID, a CorrelationId is built with no argument.
        CorrelationId cid = new CorrelationId();
      }
      return;
    } else if (getObservationType() == 2) {
      // Type 2 creates an outgoing ID. The name cache must be set before mapDependency, which
      // relies on it to know the calling operation, and only then is the stripped header string
      // produced and inserted.
      CorrelationId corrId = new CorrelationId();
      corrId.incrementSequenceId();
      // sets the operation name so that when we are mapping
      // the dependency we can tell where we are coming from
      setNameCache(wsdmMessageContext.getOperationName(), wsdmMessageContext.getOperationNameSpace() );
      if (log.isDebugLogging()) {
        log.debug("WsdmWebLogicGenericHandler processcorrelationid::operationname="+
            wsdmMessageContext.getOperationName()+ " operationnamespace="+
              wsdmMessageContext.getOperationNameSpace());
      }
      // maps the dependency now that we know where we are coming from
      mapDependency();

      String correlationString = corrId.getCurrentOutgoingCorrelationIdStrippedForHeader();

      processClientCorrelationId(wsdmMessageContext, envelope, correlationString, context);

    } else {
      // Any other observation type is logged, and no correlation processing takes place.
      log.error("WsdmWebLogicGenericHandler::processCorrelationId: observationType is not set");
    }
  }

  /**
   * Returns true on every path, including errors, so the handler chain always continues. The SOAP
   * message is stored in the context before the null check, so a null message is stored as well.
   */
  protected boolean weblogicHandleRequest(MessageContext context,
      WsdmMessageContext wsdmMessageContext, String operationNamespace) {
    log.debug("WsdmWebLogicGenericHandler::weblogicHandleRequest");
    SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
    wsdmMessageContext.setRequestSOAPMessage(soapMess);

    SOAPEnvelope se = null;
    SOAPPart sp = null;
    SOAPBody sb = null;

    try {
      if (log.isDebugLogging()) {
        log.debug("WsdmWebLogicGenericHandler::weblogicHandleRequest(...) soapMess = "
            + soapMess);
      }

      if (soapMess == null) {
        log.error("WsdmWebLogicHandler::weblogicHandleRequest: SoapMess is null");
        return true;
      }

      // The envelope is read only when the SOAP part is non-null; if se stays null, genericParse
      // parses an empty string.
      sp = soapMess.getSOAPPart();
      if (sp != null) {
        se = sp.getEnvelope();
      }

    } catch (SOAPException e) {
      log.error("WsdmWebLogicHandler::weblogicHandleRequest: failed to handle request: "
              + e);
      return true;
    }

    // sb is still null here; genericParse fetches the body from the envelope itself.
    genericParse(se, sb, wsdmMessageContext, operationNamespace);

    // Uses the namespace parsed by genericParse, and falls back to the port name when none was found.
    if (operationNamespace == null || operationNamespace.equals("")) {
      operationNamespace = wsdmMessageContext.getOperationNameSpace();
    }
    // Second fallback: if the caller passed "" and parsing also gave "", the port name becomes the
    // namespace.
    if (operationNamespace == null || operationNamespace.equals("")) {
      operationNamespace = wsdmMessageContext.getPortName();
    }

    wsdmMessageContext.setOperationNameSpace(operationNamespace);

    // The request is observed and the context published under "WSDM_TRANSID" before correlation
    // handling, so the correlation ID is set on the context only after observeRequest has run.
    wsdmHandlerUtil.observeRequest(wsdmMessageContext);

    context.setProperty("WSDM_TRANSID", wsdmMessageContext);

    // Correlation is handled only when an envelope was obtained; a SOAPException from it is logged
    // and the method still returns true.
    if (se != null) {
      try {
        processCorrelationId(wsdmMessageContext, se, context);
      } catch (SOAPException e) {
        log.error("WsdmWebLogicHandler::weblogicHandleRequest: failed to handle request: "
                + e);
        return true;
      }
    }

    return true;
  }

  /**
   * Handles a SOAP fault.
   *
   * @param context MessageContext
   * @return  true always.
   */
  private boolean wsdmHandleFault(MessageContext context) {
    // The count is decremented before any check, so it happens even when the method returns early
    // below.
    int correlationCount = new CorrelationId().decrementCorrelationCount();

    WsdmMessageContext wsdmMessageContext = setupTransactionId(context);

    if (log.isDebugLogging()) {
      log.debug("WsdmWebLogicGenericHandler::wsdmHandleFault correlationCount="+correlationCount);
      log.debug("WsdmWebLogicGenericHandler::wsdmHandleFault operationName= "
          + wsdmMessageContext.getOperationName());
    }
    // A missing namespace or operation name stops fault reporting but still returns true.
    if (wsdmMessageContext.getOperationNameSpace() == null
        || wsdmMessageContext.getOperationNameSpace().equals("")) {
      log.error("WsdmWebLogicGenericHandler::handleFault unable to get serviceName");
      return true;
    }
    if (wsdmMessageContext.getOperationName() == null
        || wsdmMessageContext.getOperationName().equals("")) {
      log.error("WsdmWebLogicGenericHandler::handleFault unable to get operationName");
      return true;
    }

    setNameCache(wsdmMessageContext.getOperationName(), wsdmMessageContext.getOperationNameSpace());

    // The context is cast to SOAPMessageContext and its current message is passed as the fault
    // carrier.
    SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();

    processSoapFault(soapMess, wsdmMessageContext);

    return true;

  }

  /**
   * Handles a response.
   *
   * @param context MessageContext
   * @return WsdmMessageContext
   */
  @Override
  protected WsdmMessageContext wsdmHandleResponse(MessageContext context) {


    // The decrement happens before the superclass call. The context that call returns receives the
    // response message and is then passed to observeResponse.
    int correlationCount = new CorrelationId().decrementCorrelationCount();
    if (log.isDebugLogging()) {
      log.debug("WsdmWebLogicGenericHandler wsdmHandleResponse correlationCount=" + correlationCount);
    }
    WsdmMessageContext wsdmMessageContext = super.wsdmHandleResponse(context);

    SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
    wsdmMessageContext.setResponseSOAPMessage(soapMess);

    wsdmHandlerUtil.observeResponse(wsdmMessageContext);

    return wsdmMessageContext;
  }

  /**
   * Returns true only if a header element targeted at the fixed actor URI has a node name exactly
   * equal to headerName. It returns false when the message, the SOAP part or the header is
   * missing, or when a SOAPException occurs.
   */
  @Override
  @SuppressWarnings({"JavaDoc"})
  public boolean hasSOAPHeader(MessageContext context, String headerName) {

    SOAPEnvelope envelope = null;
    SOAPPart sp = null;
    String hdrName = "";
    boolean headerFound = false;
    SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
    try {
      if (soapMess != null) {
        sp = soapMess.getSOAPPart();
        if (sp != null) {
          envelope = sp.getEnvelope();
          SOAPHeader header = envelope.getHeader();
          if ( header != null ) {
            // examineHeaderElements selects elements by actor. addSOAPHeader sets exactly this
            // actor, so elements it added are found here.
            Iterator it = header.examineHeaderElements("http://www.vendor.example/apm");
            while (it.hasNext()) {
              SOAPHeaderElement headerElement = (SOAPHeaderElement) it.next();
              // getNodeName returns the qualified name; addSOAPHeader uses an empty prefix, so its
              // elements compare equal to the plain headerName.
              hdrName = headerElement.getNodeName();
              if (hdrName.equals(headerName)) {
                headerFound = true;
                break;
              }
            }
          }
        }
      } else {
        log.error("WsdmWebLogicHandler::hasSOAPHeader: SoapMess is null");
        return headerFound;
      }
    } catch (SOAPException e) {
      log.error("WsdmWebLogicHandler::hasSOAPHeader: SoapMess is null");
    }
    return headerFound;

  }

  /**
   * add header flag in SOAP header so that profiling messages will not go into the
   * profile queue.
   *
   * @param context MessageContext
   * @param headerName name of header
   */
  @Override
  @SuppressWarnings({"JavaDoc"})
  public void addSOAPHeader(MessageContext context, String headerName) {

    SOAPEnvelope envelope = null;
    SOAPPart sp = null;
    SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
    try {
      if (soapMess != null) {
        sp = soapMess.getSOAPPart();
        if (sp != null) {
          // only add header if not already present
          boolean headerFound = false;
          // hasSOAPHeader re-reads the message from the context; checking first keeps repeated
          // calls from adding duplicate elements.
          headerFound = hasSOAPHeader(context, headerName);

          if (!headerFound) {
            envelope = sp.getEnvelope();
            SOAPHeader header = envelope.getHeader();
            // The element carries the text "WSDM_TRUE" and an actor attribute in the envelope's
            // own prefix and namespace, which is what later hasSOAPHeader lookups select on.
            SOAPElement headerElement = header.addChildElement(headerName, "",
                "http://www.vendor.example/apm");
            headerElement.addTextNode("WSDM_TRUE");
            headerElement.addAttribute(envelope.createName("actor", envelope
                .getPrefix(), envelope.getNamespaceURI()),
                "http://www.vendor.example/apm");
            if (log.isDebugLogging()) {
              log.debug("WsdmWebLogicGenericHandler::addSOAPHeader: add actor attribute ... "
                      + envelope.getPrefix()
                      + "::"
                      + envelope.getNamespaceURI()
                      + "::"
                      + "http://www.vendor.example/apm");
            }
          } else {
            if (log.isDebugLogging()) {
              log.debug("WsdmWebLogicGenericHandler::addSOAPHeader: soap header found ... "
                      + headerName);
            }
          }
        } else {
          log.debug("WsdmWebLogicGenericHandler::addSOAPHeader: soapMess.getSOAPPart() returns null.");
        }
      } else {
        log.error("WsdmWebLogicGenericHandler::addSOAPHeader: SoapMess is null");
      }
    } catch (SOAPException e) {
      // Errors are logged and swallowed; the caller gets no signal that the header was not added.
      log.error("WsdmWebLogicGenericHandler::addSOAPHeader: SOAPException while parsing SoapMess ... " + e);
    }

  }

  /**
   * Removes the correlation header element from the SOAP header; subclasses may override.
   * @param header SOAP header
   * @param headerElement SOAP Header Element
   */
  @SuppressWarnings({"JavaDoc"})
  protected void cleanSOAPHeader(SOAPHeader header, SOAPHeaderElement headerElement) {
    // A subclass that overrides this with an empty body leaves the correlation element in the
    // message after it has been read.
    header.removeChild(headerElement);
  }

}
