/* Stand-in for NetWeaver's ClientMimeMessage (host class): a client call's message holding its SOAP message. */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding;

import com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractMessage;

public class ClientMimeMessage implements AbstractMessage {
    private final ClientSOAPMessage soapMessage;

    public ClientMimeMessage(ClientSOAPMessage soapMessage) {
        this.soapMessage = soapMessage;
    }

    public ClientSOAPMessage getSOAPMessage() {
        return soapMessage;
    }
}
