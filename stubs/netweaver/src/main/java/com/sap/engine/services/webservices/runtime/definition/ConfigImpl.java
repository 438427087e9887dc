/* Stand-in for NetWeaver's ConfigImpl (host class): a feature's configuration properties. */
package com.sap.engine.services.webservices.runtime.definition;

import java.util.Hashtable;
import java.util.Map;

import com.sap.engine.interfaces.webservices.runtime.Config;

public class ConfigImpl implements Config {
    private final Hashtable properties = new Hashtable();

    public void addProperties(Map newProperties) {
        properties.putAll(newProperties);
    }
}
