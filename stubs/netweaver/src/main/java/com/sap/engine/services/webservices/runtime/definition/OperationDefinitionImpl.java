/* Stand-in for NetWeaver's OperationDefinitionImpl (host class): an operation's name and keys. */
package com.sap.engine.services.webservices.runtime.definition;

import com.sap.engine.interfaces.webservices.runtime.Key;
import com.sap.engine.interfaces.webservices.runtime.OperationDefinition;

public class OperationDefinitionImpl implements OperationDefinition {
    private final String operationName;
    private final Key[] keys;

    public OperationDefinitionImpl(String operationName, Key[] keys) {
        this.operationName = operationName;
        this.keys = keys;
    }

    public String getOperationName() {
        return operationName;
    }

    public Key[] getKeys() {
        return keys;
    }
}
