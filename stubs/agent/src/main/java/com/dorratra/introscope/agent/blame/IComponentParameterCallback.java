/* Stand-in for the APM agent's IComponentParameterCallback (host interface): adds a component's parameters to a map when asked. */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

public interface IComponentParameterCallback
{
    void IComponentParameterCallback_addParameters(Map parameters);
}
