/* Stand-in for NetWeaver 7.1's SOAPMessageImpl (host class): a SOAP envelope as a DOM; its header list is written into the envelope's Header. */
package com.sap.engine.services.webservices.espbase.messaging.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sap.engine.services.webservices.espbase.messaging.MIMEMessage;
import com.sap.engine.services.webservices.espbase.messaging.SOAPHeaderList;

public class SOAPMessageImpl implements MIMEMessage {
    private static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private final Element envelope;
    private final SOAPHeaderList headers;

    public SOAPMessageImpl(Element envelope) {
        this.envelope = envelope;
        this.headers = new SOAPHeaderList(envelope.getOwnerDocument());
    }

    public SOAPHeaderList getSOAPHeaders() {
        return headers;
    }

    /** The envelope namespace by its prefix, as the message declares it. */
    public Map getBuiltInEnvNamespaceMap() {
        return Collections.singletonMap(SOAP_ENVELOPE_NS, envelope.getPrefix() == null ? "" : envelope.getPrefix());
    }

    public void writeTo(OutputStream out) throws IOException {
        try {
            Element copy = (Element) envelope.cloneNode(true);
            if (headers.size() > 0) {
                Element header = copy.getOwnerDocument().createElementNS(SOAP_ENVELOPE_NS, envelope.getPrefix() == null ? "Header" : envelope.getPrefix() + ":Header");
                for (Element element : headers.getHeaders()) {
                    header.appendChild(element.cloneNode(true));
                }
                copy.insertBefore(header, copy.getFirstChild());
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(copy), new StreamResult(out));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
