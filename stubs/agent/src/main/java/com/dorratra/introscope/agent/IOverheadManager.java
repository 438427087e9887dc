/* Stand-in for the APM agent's IOverheadManager (host interface): the overhead manager the agent hands mode changes and profile changes to. */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

public interface IOverheadManager
{
    void setOverheadMode(OverheadMode mode);

    OverheadMode getCurrentOverheadMode();

    void notifyConfigurationWatcher();
}
