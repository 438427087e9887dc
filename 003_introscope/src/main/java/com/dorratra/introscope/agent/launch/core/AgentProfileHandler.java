package com.dorratra.introscope.agent.launch.core;

import com.dorratra.introscope.agent.launch.util.BootstrapAgentConstants;
import com.dorratra.introscope.agent.launch.util.BootstrapAgentUtil;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Determines the Agent profile.
 * Typically follows the following logic:
 * <p/>
 * 1. If com.dorratra.introscope.agentProfile property is set, use it.
 * 1.1 If the value of com.dorratra.introscope.agentProfile is an absolute profile location, use that location
 * 1.2 If UseProfileFromConfigDirIfMatch is set to true, then check for a profile with the same name in
 * <agent_dir>/core/config. If it finds it, then use that file as profile. Else continue using the location set by 1.1
 * 2. If com.dorratra.introscope.agentProfile is not set, then use <agent_dir>/core/config/IntroscopeAgent.profile
 * or, if that does not exist and the NoRedef agent is used, <agent_dir>/core/config/IntroscopeAgent.NoRedef.profile
 */
public class AgentProfileHandler extends BaseAgentParamValidator implements BootstrapAgentConstants {

    /**
     * Logger
     */
    private static final Logger LOGGER = BootstrapAgentLogger.getLogger();

    /**
     * @param key
     */
    public AgentProfileHandler(String key) {
        super(key);
    }

    /**
     * Handles agent profile
     *
     * @param startupParams
     */
    public static void handleAgentProfile(Map<String, String> startupParams) {
        // The system property is read directly rather than taken from startupParams, so an agent
        // argument of the same name has no effect here.
        String profileParam = System.getProperty("com.dorratra.introscope.agentProfile");
        if (profileParam != null) {
            LOGGER.fine("Found agent profile system property: " + profileParam);

            String profileAbsoluteLocn = profileParam;

            // This assumes core.agent.jar.location is already set; when it is null, new File(null)
            // throws a NullPointerException.
            String jarLocation = startupParams.get("core.agent.jar.location");
            // The parent of the agent jar's directory is the base for core/config, e.g.
            // /opt/agent/Agent.jar gives /opt, so profiles resolve under /opt/core/config.
            String pathToAgentCoreDir = new File(jarLocation).getParentFile().getAbsolutePath();
            startupParams.put("agent.core.dir.path", pathToAgentCoreDir);

            // determine if the specified profile location is a absolute path to a profile or a name of a profile
            if (BootstrapAgentUtil.isProfileLocationAbsolute(profileParam)) {
                LOGGER.fine("Profile being passed is an absolute profile location");

                // determine if the specified absolute profile location can be ignored and replaced with a matching
                // profile from the agent_dir/core/config

                String useProfileFromConfigDirParam = startupParams.get("UseProfileFromConfigDirIfMatch".toLowerCase());
                // Anything other than a case-insensitive "true", including a missing value, keeps
                // the absolute location as given.
                boolean useProfileFromConfigDir = useProfileFromConfigDirParam != null
                        && Boolean.parseBoolean(useProfileFromConfigDirParam);

                if (useProfileFromConfigDir) {
                    LOGGER.fine("Parameter UseProfileFromConfigDirIfMatch set to true. Looking for a matching profile " +
                            "inside the config directory");
                    profileAbsoluteLocn = useProfileFromConfigDir(profileAbsoluteLocn, pathToAgentCoreDir);
                }

            }
            else {
                //profile name is passed. for e.g com.dorratra.introscope.agentProfile=IntroscopeAgent.profile
                profileAbsoluteLocn = createFullProfilePath(pathToAgentCoreDir, profileParam);
                LOGGER.fine("Inside AgentProfileHandler.handleAgentProfile() absolute location of Agent " +
                        "profile is :" + profileAbsoluteLocn);
            }

            // A missing profile only logs a warning and leaves absolute.profile.location unset, so
            // a later validator will see no value for that key.
            if (BootstrapAgentUtil.fileExists(profileAbsoluteLocn)) {
                startupParams.put("absolute.profile.location", profileAbsoluteLocn);
            }
            else {
                LOGGER.warning("Agent profile " + profileAbsoluteLocn + " does not exist");
            }
        }
    }

    /**
     * Use a matching profile from the agent_dir/core/config instead of the passed in profile location. If a such a
     * matching profile does not exist, then continue using the passed absolute profile location
     *
     * @param profileAbsoluteLocn
     * @param pathToAgentCoreDir
     * @return
     */
    private static String useProfileFromConfigDir(String profileAbsoluteLocn, String pathToAgentCoreDir) {
        String matchingLocation = findAMatchingConfigDirProfile(profileAbsoluteLocn, pathToAgentCoreDir);
        if (matchingLocation != null) {
            LOGGER.info("Found a matching profile inside config directory. Agent will use the profile" + matchingLocation);
            profileAbsoluteLocn = matchingLocation;
        }
        else {
            LOGGER.info("Unable to find a matching profile inside config directory. " +
                    "Agent will use the specified profile location " + profileAbsoluteLocn);
        }

        return profileAbsoluteLocn;
    }

    /**
     * @param startupParams
     * @see IAgentParamValidator#validate(Map)
     */
    @Override
    public boolean handleNoValueFound(Map<String, String> startupParams) {

        // When no core agent jar was selected, nothing is set, yet true is still returned.
        String jarLocation = startupParams.get("core.agent.jar.location");
        if (jarLocation != null) {
            String pathToAgentCoreDir = new File(jarLocation).getParentFile().getAbsolutePath();
            startupParams.put("agent.core.dir.path", pathToAgentCoreDir);

            boolean agentNoRedefBeingUsed = BootstrapAgentUtil.isAgentNoReDefUsed(startupParams);

            String profileAbsoluteLocn = createFullProfilePath(pathToAgentCoreDir, "IntroscopeAgent.profile");
            // The NoRedef profile is only a fallback: it is used when the standard profile is
            // absent and the NoRedef agent is in use.
            if (!(new File(profileAbsoluteLocn).exists()) && agentNoRedefBeingUsed) {
                profileAbsoluteLocn = createFullProfilePath(pathToAgentCoreDir, "IntroscopeAgent.NoRedef.profile");
            }
            // The chosen path is stored even when neither profile file exists.
            startupParams.put("absolute.profile.location", profileAbsoluteLocn);
            LOGGER.fine("Could not find valid profile passed as system property. So using the default profile: " + profileAbsoluteLocn);
        }

        return true;
    }

    /**
     * Look for a matching profile in the path <code>pathToAgentCoreDir</code> from the absolute location <code>profileAbsoluteLocn</code>
     *
     * @param profileAbsoluteLocn
     * @param pathToAgentCoreDir
     * @return
     */
    public static String findAMatchingConfigDirProfile(String profileAbsoluteLocn, String pathToAgentCoreDir) {
        // The separator is quoted so that a backslash on Windows is matched literally and not read
        // as a regex escape.
        String pattern = Pattern.quote(FILE_SEPARATOR);
        String[] tokens = profileAbsoluteLocn.split(pattern);
        // Only the last path element is kept, e.g. /etc/x/My.profile gives My.profile, which is
        // then looked for under core/config.
        String profileName = tokens[tokens.length - 1];

        String matchingProfileInsideConfigDir = createFullProfilePath(pathToAgentCoreDir, profileName);
        if (BootstrapAgentUtil.fileExists(matchingProfileInsideConfigDir)) {
            return matchingProfileInsideConfigDir;
        }

        return null;

    }

    private static String createFullProfilePath(String pathToCoreAgent, String profileName) {
        return pathToCoreAgent + FILE_SEPARATOR + "core" + FILE_SEPARATOR + "config" + FILE_SEPARATOR + profileName;
    }
}
