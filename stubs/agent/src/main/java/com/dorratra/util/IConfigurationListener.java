/* Stand-in for the APM agent's IConfigurationListener (host interface): told of the agent's properties after a change. */
package com.dorratra.util;

import com.dorratra.util.properties.IndexedProperties;

public interface IConfigurationListener
{
    void onChange(IndexedProperties properties);
}
