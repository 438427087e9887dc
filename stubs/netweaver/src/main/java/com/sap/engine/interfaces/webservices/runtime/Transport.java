/* Stand-in for NetWeaver's runtime Transport (host interface): the entry point a call came in on. */
package com.sap.engine.interfaces.webservices.runtime;

public interface Transport {
    String getEntryPointID();
}
