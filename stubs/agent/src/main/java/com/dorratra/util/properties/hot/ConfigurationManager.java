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

    /** Registers a listener told of the agent's properties after each change (the running agent's configuration listeners). */
    public void registerListener(com.dorratra.util.IConfigurationListener listener)
    {
        try
        {
            com.dorratra.introscope.agent.AgentShim.getAgent().addConfigurationListener(listener);
        }
        catch (com.dorratra.introscope.agent.AgentNotAvailableException e)
        {
            // no running agent: nothing will change
        }
    }

    /** Adds the property and gives it its current value at once. */
    public void add(ConfigurationProperty property)
    {
        add(property, true);
    }

    /** The profile's current text of the property, null if unset. */
    public String getProperty(String key)
    {
        return fProperties.getProperty(key);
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
