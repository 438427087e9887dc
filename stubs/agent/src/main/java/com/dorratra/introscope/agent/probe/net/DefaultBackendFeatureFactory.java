/* Stand-in for the APM agent's DefaultBackendFeatureFactory (host class): each thread's record of the socket backend its current blame frame touched. */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

public class DefaultBackendFeatureFactory implements IBlameStackFeatureFactory
{
    /** Per thread: the backend touched since the last frame was pushed. */
    public static class DefaultBackendFeature implements IDefaultBackendFeature, IBlameStackFeature
    {
        private String fHost;
        private int fPort;
        private boolean fTouched;

        /** What the agent's socket tracing calls when the current frame connects to host:port. */
        public void touchBackend(String host, int port)
        {
            fHost = host;
            fPort = port;
            fTouched = true;
        }

        public boolean backendWasTouchedInMostRecentBlameFrame() { return fTouched; }

        public String getHost() { return fHost; }

        public int getPort() { return fPort; }

        public void onBeforePush(BlameStackFeatureStackEntry entry) { fTouched = false; }

        public void onAfterPop(BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry) {}

        public void tearDown() { fTouched = false; }
    }

    private static final ThreadLocal<DefaultBackendFeature> sFeature = new ThreadLocal<DefaultBackendFeature>()
    {
        protected DefaultBackendFeature initialValue()
        {
            return new DefaultBackendFeature();
        }
    };

    public static DefaultBackendFeature getFeatureForCurrentThread()
    {
        return sFeature.get();
    }

    public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack)
    {
        return getFeatureForCurrentThread();
    }
}
