/* Stand-in for the APM agent's ILockableProfileWriter (host interface): takes property changes to write into the profile. */
package com.dorratra.util.properties.lockable;

import java.util.Map;

public interface ILockableProfileWriter
{
    void profileChanged(Map changedProperties);

    void shutdown();
}
