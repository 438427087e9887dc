/* Stand-in for the APM agent's SafetyNetServiceBroker (host class): hands out the agent's safety-net callback; this one keeps the written bundle properties in memory. */
package com.dorratra.util.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SafetyNetServiceBroker
{
    private static final Map<String, String> sBundleProperties = new ConcurrentHashMap<String, String>();

    private static final ISafetyNetServiceCallback sCallback = new ISafetyNetServiceCallback()
    {
        public void writeToBundlePropertiesFile(String key, String value)
        {
            sBundleProperties.put(key, value);
        }
    };

    private SafetyNetServiceBroker() {}

    public static ISafetyNetServiceCallback getCallback()
    {
        return sCallback;
    }

    /** The bundle properties written so far, for a run to print. */
    public static Map<String, String> getBundleProperties()
    {
        return sBundleProperties;
    }
}
