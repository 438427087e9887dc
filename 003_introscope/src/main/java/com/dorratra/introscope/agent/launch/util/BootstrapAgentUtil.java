/*
 * Static helpers for the bootstrap agent: finding its own jar and install folder, finding agent
 * release jars under a releases folder and choosing one by version, building log lines, adding
 * jars to class loader searches by reflection, and widening group access on shared files. Version
 * choice runs getAgentForVersion through getPathToReleasesDir and getValidAgentJars down to
 * searchRecursivley, which walks the folder tree. The install folder comes from a system property
 * or from the URL of the loaded BootstrapAgent class. Process id, OS name and POSIX support are
 * each worked out once and kept in static fields.
 */
package com.dorratra.introscope.agent.launch.util;

import com.dorratra.introscope.agent.launch.core.BootstrapAgent;
import com.dorratra.introscope.agent.launch.core.BootstrapAgentLogger;
import com.dorratra.introscope.agent.launch.core.ProcessIdFinder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

/**
 * Implementing the constants interface lets the methods below use its names without qualification.
 */
@SuppressWarnings("unused")
public class BootstrapAgentUtil implements BootstrapAgentConstants {

    private static final String PATH_PREFIX_FILE = "file:/";

    /**
     * One formatter shared by every prepareLoggingMsg call, giving month-first dates with 24-hour
     * time and milliseconds.
     */
    private static final DateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");

    /**
     * Evaluated once at class initialization; every log line built by prepareLoggingMsg carries
     * this value.
     */
    public static String PROCESS_ID = ProcessIdFinder.getProcessId(UNKNOWN_PROCESS_ID);

    private BootstrapAgentUtil() {
        // Util class
    }

    /**
     * version must be non-null. For "latest" in any letter case, only jars whose version passes
     * isAPMReleaseVersion count: none gives null, one is returned as is, and several are sorted
     * with AGENT_ARTIFACT_COMPARATOR and the first is taken. Any other version builds the path
     * without checking that the file exists. For example, agent home "/opt/agent", version "10.7"
     * and jar "Agent.jar" give "/opt/agent/releases//10.7/Agent.jar" on Unix; the separator is
     * doubled because the releases path already ends in one.
     */
    public static AgentArtifact getAgentForVersion(String version, String agentHome, String coreAgentJarName) {

        if (LATEST_VERSION.equals(version.toLowerCase())) {
            List<AgentArtifact> agentArtifacts = getValidAgentJars(getPathToReleasesDir(agentHome), coreAgentJarName);
            if (agentArtifacts.isEmpty()) {
                return null;
            }
            else if (agentArtifacts.size() == 1) {
            	return agentArtifacts.get(0);
            }
            else {
                Collections.sort(agentArtifacts, AGENT_ARTIFACT_COMPARATOR);
            }
            return agentArtifacts.get(0);
        }

        String location = getPathToReleasesDir(agentHome) + FILE_SEPARATOR + version + FILE_SEPARATOR + coreAgentJarName;
        return new AgentArtifact(version, location, true);
    }

    /**
     * Returns the absolute parent folder of the jar path, so "/opt/agent/Agent.jar" gives
     * "/opt/agent". A null input gives null.
     */
    public static String getBootstrapAgentInstallDir(String bootstrapJarLocn) {
        if (bootstrapJarLocn != null) {
            return new File(bootstrapJarLocn).getParentFile().getAbsolutePath();
        }
        return null;
    }

    /**
     * The class resource is looked up relative to BootstrapAgent's package. When the class is
     * loaded from a jar, the resource is a jar: URL whose path part is the jar's file URL, then
     * "!/", then the entry name.
     */
    public static String getBootstrapAgentJar() {
        URL url = BootstrapAgent.class.getResource("BootstrapAgent.class");
        if (url == null) {
            return null;
        }
        String urlPath = url.getPath(); // Initial path containing 'file:/[!BootstrapAgent.jar]/com/dorratra/introscope/agent/launch/core/BootstrapAgent.class'

        try {
            // Decoding turns escapes such as %20 back into characters so the result is a usable
            // file path. UTF-8 is always supported, so the catch is not reached.
            urlPath = URLDecoder.decode(urlPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

        // Determine location of jar by cutting off the appended suffix '!/com/dorratra/introscope/agent/launch/core/BootstrapAgent.class'
        int index = urlPath.indexOf("!/");
        // No "!/" means the class was not loaded from a jar, for example from a class folder, so
        // there is no jar path to report.
        if (index == -1) {
            return null;
        }

        String path = urlPath.substring(0, index);
        // Only file URLs are accepted. On Windows, stripping "file:/" keeps the drive letter
        // first; on Unix, stripping only "file:" keeps the leading slash.
        if (path.startsWith("file:/")) {
            if (isWindows()) {
                path = path.substring("file:/".length()); // for windows remove file:/
                                                          // E.g: c:/Jboss/server/bin/BootstrapAgent.jar
            } else {
                path = path.substring("file:".length()); // for unix remove file:
                                                         // E.g: /opt/Jboss/server/bin/BootstrapAgent.jar
            }
            return path;
        }

        return null;
    }

    public static String getBootstrapAgentInstallDir() {
        // A non-blank system property overrides self-location. Otherwise the folder comes from the
        // jar this class was loaded from, and is null if that jar cannot be found.
        String specifiedBootStrapPath = System.getProperty(BOOTSTRAP_AGENT_JAR_ABSOLUTE_LOCN);
        if (specifiedBootStrapPath == null || specifiedBootStrapPath.trim().length() == 0) {
            return getBootstrapAgentInstallDir(getBootstrapAgentJar());
        }

        return getBootstrapAgentInstallDir(specifiedBootStrapPath);
    }

    /**
     * Returns every file with the given name at any depth, whether its version is valid or not, in
     * the order the file system lists them.
     */
    public static List<AgentArtifact> getAllInstalledAgentJars(String releasesDir, String coreAgentJarName) {
        List<AgentArtifact> output = new ArrayList<AgentArtifact>();
        searchRecursivley(releasesDir, coreAgentJarName, output);
        return output;
    }

    /**
     * Filters the full list with isAPMReleaseVersion and logs a warning for each rejected entry.
     * That warning also builds the shared bootstrap logger on first use.
     */
    public static List<AgentArtifact> getValidAgentJars(String releasesDir, String coreAgentJarName) {
    	List<AgentArtifact> output = new ArrayList<AgentArtifact>();
    	for (AgentArtifact ar : getAllInstalledAgentJars(releasesDir, coreAgentJarName)) {
    		if (ar.isAPMReleaseVersion()) {
    			output.add(ar);
    		}
    		else {
                BootstrapAgentLogger.getLogger().warning("ignoring agent release version: " + ar.getVersion() + " due to invalid version format");
    		}
    	}
    	return output;
    }
    
    /**
     * The version is the name of the folder holding the jar: "releases/10.7/Agent.jar" gives
     * "10.7" marked valid, and "releases/beta/Agent.jar" gives "beta" marked invalid. A path that
     * is neither a file nor a folder adds nothing. When listFiles returns null on an I/O error,
     * that branch ends quietly.
     */
    public static void searchRecursivley(String dir, String artifactName, List<AgentArtifact> output) {
        File file = new File(dir);
        if (file.isFile()) {
            if (file.getName().equals(artifactName)) {
                String version = file.getParentFile().getName();

                // the only field we're concerned about is version
                AgentArtifact artifact = null;
                if (isValidVersion(version)) {
                	artifact = new AgentArtifact(version, file.getAbsolutePath(), true);
                }
                else {
                	artifact = new AgentArtifact(version, file.getAbsolutePath(), false);
                }
                output.add(artifact);
            }
        }
        else if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    searchRecursivley(children[i].getAbsolutePath(), artifactName, output);
                }
            }
        }
    }

    /**
     * The method is looked up by reflection and called on the given instance. ThreadDeath is
     * rethrown so the thread still stops. Any other failure, including one wrapped in
     * InvocationTargetException, is printed and ignored.
     */
    public static void appendToBootstrapClassLoaderSearch(Instrumentation instrumentation, JarFile jarFile) {
        try {
            Method m = Instrumentation.class.getDeclaredMethod("appendToBootstrapClassLoaderSearch", JarFile.class);
            m.invoke(instrumentation, jarFile);
        } catch (ThreadDeath td) {
            throw td; // Will be terminated.
        } catch (Throwable t) {
            // TODO - log throwable
            t.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as the bootstrap variant, for the system class loader search.
     */
    public static void appendToSystemClassLoaderSearch(Instrumentation instrumentation, JarFile jarFile) {
        try {
            Method m = Instrumentation.class.getDeclaredMethod("appendToSystemClassLoaderSearch", JarFile.class);
            m.invoke(instrumentation, jarFile);
        } catch (ThreadDeath td) {
            throw td; // Will be terminated.
        } catch (Throwable t) {
            // TODO - log throwable
            t.printStackTrace();
        }
    }

    public static boolean isProfileLocationAbsolute(String location) {
        File file = new File(location);
        return file.isAbsolute();
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * True only when the startup map holds the bootstrap jar location and that location ends with
     * the no-redefinition core jar name. A missing entry gives false.
     */
    public static boolean isAgentNoReDefUsed(Map<String, String> startupParams) {
        String bootstrapJarLocn = startupParams.get(BOOTSTRAP_AGENT_JAR_ABSOLUTE_LOCN);
        return bootstrapJarLocn != null && bootstrapJarLocn.endsWith(CORE_AGENT_NOREDEF_JAR_NAME);
    }

    /**
     * Splits on literal dots and requires every piece to parse as an int: "10.7.0" passes, while
     * "10.7-beta" and "10..7" fail. String.split drops trailing empty pieces, so "10." passes; an
     * empty string yields one empty piece and fails.
     */
    public static boolean isValidVersion(String version) {

    	// allow all numbers:
    	//  -- major.minor, major.minor.buildno, major.minor.buildno.?major?.?minor?.?buildno?

    	String[] split = version.split("\\.");
    	for (int i = 0; i < split.length; i++) {
    		if (!isValidNumber(split[i])) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Anything Integer.parseInt rejects is invalid, including values beyond the int range such as
     * "3000000000". A leading sign is accepted, so "-1" counts as valid.
     */
    public static boolean isValidNumber(String input) {
    	try {
    		Integer.parseInt(input);
    	}
    	catch (NumberFormatException e) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * The result ends with a separator, so a caller that appends another separator produces a
     * doubled one.
     */
    public static String getPathToReleasesDir(String agentHome) {
        return agentHome + FILE_SEPARATOR + RELEASES_DIR + FILE_SEPARATOR;
    }

    /**
     * Joins the versions of all installed jars, invalid ones included, with commas and no spaces,
     * for example "10.7,11.0". No jars gives the empty string.
     */
    public static String getListOfAvailableAgent(String agentHome, String coreAgentJarName) {
        List<AgentArtifact> agentArtifacts = getAllInstalledAgentJars(getPathToReleasesDir(agentHome), coreAgentJarName);
        Iterator<AgentArtifact> it = agentArtifacts.iterator();
        if (!it.hasNext()) {
        	return "";
        }
        StringBuilder sb = new StringBuilder();
        while (true) {
        	sb.append(it.next().getVersion());
        	if (!it.hasNext()) {
        		return sb.toString();
        	}
        	sb.append(",");
        }
    }
        
    /**
     * A missing or blank property falls back to a "logs" folder under the install folder. A
     * relative result is made absolute against the working folder.
     */
    public static String getBootstrapAgentLogsFolderPath() {
        String bootstrapAgentLogsFolderPath = System.getProperty(BootstrapAgentUtil.BOOTSTRAP_AGENT_LOGS_FOLDER_PATH);

        if (bootstrapAgentLogsFolderPath == null || bootstrapAgentLogsFolderPath.trim().length() == 0)
            bootstrapAgentLogsFolderPath = BootstrapAgentUtil.getBootstrapAgentInstallDir() + File.separator + "logs";

        return new File(bootstrapAgentLogsFolderPath).getAbsolutePath();
    }

    /**
     * The layout is timestamp, tab, "[Process id=<id>]", tab, message, and a "\n" newline on every
     * platform. For example: "<timestamp>\t[Process id=4321]\tstarting\n".
     */
    public static String prepareLoggingMsg(String input) {

        StringBuilder builder = new StringBuilder();
        builder.append(df.format(new Date()));
        builder.append("\t");
        builder.append("[Process id=" + PROCESS_ID + "]");
        builder.append("\t");
        builder.append(input);
        builder.append("\n");
        return builder.toString();
    }

    private static String OS = null;

    /**
     * Read from the os.name system property on the first call and cached.
     */
    public static String getOsName() {
        if (OS == null) {
            OS = System.getProperty("os.name");
        }
        return OS;
    }

    /**
     * Case-sensitive prefix match on the OS name.
     */
    public static boolean isWindows() {
        return getOsName().startsWith("Windows");
    }

    /**
     * Evaluated once at class initialization from the default file system.
     */
    private static boolean isPosix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    
    /**
     * On POSIX file systems, copies each owner permission bit to the group, so owner rw- adds
     * group rw. It then sets the file's group to its parent folder's group, so users in the
     * folder's group can share the file. An IOException at any step silently skips the rest, so
     * the permissions may change while the group does not. Non-POSIX systems are left untouched.
     */
    public static void fixGroupPermissionsForSharedAccess(File file) {
        if (isPosix) {
            try {
                Path path = file.toPath();
                Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);//get existing permissions
                if (perms != null) {
                    if (perms.contains(PosixFilePermission.OWNER_READ)) {
                        perms.add(PosixFilePermission.GROUP_READ);
                    }
                    if (perms.contains(PosixFilePermission.OWNER_WRITE)) {
                        perms.add(PosixFilePermission.GROUP_WRITE);
                    }
                    if (perms.contains(PosixFilePermission.OWNER_EXECUTE)) {
                        perms.add(PosixFilePermission.GROUP_EXECUTE);
                    }
                    Files.setPosixFilePermissions(path, perms);//set permissions
                }
                // Also, let's set the group for this file explicitly
                File parent = file.getParentFile();
                if (parent != null) {
                    // find group
                    GroupPrincipal agentGroup = Files.readAttributes(parent.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group();
                    if (agentGroup != null) {
                        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                        view.setGroup(agentGroup);
                    }
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
    }
    
}
