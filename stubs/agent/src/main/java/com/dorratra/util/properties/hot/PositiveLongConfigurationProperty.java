/* Stand-in for the APM agent's PositiveLongConfigurationProperty (host class): a long profile property above zero; keeps the value set. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public abstract class PositiveLongConfigurationProperty extends ConfigurationProperty
{
    private volatile Object fValue;

    public PositiveLongConfigurationProperty(String name, long defaultValue, String description,
            IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        super(name, Long.valueOf(defaultValue));
    }

    protected Object convert(String text)
    {
        Long value = Long.valueOf(text.trim());
        if (value.longValue() <= 0)
        {
            throw new IllegalArgumentException(getName() + " must be above zero: " + text);
        }
        return value;
    }

    /** Keeps the value (a subclass may take it instead). */
    public void set(Object newValue)
    {
        fValue = newValue;
    }

    /** The value last set, the default before. */
    public long getLongValue()
    {
        return ((Long) (fValue == null ? getDefaultValue() : fValue)).longValue();
    }
}
