/* Stand-in for the APM agent's overhead settings (host class): what an overhead mode holds, here its list of features forced on. */
package com.dorratra.introscope.agent.transformer.dynamic;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class OverheadSettings
{
    private final Set<String> fForceOnList = new CopyOnWriteArraySet<String>();

    /** The feature names this mode forces on; the agent fills it, empty unless it does. */
    public Set<String> getForceOnList()
    {
        return fForceOnList;
    }
}
