/* Stand-in for the APM agent's MetricRecordingAdministrator (host class): keeps each recorded metric's last value and time by metric name. */
package com.dorratra.introscope.agent.recording;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class MetricRecordingAdministrator
{
    private final Map<String, Object> fValues = new TreeMap<String, Object>();
    private final Map<String, Long> fTimes = new TreeMap<String, Long>();

    public synchronized void recordMetric(String metricName, Object value, long timeInMillis)
    {
        fValues.put(metricName, value);
        fTimes.put(metricName, Long.valueOf(timeInMillis));
    }

    public void recordMetric(String metricName, Object value)
    {
        recordMetric(metricName, value, System.currentTimeMillis());
    }

    public synchronized void removeMetric(String metricName)
    {
        fValues.remove(metricName);
        fTimes.remove(metricName);
    }

    private final Map<String, java.util.List> fMetricGroups = new TreeMap<String, java.util.List>();

    public synchronized void addMetricGroup(String groupName, java.util.List metrics)
    {
        fMetricGroups.put(groupName, metrics);
    }

    /** Metric groups by name. */
    public synchronized Map<String, java.util.List> getMetricGroups()
    {
        return new TreeMap<String, java.util.List>(fMetricGroups);
    }

    /** The metrics recorded and not removed, by name. */
    public synchronized Map<String, Object> getMetrics()
    {
        return new TreeMap<String, Object>(fValues);
    }

    /**
     * Removes the metrics not recorded within the last agingTimeInMillis, except those the filter excludes; returns how
     * many went. The batch size and the last flag are not used by this stand-in.
     */
    public synchronized int removeMetricData(long agingTimeInMillis, MetricExclusionFilter filter, int batchSize, boolean flag)
    {
        long oldest = System.currentTimeMillis() - agingTimeInMillis;
        int removed = 0;
        for (Iterator<Map.Entry<String, Long>> it = fTimes.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getValue().longValue() < oldest && (filter == null || !filter.isExcluded(entry.getKey())))
            {
                fValues.remove(entry.getKey());
                it.remove();
                removed++;
            }
        }
        return removed;
    }
}
