/* Stand-in for NetWeaver 7.1's InterfaceMapping (host class): the operation mappings of an interface by Java method name. */
package com.sap.engine.services.webservices.espbase.mappings;

import java.util.Map;

public class InterfaceMapping {
    private final Map<String, OperationMapping> operations;

    public InterfaceMapping(Map<String, OperationMapping> operations) {
        this.operations = operations;
    }

    public OperationMapping getOperationByJavaName(String javaName) {
        return operations.get(javaName);
    }
}
