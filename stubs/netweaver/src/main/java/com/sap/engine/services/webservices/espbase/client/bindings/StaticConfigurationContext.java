/* Stand-in for NetWeaver 7.1's static configuration context (host class): the interface data of a client port. */
package com.sap.engine.services.webservices.espbase.client.bindings;

import com.sap.engine.services.webservices.espbase.mappings.InterfaceMapping;

public class StaticConfigurationContext {
    private final InterfaceMapping interfaceData;

    public StaticConfigurationContext(InterfaceMapping interfaceData) {
        this.interfaceData = interfaceData;
    }

    public InterfaceMapping getInterfaceData() {
        return interfaceData;
    }
}
