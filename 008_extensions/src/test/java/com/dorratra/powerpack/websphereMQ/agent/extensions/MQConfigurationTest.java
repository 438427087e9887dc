/*
 * Checks where MQAgent.properties is found, that the stored keystore password ends up decoded in
 * the SSL system property, and that queue names can be checked with no agent set. freshLookup
 * clears the two lookup system properties and resets MQProperties' cached instance by reflection,
 * so each lookup starts anew. write places files under a temporary folder. source reports which
 * file was loaded, through the file's source property.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.powerpack.websphereMQ.agent.extensions.encryption.AgentConfigFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeSSL;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileResource;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import static org.junit.Assert.*;

/** Where MQAgent.properties is looked up, the stored keystore password, and the name formatter's start without an agent. */
public class MQConfigurationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File dir;

	@Before
	public void freshLookup() throws Exception {
		dir = folder.getRoot();
		System.clearProperty(MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE);
		System.clearProperty("com.dorratra.introscope.agentResource");
		// The static _instance field is cleared so that the next MQProperties.instance call does
		// not reuse an earlier result.
		Field instance = MQProperties.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	File write(String path, String text) throws Exception {
		File file = new File(dir, path);
		// Missing parent directories are created, so nested paths like
		// core/common/MQAgent.properties can be written.
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file;
	}

	static String source() {
		MQProperties properties = MQProperties.instance(MQPPLog.getLogger());
		// Null when no properties instance could be made.
		return properties == null ? null : properties.getProperty("source");
	}

	@Test
	public void propertiesFileIsTheNamedOneElseTheCommonDirectoryOneElseTheClassPathOne() throws Exception {
		IndexedProperties profile = new IndexedProperties();
		profile.setProperty("introscope.agent.common.directory", "common");
		ACommonAgent agent = new ACommonAgent(profile);
		// The profile sits in core, and its common directory "common" resolves to core/common,
		// where the common file is written.
		agent.setConfigurationResource(new FileResource(write("core/IntroscopeAgent.profile", "")));
		write("core/common/MQAgent.properties", "source=common\n");
		// The file named by the system property wins over the common directory file.
		System.setProperty(MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE, write("named.properties", "source=named\n").getPath());
		assertEquals("named", source());

		// Calling freshLookup directly clears the named file's property, which leaves the common
		// directory file.
		freshLookup();
		assertEquals("common", source());

		freshLookup();
		// Without a common directory, and with the agent resource naming a class path profile, the
		// file is taken from the class path.
		profile.remove("introscope.agent.common.directory");
		// the class path holds common/MQAgent.properties (test resources)
		System.setProperty("com.dorratra.introscope.agentResource", "config/core/IntroscopeAgent.profile");
		assertEquals("classpath", source());
	}

	@Test
	public void storedKeystorePasswordIsDecodedIntoTheSSLSettings() throws Exception {
		// The stored form of "secret" is the one asserted here, and the properties file below
		// stores that form as keystore.password.
		assertEquals("c2VjcmV0", AgentConfigFactory.instance().getEncryptedString("secret"));
		System.setProperty(MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE, write("MQAgent.properties",
				"keystore.path=" + write("keystore.jks", "").getPath() + "\nkeystore.password=c2VjcmV0\n").getPath());
		// An agent exists before the SSL settings are loaded. The keystore file is empty; only its
		// path is stored.
		new ACommonAgent(new IndexedProperties());
		HandshakeSSL.loadSSLKeyPath();
		// loadSSLKeyPath puts the decoded password into the standard JSSE key store password
		// property.
		assertEquals("secret", System.getProperty("javax.net.ssl.keyStorePassword"));
	}

	@Test
	public void queueNamesCanBeCheckedBeforeTheAgentRuns() throws Exception {
		System.setProperty(MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE, write("MQAgent.properties", "").getPath());
		// With the agent cleared, the queue check still runs, and it does not report AMQ.5E1A as
		// dynamic.
		AgentShim.setAgent(null);
		assertFalse(CAQueueUtils.isDynamicQueue("AMQ.5E1A"));
	}
}
