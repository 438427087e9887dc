/* Stand-in for NetWeaver 7.1's ClientConfigurationContext (host class): a client call's operation, service, static data, message and dynamic context. */
package com.sap.engine.services.webservices.espbase.client.bindings;

import com.sap.engine.interfaces.webservices.esp.ConfigurationContext;

public class ClientConfigurationContext extends ConfigurationContext {
    private final String operationName;
    private final ClientServiceContext serviceContext;
    private final StaticConfigurationContext staticContext;

    public ClientConfigurationContext(Object message, String operationName, ClientServiceContext serviceContext, StaticConfigurationContext staticContext) {
        super(message);
        this.operationName = operationName;
        this.serviceContext = serviceContext;
        this.staticContext = staticContext;
    }

    public String getOperationName() {
        return operationName;
    }

    public ClientServiceContext getServiceContext() {
        return serviceContext;
    }

    public StaticConfigurationContext getStaticContext() {
        return staticContext;
    }
}
