package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx;

import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * Locates the MBeanServers registered in this JVM through the standard JMX
 * <code>MBeanServerFactory</code>.
 */
public final class StandardMBeanServerLocator implements IMBeanServerLocator {

    public MBeanServer[] IMBeanServerLocator_locate() {
        // A null agent id asks for every MBeanServer. No servers gives an empty array, never null.
        ArrayList servers = MBeanServerFactory.findMBeanServer(null);
        return (MBeanServer[]) servers.toArray(new MBeanServer[servers.size()]);
    }
}
