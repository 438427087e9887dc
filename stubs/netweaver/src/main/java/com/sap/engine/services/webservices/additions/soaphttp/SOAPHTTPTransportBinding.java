/* Stand-in for NetWeaver's SOAPHTTPTransportBinding (host class): the SOAP/HTTP binding of a call, with its message and transport. */
package com.sap.engine.services.webservices.additions.soaphttp;

import com.sap.engine.interfaces.webservices.runtime.RawMessage;
import com.sap.engine.interfaces.webservices.runtime.Transport;
import com.sap.engine.interfaces.webservices.runtime.TransportBinding;

public class SOAPHTTPTransportBinding implements TransportBinding {
    private final RawMessage rawMessage;
    private final Transport transport;

    public SOAPHTTPTransportBinding(RawMessage rawMessage, Transport transport) {
        this.rawMessage = rawMessage;
        this.transport = transport;
    }

    public RawMessage getRawMessage() {
        return rawMessage;
    }

    public Transport getTransport() {
        return transport;
    }
}
