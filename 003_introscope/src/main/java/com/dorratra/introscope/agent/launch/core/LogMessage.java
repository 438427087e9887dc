package com.dorratra.introscope.agent.launch.core;

import java.util.logging.Level;

/**
 * A message queued by the asynchronous logger with its level.
 */
public class LogMessage {

    /**
     * Both fields are final, so a queued message can pass to the writing thread without further
     * locking.
     */
    private final Level level;
    private final String message;

    public LogMessage(Level level, String message) {
        this.level = level;
        this.message = message;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
