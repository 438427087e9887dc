package com.dorratra.powerpack.webservices.extension.agent;

/**
 * The host's handler is of a kind the WSDM handler cannot be inserted into.
 */
public class UnsupportedHandlerException extends Exception
{
  /**
   * Carries only a message, with no cause.
   */
  public UnsupportedHandlerException(String message)
  {
    super(message);
  }
}
