/* Stand-in for NetWeaver's client HTTPTransport (host class): the endpoint a client call goes to and the response stream it reads. */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding;

import java.io.InputStream;

public class HTTPTransport {
    private final String endpoint;
    private final InputStream responseStream;

    public HTTPTransport(String endpoint, InputStream responseStream) {
        this.endpoint = endpoint;
        this.responseStream = responseStream;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public InputStream getResponseStream() {
        return responseStream;
    }
}
