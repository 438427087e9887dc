/* Stand-in for WebSphere's PMI v6 WSAverageStatistic (host class): the count and total of samples, and their mean. */
package com.ibm.websphere.pmi.stat;

public class WSAverageStatistic implements WSStatistic {

    private final int id;

    private final long count;

    private final long total;

    public WSAverageStatistic(int id, long count, long total) {
        this.id = id;
        this.count = count;
        this.total = total;
    }

    public int getId() {
        return id;
    }

    public double getMean() {
        return count == 0 ? 0 : (double) total / count;
    }
}
