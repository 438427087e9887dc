/* Stand-in for NetWeaver's ProtocolFactoryRegistry (host class): the server protocol factories by name. */
package com.sap.engine.services.webservices.runtime.component;

import java.util.HashMap;
import java.util.Map;

import com.sap.engine.interfaces.webservices.runtime.component.ProtocolFactory;

public class ProtocolFactoryRegistry {
    private final Map<String, ProtocolFactory> factories = new HashMap<String, ProtocolFactory>();

    public void registerProtocolFactory(String name, ProtocolFactory factory) {
        factories.put(name, factory);
    }
}
