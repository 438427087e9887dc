/* Stand-in for NetWeaver's SOAP/HTTP server transport (host class): the HTTP request a call came in on. */
package com.sap.engine.interfaces.webservices.runtime.soaphttp;

import javax.servlet.http.HttpServletRequest;

import com.sap.engine.interfaces.webservices.runtime.Transport;

public class HTTPTransport implements Transport {
    private final String entryPointID;
    private final HttpServletRequest request;

    public HTTPTransport(String entryPointID, HttpServletRequest request) {
        this.entryPointID = entryPointID;
        this.request = request;
    }

    public String getEntryPointID() {
        return entryPointID;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
