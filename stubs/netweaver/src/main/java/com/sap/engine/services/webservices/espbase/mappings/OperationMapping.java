/* Stand-in for NetWeaver 7.1's OperationMapping (host class): the named properties of an operation. */
package com.sap.engine.services.webservices.espbase.mappings;

import java.util.Map;

public class OperationMapping {
    private final Map<String, String> properties;

    public OperationMapping(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }
}
