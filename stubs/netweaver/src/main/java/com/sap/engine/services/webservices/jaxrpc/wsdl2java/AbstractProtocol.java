/* Stand-in for NetWeaver 6.40/7.0's client AbstractProtocol (host interface): a protocol the client runtime runs on each request, response and fault. */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

import com.sap.engine.interfaces.webservices.client.ClientFeatureProvider;

public interface AbstractProtocol extends ClientFeatureProvider {
    void init(PropertyContext property) throws ClientProtocolException;

    boolean handleRequest(AbstractMessage message, PropertyContext property) throws ClientProtocolException;

    boolean handleResponse(AbstractMessage message, PropertyContext property) throws ClientProtocolException;

    boolean handleFault(AbstractMessage message, PropertyContext property) throws ClientProtocolException;

    boolean isFeatureImplemented(String featureName, PropertyContext property);
}
