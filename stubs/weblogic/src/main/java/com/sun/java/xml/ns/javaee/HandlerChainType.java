/* Stand-in for WebLogic 10's javaee HandlerChainType (host class): one handler chain, the handler classes it names. */
package com.sun.java.xml.ns.javaee;

import java.util.List;

public class HandlerChainType {
    private final List<String> handlerClasses;

    public HandlerChainType(List<String> handlerClasses) {
        this.handlerClasses = handlerClasses;
    }

    public String toString() {
        return "handler-chain" + handlerClasses;
    }
}
