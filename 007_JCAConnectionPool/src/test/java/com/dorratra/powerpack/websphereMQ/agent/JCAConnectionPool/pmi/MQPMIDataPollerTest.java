/*
 * Checks how the MQ PMI poller turns j2cModule statistics into connection pool metrics of the
 * agent. setUp registers a module config that maps ids 0 to 7 to PMI v6 and v5 data names. It also
 * registers a collection tree with an SIB adapter sub-collection next to the WebSphere MQ JMS
 * provider. The tests run the poller, or its v5 handler, and read the recorded metrics back from
 * the agent's metric recording administrator.
 */
package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.pmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.util.properties.IndexedProperties;
import com.ibm.websphere.management.statistics.CountStatistic;
import com.ibm.websphere.management.statistics.RangeStatistic;
import com.ibm.websphere.management.statistics.TimeStatistic;
import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.ws.pmi.server.PmiRegistry;
import com.ibm.ws.pmi.wire.WpdCollection;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class MQPMIDataPollerTest {

    /**
     * Metric names are this prefix plus a statistic name. The v5 test passes the prefix without
     * the colon, yet the recorded names still carry it.
     */
    private static final String kPool = "JCA|WebSphere MQ|Connection Pool:";

    private ACommonAgent agent;

    private WpdCollection root;

    private WpdCollection provider;

    @Before
    public void setUp() {
        agent = new ACommonAgent(new IndexedProperties());
        PmiModuleConfig config = new PmiModuleConfig("j2cModule");
        // The array index is the data id: ids 0 to 3 are v6 names and ids 4 to 7 are v5 names.
        String[] names = { "PercentUsed", "WaitingThreadCount", "WaitTime", "CreateCount", "j2cModule.percentUsed",
                "j2cModule.concurrentWaiters", "j2cModule.avgWait", "j2cModule.numManagedConnections" };
        for (int id = 0; id < names.length; id++) {
            config.addData(new PmiDataInfo(id, names[id]));
        }
        root = new WpdCollection("j2cModule");
        provider = new WpdCollection("WebSphere MQ JMS Provider");
        // Provider data: id 0 is a range of 40, id 1 a count of 3, id 2 an average built from 4
        // and 100, and id 3 a count of 7.
        provider.dataMembers().add(new WSRangeStatistic(0, 40));
        provider.dataMembers().add(new WSCountStatistic(1, 3));
        provider.dataMembers().add(new WSAverageStatistic(2, 4, 100));
        provider.dataMembers().add(new WSCountStatistic(3, 7));
        WpdCollection other = new WpdCollection("SIB JMS Resource Adapter");
        // This adapter reports 99 under the same id as the provider's waiting threads, so that
        // value must not appear in the metrics.
        other.dataMembers().add(new WSCountStatistic(1, 99));
        root.subCollections().add(other);
        root.subCollections().add(provider);
        PmiRegistry.registerModule(config, root);
    }

    private Map<String, Object> metrics() {
        return agent.IAgent_getMetricRecordingAdministrator().getMetrics();
    }

    @Test
    public void reportsV6ConnectionPoolMetricsOfTheMQProviderOnly() {
        new MQPMIDataPoller(agent, "j2cModule").ITimestampedRunnable_execute(System.currentTimeMillis());
        // CreateCount (id 3) is not reported, which leaves three metrics. WaitTime 25 is 100
        // divided by 4.
        assertEquals(3, metrics().size());
        assertEquals(40L, metrics().get(kPool + "PercentUsed"));
        assertEquals(3L, metrics().get(kPool + "WaitingThreadCount"));
        assertEquals(25L, metrics().get(kPool + "WaitTime"));
    }

    @Test
    public void mapsV5StatisticsToTheirMetricNames() {
        MQPMIDataPoller.PMIv5Module module = new MQPMIDataPoller.PMIv5Module(agent, "j2cModule");
        String prefix = "JCA|WebSphere MQ|Connection Pool";
        // Each id picks its metric name through the config. numManagedConnections (id 7) is
        // dropped, and AvgWaitTime 50 is 200 divided by 4.
        module.handleSingleV5DataElement(prefix, new RangeStatistic(4, 60));
        module.handleSingleV5DataElement(prefix, new CountStatistic(5, 2));
        module.handleSingleV5DataElement(prefix, new TimeStatistic(6, 4, 200));
        module.handleSingleV5DataElement(prefix, new CountStatistic(7, 9));
        assertEquals(3, metrics().size());
        assertEquals(60L, metrics().get(kPool + "PercentUsed"));
        assertEquals(2L, metrics().get(kPool + "ConcurrentWaiters"));
        assertEquals(50L, metrics().get(kPool + "AvgWaitTime"));
    }

    @Test
    public void removesMetricsOfPoolsThatDisappear() {
        MQPMIDataPoller poller = new MQPMIDataPoller(agent, "j2cModule");
        poller.ITimestampedRunnable_execute(System.currentTimeMillis());
        // Drops the range statistic (id 0), so the next poll must remove PercentUsed and keep the
        // other two metrics.
        provider.dataMembers().remove(0);
        poller.ITimestampedRunnable_execute(System.currentTimeMillis());
        assertFalse(metrics().containsKey(kPool + "PercentUsed"));
        assertEquals(2, metrics().size());
        // With the provider gone no MQ pool is found, and every metric it reported is removed.
        root.subCollections().remove(provider);
        poller.ITimestampedRunnable_execute(System.currentTimeMillis());
        assertEquals(0, metrics().size());
    }
}
