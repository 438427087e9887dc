/*
 * Mutable record of one SOAP fault: code, string, actor, node, detail strings and a flag, all
 * filled through setters. Of these, only the code, the string and the details can be read back
 * here.
 */
package com.dorratra.powerpack.webservices.extension.wsdm71mmi;

/**
 * A SOAP fault as a handler captured it (WsdmHandlerUtil.spoolFault).
 */
public class FaultInfo
{
  private String faultActor;
  private String faultCode;
  private String faultNode;
  private String faultString;
  /**
   * Stored and returned as the same array, not copied. The NetWeaver provider protocol fills it
   * with localName:text entries, such as code:42.
   */
  private String[] faultDetails;
  private boolean wsdmfault;

  public void setFaultActor(String faultActor)
  {
    this.faultActor = faultActor;
  }

  public String getFaultCode()
  {
    return faultCode;
  }

  public void setFaultCode(String faultCode)
  {
    this.faultCode = faultCode;
  }

  public void setFaultNode(String faultNode)
  {
    this.faultNode = faultNode;
  }

  public String getFaultString()
  {
    return faultString;
  }

  public void setFaultString(String faultString)
  {
    this.faultString = faultString;
  }

  public String[] getFaultDetails()
  {
    return faultDetails;
  }

  public void setFaultDetails(String[] faultDetails)
  {
    this.faultDetails = faultDetails;
  }

  public void setWsdmfault(boolean wsdmfault)
  {
    this.wsdmfault = wsdmfault;
  }
}
