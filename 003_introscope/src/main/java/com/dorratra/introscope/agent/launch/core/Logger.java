package com.dorratra.introscope.agent.launch.core;

import java.util.logging.Level;

/**
 * The bootstrap agent's logger: a file logger with a console fallback.
 */
public interface Logger {

    void info(String msg);

    void fine(String msg);

    void finer(String msg);

    void severe(String msg);

    void warning(String msg);

    void log(Level level, String msg, Throwable t);

    /**
     * ThreadDeath has its own overload; ProcessIdFinder likewise treats ThreadDeath apart from
     * other throwables.
     */
    void log(Level level, String msg, ThreadDeath td);
}
