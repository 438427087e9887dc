/* Stand-in for NetWeaver's ProtocolContext (host class): the runtime context of a call and the properties the protocols share for it. */
package com.sap.engine.interfaces.webservices.runtime;

import java.util.HashMap;
import java.util.Map;

public class ProtocolContext {
    private final RuntimeContext runtimeContext;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public ProtocolContext(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
    }

    public RuntimeContext getRuntimeContext() {
        return runtimeContext;
    }

    public Map<String, Object> getPropertiesReference() {
        return properties;
    }
}
