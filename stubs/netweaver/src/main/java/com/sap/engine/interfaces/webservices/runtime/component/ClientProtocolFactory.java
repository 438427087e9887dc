/* Stand-in for NetWeaver's ClientProtocolFactory (host interface): makes a client protocol. */
package com.sap.engine.interfaces.webservices.runtime.component;

import com.sap.engine.interfaces.webservices.client.ClientFeatureProvider;

public interface ClientProtocolFactory {
    ClientFeatureProvider newInstance();
}
