/* Stand-in for NetWeaver's JAXRPCHandlersEngine (host class): makes empty SAAJ messages. */
package com.sap.engine.services.webservices.jaxrpc.handlers;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class JAXRPCHandlersEngine {
    public static SOAPMessage createMessage() throws SOAPException {
        return MessageFactory.newInstance().createMessage();
    }
}
