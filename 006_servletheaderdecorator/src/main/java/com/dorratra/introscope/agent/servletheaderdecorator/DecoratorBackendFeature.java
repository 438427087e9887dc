/*
 * Collects the distinct host and port pairs of backends touched on one thread while its blame
 * stack unwinds. After each pop it asks the thread's default backend feature whether a backend was
 * touched in the latest blame frame and, if so, adds that pair to a set. The set is created on
 * first use. ServletHeaderDecorator.addBackends calls recordBackend one last time, then reads the
 * set through getTrackedBackends. tearDown discards the set.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.probe.net.IDefaultBackendFeature;

import java.util.TreeSet;

public class DecoratorBackendFeature implements IBlameStackFeature
{
    /**
     * Kept sorted by TrackedBackendInfo.compareTo, so the same host and port recorded twice is
     * stored once. It stays null until the first backend is added.
     */
    private TreeSet m_trackedBackends;

    public void onBeforePush(BlameStackFeatureStackEntry entry)
    {
        /* no-op */
    }
    
    /**
     * Only the pop matters, because a finished frame is the point where the backend feature can
     * report whether that frame touched a backend.
     */
    public void onAfterPop(BlameStackFeatureStackEntry poppedEntry,
                           BlameStackFeatureStackEntry newTopEntry)
    {
        try
        {
            IDefaultBackendFeature beFeature = DefaultBackendFeatureFactory.getFeatureForCurrentThread();

            // Only record a backend that was touched during the most recent
            //  blame frame.
            if (!beFeature.backendWasTouchedInMostRecentBlameFrame())
                return;

            String host = beFeature.getHost();
            int port = beFeature.getPort();
            addTrackedBackend(host, port);
        }
        catch (ThreadDeath td)
        {
         // ThreadDeath is rethrown so stopping the thread still works. Every other failure is
         // reported with both entries instead of reaching the instrumented code.
         throw td;
        }
        catch (Throwable t)
        {
            AgentShim.handleError("Error in decorator backend feature.  Popped" +
                                  " entry: " + poppedEntry + " new top entry: " +
                                  newTopEntry, t);
        }
    }

    public void tearDown()
    {
        m_trackedBackends = null;
    }

    /**
     * Unlike onAfterPop this has no try/catch, so any failure propagates to the caller.
     */
    void recordBackend()
    {
        // Only record a backend that was touched during the most recent
        //  blame frame.  The touched status is checked before getHost and
        //  getPort are called.
        IDefaultBackendFeature beFeature = DefaultBackendFeatureFactory.getFeatureForCurrentThread();
        if (!beFeature.backendWasTouchedInMostRecentBlameFrame())
            return;

        String host = beFeature.getHost();
        int port = beFeature.getPort();
        addTrackedBackend(host, port);
    }
    
    private void addTrackedBackend(String host, int port)
    {
        TrackedBackendInfo elem = new TrackedBackendInfo(host, port);

        // Because of this lazy creation, getTrackedBackends returns null rather than an empty set
        // when nothing was recorded.
        if (m_trackedBackends == null)
            m_trackedBackends = new TreeSet();

        m_trackedBackends.add(elem);
    }

    TreeSet getTrackedBackends()
    {
        return m_trackedBackends;
    }

    public void setFrontBoundary(String component)
    {
        /* no-op */
    }

    public void setEndBoundary(String component)
    {
        /* no-op */
    }

    public void reset()
    {
        /* no-op */
    }
    
}
