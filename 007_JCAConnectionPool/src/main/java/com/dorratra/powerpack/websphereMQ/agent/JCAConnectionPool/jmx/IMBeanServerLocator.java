package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx;

import javax.management.MBeanServer;

/**
 * Provides a standard way to get the MBeanServer instances to use.
 *
 */
public interface IMBeanServerLocator {

    /**
     * Locate the MBeanServer instances in the current JVM.
     * @return the MBeanServer instances found in the current JVM.
     */
    public MBeanServer[] IMBeanServerLocator_locate();
    
}
