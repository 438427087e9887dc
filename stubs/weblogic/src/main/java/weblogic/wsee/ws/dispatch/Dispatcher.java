/* Stand-in for WebLogic 9/10's Dispatcher (host interface): the connection and the operation of the call being dispatched. */
package weblogic.wsee.ws.dispatch;

import weblogic.wsee.connection.Connection;
import weblogic.wsee.wsdl.WsdlOperation;

public interface Dispatcher {
    Connection getConnection();

    WsdlOperation getOperation();
}
