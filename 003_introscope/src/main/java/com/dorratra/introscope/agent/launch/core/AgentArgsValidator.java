package com.dorratra.introscope.agent.launch.core;

import com.dorratra.introscope.agent.launch.util.BootstrapAgentConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * AgentArgsValidator can be configured using registerValidationHandler(IAgentParamValidator validator)
 * to register new validation handlers.
 *
 * Generally BootstrapPolicyBuilder might need to validate a argument-value pair. To that argument a validator needs to be registered
 * using registerValidationHandler.
 *
 * @see com.dorratra.introscope.agent.launch.core.BootstrapAdministrator.BootstrapPolicyBuilder
 */
public class AgentArgsValidator  implements BootstrapAgentConstants {


    private static final Logger LOGGER = BootstrapAgentLogger.getLogger();

    // Map holding the registry of key and it validation handlers
    private static Map<String,IAgentParamValidator> validatorsRegistry = new HashMap<String, IAgentParamValidator>();

    /**
     * Validate the startup arguments using registered validators.
     *
     * @param startupParams
     */
    public static void validateArgs(Map<String, String> startupParams) {
        // Every registered validator runs, in the HashMap's unspecified order, so no validator may
        // rely on another having run first.
        Collection<IAgentParamValidator> values = validatorsRegistry.values();
        if(values!=null){
            Iterator<IAgentParamValidator> itr = values.iterator();
            while (itr.hasNext()) {
                IAgentParamValidator validator = itr.next();
                // An exception thrown by one validator stops the loop and the remaining validators
                // are skipped.
                validator.validate(startupParams);
            }
        }
    }

    /**
     * Registers validation handler for the key.
     * A handler already registered for the same key is replaced.
     *
     * @param validationHandler <code>IAgentParamValidator</code>
     */
    public static void registerValidationHandler(IAgentParamValidator validationHandler) {
        // The registry is keyed by getKey(), so registering a second handler with the same key
        // silently replaces the first.
        validatorsRegistry.put(validationHandler.getKey(), validationHandler);
    }

    /**
     * Returns the registered validation handler for the specified key.
     *
     * @param key
     * @return
     */
    public static IAgentParamValidator getValidationHandler(String key) {
        return validatorsRegistry.get(key);
    }

    /**
     * Perform validation for the specified key.
     *
     * @param key
     * @param startupParams
     */
    public static void performValidationForkey(String key, Map<String, String> startupParams) {
        // A missing handler is only logged at info level; the call returns without validating and
        // without failing.
        IAgentParamValidator validator = validatorsRegistry.get(key);
        if (validator == null) {
            LOGGER.info("No validation handler registered for the key " + key);
            return ;
        }
        validator.validate(startupParams);
    }
}
