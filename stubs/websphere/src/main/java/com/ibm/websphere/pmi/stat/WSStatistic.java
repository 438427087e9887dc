/* Stand-in for WebSphere's PMI v6 WSStatistic (host interface): a statistic with the id of its PmiDataInfo. */
package com.ibm.websphere.pmi.stat;

public interface WSStatistic {

    int getId();
}
