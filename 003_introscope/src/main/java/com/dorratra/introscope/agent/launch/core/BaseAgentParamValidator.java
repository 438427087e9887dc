package com.dorratra.introscope.agent.launch.core;

import java.util.Map;

/**
 * A value that is present is valid; a missing value is handed to handleNoValueFound, which
 * subclasses override to fill in a default or to fail.
 */
public abstract class BaseAgentParamValidator implements IAgentParamValidator {

    private final String key;

    protected BaseAgentParamValidator(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * A missing key and a key mapped to null are both handled as no value.
     */
    public boolean validate(Map<String, String> startupParams) {
        String value = startupParams.get(key);
        if (value == null) {
            return handleNoValueFound(startupParams);
        }
        return validate(value);
    }

    /**
     * Any non-null value passes, even an empty one.
     */
    public boolean validate(String value) {
        if (value == null) {
            return handleNoValueFound();
        }
        return true;
    }

    public boolean handleNoValueFound(Map<String, String> startupParams) {
        return handleNoValueFound();
    }

    /**
     * By default a missing value fails validation.
     */
    public boolean handleNoValueFound() {
        return false;
    }
}
