/* Stand-in for the APM agent's IBlameStack (host interface): a thread's stack of blamed components, told of each component and map component. */
package com.dorratra.introscope.agent.blame;

import java.util.HashMap;

public interface IBlameStack
{
    void addRootParameter(String key, String value);

    boolean IBlameStack_isEmpty();

    void IBlameStack_tearDown();

    void addMapComponent(IStackType type, String component, HashMap params);

    void removeMapComponent(IStackType type, String component);
}
