package com.dorratra.introscope.agent.launch.core;

import java.lang.management.ManagementFactory;

/**
 * Finds the id of this JVM's process from the runtime name, which reads "pid@host".
 */
public class ProcessIdFinder {

    public static String getProcessId(String defaultValue) {
        try {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            int index = name.indexOf('@');
            // index > 0 also rejects a name that starts with '@', which would give an empty id.
            if (index > 0) {
                return name.substring(0, index);
            }
        } catch (ThreadDeath td) {
            // Rethrown so a thread being stopped still stops; any other failure falls back to the
            // default.
            throw td;
        } catch (Throwable t) {
            // fall through to the default
        }
        return defaultValue;
    }
}
