package com.dorratra.powerpack.webservices.handlers.weblogic8;

import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;

import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

import weblogic.webservice.Operation;
import weblogic.webservice.binding.soap.HttpServerBinding;
import weblogic.webservice.core.DefaultMessage;
import weblogic.webservice.core.DefaultMessageContext;

/**
 * Handler for the WS messages sent or received by weblogic 8.
 */
public class WsdmWebLogicHandler extends WsdmWebLogicGenericHandler {

  private static final int HANDLER_TYPE_WEBLOGIC_70 = 5;

  /**
   * Overridden from weblogic generic handler.
   *
   * @param context MessageContext
   * @return result of the generic handler.
   */
  @Override
  public boolean handleFault(MessageContext context) {
    return super.handleFault(context);
  }

  /**
   * Overridden from weblogic generic handler, in order to catch Throwable and
   * process call data.
   *
   * @param context MessageContext
   * @return result of the request handling, true on error.
   */
  @Override
  public boolean handleRequest(MessageContext context) {

    boolean ret = true;
    try {
      // The superclass result is overwritten; only the outcome of wsdmHandleRequest is returned.
      ret = super.handleRequest(context);
      ret = wsdmHandleRequest( context );
    } catch (Throwable e) {
      log.error("WsdmWebLogicHandler::handleRequest: " + e);
      if (log.isDebugLogging()) {
        log.debug("WsdmWebLogicHandler::handleRequest: " + WSMUtils.dumpStackTrace(e));
      }
    }

    return ret;
  }

  /**
   * initialize class variables from configuration.
   *
   * @param config configuration data
   */
  public void init(HandlerInfo config) {
    try {
      // Errors are logged and swallowed so a failed setup does not stop the handler from
      // deploying.
      wsdmInit(config);
    } catch (Throwable e) {
      log.error("WsdmWebLogicHandler::init: " + e);
      if (log.isDebugLogging()) {
        log.debug("WsdmWebLogicHandler::init: " + WSMUtils.dumpStackTrace(e));
      }
    }
  }


  /**
   * Handle request as method with handled Exceptions.
   * @param context   Message context.
   * @return  true see <code>handleReques</code>.
   */
  private boolean wsdmHandleRequest( MessageContext context ) {

    String operationNamespace = "";
    WsdmMessageContext wsdmMessageContext = new WsdmMessageContext(
        getObservationType());

    if (log.isDebugLogging()) {
      log.debug("WsdmWebLogicHandler::handleRequest");
    }

    // Assumes the WebLogic DefaultMessageContext; any other context type throws, and handleRequest
    // catches it.
    Operation op = ((DefaultMessageContext) context).getOperation();
    if (op != null) {
      DefaultMessage defMessage = (DefaultMessage) (Object) op.getInput();
      if (defMessage != null) {
        wsdmMessageContext.setOperationName(defMessage.getName());
        operationNamespace = defMessage.getNamespace();
      }

      String serviceName = null;
      // On the client side (type 2) the endpoint address is used as the service name; otherwise
      // the port's service name.
      if ( getObservationType() == 2 ) {
        serviceName = (String)context.getProperty(
          "javax.xml.rpc.service.endpoint.address");
      } else {
        serviceName = op.getPort().getService().getName();
      }
      wsdmMessageContext.setServiceName(serviceName);
    }

    HttpServletRequest req = null;
    // try to extact request
    if (context.containsProperty("HTTPRequest")) {
      // The servlet request is looked for under the plain property first, then through the private
      // server binding.
      req = (HttpServletRequest) context.getProperty("HTTPRequest");
    } else if(context.containsProperty("__BEA_PRIVATE_BINDING_PROP")){
      Object bindingObj = context.getProperty("__BEA_PRIVATE_BINDING_PROP");
      if(bindingObj instanceof HttpServerBinding) {
        HttpServerBinding binding = (HttpServerBinding) bindingObj;
        req = binding.getRequest();
      }
    }

    if (req != null) {
      // The remote address and port name are set only when a servlet request could be found.
      setPortName(req, wsdmMessageContext);
      wsdmMessageContext.setRequestorLocation(req.getRemoteAddr());
    }

    // An empty namespace here makes weblogicHandleRequest fall back to the port name.
    return weblogicHandleRequest( context, wsdmMessageContext, operationNamespace );

  }
  
  
  /**
	 * Keeps the correlation header in the SOAP header.
	 */      
	@Override
  protected void cleanSOAPHeader(SOAPHeader header, SOAPHeaderElement headerElement) {
	}
}
