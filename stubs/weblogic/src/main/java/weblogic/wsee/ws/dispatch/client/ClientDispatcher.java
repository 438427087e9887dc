/* Stand-in for WebLogic 9/10's ClientDispatcher (host class): dispatches a call that goes out to a web service. */
package weblogic.wsee.ws.dispatch.client;

import weblogic.wsee.connection.Connection;
import weblogic.wsee.ws.dispatch.Dispatcher;
import weblogic.wsee.wsdl.WsdlOperation;

public class ClientDispatcher implements Dispatcher {
    private final Connection connection;
    private final WsdlOperation operation;

    public ClientDispatcher(Connection connection, WsdlOperation operation) {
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
