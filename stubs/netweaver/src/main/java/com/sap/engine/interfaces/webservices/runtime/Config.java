/* Stand-in for NetWeaver's runtime Config (host interface): the configuration of a feature. */
package com.sap.engine.interfaces.webservices.runtime;

public interface Config {
}
