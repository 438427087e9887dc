/*
 * Shared names for the bootstrap agent: jar and file names, folder names, system property and
 * startup map keys, class names, and logging defaults. BootstrapAgentUtil implements this
 * interface so its code can use these names unqualified. Many values are keys to look up, not the
 * looked-up values themselves.
 */
package com.dorratra.introscope.agent.launch.util;

import java.io.File;

public interface BootstrapAgentConstants {

    public static final String CORE_AGENT_JAR_NAME = "Agent.jar";

    public static final String CORE_AGENT_NOREDEF_JAR_NAME = "AgentNoRedefNoRetrans.jar";

    public static final String BOOTSTRAP_AGENT_JAR_NAME = "Agent.jar";

    public static final String BOOTSTRAP_AGENT_NOREDEF_JAR_NAME = "AgentNoRedefNoRetrans.jar";

    /**
     * One shared comparator instance. getAgentForVersion sorts valid release artifacts with it and
     * takes the first element.
     */
    public static final AgentArtifactComparator AGENT_ARTIFACT_COMPARATOR = new AgentArtifactComparator();

    public static final String FILE_SEPARATOR = File.separator;

    public static final String RELEASES_DIR = "releases";

    public static final String WILY_DIR = "wily";

    /**
     * Compared with the requested version after lowercasing, so "LATEST" or "Latest" also select
     * from the installed releases.
     */
    public static final String LATEST_VERSION = "latest";

    public static final String AGENT_VERSION_TO_USE_KEY = "introscope.agent.release.version";

    public static final String BOOTSTRAP_AGENT_LOCATION_KEY = "bootstrap.location";

    /**
     * Used both as a system property, where a non-blank value overrides self-location of the jar,
     * and as a key in the startup parameter map that is checked for the no-redefinition jar name.
     */
    public static final String BOOTSTRAP_AGENT_JAR_ABSOLUTE_LOCN = "bootstrap.jar.absolute.location";

    public static final String CORE_AGENT_JAR_LOCATION_KEY = "core.agent.jar.location";

    public static final String AGENT_CORE_DIRECTORY_PATH = "agent.core.dir.path";

    /**
     * Names a system property to read, not a class path value.
     */
    public static final String SUN_BOOT_CLASS_PATH = "sun.boot.class.path";

    /**
     * Names the system property holding the path separator, not the separator character itself.
     */
    public static final String PATH_SEPARATOR_CHAR = "path.separator";

    public static final String AGENT_POLICY_FILE_LOCATION = "agent.policy.file.location";

    public static final String AGENT_POLICY_FILE_NAME = "agent.policy";

    public static final String AGENT_RELEASE_FILE_LOCATION = "agent.release.file.location";

    public static final String AGENT_RELEASE_FILE_NAME = "agent.release";

    public static final String JAVA_AGENT_LAUNCHER_CLASS = "com.dorratra.introscope.api.instrument.JavaAgentLauncher";

    public static final String AGENT_PROFILE_PASSED_AS_ARG_KEY = "com.dorratra.introscope.agentProfile";

    public static final String AGENT_PROFILE_ABSOLUTE_LOCATION_KEY = "absolute.profile.location";

    public static final String AGENT_CONFIG_DIR_NAME = "config";

    public static final String AGENT_CORE_DIR_NAME = "core";

    public static final String JAVA_AGENT_CLASS_NAME = "com.dorratra.introscope.api.instrument.JavaAgent";

    public static final String AGENT_DEFAULT_PROFILE_NAME = "IntroscopeAgent.profile";

    public static final String AGENT_NO_REDEF_PROFILE_NAME = "IntroscopeAgent.NoRedef.profile";

    public static final String USE_PROFILE_FROM_CONFIG_DIR_IF_SAME_PROFILE_FOUND = "UseProfileFromConfigDirIfMatch";

    public static final String USE_PROFILE_FROM_CONFIG_DIR_IF_SAME_PROFILE_FOUND_DEFAULT_VALUE = "false";

    /**
     * Passed to ProcessIdFinder.getProcessId when BootstrapAgentUtil initializes its PROCESS_ID
     * field.
     */
    public static final String UNKNOWN_PROCESS_ID = "Unknown";

    /**
     * System property naming the logs folder. When it is unset or blank, the folder is "logs"
     * under the bootstrap agent install folder.
     */
    public static final String BOOTSTRAP_AGENT_LOGS_FOLDER_PATH = "introscope.agent.bootstrap.logs.folder.path";

    /**
     * The active log file. At 1 MB it is renamed to the secondary name below, replacing any
     * earlier backup, so the logger keeps at most these two files.
     */
    public static final String BOOTSTRAP_AGENT_LOG_FILE_NAME = "BootstrapAgent.log";

    public static final String BOOTSTRAP_AGENT__SECONDARY_LOG_FILE_NAME = "BootstrapAgent.1.log";

    public static final String BOOTSTRAP_AGENT_LOGGING_LEVEL_DEFAULT = "INFO";

    public static final String BOOTSTRAP_AGENT_LOGGING_LEVEL_PROPERTY = "logging.level";

    /**
     * In java.util.logging.SimpleFormatter argument order: 1 is the date, shown as
     * month/day/two-digit year with 12-hour time, upper-case AM/PM and zone; 4 is the level; 2 the
     * source; 5 the message; 6 the thrown text. The line ends with a platform line separator.
     */
    public static final String BOOTSTRAP_AGENT_LOGGING_FORMAT_DEFAULT = "%1$tm/%1$td/%1$ty %1$tI:%1$tM:%1$tS %1$Tp %1$tZ [%4$s] [%2$s] %5$s%6$s%n";

    public static final String BOOTSTRAP_AGENT_LOGGING_FORMAT_PROPERTY = "logging.format";

    public static final String AGENT_HOME_KEY = "introscope.agent.bootstrap.home";

    public static final String CORE_AGENT_JAR_PATH_KEY = "introscope.core.agent.jar.path";

    public static final String AGENT_VERSION_POLICY_KEY = "introscope.agent.bootstrap.release.version";

    public static final String AGENT_VERSION_LOADED_KEY = "introscope.agent.bootstrap.version.loaded";

    public static final String AGENT_VERSIONS_AVAILABLE_KEY = "introscope.agent.bootstrap.versions.available";
}
