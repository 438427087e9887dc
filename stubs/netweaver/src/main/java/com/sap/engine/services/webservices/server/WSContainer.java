/* Stand-in for NetWeaver's WSContainer (host class): the web-services container's protocol factory registry and service context. */
package com.sap.engine.services.webservices.server;

import com.sap.engine.services.webservices.runtime.component.ProtocolFactoryRegistry;

public class WSContainer {
    private static final ProtocolFactoryRegistry registry = new ProtocolFactoryRegistry();
    private static final Object serviceContext = new Object();

    public static ProtocolFactoryRegistry getProtocolFactoryRegistry() {
        return registry;
    }

    public static Object getServiceContext() {
        return serviceContext;
    }
}
