/* Stand-in for WebLogic 9/10's JaxrpcHandlerChain (host class): builds the JAX-RPC handlers of a handler list and initialises them. */
package weblogic.wsee.handler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

public class JaxrpcHandlerChain {
    private final HandlerList handlerList;
    private final List<Handler> handlers = new ArrayList<Handler>();

    public JaxrpcHandlerChain(HandlerList handlerList) {
        this.handlerList = handlerList;
    }

    public void init() throws Exception {
        for (int i = 0; i < handlerList.size(); i++) {
            HandlerInfo info = handlerList.getInfo(i);
            Handler handler = (Handler) info.getHandlerClass().newInstance();
            handler.init(info);
            handlers.add(handler);
        }
    }
}
