/* Stand-in for the APM agent's IPropertyChangeEventNotifier (host interface): told of the properties just written to the profile. */
package com.dorratra.util.properties.lockable;

import java.util.Map;

public interface IPropertyChangeEventNotifier
{
    void IPropertyChangeEventNotifier_propertiesChanged(Map changedProperties);
}
