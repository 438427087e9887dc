/* Stand-in for WebSphere's web-services ServerEngine (host class): the engine that serves web-service calls. */
package com.ibm.ws.webservices.engine.server;

public class ServerEngine {
}
