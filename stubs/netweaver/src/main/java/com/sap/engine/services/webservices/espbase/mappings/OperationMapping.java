/* Stand-in for NetWeaver 7.1's OperationMapping (host class): the named properties of an operation. */
package com.sap.engine.services.webservices.espbase.mappings;

import java.util.HashMap;
import java.util.Map;

public class OperationMapping {
    private final Map<String, String> properties = new HashMap<String, String>();

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
