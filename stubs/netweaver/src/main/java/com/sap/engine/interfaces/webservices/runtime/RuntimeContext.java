/* Stand-in for NetWeaver's RuntimeContext (host class): the operation, transport binding and transport of a call. */
package com.sap.engine.interfaces.webservices.runtime;

public class RuntimeContext {
    private final OperationDefinition operation;
    private final TransportBinding transportBinding;
    private final Transport transport;

    public RuntimeContext(OperationDefinition operation, TransportBinding transportBinding, Transport transport) {
        this.operation = operation;
        this.transportBinding = transportBinding;
        this.transport = transport;
    }

    public OperationDefinition getOperation() {
        return operation;
    }

    public TransportBinding getRuntimeTransportBinding() {
        return transportBinding;
    }

    public Transport getTransport() {
        return transport;
    }
}
