/* Stand-in for NetWeaver's client ProtocolList (host class): the client protocols of a port, in order. */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

import java.util.ArrayList;

public class ProtocolList extends ArrayList<AbstractProtocol> {
}
