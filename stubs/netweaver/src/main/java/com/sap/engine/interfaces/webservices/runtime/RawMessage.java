/* Stand-in for NetWeaver's RawMessage (host interface): a message as the transport binding holds it. */
package com.sap.engine.interfaces.webservices.runtime;

public interface RawMessage {
}
