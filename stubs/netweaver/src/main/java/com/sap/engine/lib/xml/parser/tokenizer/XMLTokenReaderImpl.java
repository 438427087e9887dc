/* Stand-in for NetWeaver's XMLTokenReaderImpl (host class): reads a SOAP message stream; next() moves to the first element in its Body, then answers EOF (6); getDOMRepresentation copies the current element into a DOM. */
package com.sap.engine.lib.xml.parser.tokenizer;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sap.engine.lib.xml.parser.handlers.INamespaceHandler;
import com.sap.engine.lib.xml.parser.helpers.CharArray;

public class XMLTokenReaderImpl {
    public static final int STARTELEMENT = 0;
    public static final int EOF = 6;

    private final InputStream in;
    private Element root;
    private Element current;

    public XMLTokenReaderImpl(InputStream in) {
        this.in = in;
    }

    public void begin() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        root = (Element) ((Element) envelope.getElementsByTagNameNS(envelope.getNamespaceURI(), "Body").item(0)).getElementsByTagName("*").item(0);
    }

    /** The document declares its own prefixes, so added ones are not needed. */
    public INamespaceHandler getNamespaceHandler() {
        return new INamespaceHandler() {
            public void add(CharArray prefix, CharArray namespace) {
            }
        };
    }

    public int next() {
        current = root;
        root = null;
        return current == null ? EOF : STARTELEMENT;
    }

    public void getDOMRepresentation(Element parent) {
        parent.appendChild(parent.getOwnerDocument().importNode(current, true));
    }
}
