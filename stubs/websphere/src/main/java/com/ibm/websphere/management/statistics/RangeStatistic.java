/* Stand-in for WebSphere's PMI v5 RangeStatistic (host class): the current value of a range. */
package com.ibm.websphere.management.statistics;

import com.ibm.websphere.pmi.stat.Statistic;

public class RangeStatistic implements Statistic {

    private final int id;

    private final long value;

    public RangeStatistic(int id, long value) {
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
