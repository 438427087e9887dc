package com.dorratra.introscope.agent.launch.core;

/**
 * Thrown when a startup parameter of the bootstrap agent is not valid; the agent is then not loaded.
 */
public class BootstrapAgentValidationException extends RuntimeException {

    /**
     * Unchecked, so a validator can throw it from any method without declaring it.
     */
    public BootstrapAgentValidationException(String message) {
        super(message);
    }
}
