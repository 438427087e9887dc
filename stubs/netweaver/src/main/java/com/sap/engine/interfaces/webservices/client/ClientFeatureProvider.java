/* Stand-in for NetWeaver's ClientFeatureProvider (host interface): a client protocol and the features it provides. */
package com.sap.engine.interfaces.webservices.client;

public interface ClientFeatureProvider {
    String getName();

    String[] getFeatures();
}
