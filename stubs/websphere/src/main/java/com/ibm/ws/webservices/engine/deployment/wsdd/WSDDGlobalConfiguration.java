/* Stand-in for WebSphere's WSDDGlobalConfiguration (host class): the deployment item of an engine's global handlers. */
package com.ibm.ws.webservices.engine.deployment.wsdd;

public class WSDDGlobalConfiguration {
}
