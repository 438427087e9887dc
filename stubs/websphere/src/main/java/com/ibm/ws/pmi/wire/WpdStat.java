/* Stand-in for WebSphere's PMI v4 WpdStat (host class): a running total and count of samples. */
package com.ibm.ws.pmi.wire;

public class WpdStat extends WpdData {

    private final double total;

    private final int count;

    public WpdStat(int id, double total, int count) {
        super(id);
        this.total = total;
        this.count = count;
    }

    public double getTotal() {
        return total;
    }

    public int getCount() {
        return count;
    }
}
