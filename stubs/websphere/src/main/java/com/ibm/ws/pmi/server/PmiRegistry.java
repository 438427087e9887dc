/* Stand-in for WebSphere's PmiRegistry (host class): holds only the PMI module configs and data trees the caller registered. */
package com.ibm.ws.pmi.server;

import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.ws.pmi.wire.WpdCollection;

import java.util.HashMap;
import java.util.Map;

public class PmiRegistry {

    private static final Map<String, PmiModuleConfig> configs = new HashMap<String, PmiModuleConfig>();

    private static final Map<String, WpdCollection> modules = new HashMap<String, WpdCollection>();

    private static boolean disabled;

    public static synchronized void registerModule(PmiModuleConfig config, WpdCollection data) {
        configs.put(config.getShortName(), config);
        modules.put(config.getShortName(), data);
    }

    public static void setDisabled(boolean value) {
        disabled = value;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static synchronized PmiModuleConfig getConfig(String moduleName) {
        return configs.get(moduleName);
    }

    /** The data tree registered for the descriptor's module, with all it holds. */
    public static synchronized WpdCollection get(DataDescriptor descriptor, boolean recursive) {
        return modules.get(descriptor.getPath()[0]);
    }
}
