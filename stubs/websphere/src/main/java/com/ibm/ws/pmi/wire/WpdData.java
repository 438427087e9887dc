/* Stand-in for WebSphere's PMI v4 WpdData (host class): a data value with the id of its PmiDataInfo. */
package com.ibm.ws.pmi.wire;

public abstract class WpdData {

    private final int id;

    protected WpdData(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
