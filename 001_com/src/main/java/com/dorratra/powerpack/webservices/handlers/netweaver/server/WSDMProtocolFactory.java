package com.dorratra.powerpack.webservices.handlers.netweaver.server;

import com.sap.engine.interfaces.webservices.runtime.Protocol;
import com.sap.engine.interfaces.webservices.runtime.component.ProtocolFactory;

/**
 * Factory that the NetWeaver 6.40/7.0 server registers under "WSDMProtocol": it hands out the
 * WSDM server protocol.
 */
public class WSDMProtocolFactory implements ProtocolFactory
{
  /**
   * @param serviceContext the web-services container's context; the WSDM protocol needs nothing
   *                       from it
   */
  public WSDMProtocolFactory(Object serviceContext)
  {
  }

  /**
   * Each call returns a new protocol; no instance is shared between calls.
   */
  public Protocol newInstance()
  {
    return new WSDMProtocol();
  }
}
