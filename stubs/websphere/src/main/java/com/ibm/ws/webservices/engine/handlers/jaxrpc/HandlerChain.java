/* Stand-in for WebSphere's JAX-RPC HandlerChain (host class): the handler infos of a chain, in order. */
package com.ibm.ws.webservices.engine.handlers.jaxrpc;

import java.util.ArrayList;

public class HandlerChain extends ArrayList<Object> {
}
