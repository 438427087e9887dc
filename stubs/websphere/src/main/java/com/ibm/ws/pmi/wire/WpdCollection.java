/* Stand-in for WebSphere's PMI WpdCollection (host class): a named collection of PMI data members and sub-collections. */
package com.ibm.ws.pmi.wire;

import java.util.ArrayList;

public class WpdCollection {

    private final String name;

    private final ArrayList dataMembers = new ArrayList();

    private final ArrayList subCollections = new ArrayList();

    public WpdCollection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList dataMembers() {
        return dataMembers;
    }

    public ArrayList subCollections() {
        return subCollections;
    }
}
