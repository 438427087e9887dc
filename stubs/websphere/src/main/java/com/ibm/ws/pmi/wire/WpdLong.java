/* Stand-in for WebSphere's PMI v4 WpdLong (host class): a long data value. */
package com.ibm.ws.pmi.wire;

public class WpdLong extends WpdData {

    private final long value;

    public WpdLong(int id, long value) {
        super(id);
        this.value = value;
    }

    public long getLongValue() {
        return value;
    }
}
