/* Stand-in for the APM agent's BlameStackFeatureStackEntry (host class): one component frame of a thread's blame stack. */
package com.dorratra.introscope.agent.blamestackfeature;

public class BlameStackFeatureStackEntry
{
    private final String fComponent;

    public BlameStackFeatureStackEntry(String component)
    {
        fComponent = component;
    }

    public String getComponent()
    {
        return fComponent;
    }

    public String toString()
    {
        return fComponent;
    }
}
