/* Stand-in for the APM agent's hot ConfigurationManager (host class): hands each added property its profile value (or default), and again when the profile value changes. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.properties.IndexedProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationManager
{
    private final IndexedProperties fProperties;
    private final List<ConfigurationProperty> fConfigurationProperties = new CopyOnWriteArrayList<ConfigurationProperty>();

    public ConfigurationManager(IndexedProperties properties)
    {
        fProperties = properties;
    }

    /** Adds the property; when applyNow is true it gets its current value at once. */
    public void add(ConfigurationProperty property, boolean applyNow)
    {
        fConfigurationProperties.add(property);
        if (applyNow)
        {
            apply(property);
        }
    }

    /** The agent calls this after the profile value of key changed. */
    public void propertyChanged(String key)
    {
        for (ConfigurationProperty property : fConfigurationProperties)
        {
            if (property.getName().equals(key))
            {
                apply(property);
            }
        }
    }

    private void apply(ConfigurationProperty property)
    {
        String text = fProperties.getProperty(property.getName());
        Object value = property.getDefaultValue();
        if (text != null)
        {
            try
            {
                value = property.convert(text);
            }
            catch (RuntimeException e)
            {
                // an unreadable value leaves the default
            }
        }
        property.set(value);
    }
}
