/* Stand-in for WebSphere's PMI v4 WpdLoad (host class): a double data value. */
package com.ibm.ws.pmi.wire;

public class WpdLoad extends WpdData {

    private final double value;

    public WpdLoad(int id, double value) {
        super(id);
        this.value = value;
    }

    public double getLastValue() {
        return value;
    }
}
