/* Stand-in for WebSphere's PMI v6 WSTimeStatistic (host class): an average statistic of times. */
package com.ibm.websphere.pmi.stat;

public class WSTimeStatistic extends WSAverageStatistic {

    public WSTimeStatistic(int id, long count, long totalTime) {
        super(id, count, totalTime);
    }
}
