/*
 * Handles incoming WebLogic JAX-RPC requests by running the inherited request handling, then
 * building a WsdmMessageContext from the SOAP message context and passing it, with the operation
 * namespace, to weblogicHandleRequest. The requestor address comes from the servlet request behind
 * an HTTP transport, or else from the observer IP. The operation name comes from a context
 * property or, for observation type 2, from the dispatcher. The port and service name come from
 * the addressing To property or the stub endpoint address. Throwables from init and from building
 * the context are logged rather than propagated.
 */
package com.dorratra.powerpack.webservices.handlers.weblogic9;

import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.handlers.WsdmMessageContext;
import com.dorratra.powerpack.webservices.handlers.weblogic8.WsdmWebLogicGenericHandler;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

import weblogic.wsee.connection.transport.servlet.HttpServerTransport;
import weblogic.wsee.message.soap.SoapMessageContext;
import weblogic.wsee.ws.dispatch.Dispatcher;

/***************************************************************************
 * The purpose of this class is to manage requests for Weblogic JAX-RPC
 * services.
 ***************************************************************************/
public class WsdmWebLogic90Handler extends WsdmWebLogicGenericHandler
{
    protected static int HANDLER_TYPE_WEBLOGIC;

    public WsdmWebLogic90Handler()
    {
    }

    @Override
    public boolean handleRequest(MessageContext context)
    {
        // This result is replaced when wsdmHandleRequest returns normally, so it is returned only
        // if that call throws.
        boolean ret = super.handleRequest(context);
        try
        {
            ret = wsdmHandleRequest(context);
        }
        catch (Throwable e)
        {
            // Catching Throwable means a failed cast or null dereference below is logged here
            // instead of reaching the container; the full stack trace is written only when debug
            // logging is on.
            log.error("WsdmWebLogic90Handler::handleRequest: " + e);
            if (log.isDebugLogging())
            {
                log.debug("WsdmWebLogic90Handler::handleRequest: " + WSMUtils.dumpStackTrace(e));
            }
        }
        return ret;
    }

    public void init(HandlerInfo config)
    {
        try
        {
            // A failure here is logged and swallowed, so the handler stays in place even if wsdm
            // setup did not finish.
            wsdmInit(config);
        }
        catch (Throwable e)
        {
            log.error("WsdmWebLogic90Handler::init: " + e);
            if (log.isDebugLogging())
            {
                log.debug("WsdmWebLogic90Handler::init: " + WSMUtils.dumpStackTrace(e));
            }
        }
    }

    private boolean wsdmHandleRequest(MessageContext context)
    {
        // Stays empty when no operation QName is found by either branch below.
        String operationNamespace = "";
        WsdmMessageContext wsdmMessageContext = new WsdmMessageContext(getObservationType());

        if (log.isDebugLogging()) 
        {
            log.debug("WsdmWebLogic90Handler::wsdmHandleRequest");
        }

        // Get the Requestor's IP address.
        HttpServletRequest req = null;
        // If the context is not a WebLogic SoapMessageContext, this cast throws and handleRequest
        // returns the superclass result.
        SoapMessageContext sm = (SoapMessageContext)context;
        if (sm != null)
        {
            // Each link of the dispatcher, connection and transport chain is checked before the
            // transport's type is tested.
            if (sm.getDispatcher() != null &&
                sm.getDispatcher().getConnection() != null &&
                (Object) sm.getDispatcher().getConnection().getTransport() instanceof HttpServerTransport)
            {
                HttpServerTransport st = (HttpServerTransport) (Object) sm.getDispatcher().getConnection().getTransport();
                if (st != null)
                {
                    req = st.getRequest();
                    if (req != null)
                    {
                        wsdmMessageContext.setRequestorLocation(req.getRemoteAddr());
                    }
                }
            }
            else
            {
                // Used when there is no dispatcher or connection, or the transport is not HTTP; an
                // HTTP transport with no servlet request leaves the location unset.
                wsdmMessageContext.setRequestorLocation(wsdmHandlerUtil.getObserverIp());
            }
        }

        // Look for the operation name
        if(context.containsProperty("weblogic.wsee.ws.server.OperationName"))
        {
            QName qname = (QName) context.getProperty("weblogic.wsee.ws.server.OperationName");
            if (qname != null)
            {
                wsdmMessageContext.setOperationName(qname.getLocalPart());
                operationNamespace = qname.getNamespaceURI();
            }
        }
        else if (wsdmMessageContext.getObservationType() == 2)
        {
            // Fall back to the operation known to the dispatcher
            SoapMessageContext wls9MsgCtx = (SoapMessageContext)context;
            if (wls9MsgCtx != null)
            { 
                // Reached only when the operation-name property is absent and the observation type
                // is 2.
                Dispatcher dispatcher = wls9MsgCtx.getDispatcher();
                QName qname = dispatcher.getOperation().getName();
                wsdmMessageContext.setOperationName(qname.getLocalPart());
                operationNamespace = qname.getNamespaceURI();
            }
        }

        // Determine the port
        if (context.containsProperty("weblogic.wsee.addressing.To"))
        {
            // The To address is used as both the port and the service name; a null or empty value
            // leaves both unset.
            String portName = (String) context.getProperty("weblogic.wsee.addressing.To");
            if (portName != null && !portName.equals(""))
            {
                wsdmMessageContext.setPortName(portName);
                wsdmMessageContext.setServiceName(portName);
            }
        }
        else if (context.containsProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY))
        {
            // Checked only when the To property is absent, even if To was present but empty.
            String portName = (String)context.getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY);
            if (portName != null && !portName.equals(""))
            {
                wsdmMessageContext.setPortName(portName);
                wsdmMessageContext.setServiceName(portName);
            }
        }

        // pass the wsdmMessageContext on to the superclass
        return weblogicHandleRequest(context, wsdmMessageContext, operationNamespace);
    }
}
