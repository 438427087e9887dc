/*
 * Tests the overhead manager against a real agent built from a profile and a features.json written
 * into a temporary folder. Each test calls start, which writes both files, builds the agent, wires
 * an ExtensionAdministrator and starts the manager service. It then changes the level through
 * changeLevel, which rewrites the whole profile and makes the agent reread it. The checks cover
 * the resulting overhead mode, the properties forced into the agent's indexed properties, the
 * tracer group map and metric aging. setUp resets the static OverheadAdministrator state before
 * every test so that one test's mode does not carry into the next.
 */
package com.dorratra.introscope.agent.overhead.manager;

import static org.junit.Assert.*;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.FileResource;
import com.google.gson.JsonParseException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OverheadManagerTest {

	/**
	 * Profile key for the level: a mode name such as Normal, Low or None, with case ignored, or a
	 * number that is used as the feature budget.
	 */
	private static final String kLevel = "introscope.agent.overhead.level";
	/**
	 * A property that Low and None force. The tests use it as a probe: it reads "false" while
	 * forced and null once nothing is forced.
	 */
	private static final String kForced = "introscope.agent.deep.trace.enabled";
	/** A (priority 10, cost 50), B (10, 20), C (1, 30): budget order B, A, C of a total cost 100. */
	private static final String kFeatures = "[{\"name\":\"A\",\"priority\":10,\"cost\":50,\"dynamic\":true,"
			+ "\"actions\":[{\"tracerGroup\":\"GroupA\",\"on\":true,\"off\":false},{\"property\":\"a.enabled\",\"on\":\"true\",\"off\":\"false\"}]},"
			+ "{\"name\":\"B\",\"priority\":10,\"cost\":20,\"dynamic\":true,\"actions\":[{\"tracerGroup\":\"GroupB\",\"on\":true,\"off\":false}]},"
			+ "{\"name\":\"C\",\"priority\":1,\"cost\":30,\"dynamic\":true,\"actions\":[{\"tracerGroup\":\"GroupC\",\"on\":true,\"off\":false}]}]";

	/**
	 * A fresh directory for each test, so start can create core/config anew every time.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Kept after start so that changeLevel and the watcher test can rewrite the files in place.
	 */
	private File profile;
	private File features;
	private ACommonAgent agent;
	private OverheadManager manager;

	/**
	 * setAgentStart(true, false) is the baseline. The startup-delay test overrides it with (true,
	 * true) before calling start.
	 */
	@Before
	public void setUp() {
		OverheadAdministrator.reset();
		AInstrumentationHelper.setAgentStart(true, false);
	}

	private void start(String profileText) throws Exception {
		start(profileText, kFeatures);
	}

	private void start(String profileText, String featuresText) throws Exception {
		// Creates both levels, core and core/config; the extension folder is resolved as core/ext
		// below.
		File config = folder.newFolder("core", "config");
		profile = new File(config, "IntroscopeAgent.profile");
		features = new File(config, "features.json");
		write(profile, profileText);
		write(features, featuresText);
		agent = new ACommonAgent(new FileResource(profile));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ExtensionAdministrator", new ExtensionAdministrator(agent.IAgent_getConfigurationResource(),
				new ExtendedFile(new File(config.getParentFile(), "ext").getPath())));
		manager = new OverheadManager();
		// Starting the service applies the profile's level at once, which the first assertion
		// after each start relies on.
		manager.IAgentService_startService(agent, params);
	}

	private static void write(File file, String text) throws Exception {
		// ISO-8859-1 writes one byte per character; every text written here is ASCII.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Changes the level in the profile and lets the agent reread it. */
	private void changeLevel(String level) throws Exception {
		// The whole profile is replaced, so keys from an earlier change, such as force lists,
		// disappear. Extra keys are passed by embedding "\n" in the level argument.
		write(profile, kLevel + "=" + level + "\n");
		// Rereading directly applies the change before the assertions that follow, without waiting
		// for the watcher.
		agent.getConfigurationWatcher().reloadConfig();
	}

	@Test
	public void overheadLevelSetsModeAndForcesProperties() throws Exception {
		start(kLevel + "=Normal\n");
		assertEquals(OverheadMode.DEFAULT, manager.getCurrentOverheadMode());
		assertNull(agent.IAgent_getIndexedProperties().getProperty(kForced));

		changeLevel("Low");
		assertEquals(OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND, OverheadAdministrator.getOverheadMode());
		assertEquals(OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND, manager.getCurrentOverheadMode());
		// Low forces exactly nine properties, and the loop checks that each one holds its forced
		// value in the agent.
		assertEquals(manager.getLowModeChangeableProperties().size(), 9);
		for (Map.Entry<String, String> forced : manager.getLowModeChangeableProperties().entrySet())
			assertEquals(forced.getValue(), agent.IAgent_getIndexedProperties().getProperty(forced.getKey()));
	}

	@Test
	public void modeNamesIgnoreCaseAndInvalidValuesChangeNothing() throws Exception {
		// Lower-case "none" still maps to ABSOLUTE_LOW and forces the probe property to "false".
		start(kLevel + "=none\n");
		assertEquals(OverheadMode.ABSOLUTE_LOW, manager.getCurrentOverheadMode());
		assertEquals("false", agent.IAgent_getIndexedProperties().getProperty(kForced));

		changeLevel("Fast");
		assertEquals(OverheadMode.ABSOLUTE_LOW, OverheadAdministrator.getOverheadMode());
		// an invalid value counts as Normal for the tweaker: nothing is forced any more
		assertNull(agent.IAgent_getIndexedProperties().getProperty(kForced));

		// Upper-case NORMAL is accepted as well.
		changeLevel("NORMAL");
		assertEquals(OverheadMode.DEFAULT, manager.getCurrentOverheadMode());
	}

	@Test
	public void startupDelayStartsInNoneThenAppliesTheLevel() throws Exception {
		// The second argument true, together with startup.delay=60 below, makes the agent start in
		// ABSOLUTE_LOW whatever level the profile names.
		AInstrumentationHelper.setAgentStart(true, true);
		start(kLevel + "=Normal\ncom.dorratra.introscope.agent.startup.delay=60\nintroscope.autoprobe.dynamicinstrument.enabled=true\n");
		assertEquals(OverheadMode.ABSOLUTE_LOW, OverheadAdministrator.getOverheadMode());
		// during the delay Normal also gets the forced properties
		agent.getConfigurationWatcher().reloadConfig();
		assertEquals("false", agent.IAgent_getIndexedProperties().getProperty(kForced));

		// Running the heartbeat behaviour by hand ends the delay without waiting 60 seconds. The
		// profile's Normal then takes effect as DEFAULT.
		agent.IAgent_getCommonHeartbeat().getBehavior("DelayOverheadModeSettingInStart").ITimestampedRunnable_execute(0);
		assertEquals(OverheadMode.DEFAULT, OverheadAdministrator.getOverheadMode());
		agent.getConfigurationWatcher().reloadConfig();
		assertNull(agent.IAgent_getIndexedProperties().getProperty(kForced));
	}

	@Test
	public void noneModeAgesMetricsButKeepsCoreAndExcludedOnes() throws Exception {
		start(kLevel + "=None\nintroscope.agent.overhead.metricExclude.ignore=Custom*\n");
		MetricRecordingAdministrator metrics = agent.IAgent_getMetricRecordingAdministrator();
		// 200000 ms is 200 s before now, old enough for the aging pass in this test to drop a
		// metric that is not protected.
		long old = System.currentTimeMillis() - 200000;
		metrics.recordMetric("CPU:Utilization % (process)", 5, old);
		metrics.recordMetric("Custom|Queue:Depth", 7, old);
		metrics.recordMetric("Frontends|Apps|Shop:Average Response Time (ms)", 12, old);
		// Recorded without a timestamp, so it counts as fresh and survives aging.
		metrics.recordMetric("Frontends|Apps|Shop:Responses Per Interval", 3);

		agent.IAgent_getCommonHeartbeat().getBehavior("OverheadAgingBehavior").ITimestampedRunnable_execute(0);
		// Only the old average response time metric is dropped. The CPU metric survives as a core
		// metric, Custom|Queue:Depth survives through the Custom* exclusion, and the fresh metric
		// survives.
		assertEquals("[CPU:Utilization % (process), Custom|Queue:Depth, Frontends|Apps|Shop:Responses Per Interval]",
				metrics.getMetrics().keySet().toString());

		// The level text carries a second line that turns aging off in None mode.
		changeLevel("None\nintroscope.agent.perform.metric.aging.on.none.overhead.mode=false");
		metrics.recordMetric("Frontends|Apps|Shop:Average Response Time (ms)", 12, old);
		agent.IAgent_getCommonHeartbeat().getBehavior("OverheadAgingBehavior").ITimestampedRunnable_execute(0);
		// All four metrics remain, because the re-recorded old metric is no longer aged.
		assertEquals(4, metrics.getMetrics().size());
	}

	@Test
	public void featureBudgetFollowsPriorityThenCostAndTheForceLists() throws Exception {
		start(kLevel + "=40\n");
		// budget 40: B (20) fits, A (20+50) and C (100) do not
		Map<String, Boolean> groups = manager.getTracerGroupMap();
		assertEquals(Boolean.TRUE, groups.get("GroupB"));
		assertEquals(Boolean.FALSE, groups.get("GroupA"));
		assertEquals(Boolean.FALSE, groups.get("GroupC"));
		// Features outside the budget get their off values, including A's property action.
		assertEquals("false", agent.IAgent_getIndexedProperties().getProperty("a.enabled"));

		// Forcing overrides the budget in both directions. C would not fit, since 20+50+30 = 100 >
		// 70, yet it is on. B fits at 20, yet it is off.
		changeLevel("70\nintroscope.agent.overhead.force.on=C\nintroscope.agent.overhead.force.off=B");
		groups = manager.getTracerGroupMap();
		// forced: C on, B off; A fits the budget of 70 (B's cost still counts)
		assertEquals(Boolean.TRUE, groups.get("GroupC"));
		assertEquals(Boolean.FALSE, groups.get("GroupB"));
		assertEquals(Boolean.TRUE, groups.get("GroupA"));
		// A is now inside the budget, so its property action takes its on value.
		assertEquals("true", agent.IAgent_getIndexedProperties().getProperty("a.enabled"));
	}

	@Test
	public void numericLevelAfterLowIsABudgetUnderNormal() throws Exception {
		start(kLevel + "=Normal\n");
		changeLevel("Low");
		changeLevel("60");
		// A numeric level after Low puts the mode back to DEFAULT and drops the forced properties,
		// just as Normal would.
		assertEquals(OverheadMode.DEFAULT, manager.getCurrentOverheadMode());
		assertNull(agent.IAgent_getIndexedProperties().getProperty(kForced));
		// budget 60: B (20) fits, A (20+50) does not
		assertEquals(Boolean.TRUE, manager.getTracerGroupMap().get("GroupB"));
		assertEquals(Boolean.FALSE, manager.getTracerGroupMap().get("GroupA"));
	}

	@Test
	public void wrongTypedFeatureValueIsReportedAndTheLevelStillApplies() throws Exception {
		// "cheap" makes getAsInt throw NumberFormatException, which FeatureControlDeserializer
		// rethrows as JsonSyntaxException. The test checks that the Low level is still applied.
		start(kLevel + "=Low\n", "[{\"name\":\"A\",\"cost\":\"cheap\"}]");
		assertEquals(OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND, manager.getCurrentOverheadMode());
		assertEquals("false", agent.IAgent_getIndexedProperties().getProperty(kForced));
	}

	@Test
	public void watcherReloadsChangedFeaturesFile() throws Exception {
		// Budget 100 lets every feature fit; D alone costs 1.
		start(kLevel + "=100\n");
		assertNull(manager.getTracerGroupMap().get("GroupD"));
		// The new file replaces A, B and C with D. D's action has no off value.
		write(features, "[{\"name\":\"D\",\"priority\":1,\"cost\":1,\"dynamic\":true,\"actions\":[{\"tracerGroup\":\"GroupD\",\"on\":true}]}]");
		// The change is picked up without any reload call from the test, so the loop polls every
		// 100 ms for up to 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (manager.getTracerGroupMap().get("GroupD") == null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(Boolean.TRUE, manager.getTracerGroupMap().get("GroupD"));
		// GroupA is gone, so the map is rebuilt from the new file rather than merged with the old
		// one.
		assertNull(manager.getTracerGroupMap().get("GroupA"));
	}

	@Test
	public void parseReadsDefaultsAndRejectsUnknownActions() {
		// Only a name and one action are given: cost defaults to 0, dynamic to false, and the
		// missing "off" value to null.
		FeatureControl[] parsed = OverheadManager.parseJSON("[{\"name\":\"X\",\"actions\":[{\"property\":\"p\",\"on\":\"1\"}]}]");
		assertEquals(0, parsed[0].getCost());
		assertFalse(parsed[0].isDynamic());
		FeatureControlActionProperty action = (FeatureControlActionProperty) parsed[0].getActions()[0];
		assertEquals("1", action.getOnValue());
		assertNull(action.getOffValue());
		try {
			// An action naming neither tracerGroup nor property makes
			// FeatureControlActionDeserializer throw JsonParseException, which parseJSON passes
			// on.
			OverheadManager.parseJSON("[{\"name\":\"X\",\"actions\":[{\"metric\":\"m\"}]}]");
			fail();
		} catch (JsonParseException expected) {
		}
	}
}
