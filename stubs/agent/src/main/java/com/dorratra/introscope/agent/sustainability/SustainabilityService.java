/* Stand-in for the APM agent's SustainabilityService (host class): the agent's own-health metrics; this one keeps the reported counts in memory. */
package com.dorratra.introscope.agent.sustainability;

import java.util.concurrent.atomic.AtomicLong;

public class SustainabilityService
{
    private static final SustainabilityService sInstance = new SustainabilityService();

    private final AtomicLong fSOAPExceptionsAnalyzedCount = new AtomicLong();

    public static SustainabilityService getSustainabilityServiceInstance()
    {
        return sInstance;
    }

    public boolean isSustainabilityMetricsEnabled()
    {
        return true;
    }

    public void reportSOAPExceptionsAnalyzedCount(int count)
    {
        fSOAPExceptionsAnalyzedCount.addAndGet(count);
    }

    private final AtomicLong fFeatureControlUpdates = new AtomicLong();

    /** Counts the requests to report the feature control metrics again. */
    public void setFeatureControlGenericMetrics()
    {
        fFeatureControlUpdates.incrementAndGet();
    }
}
