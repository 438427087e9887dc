/* Stand-in for NetWeaver's client PropertyContext (host class): the properties of a client call, in named sub-contexts. */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

import java.util.HashMap;
import java.util.Map;

public class PropertyContext {
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private final Map<String, PropertyContext> subContexts = new HashMap<String, PropertyContext>();

    public PropertyContext getSubContext(String name) {
        PropertyContext subContext = subContexts.get(name);
        if (subContext == null) {
            subContext = new PropertyContext();
            subContexts.put(name, subContext);
        }
        return subContext;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
