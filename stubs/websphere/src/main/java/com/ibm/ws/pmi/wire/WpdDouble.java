/* Stand-in for WebSphere's PMI v4 WpdDouble (host class): a double data value. */
package com.ibm.ws.pmi.wire;

public class WpdDouble extends WpdData {

    private final double value;

    public WpdDouble(int id, double value) {
        super(id);
        this.value = value;
    }

    public double getDoubleValue() {
        return value;
    }
}
