/* Stand-in for WebLogic 9/10's JaxrpcChainHandler (host class): the dispatcher's handler that runs a configured JaxrpcHandlerChain. */
package weblogic.wsee.ws.dispatch.server;

public class JaxrpcChainHandler {
}
