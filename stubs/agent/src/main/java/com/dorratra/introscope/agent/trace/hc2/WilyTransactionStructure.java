/* Stand-in for the APM agent's WilyTransactionStructure (host class): counts agings asked for and runs the items put on its queue in the caller's thread. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;

import java.util.concurrent.atomic.AtomicInteger;

public class WilyTransactionStructure
{
    private static final WilyTransactionStructure sInstance = new WilyTransactionStructure();
    private final AtomicInteger fAgings = new AtomicInteger();
    private final IExecutionQueue fQueue = new IExecutionQueue()
    {
        public void IExecutionQueue_addExecutableItem(IExecutableItem item)
        {
            if (item.IExecutableItem_shouldStillExecute())
            {
                item.IExecutableItem_execute();
            }
            else
            {
                item.IExecutableItem_executionAborted();
            }
        }
    };

    private static final java.util.Map<com.dorratra.introscope.agent.trace.cas.AAgentMetricArray, com.dorratra.introscope.agent.trace.cas.IRepository> sGlobalGatherer =
            new java.util.HashMap<com.dorratra.introscope.agent.trace.cas.AAgentMetricArray, com.dorratra.introscope.agent.trace.cas.IRepository>();

    /** The repository already gathered for these metrics, or the given one (a new one when null), now gathered. */
    public static synchronized com.dorratra.introscope.agent.trace.cas.IRepository putIntoGlobalGathererIfAbsent(
            com.dorratra.introscope.agent.trace.cas.AAgentMetricArray metrics, com.dorratra.introscope.agent.trace.cas.IRepository repository)
    {
        com.dorratra.introscope.agent.trace.cas.IRepository existing = sGlobalGatherer.get(metrics);
        if (existing == null)
        {
            existing = repository != null ? repository : new Repository();
            existing.add(metrics.getMetrics());
            sGlobalGatherer.put(metrics, existing);
        }
        return existing;
    }

    public static WilyTransactionStructure getInstance()
    {
        return sInstance;
    }

    public void ageAllImmediately()
    {
        fAgings.incrementAndGet();
    }

    public IExecutionQueue getTransactionStructureQueue()
    {
        return fQueue;
    }
}
