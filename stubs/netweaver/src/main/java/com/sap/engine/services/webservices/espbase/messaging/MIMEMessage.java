/* Stand-in for NetWeaver 7.1's MIMEMessage (host interface): a SOAP message as the transport carries it. */
package com.sap.engine.services.webservices.espbase.messaging;

public interface MIMEMessage extends SOAPMessage {
}
