/* Stand-in for WebSphere's ExtendedHandlerInfo (host class): a JAX-RPC HandlerInfo with a name. */
package com.ibm.ws.webservices.engine.handlers.jaxrpc;

import javax.xml.rpc.handler.HandlerInfo;

public class ExtendedHandlerInfo extends HandlerInfo {
    private String name;

    public ExtendedHandlerInfo(HandlerInfo handlerInfo) {
        super(handlerInfo.getHandlerClass(), handlerInfo.getHandlerConfig(), handlerInfo.getHeaders());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
