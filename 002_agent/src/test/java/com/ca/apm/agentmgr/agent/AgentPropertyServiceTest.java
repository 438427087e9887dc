/*
 * Tests that the agent property service registers a bean in the connected server's post office
 * under "host|process|agent" only when remote agent configuration is enabled in the profile. Each
 * test writes a profile into a temporary folder, then builds an agent and a server connection from
 * it, connects, and starts the service. The enabled test finds the bean, reads and changes a
 * property, polls the profile file until the change lands, then renames the agent.
 */
package com.ca.apm.agentmgr.agent;

import static org.junit.Assert.*;

import com.ca.apm.agentmgr.common.IAgentPropertyService;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.resource.FileResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentPropertyServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File profile;
	private ACommonAgent agent;
	private IsengardServerConnectionManager connection;

	@Before
	public void setUp() throws Exception {
		// The flag is static and is read by serviceStaysOffUnlessEnabled, so it is cleared before
		// each test so that only that test's own start is seen.
		RegisterAgentPropertyService.fHasInitialized = false;
		profile = folder.newFile("IntroscopeAgent.profile");
	}

	private void startAgent(String profileText) throws Exception {
		// The profile is written as ISO-8859-1, and the enabled test reads it back with the same
		// charset, so the text compares byte for byte.
		Files.write(profile.toPath(), profileText.getBytes(StandardCharsets.ISO_8859_1));
		agent = new ACommonAgent(new FileResource(profile));
		connection = new IsengardServerConnectionManager(agent.IAgent_getModuleFeedback());
		agent.setIsengardServerConnection(connection);
		// The connection is attached and connected before the service starts, and the tests take
		// the post office from this connection.
		connection.connect();
		new RegisterAgentPropertyService().IAgentService_startService(agent, new HashMap());
	}

	/**
	 * Checks for the named service until it appears or 10 seconds pass; after a timeout it returns
	 * null, which the caller's assertNotNull reports.
	 */
	private static Object waitFor(PostOffice postOffice, String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// no pause: the service is used as soon as it appears
		while (postOffice.getService(IAgentPropertyService.class, name) == null && System.currentTimeMillis() < end)
			Thread.onSpinWait();
		return postOffice.getService(IAgentPropertyService.class, name);
	}

	@Test
	public void enabledServiceRegistersBeanThatServesAndWritesProperties() throws Exception {
		startAgent("# agent\nintroscope.agent.remoteagentconfiguration.enable=true\nintroscope.agent.hostName=h\n"
				+ "introscope.agent.customProcessName=p\nintroscope.agent.agentName=a\nintroscope.agent.overhead.level=Normal\n");
		PostOffice postOffice = connection.getConnectedServer().getPostOffice();
		// The name joins the profile's hostName, customProcessName and agentName as h, p and a.
		IAgentPropertyService service = (IAgentPropertyService) waitFor(postOffice, "h|p|a");
		assertNotNull(service);
		assertEquals("Normal", service.getProperty("introscope.agent.overhead.level"));
		assertEquals("a", service.getProperties().get("introscope.agent.agentName"));

		// the bean has its profile writer and name listener once it is registered: the change and the new name are sent once
		service.changeProperty("introscope.agent.overhead.level", "Low");
		long end = System.currentTimeMillis() + 10000;
		String text = "";
		// changeProperty is not waited on here, so the file is reread every 50 ms for up to 10
		// seconds until the new line shows up.
		while (!text.contains("level=Low\n") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			text = new String(Files.readAllBytes(profile.toPath()), StandardCharsets.ISO_8859_1);
		}
		// The leading comment line must survive and the old value must be gone, so the property is
		// rewritten in place and not appended.
		assertTrue(text, text.startsWith("# agent\n") && text.contains("\nintroscope.agent.overhead.level=Low\n"));
		assertFalse(text, text.contains("level=Normal"));

		// a new agent name moves the service to it
		agent.nameNegotiated("b");
		assertNull(postOffice.getService(IAgentPropertyService.class, "h|p|a"));
		assertSame(service, postOffice.getService(IAgentPropertyService.class, "h|p|b"));
	}

	@Test
	public void serviceStaysOffUnlessEnabled() throws Exception {
		startAgent("introscope.agent.agentName=a\n");
		// Without the enable property, no WaitForConnectionRunnable behavior is added to the
		// heartbeat and the initialized flag stays false.
		assertFalse(agent.IAgent_getCommonHeartbeat().getBehaviorNames().contains("WaitForConnectionRunnable"));
		assertFalse(RegisterAgentPropertyService.fHasInitialized);
	}
}
