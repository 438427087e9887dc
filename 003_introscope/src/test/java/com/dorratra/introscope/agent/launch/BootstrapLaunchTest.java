/*
 * Builds one agent home in a temporary folder, holding a logs folder, an empty Agent.jar and
 * release folders 9.1.0, 10.7.0, 10.10.0 and notes, and points the bootstrap at it through system
 * properties. Each launch test calls premain, or the administrator's bootstrap for agentmain, with
 * a proxy Instrumentation while System.out is captured. It then checks the printed launch line,
 * the version and profile system properties and the bootstrap log. Other tests call the policy
 * builder, the version comparator and the logger directly. The files and properties single tests
 * change are put back after each test.
 */
package com.dorratra.introscope.agent.launch;

import com.dorratra.introscope.agent.launch.core.BootstrapAdministrator;
import com.dorratra.introscope.agent.launch.core.BootstrapAdministrator.BootstrapPolicyBuilder;
import com.dorratra.introscope.agent.launch.core.BootstrapAgent;
import com.dorratra.introscope.agent.launch.core.BootstrapAgentLogger;
import com.dorratra.introscope.agent.launch.util.AgentArtifact;
import com.dorratra.introscope.agent.launch.util.BootstrapAgentConstants;
import com.dorratra.introscope.agent.launch.util.BootstrapAgentUtil;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.*;

/**
 * Runs the bootstrap from its start, BootstrapAgent.premain, on agent homes made here, with the stand-in core agent.
 */
public class BootstrapLaunchTest {

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static File home;
    private static File logs;

    @BeforeClass
    public static void layOutAgentHome() throws Exception {
        home = folder.newFolder("agent-home");
        logs = new File(home, "logs");
        logs.mkdirs();
        new File(home, "Agent.jar").createNewFile();
        // notes is a release folder whose name is not a version; the launch test still selects
        // 10.10.0.
        for (String version : new String[]{"9.1.0", "10.7.0", "10.10.0", "notes"}) {
            File dir = new File(home, "releases/" + version);
            dir.mkdirs();
            new JarOutputStream(new FileOutputStream(new File(dir, "Agent.jar"))).close();
        }
        // The bootstrap log goes to the logs folder, and the bootstrap jar is home/Agent.jar; the
        // release and policy files the tests write sit in the same folder as that jar.
        System.setProperty(BootstrapAgentConstants.BOOTSTRAP_AGENT_LOGS_FOLDER_PATH, logs.getPath());
        System.setProperty(BootstrapAgentConstants.BOOTSTRAP_AGENT_JAR_ABSOLUTE_LOCN, new File(home, "Agent.jar").getPath());
    }

    /**
     * Undoes what single tests change: the version property, the jar location that
     * noReleaseAbandonsTheLaunch repoints, and the release and policy files.
     */
    @After
    public void clean() {
        System.clearProperty("introscope.agent.release.version");
        System.setProperty(BootstrapAgentConstants.BOOTSTRAP_AGENT_JAR_ABSOLUTE_LOCN, new File(home, "Agent.jar").getPath());
        new File(home, "agent.release").delete();
        new File(home, "agent.policy").delete();
    }

    private static String launch(String options) {
        return launch(options, "premain");
    }

    /** premain runs from the bootstrap's start; agentmain, which BootstrapAgent leaves out, from the administrator. */
    private static String launch(String options, String entry) {
        // The proxy answers true for every method with a boolean return and null for every other
        // method.
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(BootstrapLaunchTest.class.getClassLoader(),
                new Class[]{Instrumentation.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Whatever the launched agent prints is captured; the finally block restores System.out
        // even if the launch throws.
        System.setOut(new PrintStream(captured, true));
        try {
            if (entry.equals("premain")) {
                BootstrapAgent.premain(options, instrumentation);
            } else {
                BootstrapAdministrator.bootstrap(options, instrumentation, entry);
            }
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    private static String log() throws Exception {
        return new String(Files.readAllBytes(new File(logs, "BootstrapAgent.log").toPath()), "UTF-8");
    }

    @Test
    public void launchesTheNewestReleaseWithTheAgentOptions() throws Exception {
        String out = launch("introscope.agent.agentName=Demo,mode=test");
        assertTrue(out, out.contains("launched by premain with arguments [introscope.agent.agentName=Demo,mode=test]"));
        // 10.10.0 wins over 10.7.0 although it is smaller as a string ('1' against '7' at the
        // fourth character), so versions are compared by number.
        assertEquals("10.10.0", System.getProperty("introscope.agent.bootstrap.version.loaded"));
        assertEquals(new File(home, "releases/10.10.0/core/config/IntroscopeAgent.profile").getAbsolutePath(),
                System.getProperty("com.dorratra.introscope.agentProfile"));
        assertTrue(log().contains("Selected agent release version '10.10.0'"));
    }

    @Test
    public void aVersionNamedInTheReleaseFileOrASystemPropertyIsUsed() throws Exception {
        // The release file in the home names 10.7.0, and that wins over the newest release.
        Files.write(new File(home, "agent.release").toPath(), "10.7.0".getBytes("UTF-8"));
        launch(null);
        assertEquals("10.7.0", System.getProperty("introscope.agent.bootstrap.version.loaded"));

        // The release file is still in place, yet the system property's 9.1.0 wins over it.
        System.setProperty("introscope.agent.release.version", "9.1.0");
        launch(null);
        assertEquals("9.1.0", System.getProperty("introscope.agent.bootstrap.version.loaded"));
    }

    @Test
    public void noReleaseAbandonsTheLaunch() throws Exception {
        // A home that holds only Agent.jar and has no releases folder.
        File empty = folder.newFolder();
        new File(empty, "Agent.jar").createNewFile();
        System.setProperty(BootstrapAgentConstants.BOOTSTRAP_AGENT_JAR_ABSOLUTE_LOCN, new File(empty, "Agent.jar").getPath());
        String out = launch("a=b");
        assertFalse(out.contains("launched by"));
        assertTrue(log().contains("Can not launch Java Agent because Agent artifact is not found"));
    }

    @Test
    public void argumentsOverwriteDefaultsAndThePolicyFileIsReadLast() throws Exception {
        Files.write(new File(home, "agent.policy").toPath(), "Policy.Key=fromPolicy\nmode=fromPolicy\n".getBytes("UTF-8"));
        // The arguments hold a version and a mode, ' other = k=v ' with spaces, 'novalue' with no
        // '=', an empty entry, and '=z' with an empty key. The spaces around key and value are
        // dropped, since other maps to k=v.
        Map<String, String> params = new BootstrapPolicyBuilder("introscope.agent.release.version=9.1.0,mode=fromArgs, other = k=v ,novalue,,=z").build();
        assertEquals("9.1.0", params.get("introscope.agent.release.version"));
        // Keys that are not given get defaults, here useprofilefromconfigdirifmatch=false.
        assertEquals("false", params.get("useprofilefromconfigdirifmatch"));
        // Policy keys are lower-cased, so Policy.Key in the file is found as policy.key.
        assertEquals("fromPolicy", params.get("policy.key"));
        // mode is fromArgs in the arguments but fromPolicy in the file; the file, read last, wins.
        assertEquals("fromPolicy", params.get("mode"));
        // arguments are split at ',' and the first '='; entries without key or value are skipped
        assertEquals("k=v", params.get("other"));
        assertFalse(params.containsKey("novalue") || params.containsKey(""));
        // The core jar location follows the chosen version and ends in 9.1.0/Agent.jar.
        assertTrue(params.get("core.agent.jar.location").endsWith("9.1.0" + File.separator + "Agent.jar"));
    }

    @Test
    public void anOptionsFileGivesItsFirstLineWithoutTheProfileSetting() throws Exception {
        File options = new File(folder.newFolder(), "ca-apm-java-agent.options");
        // Each pair holds the file content and the arguments the core agent is started with. Only
        // the first line is read, and the agentProfile entry is cut out with its leading comma but
        // not a trailing one ('a=1,...=p' leaves 'a=1,'). An empty file yields null arguments.
        String[][] linesAndArguments = {
                {"a=1,com.dorratra.introscope.agentProfile=p,b=2\nignored", "a=1,b=2"},
                {"a=1,b=2", "a=1,b=2"},
                {"a=1,com.dorratra.introscope.agentProfile=p", "a=1,"},
                {"", "null"}};
        for (String[] lineAndArguments : linesAndArguments) {
            Files.write(options.toPath(), lineAndArguments[0].getBytes("UTF-8"));
            String out = launch(options.getPath(), "agentmain");
            assertTrue(out, out.contains("launched by agentmain with arguments [" + lineAndArguments[1] + "]"));
        }
    }

    @Test
    public void versionsSortNewestFirstByNumber() {
        List<AgentArtifact> artifacts = new ArrayList<AgentArtifact>();
        for (String v : new String[]{"10.7.0", "9.1.0", "10.10.0", "10.7.0.1", "10.7"}) {
            artifacts.add(new AgentArtifact(v, v, true));
        }
        Collections.sort(artifacts, BootstrapAgentConstants.AGENT_ARTIFACT_COMPARATOR);
        List<String> order = new ArrayList<String>();
        for (AgentArtifact a : artifacts) {
            order.add(a.getVersion());
        }
        assertEquals(Arrays.asList("10.10.0", "10.7.0.1", "10.7.0", "10.7", "9.1.0"), order);
    }

    @Test
    public void logLinesCarryTheProcessIdAndTheLogRollsOverAtOneMegabyte() throws Exception {
        // The process id is the part of the runtime name before '@'.
        String pid = java.lang.management.ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        // A line is two-digit, two-digit and four-digit date fields, the time to milliseconds, a
        // tab, [Process id=pid], a tab, the message and a newline.
        assertTrue(BootstrapAgentUtil.prepareLoggingMsg("hello")
                .matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\t\\[Process id=" + pid + "\\]\thello\n"));

        BootstrapAgentLogger.getLogger().info("before rollover");
        // 1 MiB of filler appended after the first line pushes the log over the limit.
        byte[] filler = new byte[1024 * 1024];
        Arrays.fill(filler, (byte) 'x');
        Files.write(new File(logs, "BootstrapAgent.log").toPath(), filler, java.nio.file.StandardOpenOption.APPEND);
        BootstrapAgentLogger.getLogger().info("after rollover");
        // The next info call moves the full file to BootstrapAgent.1.log, which keeps the first
        // line and the filler, and writes its own line to a new BootstrapAgent.log.
        assertTrue(new File(logs, "BootstrapAgent.1.log").length() > 1024 * 1024);
        assertTrue(log().endsWith("after rollover\n"));
        assertFalse(log().contains("before rollover"));
    }
}
