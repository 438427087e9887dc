/*
 * Prints every message, whatever its level, to standard output as one line with the timestamp and
 * process id from BootstrapAgentUtil.prepareLoggingMsg. BootstrapAgentLogger uses it as its
 * fallback when the file logger cannot be built.
 */
package com.dorratra.introscope.agent.launch.core;

import com.dorratra.introscope.agent.launch.util.BootstrapAgentUtil;

import java.util.logging.Level;

public class ConsoleLogger implements Logger {

    @Override
    public void info(String msg) {
        doLog(msg, null);
    }

    @Override
    public void fine(String msg) {
        doLog(msg, null);
    }

    @Override
    public void finer(String msg) {
        doLog(msg, null);
    }

    @Override
    public void severe(String msg) {
        doLog(msg, null);
    }

    @Override
    public void warning(String msg) {
        doLog(msg, null);
    }

    @Override
    public void log(Level severe, String msg, Throwable t) {
        doLog(msg, null);
    }

    @Override
    public void log(Level severe, String s, ThreadDeath td) {
        doLog(s, null);
    }

    /**
     * The level methods all pass null here, so their Throwable arguments are never printed. A
     * non-null th goes to standard error through printStackTrace.
     */
    public void doLog(String message, Throwable th) {
        System.out.println(BootstrapAgentUtil.prepareLoggingMsg(message));
        if (th != null) {
            th.printStackTrace();
        }
    }
}
