/* Stand-in for WebLogic 10's javaee HandlerChainsDocument (host class): a parsed handler-chains XML document. */
package com.sun.java.xml.ns.javaee;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HandlerChainsDocument {
    private final HandlerChainsType handlerChains;

    private HandlerChainsDocument(HandlerChainsType handlerChains) {
        this.handlerChains = handlerChains;
    }

    public HandlerChainsType getHandlerChains() {
        return handlerChains;
    }

    public static final class Factory {
        /** Reads each handler-chain element with the handler classes it names. */
        public static HandlerChainsDocument parse(String xml) throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
            List<HandlerChainType> chains = new ArrayList<HandlerChainType>();
            // This stub keeps only the trimmed handler-class text inside each handler-chain
            // element, while the WebLogic class keeps the whole parsed handler-chains document,
            // with its other elements.
            NodeList chainElements = root.getElementsByTagNameNS("*", "handler-chain");
            for (int i = 0; i < chainElements.getLength(); i++) {
                NodeList classElements = ((Element) chainElements.item(i)).getElementsByTagNameNS("*", "handler-class");
                List<String> classes = new ArrayList<String>();
                for (int j = 0; j < classElements.getLength(); j++) {
                    classes.add(classElements.item(j).getTextContent().trim());
                }
                chains.add(new HandlerChainType(classes));
            }
            return new HandlerChainsDocument(new HandlerChainsType(chains.toArray(new HandlerChainType[chains.size()])));
        }
    }
}
