/* Stand-in for WebSphere's PmiDataInfo (host class): id and name of one PMI statistic. */
package com.ibm.websphere.pmi;

public class PmiDataInfo {

    private final int id;

    private final String name;

    public PmiDataInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
