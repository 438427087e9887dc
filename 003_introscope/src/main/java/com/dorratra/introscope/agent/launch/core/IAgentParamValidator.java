package com.dorratra.introscope.agent.launch.core;

import java.util.Map;

/**
 * Validates the startup parameter under one key; registered with {@link AgentArgsValidator}.
 */
public interface IAgentParamValidator {

    /**
     * The startup parameter key this validator checks, and the key it is registered under.
     */
    String getKey();

    /**
     * Validates the value of this validator's key in the startup parameters.
     */
    boolean validate(Map<String, String> startupParams);

    /**
     * Validates the given value of this validator's key.
     */
    boolean validate(String value);
}
