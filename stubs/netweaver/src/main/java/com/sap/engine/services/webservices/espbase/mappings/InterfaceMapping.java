/* Stand-in for NetWeaver 7.1's InterfaceMapping (host class): the operation mappings of an interface by Java method name. */
package com.sap.engine.services.webservices.espbase.mappings;

import java.util.HashMap;
import java.util.Map;

public class InterfaceMapping {
    private final Map<String, OperationMapping> operations = new HashMap<String, OperationMapping>();

    public void addOperation(String javaName, OperationMapping operation) {
        operations.put(javaName, operation);
    }

    public OperationMapping getOperationByJavaName(String javaName) {
        return operations.get(javaName);
    }
}
