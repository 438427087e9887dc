/*
 * Observes SOAP traffic passing through an Apache Axis JAX-RPC handler chain, on both server and
 * client side, and reports it to the monitoring layer. On a request it fills a WsdmMessageContext
 * (port, caller address, operation name and namespace, service), passes it to
 * wsdmHandlerUtil.observeRequest, stores it on the Axis context under "WSDM_TRANSID" and then
 * reads or inserts a correlation ID. On a response or fault it reports fault details or the
 * response, and on the client side it lowers the correlation count raised while the request was
 * handled. handleRequest, handleResponse and handleFault catch every Throwable and log it, so a
 * monitoring failure does not break the application's call.
 */
package com.dorratra.powerpack.webservices.handlers.axis;

import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.handlers.WsdmGenericHandler;
import com.dorratra.powerpack.webservices.handlers.WsdmLogger;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.SOAPPart;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ServiceDesc;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Observation type 1 means server side and 2 means client side, as the checks below use it; the
 * type comes from the inherited getObservationType.
 */
public class WsdmJaxRpcHandler extends WsdmGenericHandler
{
  private WsdmLogger log = new WsdmLogger();

  /**
   * Axis context property holding the servlet request when the call came in over a servlet;
   * without it the port name and caller address must come from elsewhere.
   */
  private static final String MC_HTTP_SERVLETREQUEST = "transport.http.servletRequest";
  /**
   * Fallback property used as the port name when no servlet request is present.
   */
  private static final String MC_TRANSPORT_URL = "transport.url";
  protected static final String XML_ENCODING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  /**
   * On the server side, takes an incoming correlation ID from the HTTP CorID header, or else from
   * the SOAP header WSCorIDSOAPHeader, and records it on the message context. On the client side,
   * creates a new ID and inserts it into the outgoing message. A SOAPException from envelope
   * access propagates to wsdmHandleRequest.
   */
  private void processCorrelationId(WsdmMessageContext wsdmMessageContext, SOAPEnvelope envelope, MimeHeaders httpheader) throws SOAPException
  {
    int observationType = wsdmMessageContext.getObservationType();
    boolean correlationIdFound = false;

    String SOAP_CORRELATION_HEADER_NAME = "WSCorIDSOAPHeader";
    String SOAP_CORRELATION_ATTR_NAME = "CorID";
    String HTTP_CORRELATION_HEADER = "CorID";

    // 1 = server side observation
    if (getObservationType() == 1)
    {
      // HTTP is checked first; once it yields a value the SOAP header is not read, so HTTP wins
      // when both carry an ID.
      if (WSMUtils.correlationHTTPReadEnabled())
      {
        if (httpheader != null)
        {
          // getHeader returns every value of the header, for example two CorID lines give a
          // two-element array.
          String corid[] = httpheader.getHeader(HTTP_CORRELATION_HEADER);

          // If found, use the first header, log a message if there are multiple
          if (corid != null && corid.length > 0)
          {
            if (corid.length > 1)
            {
              log.info("WsdmJaxRpcHandler:processCorrelationId: multiple Correlation ID values found, the first value will be used");
            }
            correlationIdFound = true;
            String correlationId = corid[0];
            new CorrelationId(correlationId);
            
            wsdmMessageContext.setCorrelationId(correlationId);
          }
        } else
        {
          log.debug("WsdmJaxRpcHandler:processCorrelationId: Correlation ID over HTTP enabled but HTTP header is not available");
        }
      }
      // When the envelope is null this branch returns early, so the no-argument CorrelationId at
      // the end of the server branch is not created in that case.
      if (WSMUtils.correlationSOAPReadEnabled() && !correlationIdFound)
      {
        if (envelope == null)
        {
          log.debug("WsdmJaxRpcHandler:processCorrelationId: Correlation ID over SOAP enabled but SOAP header is not available");
          return;
        }
        // Attribute name is built without a namespace, so only an unqualified CorID attribute on
        // the header element is matched.
        Name attrName = envelope.createName(SOAP_CORRELATION_ATTR_NAME);
        SOAPHeader header = envelope.getHeader();
        if (header != null)
        {
          Iterator it = header.getChildElements();
          while (it.hasNext())
          {
            Object ChildElement = it.next();
            if (ChildElement instanceof SOAPHeaderElement)
            {
              // Cast to the Axis header element so its getName and getAttributeValue can be used.
              org.apache.axis.message.SOAPHeaderElement headerElement = (org.apache.axis.message.SOAPHeaderElement) ChildElement;
              String headerName = headerElement.getName();

              // Matched by the element's local name only; the namespace is not compared.
              if (headerName.equals(SOAP_CORRELATION_HEADER_NAME))
              {
                correlationIdFound = true;

                String correlationId = headerElement.getAttributeValue(attrName);

                new CorrelationId(correlationId);
                wsdmMessageContext.setCorrelationId(correlationId);
                // The correlation header is removed from the incoming message after its value is
                // read.
                header.removeChild(headerElement);

                // Only the first matching header is used.
                break;
              }
            }
          }
        }
      }
      // When no incoming ID was found by either route, a fresh CorrelationId is created without a
      // value.
      if (!correlationIdFound)
      {
        new CorrelationId();
      }
    } else if (observationType == 2)
    {
      // Client side, always set a correlation Id
      CorrelationId corrId = new CorrelationId();
      // The sequence number is raised for every outgoing call; wsdmHandleResponse and
      // wsdmHandleFault decrement the correlation count on the client side when the reply or fault
      // comes back.
      corrId.incrementSequenceId();
      // Operation name and namespace must already be set on the context, which wsdmHandleRequest
      // does before calling here.
      setNameCache(wsdmMessageContext.getOperationName(), wsdmMessageContext.getOperationNameSpace());
      log.debug("WsdmJaxrpcHandler wsdmHandleRequest::operationname=" + wsdmMessageContext.getOperationName() + " operationnamespace=" + wsdmMessageContext.getOperationNameSpace());
      mapDependency();

      // The stripped outgoing ID is the value written to the SOAP and HTTP headers.
      String correlationString = corrId.getCurrentOutgoingCorrelationIdStrippedForHeader();
      processClientCorrelationId(wsdmMessageContext, envelope, correlationString, httpheader);
    } else if (observationType != 2)
    {
      // should not happen -- ignore
      log.error("processCorrelationId: observationType is not set");
    }
  }

  /**
   * Records the outgoing ID on the context, then inserts it into the SOAP envelope and the HTTP
   * headers, each controlled by its own switch, so both, one or neither may be written.
   */
  private void processClientCorrelationId(WsdmMessageContext wsdmMessageContext, SOAPEnvelope envelope, String correlationString, MimeHeaders httpheader) throws SOAPException
  {
    wsdmMessageContext.setCorrelationId(correlationString);
    if (WSMUtils.correlationSOAPInsertionEnabled())
    {
      if (envelope == null)
      {
        log.debug("WsdmJaxRpcHandler:processCorrelationId: Correlation ID over SOAP enabled but SOAP envolope is not available");
      } else
      {
        processSOAPClientCorrelationId(envelope, correlationString);
      }
    }
    if (WSMUtils.correlationHTTPInsertionEnabled())
    {
      if (httpheader == null)
      {
        log.debug("WsdmJaxRpcHandler:processCorrelationId: Correlation ID over HTTP enabled but HTTP envolope is not available");
      } else
      {
        processHTTPClientCorrelationId(httpheader, correlationString);
      }
    }
  }

  /**
   * Makes the outgoing CorID HTTP header carry exactly the given value.
   */
  private void processHTTPClientCorrelationId(MimeHeaders httpheader, String correlationString)
  {
    String HTTP_CORRELATION_HEADER = "CorID";
    String corid[] = httpheader.getHeader(HTTP_CORRELATION_HEADER);

    // add the Cor ID header with the latest correlation value if one is not present. Update the
    // value if the header is already present.
    if (corid == null || corid.length == 0)
    {
      httpheader.addHeader(HTTP_CORRELATION_HEADER, correlationString);
    } else
    {
      // MimeHeaders.setHeader replaces the first CorID value and drops any later ones, so two
      // existing values become one.
      httpheader.setHeader(HTTP_CORRELATION_HEADER, correlationString);
    }
  }

  /**
   * Adds a WSCorIDSOAPHeader element in the vendor namespace whose CorID attribute carries the ID.
   */
  private void processSOAPClientCorrelationId(SOAPEnvelope envelope, String correlationString) throws SOAPException
  {
    String SOAP_CORRELATION_ATTR_NAME = "CorID";
    String SOAP_CORRELATION_HEADER_NAME = "WSCorIDSOAPHeader";
    String SOAP_CORRELATION_NAMESPACE = "http://www.vendor.example/apm";

    Name attrName = envelope.createName(SOAP_CORRELATION_ATTR_NAME);
    // The element is created with empty text; the ID travels only in the attribute.
    Element element = XMLUtils.StringToElement(SOAP_CORRELATION_NAMESPACE, SOAP_CORRELATION_HEADER_NAME, "");
    org.apache.axis.message.SOAPHeaderElement headerElement = new org.apache.axis.message.SOAPHeaderElement(element);
    // Empty prefix makes the element use a default namespace rather than a named prefix.
    headerElement.setPrefix("");
    headerElement.addAttribute(attrName, correlationString);

    ((org.apache.axis.message.SOAPEnvelope) envelope).addHeader(headerElement);
  }

  /**
   * Returning true lets the JAX-RPC runtime continue the fault handler chain, even when fault
   * reporting fails.
   */
  public boolean handleFault(MessageContext context)
  {

    boolean ret = true;

    try
    {
      ret = wsdmHandleFault(context);
    }
    catch (Throwable e)
    {
      log.error("WsdmJaxRpcHandler::handleFault " + e);
      if (log.isDebugLogging())
        log.debug("WsdmJaxRpcHandler::handleFault " + WSMUtils.dumpStackTrace(e));

      // Don't really care at this point, so swallow it
      ret = true;
    }

    return (ret);
  }

  /**
   * The result of the superclass call is overwritten by wsdmHandleRequest's result; that result is
   * false only when neither a SOAP envelope nor MIME headers are available, and a false return
   * makes the JAX-RPC runtime stop further handler processing of the request.
   */
  public boolean handleRequest(MessageContext context)
  {
    boolean ret = super.handleRequest(context);

    try
    {
      ret = wsdmHandleRequest(context);
    }
    catch (Throwable e)
    {
      log.error("WsdmJaxRpcHandler::handleRequest " + e);
      if (log.isDebugLogging())
        log.debug("WsdmJaxRpcHandler::handleRequest " + WSMUtils.dumpStackTrace(e));

      // Avoid application disturbance
      ret = true;
    }

    return (ret);
  }

  /**
   * The context returned by wsdmHandleResponse is not used here; the method returns true in every
   * case.
   */
  public boolean handleResponse(MessageContext context)
  {
    boolean ret = true;

    try
    {
      wsdmHandleResponse(context);
    }
    catch (Throwable e)
    {
      log.error("WsdmJaxRpcHandler::handleResponse " + e);
      if (log.isDebugLogging())
        log.debug("WsdmJaxRpcHandler::handleResponse " + WSMUtils.dumpStackTrace(e));
      ret = true;
    }

    return (ret);
  }

  /**
   * Initialisation errors are logged and not rethrown, so the handler is still installed if
   * wsdmInit fails.
   */
  public void init(HandlerInfo config)
  {
    try
    {
      wsdmInit(config);
    }
    catch (Throwable e)
    {
      log.error("WsdmJaxRpcHandler::init " + e);
      if (log.isDebugLogging())
        log.debug("WsdmJaxRpcHandler::init " + WSMUtils.dumpStackTrace(e));
    }
  }

  /**
   * Converts each fault detail element into a "name:value" string and spools it with the fault
   * actor, code and string. The name is the node name, falling back to the local name, then the
   * tag name, then the empty string. For example a detail element errorCode with text 42 gives
   * "errorCode:42"; if its first child is an element, the DOM node value is null and the string
   * becomes "errorCode:null". With no details the array passed on is null.
   */
  private void sendOutFaultInfo(AxisFault fault, WsdmMessageContext context)
  {
    if (fault == null)
      return;

    Element arr[] = fault.getFaultDetails();
    String[] sarr = null;
    if (arr != null && arr.length > 0)
    {
      sarr = new String[arr.length];
      for (int x = 0; x < arr.length; x++)
      {
        Element el = arr[x];
        String localName = el.getNodeName();
        if (localName == null || localName.length() == 0)
        {

          localName = el.getLocalName();
          if (localName == null || localName.length() == 0)
          {

            localName = el.getTagName();
            if (localName == null || localName.length() == 0)
              localName = "";
          }
        }
        Node fc = el.getFirstChild();
        String nodeValue = "";
        if (fc != null)
        {
          nodeValue = fc.getNodeValue();
        }
        if (el != null)
        {
          sarr[x] = localName + ":" + nodeValue;
        }
      }
    }
    // A null fault code is sent as the empty string; otherwise its QName text is used.
    wsdmHandlerUtil.spoolFault(context, fault.getFaultActor(), fault.getFaultCode() == null ? "" : fault.getFaultCode().toString(), fault.getFaultString(), sarr);
  }

  /**
   * Unwraps the AxisFault held by an Axis SOAPFault; nothing is spooled when either is null.
   */
  private void sendOutSOAPFaultInfo(SOAPFault fault, WsdmMessageContext context)
  {
    if (fault == null)
      return;

    AxisFault afault = fault.getFault();
    if (afault != null)
    {
      sendOutFaultInfo(afault, context);
    }

  }

  /**
   * Reports a fault reply using the message context stored by wsdmHandleRequest under
   * "WSDM_TRANSID"; if that request step did not run, the property is null and the resulting
   * exception is caught by handleFault. Returns true in every case.
   */
  private boolean wsdmHandleFault(MessageContext context)
  {
    // 2 = client side observation
    if (getObservationType() == 2)
    {
      CorrelationId correlationIdObj = new CorrelationId();
      int correlationCount = correlationIdObj.decrementCorrelationCount();
      log.debug("WsdmJaxRpcHandler wsdmHandleFault correlationCount=" + correlationCount);
    }

    WsdmMessageContext wsdmMessageContext = (WsdmMessageContext) context.getProperty("WSDM_TRANSID");
    setNameCache(wsdmMessageContext.getOperationName(), wsdmMessageContext.getOperationNameSpace());
    // The fault is read from the Axis response message, not from the SOAPMessageContext's current
    // message as in wsdmHandleResponse.
    SOAPMessage sm = ((org.apache.axis.MessageContext) context).getResponseMessage();
    try
    {
      if (sm != null)
      {
        wsdmMessageContext.setResponseSOAPMessage(sm);
        SOAPPart sp = (SOAPPart) sm.getSOAPPart();
        if (sp != null)
        {
          // getCurrentMessage returns whatever form the SOAP part currently holds; if it is not an
          // envelope, the cast throws the ClassCastException caught below.
          org.apache.axis.message.SOAPEnvelope se = (org.apache.axis.message.SOAPEnvelope) sp.getCurrentMessage();
          if (se != null)
          {
            SOAPBody sb = se.getBody();
            if (sb != null)
            {
              javax.xml.soap.SOAPFault fault = sb.getFault();
              sendOutSOAPFaultInfo((SOAPFault) fault, wsdmMessageContext);
            }
          }
        }
      }
    }
    catch (ClassCastException c)
    {
      log.error("wsdmHandleFault " + c);
      if (log.isDebugLogging())
        log.debug("wsdmHandleFault " + WSMUtils.dumpStackTrace(c));
    }
    catch (javax.xml.soap.SOAPException j)
    {
      log.error("wsdmHandleFault " + j);
      if (log.isDebugLogging())
        log.debug("wsdmHandleFault " + WSMUtils.dumpStackTrace(j));
    }
    return true;
  }

  /**
   * Builds and registers the request's message context, then processes the correlation ID. The
   * operation namespace is resolved by a chain of fallbacks: the operation element QName, the
   * namespace of the first element in the SOAP body, a parse of the body text, the service
   * description name and finally the port name.
   */
  private boolean wsdmHandleRequest(MessageContext context)
  {
    WsdmMessageContext wsdmMessageContext = new WsdmMessageContext(getObservationType());
    String operationNamespace = "";

    if (log.isDebugLogging())
      log.debug("WsdmJaxRpcHandler::wsdmHandleRequest");

    HttpServletRequest req = null;
    if (context.containsProperty(MC_HTTP_SERVLETREQUEST))
      req = (HttpServletRequest) context.getProperty(MC_HTTP_SERVLETREQUEST);

    String tempPort = null;
    // Without a servlet request (for example a client-side call or a non-servlet transport) the
    // observer's own IP is recorded as the requestor location.
    if (req == null)
    {
      if (context.containsProperty(MC_TRANSPORT_URL))
        tempPort = (String) context.getProperty(MC_TRANSPORT_URL);
      if ((tempPort == null || tempPort.equals("")) && log.isInfoLogging())
        log.info("WsdmJaxRpcHandler::handleRequest: unable to get HttpServletRequest");

      wsdmMessageContext.setRequestorLocation(wsdmHandlerUtil.getObserverIp());
    }

    if (req != null)
    {
      if (req.getServerPort() == 80)
      {
        wsdmMessageContext.setPortName("http://" + req.getServerName() + req.getRequestURI());
      } else
      {
        wsdmMessageContext.setPortName("http://" + req.getServerName() + ":" + req.getServerPort() + req.getRequestURI());
      }
      wsdmMessageContext.setRequestorLocation(req.getRemoteAddr());
    } else if (context.containsProperty("transport.jms.Destination"))
    {
      wsdmMessageContext.setPortName((String) context.getProperty("transport.jms.Destination"));
    } else
    {
      // May be null when the transport URL property is missing.
      wsdmMessageContext.setPortName(tempPort);
    }

    // Envelope failures are only logged here, so se can stay null and later steps must cope with
    // that.
    SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
    SOAPEnvelope se = null;
    javax.xml.soap.SOAPPart sp = null;
    SOAPBody sb = null;
    try
    {
      if (soapMess != null)
      {
        sp = soapMess.getSOAPPart();
        if (sp != null)
          se = sp.getEnvelope();
      } else
        log.error("WsdmJaxRpcHandler::wsdmHandleRequest: SoapMess is null");
    }
    catch (javax.xml.soap.SOAPException e)
    {
      log.error("WsdmJaxRpcHandler::wsdmHandleRequest: failed to process correlation Id: " + e);
      if (log.isDebugLogging())
        log.debug("WsdmJaxRpcHandler::wsdmHandleRequest: " + WSMUtils.dumpStackTrace(e));
    }

    OperationDesc opDesc = ((org.apache.axis.MessageContext) context).getOperation();
    if (opDesc != null)
    {
      wsdmMessageContext.setOperationName(opDesc.getName());
      QName opqname = opDesc.getElementQName();
      if (opqname != null)
      {
        if (wsdmMessageContext.getOperationName() == null || wsdmMessageContext.getOperationName().equals(""))
        {
          // The element QName's local part is used only when the operation description has no
          // name.
          wsdmMessageContext.setOperationName(opqname.getLocalPart());
        }
        operationNamespace = opqname.getNamespaceURI();
      }
    }
    if (operationNamespace == null || operationNamespace.equals(""))
    {
      if (se != null)
      {
        try
        {
          sb = se.getBody();
        }
        catch (javax.xml.soap.SOAPException soape)
        {
          log.error("WsdmJaxRpcHandler::wsdmHandleRequest: " + soape);
          if (log.isDebugLogging())
            log.debug("WsdmJaxRpcHandler::wsdmHandleRequest: " + WSMUtils.dumpStackTrace(soape));
        }
      }
      // Cast to the Axis body so its child elements can be scanned; the first MessageElement
      // child's namespace is taken, which is normally the operation wrapper.
      if (sb != null)
      {
        org.apache.axis.message.SOAPBody asb = (org.apache.axis.message.SOAPBody) sb;
        Iterator iter = asb.getChildElements();

        if (iter != null)
        {
          while (iter.hasNext())
          {
            Object element = iter.next();

            if (element instanceof MessageElement)
            {
              MessageElement me = (MessageElement) element;

              operationNamespace = me.getNamespaceURI();
              break;
            }
          }
        }
      }
    }
    if (operationNamespace == null || operationNamespace.equals(""))
    {
      // When the envelope or body is missing, the empty string is parsed.
      String inputString = "";
      if (se != null)
      {
        try
        {
          sb = se.getBody();
        }
        catch (javax.xml.soap.SOAPException soape)
        {
          log.error("WsdmJaxRpcHandler::wsdmHandleRequest: " + soape);
          if (log.isDebugLogging())
            log.debug("WsdmJaxRpcHandler::wsdmHandleRequest: " + WSMUtils.dumpStackTrace(soape));
        }
        if (sb != null)
        {
          inputString = sb.toString();
        }

      }

      operationNamespace = getOperationNamespaceFromSoapBody(inputString);
    }

    if ((operationNamespace == null || operationNamespace.equals("")))
    {
      if (opDesc != null)
      {
        ServiceDesc servDesc = opDesc.getParent();
        if (servDesc != null)
        {
          // The service description name stands in for the namespace when nothing better was
          // found.
          operationNamespace = servDesc.getName();
        }
      }
    }

    wsdmMessageContext.setRequestSOAPMessage(soapMess);
    String targetService = ((org.apache.axis.MessageContext) context).getTargetService();
    // The port name stands in when Axis reports no target service.
    if (targetService == null || targetService.equals(""))
      targetService = wsdmMessageContext.getPortName();
    wsdmMessageContext.setServiceName(targetService);

    if (operationNamespace == null || operationNamespace.equals(""))
    {
      operationNamespace = wsdmMessageContext.getPortName();
    }
    wsdmMessageContext.setOperationNameSpace(operationNamespace);
    
    // The request is reported before the correlation ID is processed, so the reported context does
    // not yet hold the correlation ID.
    wsdmHandlerUtil.observeRequest(wsdmMessageContext);
    // Stored so wsdmHandleFault can fetch this same context later.
    context.setProperty("WSDM_TRANSID", wsdmMessageContext);

    MimeHeaders hd = soapMess.getMimeHeaders();
    try
    {
      // Returns false only when neither carrier is available; a missing one alone is handled
      // inside processCorrelationId.
      if (se == null && hd == null)
      {
        log.error("WsdmJaxRpcHandler::wsdmHandleRequest: both SOAP and HTTP headers are not available for correlation ID");
        return false;
      }

      processCorrelationId(wsdmMessageContext, se, hd);
    }
    catch (javax.xml.soap.SOAPException e)
    {
      log.error("WsdmJaxRpcHandler::wsdmHandleRequest: failed to process correlation Id: " + e);
      if (log.isDebugLogging())
        log.debug("WsdmJaxRpcHandler::wsdmHandleRequest: " + WSMUtils.dumpStackTrace(e));
    }
    return true;
  }

  /**
   * Reports a reply: if the body holds a fault, the fault details are spooled and the method
   * returns without setting the response message or calling observeResponse. Otherwise, including
   * when reading the body throws, the response message is set and observed. The context comes from
   * the inherited setupTransactionId.
   */
  protected WsdmMessageContext wsdmHandleResponse(MessageContext context)
  {
    // 2 = client side observation
    if (getObservationType() == 2)
    {
      CorrelationId correlationIdObj = new CorrelationId();
      int correlationCount = correlationIdObj.decrementCorrelationCount();
      log.debug("WsdmJaxRpcHandler wsdmHandleResponse correlationCount=" + correlationCount);
    }

    WsdmMessageContext wsdmMessageContext = setupTransactionId(context);

    SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();
    try
    {

      if (soapMess != null)
      {
        javax.xml.soap.SOAPPart sp = soapMess.getSOAPPart();
        if (sp != null)
        {
          SOAPEnvelope se = sp.getEnvelope();
          if (se != null)
          {
            SOAPBody sb = se.getBody();
            if (sb != null)
            {
              javax.xml.soap.SOAPFault flt = sb.getFault();
              if (flt != null)
              {
                sendOutSOAPFaultInfo((SOAPFault) flt, wsdmMessageContext);
                return wsdmMessageContext;
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      log.error("WsdmJaxRpcHandler::wsdmHandleResponse: " + e);
      if (log.isDebugLogging())
        log.debug("WsdmJaxRpcHandler::wsdmHandleRequest: " + WSMUtils.dumpStackTrace(e));
    }
    wsdmMessageContext.setResponseSOAPMessage(soapMess);

    wsdmHandlerUtil.observeResponse(wsdmMessageContext);

    return wsdmMessageContext;
  }

  /**
   * Reports whether the current message has a SOAP header child whose local name equals
   * headerName; a null message or a SOAPException gives false.
   */
  public boolean hasSOAPHeader(MessageContext context, String headerName)
  {

    SOAPEnvelope envelope = null;
    javax.xml.soap.SOAPPart sp = null;

    boolean headerFound = false;

    SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();

    try
    {
      if (soapMess != null)
      {
        sp = soapMess.getSOAPPart();
        if (sp != null)
        {
          envelope = sp.getEnvelope();

          SOAPHeader header = envelope.getHeader();
          if (header != null)
          {
            Iterator it = header.getChildElements();
            while (it.hasNext())
            {
              // Each header child is cast to the Axis header element type before its name is read.
              org.apache.axis.message.SOAPHeaderElement headerElement = (org.apache.axis.message.SOAPHeaderElement) it.next();
              String hdrName = headerElement.getName();
              if (hdrName.equals(headerName))
              {
                headerFound = true;
                break;
              }
            }
          }
        }
      } else
      {
        log.error("WsdmJaxRpcHandler::hasSOAPHeader: SoapMess is null");
      }
    }
    catch (javax.xml.soap.SOAPException e)
    {
      log.error("WsdmJaxRpcHandler::hasSOAPHeader: failed to process headers: " + e);
      if (log.isDebugLogging())
        log.debug("WsdmJaxRpcHandler::hasSOAPHeader: " + WSMUtils.dumpStackTrace(e));
    }

    return headerFound;
  }

  /**
   * Adds a header element named headerName in the vendor namespace with text "WSDM_TRUE", only if
   * hasSOAPHeader finds none with that local name, so repeated calls add it once.
   */
  public void addSOAPHeader(MessageContext context, String headerName)
  {
    SOAPEnvelope envelope = null;
    javax.xml.soap.SOAPPart sp = null;

    SOAPMessage soapMess = ((SOAPMessageContext) context).getMessage();

    try
    {
      if (soapMess != null)
      {
        sp = soapMess.getSOAPPart();
        if (sp != null)
        {

          boolean headerFound = false;

          headerFound = hasSOAPHeader(context, headerName);
          if (!headerFound)
          {
            envelope = sp.getEnvelope();
            Element element = XMLUtils.StringToElement("http://www.vendor.example/apm", headerName, "WSDM_TRUE");
            org.apache.axis.message.SOAPHeaderElement headerElement = new org.apache.axis.message.SOAPHeaderElement(element);

            ((org.apache.axis.message.SOAPEnvelope) envelope).addHeader(headerElement);
          }
        }
      } else
      {
        log.error("WsdmJaxRpcHandler::addSOAPHeader: SoapMess is null");
      }
    }
    catch (javax.xml.soap.SOAPException e)
    {
      log.error("WsdmJaxRpcHandler::addSOAPHeader: " + e);
      if (log.isDebugLogging())
        log.debug("WsdmJaxRpcHandler::addSOAPHeader: " + WSMUtils.dumpStackTrace(e));
    }
  }

}
