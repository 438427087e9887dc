/* Stand-in for WebSphere's PMI v6 WSRangeStatistic (host class): the current value of a range. */
package com.ibm.websphere.pmi.stat;

public class WSRangeStatistic implements WSStatistic {

    private final int id;

    private final long value;

    public WSRangeStatistic(int id, long value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public long getCurrent() {
        return value;
    }
}
