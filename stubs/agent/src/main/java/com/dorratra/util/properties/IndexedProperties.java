/* Stand-in for the APM agent's IndexedProperties (host class): the agent profile's properties, with typed reads. */
package com.dorratra.util.properties;

import java.util.Properties;

public class IndexedProperties extends Properties
{
    public IndexedProperties() {}

    public boolean getBooleanProperty(String key)
    {
        return getBooleanProperty(key, false);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
        String value = getProperty(key);
        if (value == null)
        {
            return defaultValue;
        }
        return Boolean.valueOf(value.trim()).booleanValue();
    }
}
