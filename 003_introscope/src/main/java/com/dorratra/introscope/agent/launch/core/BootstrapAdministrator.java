package com.dorratra.introscope.agent.launch.core;

import com.dorratra.introscope.agent.launch.util.AgentArgumentSplitter;
import com.dorratra.introscope.agent.launch.util.AgentArtifact;
import com.dorratra.introscope.agent.launch.util.BootstrapAgentConstants;
import com.dorratra.introscope.agent.launch.util.BootstrapAgentUtil;
import com.dorratra.introscope.agent.launch.util.PolicyFileReader;
import com.dorratra.introscope.agent.launch.util.ReleaseFileReader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Map;

public class BootstrapAdministrator implements BootstrapAgentConstants {

    public static final Logger LOGGER = BootstrapAgentLogger.getLogger();

    /**
     * Bootstraps the agent.
     * @param args agent arguments
     * @param instrumentation
     * @param methodName agent launch method name. This is the method that gets called on JavaAgentLauncher to launch the agent
     */
    public static void bootstrap(String args, Instrumentation instrumentation, String methodName) {
        BootstrapPolicyBuilder policyBuilder = new BootstrapPolicyBuilder(args, instrumentation);
        try {
            Map<String, String> params = policyBuilder.build(); // This is where the policy file settings and command line parameters are evaluated.
            // With no core agent jar selected, the launch is abandoned quietly after a log line
            // and no exception is raised.
            if (params.get("core.agent.jar.location") == null) {
                LOGGER.info("Can not launch Java Agent because Agent artifact is not found" + params);
                return;
            }
            Class javaAgentLauncher = Class.forName("com.dorratra.introscope.api.instrument.JavaAgentLauncher");
            // The launcher is found by reflection and called as a static method named after the
            // entry point, receiving the agent arguments as its first argument.
            javaAgentLauncher.getMethod(methodName, String.class, Instrumentation.class, Map.class).invoke(null, args, instrumentation, params);
        }
        catch (ThreadDeath td) {
            throw td;
        }
        catch (Throwable t) {
            t.printStackTrace(System.err);
        }
    }
    
    public static class BootstrapPolicyBuilder {

        /** the java agent arguments (non-default settings) */
        private final String startupArgs;

        private final String coreAgentJarName ;

        private BootstrapPolicyBuilder(final String args, final String jarName) {
            this.startupArgs = args;
            this.coreAgentJarName = jarName;
            // registers a validation for a particular key.
            AgentArgsValidator.registerValidationHandler(new AgentProfileHandler("absolute.profile.location"));
        }

        public BootstrapPolicyBuilder(final String args) {
           this(args,"Agent.jar");
        }
        
        public BootstrapPolicyBuilder(String args, Instrumentation ins) {
            // JVMs that cannot redefine classes are given the NoRedefNoRetrans agent jar.
            this(args, ins.isRedefineClassesSupported() ? "Agent.jar" : "AgentNoRedefNoRetrans.jar");
        }
        
        public Map<String, String> build() throws IOException {
            LOGGER.finer("Startup arguments passed: " + startupArgs);
            Map<String, String> startupParams = new HashMap<String, String>();
            // The defaults are written before the arguments are parsed, so an argument with the
            // same key overwrites its default.
            populateDefaultPolicySettings(startupParams);
            parseAndPopulateArguments(startupParams);            // parses the java agent arguments
            // The policy file is read after the arguments; according to the policy reader's
            // contract, arguments already present take precedence.
            extractStartupParametersFromPolicyFile(startupParams);
            // Validation runs last, after the profile handler has had a chance to fill in
            // absolute.profile.location.
            validateParameters(startupParams);                   // validates java agent arguments and previously extracted arguments from policy file

            LOGGER.finer("Updated startup parameters: " + startupParams);
            return startupParams;
        }
        
        public Map<String, String> buildAgentMain() {
            // This variant has no agent arguments, and an IOException is only printed, so
            // validation still runs on whatever was collected.
            Map<String, String> startupParams = new HashMap<String, String>();
            populateDefaultPolicySettings(startupParams);
            try {
               extractStartupParametersFromPolicyFile(startupParams);
            } catch (IOException ioe) {
              ioe.printStackTrace();
            }
            validateParameters(startupParams);
            LOGGER.finer("Updated startup parameters: " + startupParams);
            return startupParams;
        }
        
        /**
         * Put the default values in the startup params.
         *
         * @param startupParams
         */
        private void populateDefaultPolicySettings(Map<String, String> startupParams) {
        	startupParams.put("introscope.agent.release.version", "latest");
        	startupParams.put("UseProfileFromConfigDirIfMatch".toLowerCase(), "false");
        }

        /**
         * Parse java agent startup arguments and populate startup parameters.
         *
         * @param startupParams
         */
        private void parseAndPopulateArguments(Map<String, String> startupParams) {
            String[][] params = AgentArgumentSplitter.splitArguments(startupArgs, System.out);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    startupParams.put(params[i][0], params[i][1]);
                }
            }
        }

        /**
         * Validate startup parameters.
         *
         * @param startupParams
         */
        private void validateParameters(final Map<String, String> startupParams) {
            AgentArgsValidator.validateArgs(startupParams);
        }

        /**
         * Extracts information from policy file and populates the <code>startupParams</code> with the policy-file-arguments.
         *
         * Highest precedence is given to the java agent arguments. If an argument is already found its built into
         * the policy file, then the value from the java agent arguments is used.
         *
         * @param startupParams
         * @throws IOException
         */
        private void extractStartupParametersFromPolicyFile(Map<String, String> startupParams) throws IOException {

            // get jar location

            String bootStrapjarLocation = BootstrapAgentUtil.getBootstrapAgentJar();
            // When the computed jar path does not exist, the explicit system property is required
            // and startup fails without it.
            if (!BootstrapAgentInstallDirValidator.isValidPath(bootStrapjarLocation)) {
                bootStrapjarLocation = System.getProperty("bootstrap.jar.absolute.location");
                if (bootStrapjarLocation == null) {
                    throw new BootstrapAgentValidationException("Path of BootstrapAgent is not a valid directory. Please specify the location of Agent.jar using -Dbootstrap.jar.absolute.location");
                }
            }
            startupParams.put("bootstrap.jar.absolute.location", bootStrapjarLocation);

            String bootstrapAgentInstallDir = BootstrapAgentUtil.getBootstrapAgentInstallDir(bootStrapjarLocation);
            LOGGER.finer("Bootstrap Agent Install location using API:" + bootstrapAgentInstallDir);
            if (bootstrapAgentInstallDir == null) {
                // Without an install directory no policy file, release file or agent jar is looked
                // up, so core.agent.jar.location stays unset.
                return;
            }
            startupParams.put("bootstrap.location", bootstrapAgentInstallDir);

            // check if we find the agent.policy from the current environment
            File bootStrapAgentHome = new File(bootstrapAgentInstallDir);
            String agentHome = bootStrapAgentHome.getAbsolutePath();
            LOGGER.info("Bootstrap agent home location: " + agentHome);
            startupParams.put("introscope.agent.bootstrap.home", agentHome);

            String agentPolicyFileAbsolutePath;
            agentPolicyFileAbsolutePath = startupParams.get("agent.policy.file.location");    // from java agent arguments
            // Lookup order is agent argument, then system property, then agent.policy in the
            // install directory.
            agentPolicyFileAbsolutePath = agentPolicyFileAbsolutePath != null ? agentPolicyFileAbsolutePath : System.getProperty("agent.policy.file.location");    // from system property
            agentPolicyFileAbsolutePath = agentPolicyFileAbsolutePath != null ? agentPolicyFileAbsolutePath : (bootstrapAgentInstallDir + FILE_SEPARATOR + "agent.policy");  // default
            startupParams.put("agent.policy.file.location", agentPolicyFileAbsolutePath);

            LOGGER.fine("Agent's policy file location: " + agentPolicyFileAbsolutePath);

            if (BootstrapAgentUtil.fileExists(agentPolicyFileAbsolutePath)) {
                PolicyFileReader.getArgsFromPropertyFile(startupParams);
            }
            else {
                LOGGER.fine("No Agent Policy file found at :" + agentPolicyFileAbsolutePath + " . Looking for Release file");
            }

            String agentReleaseFileAbsolutePath;
            agentReleaseFileAbsolutePath = startupParams.get("agent.release.file.location"); // from java agent arguments
            agentReleaseFileAbsolutePath = agentReleaseFileAbsolutePath != null ? agentReleaseFileAbsolutePath : System.getProperty("agent.release.file.location"); // from system property
            agentReleaseFileAbsolutePath = agentReleaseFileAbsolutePath != null ? agentReleaseFileAbsolutePath : (bootstrapAgentInstallDir + FILE_SEPARATOR + "agent.release");  // default
            startupParams.put("agent.release.file.location", agentReleaseFileAbsolutePath);
            LOGGER.info("Agent's release file location: " + agentReleaseFileAbsolutePath);
            if (BootstrapAgentUtil.fileExists(agentReleaseFileAbsolutePath)) {
                ReleaseFileReader.setAgentVersionToUse(startupParams);
            }
            else {
                LOGGER.info("BootstrapAgent will use default settings as Release file could not be found at :" + agentReleaseFileAbsolutePath);
            }

            // A version system property overrides both the default "latest" and any value taken
            // from the policy or release file.
            String version = System.getProperty("introscope.agent.release.version");
            if (version == null ) { // no system property, use version from startup parameters
                version = startupParams.get("introscope.agent.release.version");
            } else {
                LOGGER.info("Found version to use in System Properties " + version );
            }
            AgentArtifact agentToUse = BootstrapAgentUtil.getAgentForVersion(version, agentHome, coreAgentJarName);
            if (agentToUse == null) {
                LOGGER.severe("Could not find release agent version. Please check if the agent artifacts have the correct release versions");
                // Returning here leaves core.agent.jar.location unset, which makes bootstrap skip
                // the launch.
                return;
            }
            LOGGER.info("Selected agent release version '" + agentToUse.getVersion() + "'");
            LOGGER.fine("Selected agent: " + agentToUse.getJarLocation() + " for delegation");
            startupParams.put("core.agent.jar.location", agentToUse.getJarLocation());
            // The profile is resolved only after core.agent.jar.location is set, because its path
            // depends on that value.
            AgentProfileHandler.handleAgentProfile(startupParams);
            setBootstrapSystemProperties(agentToUse, agentHome, version, coreAgentJarName);
        }

        /**
         * @param agentToUse
         * @param agentHome
         * @param version
         */
        private void setBootstrapSystemProperties(AgentArtifact agentToUse, String agentHome, String version, String agentJarName) {
            System.setProperty("introscope.agent.bootstrap.version.loaded", agentToUse.getVersion());
            System.setProperty("introscope.agent.bootstrap.versions.available", BootstrapAgentUtil.getListOfAvailableAgent(agentHome, agentJarName));
            System.setProperty("introscope.agent.bootstrap.release.version", version);
            System.setProperty("introscope.agent.bootstrap.home", agentHome);
            System.setProperty("introscope.core.agent.jar.path", agentToUse.getJarLocation());
        }

    }
}
