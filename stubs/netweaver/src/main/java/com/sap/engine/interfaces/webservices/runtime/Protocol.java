/* Stand-in for NetWeaver 6.40/7.0's server Protocol (host interface): a protocol the web-services runtime runs on each request, response and fault. */
package com.sap.engine.interfaces.webservices.runtime;

public interface Protocol {
    Config getRequiredFeatures();

    String getProtocolName();

    void init();

    boolean handleRequest(ProtocolContext context) throws ProtocolException, MessageException;

    boolean handleResponse(ProtocolContext context) throws ProtocolException;

    boolean handleFault(ProtocolContext context) throws ProtocolException;
}
