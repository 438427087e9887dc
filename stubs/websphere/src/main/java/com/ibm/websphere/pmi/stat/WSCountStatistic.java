/* Stand-in for WebSphere's PMI v6 WSCountStatistic (host class): a count. */
package com.ibm.websphere.pmi.stat;

public class WSCountStatistic implements WSStatistic {

    private final int id;

    private final long value;

    public WSCountStatistic(int id, long value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public long getCount() {
        return value;
    }
}
