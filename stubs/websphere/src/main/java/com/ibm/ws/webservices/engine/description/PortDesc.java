/* Stand-in for WebSphere's PortDesc (host class): a port's name. */
package com.ibm.ws.webservices.engine.description;

public class PortDesc {
    private final String name;

    public PortDesc(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
