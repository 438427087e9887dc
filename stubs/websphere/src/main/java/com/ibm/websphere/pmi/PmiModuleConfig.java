/* Stand-in for WebSphere's PmiModuleConfig (host class): a PMI module's name and the statistics it declares. */
package com.ibm.websphere.pmi;

import java.util.HashMap;
import java.util.Map;

public class PmiModuleConfig {

    private final String shortName;

    private final Map<Integer, PmiDataInfo> dataInfos = new HashMap<Integer, PmiDataInfo>();

    public PmiModuleConfig(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public void addData(PmiDataInfo info) {
        dataInfos.put(info.getId(), info);
    }

    public PmiDataInfo getDataInfo(int id) {
        return dataInfos.get(id);
    }
}
