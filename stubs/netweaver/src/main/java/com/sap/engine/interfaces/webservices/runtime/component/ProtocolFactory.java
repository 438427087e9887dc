/* Stand-in for NetWeaver's server ProtocolFactory (host interface): makes the protocol registered under a name. */
package com.sap.engine.interfaces.webservices.runtime.component;

import com.sap.engine.interfaces.webservices.runtime.Protocol;

public interface ProtocolFactory {
    Protocol newInstance();
}
