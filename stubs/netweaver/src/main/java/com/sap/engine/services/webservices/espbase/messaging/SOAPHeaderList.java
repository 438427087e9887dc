/* Stand-in for NetWeaver 7.1's SOAPHeaderList (host class): the header elements of a SOAP message. */
package com.sap.engine.services.webservices.espbase.messaging;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPHeaderList {
    private final Document document;
    private final List<Element> headers = new ArrayList<Element>();

    public SOAPHeaderList(Document document) {
        this.document = document;
    }

    public Element createHeader(QName name) {
        return document.createElementNS(name.getNamespaceURI(), name.getLocalPart());
    }

    public void addHeader(Element header) {
        headers.add(header);
    }

    public Element[] getHeaders() {
        return headers.toArray(new Element[headers.size()]);
    }

    public int size() {
        return headers.size();
    }
}
