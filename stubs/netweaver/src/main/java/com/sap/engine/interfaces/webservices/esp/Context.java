/* Stand-in for NetWeaver 7.1's esp Context (host class): named properties kept for one call. */
package com.sap.engine.interfaces.webservices.esp;

import java.util.HashMap;
import java.util.Map;

public class Context {
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
