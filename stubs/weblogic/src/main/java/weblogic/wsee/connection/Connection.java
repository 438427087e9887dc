/* Stand-in for WebLogic 9/10's Connection (host class): the transport a call travels on. */
package weblogic.wsee.connection;

import weblogic.wsee.connection.transport.Transport;

public class Connection {
    private final Transport transport;

    public Connection(Transport transport) {
        this.transport = transport;
    }

    public Transport getTransport() {
        return transport;
    }
}
