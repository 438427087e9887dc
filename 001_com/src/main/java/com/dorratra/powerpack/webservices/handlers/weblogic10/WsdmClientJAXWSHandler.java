package com.dorratra.powerpack.webservices.handlers.weblogic10;

/**
 * The JAX-WS handler on the client side (observation type 2): WsdmJAXWSHandler takes its type
 * from this class name, and treats an outbound message as the request it sends.
 */
public class WsdmClientJAXWSHandler extends WsdmJAXWSHandler
{
}
