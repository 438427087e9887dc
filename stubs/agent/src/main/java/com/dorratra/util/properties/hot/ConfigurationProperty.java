/* Stand-in for the APM agent's hot ConfigurationProperty (host class): a named profile property whose set() receives each value it takes. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public abstract class ConfigurationProperty
{
    private final String fName;
    private final Object fDefaultValue;

    protected ConfigurationProperty(String name, Object defaultValue)
    {
        fName = name;
        fDefaultValue = defaultValue;
    }

    protected ConfigurationProperty(String name, Object defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        this(name, defaultValue);
    }

    public String getName()
    {
        return fName;
    }

    public Object getDefaultValue()
    {
        return fDefaultValue;
    }

    /** The profile's text as this property's value type; the text itself unless a subclass reads it otherwise. */
    protected Object convert(String text)
    {
        return text;
    }

    /** Receives the property's value. */
    public abstract void set(Object newValue);
}
