/* Stand-in for NetWeaver 7.1's ClientServiceContext (host class): the qualified name of the called service. */
package com.sap.engine.services.webservices.espbase.client.bindings;

import javax.xml.namespace.QName;

public class ClientServiceContext {
    private final QName serviceName;

    public ClientServiceContext(QName serviceName) {
        this.serviceName = serviceName;
    }

    public QName getServiceName() {
        return serviceName;
    }
}
