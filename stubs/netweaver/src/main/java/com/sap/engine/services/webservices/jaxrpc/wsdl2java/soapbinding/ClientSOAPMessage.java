/* Stand-in for NetWeaver's ClientSOAPMessage (host class): a SOAP envelope as a DOM, with its live list of header elements written out before the body. */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ClientSOAPMessage {
    private static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private final Element envelope;
    private final ArrayList<Element> headers = new ArrayList<Element>();

    public ClientSOAPMessage(Element envelope) {
        this.envelope = envelope;
    }

    public Element getSoapBody() {
        for (Node node = envelope.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && "Body".equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    public Element createSoapHeader(String namespace, String name) {
        return envelope.getOwnerDocument().createElementNS(namespace, name);
    }

    public ArrayList getHeaders() {
        return headers;
    }

    /** Writes the envelope with a Header holding the header list. */
    public void writeTo(OutputStream out) throws IOException {
        try {
            Element copy = (Element) envelope.cloneNode(true);
            if (!headers.isEmpty()) {
                Element header = copy.getOwnerDocument().createElementNS(SOAP_ENVELOPE_NS, envelope.getPrefix() == null ? "Header" : envelope.getPrefix() + ":Header");
                for (Element element : headers) {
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
