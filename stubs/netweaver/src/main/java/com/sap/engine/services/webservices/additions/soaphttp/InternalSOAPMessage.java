/* Stand-in for NetWeaver's InternalSOAPMessage (host class): a SOAP envelope as a DOM, with its live list of header elements. */
package com.sap.engine.services.webservices.additions.soaphttp;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sap.engine.interfaces.webservices.runtime.RawMessage;

public class InternalSOAPMessage implements RawMessage {
    private final Element envelope;
    private final ArrayList<Element> headers = new ArrayList<Element>();

    /** Takes the header elements of the envelope into the header list. */
    public InternalSOAPMessage(Element envelope) {
        this.envelope = envelope;
        Element header = child("Header");
        for (Node node = (header == null) ? null : header.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                headers.add((Element) node);
            }
        }
    }

    public Element getSoapEnvelope() {
        return envelope;
    }

    public Element getSoapBody() {
        return child("Body");
    }

    public ArrayList getHeaders() {
        return headers;
    }

    private Element child(String localName) {
        for (Node node = envelope.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }
}
