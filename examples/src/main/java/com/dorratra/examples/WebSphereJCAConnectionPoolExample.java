package com.dorratra.examples;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.IntroscopeMQCustomService;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.NotificationConstants;
import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSTimeStatistic;
import com.ibm.ws.pmi.server.PmiRegistry;
import com.ibm.ws.pmi.wire.WpdCollection;

import java.util.Map;
import java.util.Properties;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * Plays WebSphere and the agent for 007_JCAConnectionPool: puts connection-pool statistics into the PMI registry,
 * initializes the custom service, lets the server reach running, and prints what the PMI poller reported.
 */
public class WebSphereJCAConnectionPoolExample {

    public static void main(String[] args) throws Exception {
        // The agent, already running from -javaagent, with PMI, JMX and cross-JVM tracing switched on in its profile.
        IndexedProperties profile = new IndexedProperties();
        profile.setProperty("introscope.agent.pmi.enable", "true");
        profile.setProperty("introscope.agent.jmx.enable", "true");
        profile.setProperty("introscope.agent.websphere.crossjvm", "true");
        ACommonAgent agent = new ACommonAgent(profile);

        // WebSphere: process server1, and the PMI j2cModule holding the MQ provider's connection-pool statistics.
        AdminService adminService = new AdminService("server1");
        // Installed before the custom service is initialized and before the running notification
        // is sent through it.
        AdminServiceFactory.setAdminService(adminService);
        PmiModuleConfig config = new PmiModuleConfig("j2cModule");
        // Each data id 1 to 4 pairs a PMI name with the statistic of the same id added to the
        // provider below.
        config.addData(new PmiDataInfo(1, "PercentUsed"));
        config.addData(new PmiDataInfo(2, "PoolSize"));
        config.addData(new PmiDataInfo(3, "WaitingThreadCount"));
        config.addData(new PmiDataInfo(4, "WaitTime"));
        WpdCollection provider = new WpdCollection("WebSphere MQ JMS Provider");
        provider.dataMembers().add(new WSRangeStatistic(1, 70));
        provider.dataMembers().add(new WSRangeStatistic(2, 7));
        provider.dataMembers().add(new WSCountStatistic(3, 2));
        provider.dataMembers().add(new WSTimeStatistic(4, 5, 600));
        WpdCollection root = new WpdCollection("j2cModule");
        root.subCollections().add(provider);
        // Registers the module description together with its statistics tree under the j2cModule
        // root.
        PmiRegistry.registerModule(config, root);

        Properties customProperties = new Properties();
        customProperties.setProperty("example.customProperty", "passed on to the JMX service");
        new IntroscopeMQCustomService().initialize(customProperties);

        System.out.println("Server reaches the running state");
        // Signals that the server is running; the agent's asynchronous service starts follow from
        // it.
        adminService.sendNotification(new ObjectName("WebSphere:type=Server,process=server1,name=server1"),
                new Notification(NotificationConstants.TYPE_J2EE_STATE_RUNNING, "server1", 1));
        ServiceAdministrator services = agent.IAgent_getServiceAdministrator();
        // Services start asynchronously, so looking them up before this returns may not find them.
        services.waitForAsyncStarts();
        for (String name : new String[] { "MQPMI", "PMI", "JMX" }) {
            System.out.println("Service " + name + ": " + services.getService(name).getClass().getName());
        }
        System.out.println("JMX service parameters: " + services.getServiceParameters("JMX").keySet());
        System.out.println("Heartbeat behaviours: " + agent.IAgent_getCommonHeartbeat().getBehaviorNames());
        System.out.println("Cross-process data helpers: " + agent.getCrossProcessDataHelpers());

        printNextPoll(agent, "Metrics after the first poll:");
        // The wait time statistic goes away: its metric is removed at the next poll.
        provider.dataMembers().remove(3);
        printNextPoll(agent, "Metrics after the WaitTime statistic went away:");
    }

    /** Waits for the "PMI Data Poller" heartbeat behaviour to record a changed set of metrics, then prints them. */
    private static void printNextPoll(ACommonAgent agent, String title) throws InterruptedException {
        // Polls every 100 ms, at most 200 times (20 s). Only metric names are compared, so a
        // changed value alone does not end the wait. On timeout the unchanged metrics are printed.
        Map<String, Object> before = agent.IAgent_getMetricRecordingAdministrator().getMetrics();
        Map<String, Object> metrics = before;
        for (int i = 0; i < 200 && metrics.keySet().equals(before.keySet()); i++) {
            Thread.sleep(100);
            metrics = agent.IAgent_getMetricRecordingAdministrator().getMetrics();
        }
        System.out.println(title);
        for (Map.Entry<String, Object> metric : metrics.entrySet()) {
            System.out.println("  " + metric.getKey() + " = " + metric.getValue());
        }
    }
}
