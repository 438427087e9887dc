/* Stand-in for WebSphere's web-services ClientEngine (host class): the engine that sends web-service calls. */
package com.ibm.ws.webservices.engine.client;

public class ClientEngine {
}
