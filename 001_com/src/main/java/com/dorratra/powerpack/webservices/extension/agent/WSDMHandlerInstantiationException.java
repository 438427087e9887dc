package com.dorratra.powerpack.webservices.extension.agent;

/**
 * A WSDM handler could not be built or inserted into a host's handler chain.
 */
public class WSDMHandlerInstantiationException extends Exception
{
  /**
   * The message is the cause's toString, or null for a null cause.
   */
  public WSDMHandlerInstantiationException(Throwable cause)
  {
    super(cause);
  }
}
