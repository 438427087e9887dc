/* Stand-in for NetWeaver's OperationDefinition (host interface): an operation of a web service. */
package com.sap.engine.interfaces.webservices.runtime;

public interface OperationDefinition {
    String getOperationName();
}
