/*
 * Startup entry point for the bootstrap agent. premain first runs init, which checks that the
 * install directory exists and registers a validator for it, then reflectively calls
 * BootstrapAdministrator.bootstrap with "premain" as the launcher method name. Any Throwable other
 * than ThreadDeath is printed to stderr, so a failed bootstrap does not stop the host JVM from
 * starting. agentmain does nothing.
 */
package com.dorratra.introscope.agent.launch.core;

import com.dorratra.introscope.agent.launch.util.BootstrapAgentUtil;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

/**
 * <p>
 * Entry Class for Introscope bootstrap agent.
 *</p>
 */
public class BootstrapAgent {

    /**
     * @param agentArgs
     * @param instrumentation
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        try {
            init(instrumentation);

            Class bootstrapAdminClass = Class.forName("com.dorratra.introscope.agent.launch.core.BootstrapAdministrator");
            Method bootstrapMethod = bootstrapAdminClass.getMethod("bootstrap", new Class[]{String.class, Instrumentation.class, String.class});
            // The "premain" string is the name bootstrap later looks up on the launcher, so the
            // launcher must have a static premain taking String, Instrumentation and Map.
            bootstrapMethod.invoke(null, new Object[]{ agentArgs, instrumentation, "premain"});
        }
        catch (ThreadDeath td) {
            // ThreadDeath is rethrown so that stopping the thread still ends it instead of being
            // swallowed by the Throwable catch below.
            throw td;
        }
        catch (Throwable t) {
            t.printStackTrace(System.err);
        }
    }

    /**
     * @param agentArgs
     * @param instrumentation
     */
    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        // Not supported for now
    }

    private static void init(Instrumentation instrumentation) {
        String bootstrapAgentInstallDir = BootstrapAgentUtil.getBootstrapAgentInstallDir();

        Logger LOGGER = BootstrapAgentLogger.getLogger();
        LOGGER.info("Loading Bootstrap Agent");
        LOGGER.fine("Bootstrap Agent install dir: " + bootstrapAgentInstallDir);
        LOGGER.finer(String.format("isRedefineClassesSupported(): %s, isRetransformClassesSupported: %s", instrumentation.isRedefineClassesSupported(), instrumentation.isRetransformClassesSupported()));
        LOGGER.finer("System Properties: \n" + System.getProperties());

        // isValidPath is false for a null or nonexistent path; the exception is caught in premain
        // and printed, so bootstrap is never called.
        if (!BootstrapAgentInstallDirValidator.isValidPath(bootstrapAgentInstallDir) ) {
            throw new BootstrapAgentValidationException("Path of BootstrapAgent is not valid. Please specify the location of Agent.jar using -Dbootstrap.jar.absolute.location");
        }

        IAgentParamValidator validationHandler = new BootstrapAgentInstallDirValidator("bootstrap.location");
        // Registering keeps this validator in the shared registry, so the later validateArgs pass
        // during the policy build runs it again against the startup parameters.
        AgentArgsValidator.registerValidationHandler(validationHandler);
        // validate to ensure  that bootstrap.location location exist
        validationHandler.validate(bootstrapAgentInstallDir);
    }

}
