/* Stand-in for NetWeaver's ServerProtocolAppStateEvents (host interface): application start and stop told to a server protocol. */
package com.sap.engine.interfaces.webservices.runtime;

public interface ServerProtocolAppStateEvents {
    void onStartApplicationEvent(RuntimeContext runtimeContext);

    void onStopApplicationEvent(RuntimeContext runtimeContext);
}
