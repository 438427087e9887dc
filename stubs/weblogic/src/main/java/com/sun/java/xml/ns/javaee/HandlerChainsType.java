/* Stand-in for WebLogic 10's javaee HandlerChainsType (host class): the handler chains of a document. */
package com.sun.java.xml.ns.javaee;

public class HandlerChainsType {
    private final HandlerChainType[] handlerChains;

    public HandlerChainsType(HandlerChainType[] handlerChains) {
        this.handlerChains = handlerChains;
    }

    public HandlerChainType[] getHandlerChainArray() {
        return handlerChains;
    }
}
