/*
 * Plain mutable bean with no logic. The observation type is fixed at construction, and every other
 * field starts null or zero until a handler step fills it: request fields on the way in, then
 * response, end time and fault on the way out.
 */
package com.dorratra.powerpack.webservices.handlers;

import com.dorratra.powerpack.webservices.extension.wsdm71mmi.FaultInfo;

import javax.xml.soap.SOAPMessage;

/**
 * Record of one web-service call as a handler sees it: built on the request, kept in the host's
 * message context under WSDM_TRANSID and completed on the response or fault.
 */
public class WsdmMessageContext
{
  /**
   * The tests compare it with WsdmHandlerUtil.SERVER_OBSERVATION_TYPE and CLIENT_OBSERVATION_TYPE;
   * it cannot change after construction.
   */
  private final int observationType;
  private String operationName;
  /**
   * The NetWeaver provider protocol puts the body element's namespace both here and in
   * serviceName, so for a getQuote element in urn:stock both read urn:stock.
   */
  private String operationNameSpace;
  private String portName;
  private String serviceName;
  private String requestorLocation;
  /**
   * On the NetWeaver server side this stays null when the request carried no correlation header.
   */
  private String correlationId;
  /**
   * Whole serialized message as text; the provider protocol decodes its bytes as UTF-8.
   */
  private String requestMessage;
  private String responseMessage;
  private SOAPMessage requestSOAPMessage;
  private SOAPMessage responseSOAPMessage;
  private long endTime;
  /**
   * Null until a fault is spooled; the NetWeaver test checks that it is still null after the
   * request.
   */
  private FaultInfo faultInfo;

  public WsdmMessageContext(int observationType)
  {
    this.observationType = observationType;
  }

  public int getObservationType()
  {
    return observationType;
  }

  public String getOperationName()
  {
    return operationName;
  }

  public void setOperationName(String operationName)
  {
    this.operationName = operationName;
  }

  public String getOperationNameSpace()
  {
    return operationNameSpace;
  }

  public void setOperationNameSpace(String operationNameSpace)
  {
    this.operationNameSpace = operationNameSpace;
  }

  public String getPortName()
  {
    return portName;
  }

  public void setPortName(String portName)
  {
    this.portName = portName;
  }

  public String getServiceName()
  {
    return serviceName;
  }

  public void setServiceName(String serviceName)
  {
    this.serviceName = serviceName;
  }

  public String getRequestorLocation()
  {
    return requestorLocation;
  }

  public void setRequestorLocation(String requestorLocation)
  {
    this.requestorLocation = requestorLocation;
  }

  public String getCorrelationId()
  {
    return correlationId;
  }

  public void setCorrelationId(String correlationId)
  {
    this.correlationId = correlationId;
  }

  public void setRequestMessage(String requestMessage)
  {
    this.requestMessage = requestMessage;
  }

  public void setResponseMessage(String responseMessage)
  {
    this.responseMessage = responseMessage;
  }

  public void setRequestSOAPMessage(SOAPMessage requestSOAPMessage)
  {
    this.requestSOAPMessage = requestSOAPMessage;
  }

  public void setResponseSOAPMessage(SOAPMessage responseSOAPMessage)
  {
    this.responseSOAPMessage = responseSOAPMessage;
  }

  public void setEndTime(long endTime)
  {
    this.endTime = endTime;
  }

  public FaultInfo getFaultInfo()
  {
    return faultInfo;
  }

  public void setFaultInfo(FaultInfo faultInfo)
  {
    this.faultInfo = faultInfo;
  }
}
