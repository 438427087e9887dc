/* Stand-in for WebSphere's PMI v4 WpdInt (host class): a int data value. */
package com.ibm.ws.pmi.wire;

public class WpdInt extends WpdData {

    private final int value;

    public WpdInt(int id, int value) {
        super(id);
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }
}
