/* Stand-in for NetWeaver 7.1's espbase SOAPMessage (host interface): a SOAP message with its header list. */
package com.sap.engine.services.webservices.espbase.messaging;

import java.io.IOException;
import java.io.OutputStream;

public interface SOAPMessage {
    SOAPHeaderList getSOAPHeaders();

    void writeTo(OutputStream out) throws IOException;
}
