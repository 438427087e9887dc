package com.dorratra.introscope.agent.launch.core;

import java.io.File;

/**
 * IAgentParamValidator that validates  the BootstrapAgent Install Directory
 *
 * handleNoValueFound() is overridden to log the failure and throw a NullPointerException
 */
public class BootstrapAgentInstallDirValidator extends  BaseAgentParamValidator {

    public static final Logger LOGGER = BootstrapAgentLogger.getLogger();

    /**
     * @param key
     */
    protected BootstrapAgentInstallDirValidator(String key) {
        super(key);
    }

    @Override
    public boolean handleNoValueFound() {
        LOGGER.severe("Failed to compute the path of BootstrapAgent. Please specify the location of Agent.jar using -Dbootstrap.jar.absolute.location");
        // A missing install path is fatal: the log is written and then an exception is thrown
        // rather than returning false.
        throw new NullPointerException("Failed to compute the path of BootstrapAgent. Please specify the location of Agent.jar using -Dbootstrap.jar.absolute.location");
    }
    
    public static boolean isValidPath(String bootstrapDir) {
        // The path only has to exist; a plain file passes this check as well as a directory.
        return bootstrapDir != null && (new File(bootstrapDir)).exists();
    }
}
