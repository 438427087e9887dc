/* Stand-in for NetWeaver's client AbstractMessage (host interface): a message of a client call. */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

public interface AbstractMessage {
}
