/* Stand-in for NetWeaver's PropertyDescriptorInterfaceImpl (host class): a named configuration value. */
package com.sap.engine.services.webservices.runtime.definition;

public class PropertyDescriptorInterfaceImpl {
    private final String name;
    private final String value;

    public PropertyDescriptorInterfaceImpl(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
