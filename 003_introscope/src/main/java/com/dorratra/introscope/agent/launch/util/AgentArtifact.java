package com.dorratra.introscope.agent.launch.util;

/**
 * A core agent jar found under the releases folder, with the version named by its folder.
 */
public class AgentArtifact {

    private final String version;
    private final String jarLocation;
    /**
     * Taken as passed in; this class does not parse the version to derive it.
     */
    private final boolean apmReleaseVersion;

    /**
     * version is the text the comparator splits at dots.
     */
    public AgentArtifact(String version, String jarLocation, boolean isAPMRelease) {
        this.version = version;
        this.jarLocation = jarLocation;
        this.apmReleaseVersion = isAPMRelease;
    }

    public String getVersion() {
        return version;
    }

    public String getJarLocation() {
        return jarLocation;
    }

    /** true when the version is all dotted numbers */
    public boolean isAPMReleaseVersion() {
        return apmReleaseVersion;
    }
}
