/* Stand-in for WebLogic 9/10's ServerDispatcher (host class): dispatches a call that came in to a web service. */
package weblogic.wsee.ws.dispatch.server;

import weblogic.wsee.connection.Connection;
import weblogic.wsee.ws.dispatch.Dispatcher;
import weblogic.wsee.wsdl.WsdlOperation;

public class ServerDispatcher implements Dispatcher {
    private final Connection connection;
    private final WsdlOperation operation;

    public ServerDispatcher(Connection connection, WsdlOperation operation) {
        this.connection = connection;
        this.operation = operation;
    }

    public Connection getConnection() {
        return connection;
    }

    public WsdlOperation getOperation() {
        return operation;
    }
}
