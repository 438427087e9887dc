/* Stand-in for WebSphere's PMI v5 Statistic (host interface): a statistic with the id of its PmiDataInfo. */
package com.ibm.websphere.pmi.stat;

public interface Statistic {

    int getId();
}
