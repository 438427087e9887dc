/* Stand-in for WebSphere's PMI DataDescriptor (host class): the path of a PMI module and its sub-collections. */
package com.ibm.ws.pmi.server;

public class DataDescriptor {

    private final String[] path;

    public DataDescriptor(String[] path) {
        this.path = path;
    }

    public String[] getPath() {
        return path;
    }
}
