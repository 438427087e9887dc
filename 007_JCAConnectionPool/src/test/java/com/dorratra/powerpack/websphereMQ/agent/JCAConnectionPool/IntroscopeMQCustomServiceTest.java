/*
 * Drives the WebSphere MQ custom service through its start as the server does, using a fake
 * AdminService and PMI registry, and checks which agent services and helpers it registers. setUp
 * installs the admin service for server1 and an enabled PMI registry holding a j2cModule.
 * initialize then builds an agent from key/value pairs and runs the custom service. reachRunning
 * and startDelegate move the asynchronous delegating services past their start. Each test reads
 * the outcome from the agent's service administrator, heartbeat or cross-process helpers, mostly
 * after services.waitForAsyncStarts returns.
 */
package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.transactiontrace.websphere.WebSpherePlatformCrossProcessDataHelper;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx.IJMXCustomizer;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx.JMXDelegatingService;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx.JMXService;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.pmi.MQPMIDelegatingService;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.pmi.MQPMIService;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.NotificationConstants;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.ws.pmi.server.PmiRegistry;
import com.ibm.ws.pmi.wire.WpdCollection;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;

public class IntroscopeMQCustomServiceTest {

    private ACommonAgent agent;

    private ServiceAdministrator services;

    private AdminService adminService;

    @Before
    public void setUp() {
        // The name server1 matches the process and name keys of the ObjectName that reachRunning
        // notifies.
        adminService = new AdminService("server1");
        AdminServiceFactory.setAdminService(adminService);
        // PMI starts enabled here; leavesPMIServiceOffWhilePMIIsDisabled turns it off again before
        // it calls initialize.
        PmiRegistry.setDisabled(false);
        PmiRegistry.registerModule(new PmiModuleConfig("j2cModule"), new WpdCollection("j2cModule"));
    }

    /** Starts the custom service as WebSphere does, on an agent with these profile properties. */
    private void initialize(String... agentProperties) throws Exception {
        IndexedProperties properties = new IndexedProperties();
        // Arguments are read as key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. No arguments gives an empty profile, and
        // with it the default test sees JMX, PMI and cross-JVM tracing off.
        for (int i = 0; i < agentProperties.length; i += 2) {
            properties.setProperty(agentProperties[i], agentProperties[i + 1]);
        }
        agent = new ACommonAgent(properties);
        services = agent.IAgent_getServiceAdministrator();
        Properties custom = new Properties();
        // This property reappears among the JMX service parameters, as
        // startsJMXServiceWithPropertiesSubjectAndCustomizer asserts.
        custom.setProperty("custom.key", "custom.value");
        new IntroscopeMQCustomService().initialize(custom);
    }

    private void reachRunning() throws Exception {
        // Sends the J2EE running-state notification through the admin service; the JMX service is
        // registered only after this when the listener is in place.
        adminService.sendNotification(new ObjectName("WebSphere:type=Server,process=server1,name=server1"),
                new Notification(NotificationConstants.TYPE_J2EE_STATE_RUNNING, "server1", 1));
        startDelegate("JMX");
    }

    /** Ends the delegating service's 5 s wait before it registers its delegate (an interrupt ends it early). */
    private void startDelegate(String name) throws Exception {
        // Threads are matched by "Service " plus the service name, e.g. "Service MQPMI". If none
        // matches, the loop does nothing and only the async wait below runs.
        for (Thread starter : Thread.getAllStackTraces().keySet()) {
            if (starter.getName().equals("Service " + name)) {
                // Polls every 5 ms until the starter sleeps in its timed wait or has died, so the
                // interrupt lands in that wait and not before it.
                while (starter.isAlive() && starter.getState() != Thread.State.TIMED_WAITING) {
                    Thread.sleep(5);
                }
                starter.interrupt();
            }
        }
        services.waitForAsyncStarts();
    }

    @Test
    public void registersDelegatingServicesWhenServerRuns() throws Exception {
        initialize();
        // After the wait, MQPMI is already registered while JMX still waits for the running
        // notification.
        services.waitForAsyncStarts();
        assertTrue(services.getService("MQPMI") instanceof MQPMIDelegatingService);
        assertNull(services.getService("JMX"));
        reachRunning();
        assertTrue(services.getService("JMX") instanceof JMXDelegatingService);
        // JMX, PMI and cross-JVM tracing are off unless their properties are true
        assertNull(services.getService("PMI"));
        assertTrue(agent.getCrossProcessDataHelpers().isEmpty());
    }

    @Test
    public void registersJMXDirectlyWhenListenerCannotBeRegistered() throws Exception {
        // With no admin service, JMX is registered during initialize itself, and it lacks the
        // privileged method key that the enabled case carries.
        AdminServiceFactory.setAdminService(null);
        initialize();
        services.waitForAsyncStarts();
        assertTrue(services.getService("JMX") instanceof JMXDelegatingService);
        assertTrue(services.getService("MQPMI") instanceof MQPMIDelegatingService);
        assertTrue(!services.getServiceParameters("JMX").containsKey(JMXService.kIntroscopeJMXPrivelegedMethodNameKey));
    }

    @Test
    public void startsPMIServiceWithPollerWhenEnabled() throws Exception {
        initialize("introscope.agent.pmi.enable", "true");
        // Only MQPMI's starter is interrupted here. Its delegate then registers the PMI service
        // and exactly one heartbeat behavior, the PMI Data Poller.
        startDelegate("MQPMI");
        assertTrue(services.getService("PMI") instanceof MQPMIService);
        assertEquals(Arrays.asList("PMI Data Poller"), agent.IAgent_getCommonHeartbeat().getBehaviorNames());
    }

    @Test
    public void startsJMXServiceWithPropertiesSubjectAndCustomizer() throws Exception {
        initialize("introscope.agent.jmx.enable", "true");
        reachRunning();
        assertTrue(services.getService("JMX") instanceof JMXService);
        Map parameters = services.getServiceParameters("JMX");
        assertEquals("custom.value", parameters.get("custom.key"));
        // The JMX parameters combine the custom service's properties with WebSphere security
        // settings: the WSSubject class, its doAs method and a subject.
        assertEquals("com.ibm.websphere.security.auth.WSSubject", parameters.get(JMXService.kIntroscopeJMXSecurityClassNameKey));
        assertEquals("doAs", parameters.get(JMXService.kIntroscopeJMXPrivelegedMethodNameKey));
        assertTrue(parameters.containsKey(JMXService.kIntroscopeJMXSecuritySubjectKey));
        IJMXCustomizer customizer = (IJMXCustomizer) parameters.get(IJMXCustomizer.kJMXCustomizerKey);
        MBeanServer platformServer = ManagementFactory.getPlatformMBeanServer();
        // The customizer's first locator must return the platform MBeanServer among the servers it
        // finds.
        assertTrue(Arrays.asList(customizer.getMBeanServerLocators(agent)[0].IMBeanServerLocator_locate()).contains(platformServer));
    }

    @Test
    public void addsCrossProcessDataHelperWhenEnabled() throws Exception {
        initialize("introscope.agent.websphere.crossjvm", "true");
        // The helper is added during initialize, so no async wait is needed before checking.
        assertEquals(1, agent.getCrossProcessDataHelpers().size());
        assertTrue(agent.getCrossProcessDataHelpers().get(0) instanceof WebSpherePlatformCrossProcessDataHelper);
    }

    @Test
    public void leavesPMIServiceOffWhilePMIIsDisabled() throws Exception {
        // Overrides setUp's enabled registry, so the PMI flag alone does not start the PMI
        // service.
        PmiRegistry.setDisabled(true);
        initialize("introscope.agent.pmi.enable", "true");
        services.waitForAsyncStarts();
        assertNull(services.getService("PMI"));
    }
}
