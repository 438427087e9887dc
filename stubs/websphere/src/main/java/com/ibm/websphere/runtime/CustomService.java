/* Stand-in for WebSphere's CustomService (host interface): a service the server initializes at startup with its custom properties. */
package com.ibm.websphere.runtime;

import java.util.Properties;

public interface CustomService {

    void initialize(Properties configProperties) throws Exception;

    void shutdown() throws Exception;
}
