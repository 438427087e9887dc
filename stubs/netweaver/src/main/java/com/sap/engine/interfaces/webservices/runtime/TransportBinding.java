/* Stand-in for NetWeaver's TransportBinding (host interface): gives the raw message of a call. */
package com.sap.engine.interfaces.webservices.runtime;

public interface TransportBinding {
    RawMessage getRawMessage() throws TransportBindingException;
}
