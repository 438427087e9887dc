package com.dorratra.powerpack.webservices.handlers;

import com.dorratra.powerpack.webservices.extension.wsdm71mmi.FaultInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import javax.xml.rpc.handler.HandlerInfo;

/**
 * this class contains routines for observing requests, responses and faults
 *
 */

public class WsdmHandlerUtil
{
  private static WsdmLogger log = new WsdmLogger();

  private static final String CONFIG_OBSERVATION_TYPE = "observationType";
  public static final String sSERVER_OBSERVATION_TYPE = "1";
  public static final String sCLIENT_OBSERVATION_TYPE = "2";
  public static final int SERVER_OBSERVATION_TYPE = 1;
  public static final int CLIENT_OBSERVATION_TYPE = 2;
  
  /**
   * Both fields are read from the local host once per process, when the singleton is created.
   */
  private String observerIp;
  private String localhostAdd;
  
  private static final String OBSERVATION_TYPE = "observationType";
  // INITIALIZE SINGLETON
  private static class Holder {
    /**
     * The nested holder creates the instance on first use; class initialisation makes that
     * creation thread safe without locking.
     */
    public static WsdmHandlerUtil myWsdmHandlerUtil =  null;

    static { myWsdmHandlerUtil = new WsdmHandlerUtil(); }
  }
  
  /**
   * WsdmHandlerUtil default constructor
   */
  protected WsdmHandlerUtil()
  {
    // set the observer IP address 
    try 
    {
      // text representation of IP address
      observerIp = InetAddress.getLocalHost().getHostAddress();
      localhostAdd = InetAddress.getLocalHost().getHostAddress();

    } 
    catch (UnknownHostException uhe) 
    {
      // Only observerIp falls back to ""; localhostAdd stays null when the host cannot be
      // resolved.
      observerIp = "";               
    }
   } 
  public static WsdmHandlerUtil getWsdmHandlerUtil()
  {
      WsdmHandlerUtil local = Holder.myWsdmHandlerUtil;
      return local ;
  }

  /**
   * returns the observer IP
   *
   * @return  observer IP
   */
  public String getObserverIp()
  {
    return observerIp;
  }  


  /** 
   * indicate to the observer that there has been a response
   *
   * @param   context the Wsdm specific context
   */
  public void observeResponse(WsdmMessageContext context)
  {
    if ((log.isDebugLogging()) && (context != null)) 
    {
      log.debug("observeResponse:operation name: " + context.getOperationName());
      log.debug("observeResponse:operation namespace: " + context.getOperationNameSpace());
    }
    // Throws NullPointerException on a null context; the null check above only guards the logging.
    context.setEndTime(new java.util.Date().getTime());    
  }
  
  public void observeRequest(WsdmMessageContext context)
  {
    if ((log.isDebugLogging()) && (context != null)) 
    {
      log.debug("observeRequest:operation name: " + context.getOperationName());
      log.debug("observeRequest:operation namespace: " + context.getOperationNameSpace());
    }
    // Requests also set the end time, not a start time.
    context.setEndTime(new java.util.Date().getTime());    
  }
  /**
   * spools the fault associated with a endpoint
   *
   * @param   context the Wsdm specific context
   * @param   faultActor SOAP Fault actor
   * @param   faultCode SOAP fault code
   * @param   faultString the string describing the SOAP fault
   * @param   faultDetails some details on the SOAP fault
   */
  public void spoolFault(WsdmMessageContext context,
                         String faultActor,
                         String faultCode,
                         String faultString,
                         String[] faultDetails)
  {
    // Any type other than SERVER_OBSERVATION_TYPE is treated as a client fault.
    if (context.getObservationType() == SERVER_OBSERVATION_TYPE)
    {
      sendServerFault(context,
                      faultActor,
                      faultCode,
                      faultString,
                      null,
                      faultDetails);
    }
    else
    {
      sendClientFault(context,
                      faultActor,
                      faultCode,
                      faultString,
                      null,
                      faultDetails);
    }
  }
  
  /**
   * sends a SOAP Fault when in server mode
   *
   * @param   context the Wsdm specific context
   * @param   faultActor SOAP Fault actor
   * @param   faultCode SOAP fault code
   * @param   faultString the string describing the SOAP fault
   * @param   faultNode some node on the SOAP fault
   * @param   faultDetails some details on the SOAP fault
   */
  private void sendServerFault(WsdmMessageContext context,
                               String faultActor,
                               String faultCode,
                               String faultString,
                               String faultNode,
                               String[] faultDetails)
  {
    observeFault(context,
                 faultActor,
                 faultCode,
                 faultString,
                 null,
                 faultDetails);
  }
  
  /**
   * sends a SOAP Fault when in client mode
   *
   * @param   context the Wsdm specific context
   * @param   faultActor SOAP Fault actor
   * @param   faultCode SOAP fault code
   * @param   faultString the string describing the SOAP fault
   * @param   faultNode some node on the SOAP fault
   * @param   faultDetails some details on the SOAP fault
   */
  private void sendClientFault(WsdmMessageContext context,
                               String faultActor,
                               String faultCode,
                               String faultString,
                               String faultNode,
                               String[] faultDetails)
  {
    observeFault(context,
                 faultActor,
                 faultCode,
                 faultString,
                 null,
                 faultDetails);
  }
  
  /**
   * indicates to an observer that there was a SOAP Fault
   *
   * @param   context the Wsdm specific context
   * @param   faultActor SOAP Fault actor
   * @param   faultCode SOAP fault code
   * @param   faultString the string describing the SOAP fault
   */
  private void observeFault(WsdmMessageContext context,
                            String faultActor,
                            String faultCode,
                            String faultString,
                            String faultNode,
                            String[] faultDetails)
  {
    context.setEndTime(new java.util.Date().getTime());    
    
    // hold all of this information
    FaultInfo faultInfo = new FaultInfo();
    faultInfo.setFaultActor(faultActor);
    faultInfo.setFaultCode(faultCode);
    // Always null, because both senders pass null whatever faultNode they were given.
    faultInfo.setFaultNode(faultNode);
    faultInfo.setFaultString(faultString);
    faultInfo.setFaultDetails(faultDetails);
    faultInfo.setWsdmfault(false);

    context.setFaultInfo(faultInfo);
  }
  
  /**
   * Helper method for deployment descriptor
   *
   * @param   config the info passed in from the deployment descriptor
   * @return  observation type
   */
  public static int getObservationType(HandlerInfo config)
  {
      Map map = config.getHandlerConfig();
      String observationType = null;
      int oType = SERVER_OBSERVATION_TYPE;

      // use the config information
      if (map.containsKey(CONFIG_OBSERVATION_TYPE))
      {
          // Throws ClassCastException if the configured value is not a String.
          observationType = (String) map.get(CONFIG_OBSERVATION_TYPE);
          
          if ((observationType != null)
              && (!observationType.equals("")))
          {
             // do conversion to int
             if ((observationType != null)
                 && (observationType.equals(sCLIENT_OBSERVATION_TYPE)))
             {
               // Only the exact text "2" selects client mode; any other value, including "client",
               // gives server mode.
               oType = CLIENT_OBSERVATION_TYPE;
             }
             else
             {
               oType = SERVER_OBSERVATION_TYPE;
             }
          }
      }
      else
      {
           // assume a server type unless otherwise indicated
           log.error("observation type not determinable from handler configuration, server assumed");
      }

      return oType;

  } 

}
