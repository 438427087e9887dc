/*
 * Base JAX-RPC handler that ties a SOAP exchange to a WsdmMessageContext and hands fault data to
 * the shared WsdmHandlerUtil singleton. wsdmInit has to run before any fault is reported: it sets
 * the observation type from the handler configuration and fetches the utility that
 * sendoutSoapFaultInfo calls. The per-request context travels as the "WSDM_TRANSID" property of
 * the MessageContext, and setupTransactionId and wsdmHandleResponse copy its operation name and
 * namespace into WSNameCache. processSoapFault walks from message to part, envelope, body and
 * fault, and only a present fault leads on to sendoutSoapFaultInfo and spoolFault.
 */
package com.dorratra.powerpack.webservices.handlers;

import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.WSNameCache;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.xml.sax.SAXException;

public class WsdmGenericHandler extends GenericHandler
{
  public static final String CORRELATION_ID_NAME =  
	    "WSCorIDSOAPHeader";

  public static final String CORRELATION_NAMESPACE = 
	    "http://www.vendor.example/apm";

  public static final String CORRELATION_ATTR_NAME = "CorID";

  public static final String CORRELATION_ID_KEY = 
	    "CorIDForSOAPInvocation";
  
  protected static final String KEY_TRANS_ID = "WSDM_TRANSID";
  
  /**
   * Static, so one logger is shared by every handler instance and subclass.
   */
  public static WsdmLogger log = new WsdmLogger(); 

  /**
   * Stays null until wsdmInit runs; sendoutSoapFaultInfo dereferences it without a check.
   */
  public WsdmHandlerUtil wsdmHandlerUtil = null;
  /**
   * the observation type
   */
  private Object observationType = WsdmHandlerUtil.SERVER_OBSERVATION_TYPE;
  /**
   * Both getObservationType and setObservationType synchronize on this lock; the field holds a
   * boxed Integer, starting at SERVER_OBSERVATION_TYPE (1).
   */
  private final Object observationTypeLock = new Object();

  private static final String CONFIG_OBSERVATION_TYPE = "observationType";
  
  
  public WsdmGenericHandler()
  {
    super();
  } 

  public boolean handleRequest(MessageContext oMessageContext) 
  {
    return true;
  } 

  public String generateCorrelationId()  
  {
    String corId = "correlation id generated";
    return corId;
  } 

  public boolean isAgentServletCorrelationIdSet()
  {
    return true; 
  }

  public String getAgentServletCorrelationIdSet() 
  { 
    String corId = "correlation id agent servlet";
    return corId;
  } 
  
  public void mapDependency() 
  {
  } 


  
  /**
   * Returns true only when the body holds a SOAPFault; a SOAPException while reading the envelope
   * or body is logged at debug level and ends in false.
   */
  protected boolean processSoapFault(SOAPMessage soapMess, WsdmMessageContext wsdmMessageContext)
  {
    if (log.isDebugLogging())
      log.debug("WsdmGenericHandler::processSoapFault");

    if (soapMess != null)
    {
      // Stored before any fault check, so a fault-free message is still recorded as the response.
      wsdmMessageContext.setResponseSOAPMessage(soapMess);

      SOAPPart soapPart = soapMess.getSOAPPart();
      
      if (soapPart != null)
      {
        SOAPEnvelope soapEnv = null;

        try 
        {
          soapEnv = soapPart.getEnvelope();
        } 
        catch (javax.xml.soap.SOAPException se) 
        {
          if (log.isDebugLogging())
              log.debug("WsdmGenericHandler::processSoapFault " +
                        "SOAPException soapEnv == null");
          soapEnv = null;
        }
          
        if (soapEnv != null)
         {
           SOAPBody soapBody = null;
           try 
           {
             soapBody = soapEnv.getBody();
           } 
           catch (javax.xml.soap.SOAPException se) 
           {
               if (log.isDebugLogging())
                  log.debug("WsdmGenericHandler::processSoapFault " +
                                            "soapBody == null");
               soapBody = null;
           }
           if (soapBody != null)
           {
              // Retrieve SOAPFault and if not null, report it and return true
              SOAPFault soapFault = soapBody.getFault();
              if (soapFault != null)
              {
                 sendoutSoapFaultInfo(soapFault, wsdmMessageContext);
                 
                 return true;
              }
           }
         }
      }
    }
    
    // Reached for a null message, a missing part, envelope or body, or a body without a fault.
    return false;
  }
  
  public void destroy() 
  { 
    if (log.isDebugLogging())
        log.debug( "destroy" );
  } 
  
  /**
   * Only the throwable's message is returned, which is null when it was created without one.
   */
  protected String dumpStackTrace(Throwable t) 
  {
  	return t.getMessage();
  } 
  
  public QName[] getHeaders() 
  {
    if (log.isDebugLogging())
    {
        log.debug("getHeaders");
    }

    return null;
  } 

  /**
   * Called by setupTransactionId and by wsdmHandleResponse when a context already exists.
   */
  public void setNameCache(String operationName, String namespace) {
    WSNameCache.setOperationName(operationName);    
    WSNameCache.setNamespaceURI(namespace);
  } 


  /**
   * extract WS operation namespace from SOAP body
   * @param inputString String
   * @return String
   */    
  protected String getOperationNamespaceFromSoapBody(String inputString)
  {
      // null means parsing is disabled; "" means it was enabled but no namespace was found or
      // parsing failed.
      String operationNamespace = null;

      // The SOAP body is only parsed when xml parsing is enabled; otherwise null is returned.
      if (WSMUtils.xmlParsingEnabled())
      {
          if (log.isDebugLogging())
          {
              log.debug("WsdmGenericHandler: xml parsing is enabled, attempting to getOperationNamespaceFromSoapBody");
          }

        // Reset to "" so a failed parse yields "" rather than null.
        operationNamespace = "";
        
        if (log.isDebugLogging())
          log.debug("getServiceOperationNameFromSoapBody(" + inputString + ",...)");
        
        // parse the body to find the namespace of the operation element
        SimpleServiceDeserializer ssd = new SimpleServiceDeserializer(inputString);
        try
        {
            ssd.parse();
            // For a body like <m:getQuote xmlns:m="urn:q"/>, the prefix m resolves through the
            // saved declarations, so "urn:q" is returned.
            operationNamespace = ssd.getServiceName();
        }
        catch (SAXException e)
        {
            log.error("WsdmGenericHandler::getServiceOperationNameFromSoapBody" +e);
        }
        catch (Exception e)
        {
            log.error("WsdmGenericHandler::getServiceOperationNameFromSoapBody)" +e);
        }
        
      }
      else
      {
          if (log.isDebugLogging())
          {
              log.debug("WsdmGenericHandler: xml parsing is disabled, will NOT attempt to getOperationNamespaceFromSoapBody");
          }
      }
      
      return operationNamespace;
  }
  


  /**
   * Collects each detail entry's text into an array and forwards it with actor, code and string to
   * spoolFault.
   */
  protected void sendoutSoapFaultInfo(SOAPFault soapFault, WsdmMessageContext context)
  {
    if (soapFault == null)
    {
      return;
    }
    
    // Stays null when the fault has no Detail or an Error occurs; spoolFault is still called with
    // it.
    String sarr[] = null;
 
    // Errors raised while reading the fault details are only logged.
    try {

    if (soapFault.getDetail() != null) 
    {
      Detail detail = soapFault.getDetail();

      if (detail != null)
      {
          Iterator it = detail.getDetailEntries();
          ArrayList listDetailEntries = new ArrayList(); 

          if (it != null)
          {
            while (it.hasNext())
            {
              // Objects that are not DetailEntry instances are logged and skipped, so the array
              // can be shorter than the iterator's contents.
              Object anObject = it.next();
              if (anObject instanceof DetailEntry)
              {
                DetailEntry entry = (DetailEntry)anObject; 
                if (entry != null)
                  listDetailEntries.add(entry.getValue()); 
              }
              else
              {
              		log.debug("Object is not an instance of soap.DetailEntry:" +anObject);
              }
            }
          }

          // An entry whose getValue returns null adds a null element to the array.
          sarr = (String[]) listDetailEntries.toArray(new String[listDetailEntries.size()]);
       }
    }
    } catch (Error e2) {
        // Only Error is caught here; a RuntimeException from the detail calls reaches the caller.
        log.debug("WsdmGenericHandler::sendoutSoapFaultInfo " + WSMUtils.dumpStackTrace(e2));
    } 

    // The fault code is passed as its QName string form; spoolFault picks the server or client
    // path from the context's observation type.
    wsdmHandlerUtil.spoolFault(context, soapFault.getFaultActor(), soapFault.getFaultCode().toString(),
                               soapFault.getFaultString(), sarr);
  }

  protected void setPortName(HttpServletRequest req, WsdmMessageContext wsdmMessageContext) 
  {

      if(req != null) 
      {
          if(req.getServerPort() == 80)
          {
              wsdmMessageContext.setPortName("http://" + req.getServerName() + req.getRequestURI());
          }
          else
          {
              wsdmMessageContext.setPortName("http://" + req.getServerName() + ":" + req.getServerPort() + req.getRequestURI());
          }
      }

  }

  /**
   * Returns null when no context was stored under KEY_TRANS_ID, and then the name cache is not
   * updated.
   */
  protected WsdmMessageContext setupTransactionId(MessageContext context)
  {
      WsdmMessageContext wsdmMessageContext = null;
  
    // get the Trans Id from the Property
    if (context.containsProperty(KEY_TRANS_ID))
      wsdmMessageContext = (WsdmMessageContext)context.getProperty(KEY_TRANS_ID);
    
    if (wsdmMessageContext != null)
    {
      // set the operation name and namespace for the thread
      setNameCache(wsdmMessageContext.getOperationName(), 
                    wsdmMessageContext.getOperationNameSpace());    
    }

    return wsdmMessageContext;
  }

  /**
   * When the property is missing, a fresh context is built with this handler's observation type
   * but is not stored back into the MessageContext.
   */
  protected WsdmMessageContext wsdmHandleResponse(MessageContext context)
  {
      // get the Trans Id from the Property
      WsdmMessageContext wsdmMessageContext = (WsdmMessageContext)context.getProperty(KEY_TRANS_ID);
      if(wsdmMessageContext == null) {
          wsdmMessageContext = new WsdmMessageContext(getObservationType());
      }
      else {
          setNameCache(wsdmMessageContext.getOperationName(), 
                       wsdmMessageContext.getOperationNameSpace());
      }
      
      return wsdmMessageContext;
  }
  
  public boolean hasSOAPHeader(MessageContext context, String headerName)
  {
    return (false);
  }
  
  public void addSOAPHeader(MessageContext context, String headerName)
  { 
  }


 
  /**
   * returns the observation type
   *
   * @return  observation type of SERVER_OBSERVATION_TYPE or CLIENT_OBSERVATION_TYPE
   */
  public int getObservationType()
  {
    synchronized (observationTypeLock) 
    {
      // The cast holds because setObservationType always stores an Integer.
      return ((Integer)observationType).intValue();
    }
  }
  
  /**
   * sets the observation type
   *
   * @param oType observation type of SERVER_OBSERVATION_TYPE or CLIENT_OBSERVATION_TYPE
   */
  public void setObservationType(int oType)
  {
    // Any int is accepted here; no check limits it to the server or client constants.
    synchronized (observationTypeLock) 
    {
      // setting the observer type
      observationType = new Integer(oType);      
    }
  }
  
  /**
   * wsdm Initialization.
   *
   */
  public void wsdmInit(HandlerInfo config)
  {
    //Set Observation Type
    setObservationType(WsdmHandlerUtil.getObservationType(config));
  
    // shared handling utility
    wsdmHandlerUtil = WsdmHandlerUtil.getWsdmHandlerUtil();
  }

}
