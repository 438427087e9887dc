/* Stand-in for WebSphere's PMI v5 TimeStatistic (host class): the count and total time of timed samples. */
package com.ibm.websphere.management.statistics;

import com.ibm.websphere.pmi.stat.Statistic;

public class TimeStatistic implements Statistic {

    private final int id;

    private final long count;

    private final long totalTime;

    public TimeStatistic(int id, long count, long totalTime) {
        this.id = id;
        this.count = count;
        this.totalTime = totalTime;
    }

    public int getId() {
        return id;
    }

    public long getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }
}
