/* Stand-in for the APM agent's hot ConfigurationProperty (host class): a named profile property whose set() receives each value it takes. */
package com.dorratra.util.properties.hot;

public abstract class ConfigurationProperty
{
    private final String fName;
    private final Object fDefaultValue;

    protected ConfigurationProperty(String name, Object defaultValue)
    {
        fName = name;
        fDefaultValue = defaultValue;
    }

    public String getName()
    {
        return fName;
    }

    public Object getDefaultValue()
    {
        return fDefaultValue;
    }

    /** The profile's text as this property's value type. */
    protected abstract Object convert(String text);

    /** Receives the property's value. */
    public abstract void set(Object newValue);
}
