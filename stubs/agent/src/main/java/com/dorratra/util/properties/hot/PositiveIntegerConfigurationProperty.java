/* Stand-in for the APM agent's PositiveIntegerConfigurationProperty (host class): an int profile property above zero, handed to set() as an Integer; other values leave the default. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public abstract class PositiveIntegerConfigurationProperty extends ConfigurationProperty
{
    public PositiveIntegerConfigurationProperty(String name, int defaultValue, String description,
            IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        super(name, Integer.valueOf(defaultValue));
    }

    private volatile Object fValue;

    public PositiveIntegerConfigurationProperty(String name, int defaultValue, String description, Object validator, boolean hot,
            boolean required, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        this(name, defaultValue, description, feedback, module, localizer);
    }

    /** Keeps the value (a subclass may take it instead). */
    public void set(Object newValue)
    {
        fValue = newValue;
    }

    /** The value last set, the default before. */
    public int getIntValue()
    {
        return ((Integer) (fValue == null ? getDefaultValue() : fValue)).intValue();
    }

    protected Object convert(String text)
    {
        Integer value = Integer.valueOf(text.trim());
        if (value.intValue() <= 0)
        {
            throw new IllegalArgumentException(getName() + " must be above zero: " + text);
        }
        return value;
    }
}
