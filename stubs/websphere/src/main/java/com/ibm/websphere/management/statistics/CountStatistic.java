/* Stand-in for WebSphere's PMI v5 CountStatistic (host class): a count. */
package com.ibm.websphere.management.statistics;

import com.ibm.websphere.pmi.stat.Statistic;

public class CountStatistic implements Statistic {

    private final int id;

    private final long value;

    public CountStatistic(int id, long value) {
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
