/*
 * Holds string labels for JCA, WebSphere MQ and connection pool naming, and a shared table that
 * maps raw statistic names to displayed metric names.
 */
package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool;

import java.util.Hashtable;

public class kConstants {

    public static final String    kJCA = "JCA";
    public static final String    kWebSphereMQ = "WebSphere MQ";
    public static final String    kConnectionPool = "Connection Pool";
    public static final String    kWebSphereMQJMSProvider = "WebSphere MQ JMS Provider";

    /**
     * Public static table, filled once when the class loads. Plain names and j2cModule-prefixed
     * names can map to the same display name: PercentUsed and j2cModule.percentUsed both give
     * PercentUsed.
     */
    public static Hashtable          metricNameMap = new Hashtable();

    static {
        metricNameMap.put("PercentUsed","PercentUsed");
        metricNameMap.put("WaitTime","WaitTime");
        metricNameMap.put("PoolSize","PoolSize");
        metricNameMap.put("WaitingThreadCount","WaitingThreadCount");
        metricNameMap.put("PercentMaxed","PercentMaxed");

        metricNameMap.put("j2cModule.percentUsed","PercentUsed");
        // This entry and the concurrentWaiters entry rename rather than just strip the prefix:
        // j2cModule.avgWait becomes AvgWaitTime.
        metricNameMap.put("j2cModule.avgWait","AvgWaitTime");
        metricNameMap.put("j2cModule.poolSize","PoolSize");
        metricNameMap.put("j2cModule.concurrentWaiters","ConcurrentWaiters");
        metricNameMap.put("j2cModule.percentMaxed","PercentMaxed");
    }

}
